/*
 * Lets the cashier pick a rewards gift inside the manual loyalty discount dialog. load() fetches
 * the rewards account for the sale's person through the sales frame's rewards API manager. It
 * lists the account's available gifts minus those already on the sale, then refreshes the header
 * labels and progress bars. OK, or a double-click on the list, hands control to the parent dialog.
 * validateInputs opens the sku scan dialog for the chosen gift and stores the result, which
 * getSelectedGift then returns. The panel's state is rewardsAccount, set by load, and
 * selectedGift, set by validateInputs.
 */
package jpos.rewards;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.DlgManualLoyaltyDiscount;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.LoyaltyRedemptionPanel;
import jpos.PaSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.XMLUtils;
import jpos.person.PersonUtils;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;
import jpos.ui.LabelSubHeadingStrong;
import jpos.ui.TouchList;

/**
 * The gift redemption panel.
 */
@SuppressWarnings("serial")
public class GiftRedemptionPanel extends LoyaltyRedemptionPanel
{
    private LabelNormal labelImage = new LabelNormal();
    private LabelSubHeadingStrong labelPerson = new LabelSubHeadingStrong(); 
    private LabelNormal labelProgram = new LabelNormal("");
    private LabelNormal labelTier = new LabelNormal("");

    /**
     * Both bars are drawn from the same account and spend total. One shows progress to the next
     * tier, the other to the next reward.
     */
    RewardsProgressBar progressNextTier = new RewardsProgressBar(RewardsProgressBar.DisplayType.NEXT_TIER);
    RewardsProgressBar progressNextReward = new RewardsProgressBar(RewardsProgressBar.DisplayType.NEXT_REWARD);

    private LabelStrong labelRedeemGiftTitle = new LabelStrong();

    private TouchList<Gift> giftList = new TouchList<Gift>();
    private PosScrollPane scrollPane = new PosScrollPane(giftList);

    private DialogButton bOK = new DialogButton("");
    private DialogButton bCancel = new DialogButton("");

    /**
     * Null until load succeeds, and reset to null at the start of every load. While it is null,
     * updateDisplay leaves the program, tier and progress widgets as they were.
     */
    private RewardsAccount rewardsAccount;
    private DlgManualLoyaltyDiscount parentDlg;
    /**
     * Set only when validateInputs returns true. Neither load nor a failed validation clears it,
     * so an earlier choice stays readable.
     */
    private GiftSku selectedGift;

    /**
     * Any exception from init is logged and swallowed, so the panel can exist only partly built.
     */
    public GiftRedemptionPanel(DlgManualLoyaltyDiscount parentDlg)
    {
        super(parentDlg);
        this.parentDlg = parentDlg;
        try
        {
            init();
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    private void init()
    {
        // Set up components.
        this.setBackground(Color.WHITE);

        // Progress bars
        progressNextTier.setBackground(Color.WHITE);
        progressNextReward.setBackground(Color.WHITE);
        progressNextTier.setPreferredSize(new Dimension(132, 132));
        progressNextReward.setPreferredSize(new Dimension(132, 132));

        // Label
        labelImage.setIcon(new ImageIcon(SP.sParams.imagepath + "GiftIconLarge.png"));
        labelImage.setHorizontalAlignment(SwingConstants.CENTER);
        labelProgram.setMaxWidth(400);
        labelTier.setMaxWidth(400);

        labelRedeemGiftTitle.setText(SP.getRS("Choose_Gift"));

        // Gift list
        DefaultListCellRenderer renderer = (DefaultListCellRenderer) giftList.getCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);

        // Scroll pane.
        scrollPane.setMinimumSize(new Dimension(320, 100));
        scrollPane.setPreferredSize(new Dimension(320, 100));

        // Buttons.
        bOK.setText(SP.getRS("OK"));
        bOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // OK does not check the selection here; it defers to the parent dialog's okDialog.
                getParentDlg().okDialog(); 
            }
        });
        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                getParentDlg().cancelDialog(); 
            }
        });
        
        // A click count above one routes through bOK.doClick, so a double-click takes exactly the
        // same path as pressing OK.
        giftList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if(e.getClickCount() > 1)
                {
                    bOK.doClick();
                }
            }
        });
        
        // Create the dialog panel.
        this.setLayout(new GridBagLayout());
        // Everything sits in one column: row 0 image, 1 person, 2 program, 3 tier, 4 progress
        // bars, 5 list title, 6 gift list, 7 buttons.
        this.add(labelImage, new GridBagConstraints(0, 0, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(10, 10, 10, 10),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y
        this.add(labelPerson, new GridBagConstraints(0, 1, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(0, 10, 0, 10),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y
        this.add(labelProgram, new GridBagConstraints(0, 2, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(0, 10, 0, 10),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y
        this.add(labelTier, new GridBagConstraints(0, 3, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(0, 10, 0, 10),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y
        
        JPanel progressPanel = new JPanel(new GridBagLayout());
        progressPanel.setBackground(Color.WHITE);
        progressPanel.add(progressNextTier, new GridBagConstraints(0, 0, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(10, 10, 10, 10),             // insets
                0, 0));                                 // pad x, y
        progressPanel.add(progressNextReward, new GridBagConstraints(1, 0, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(10, 10, 10, 10),             // insets
                0, 0));                                 // pad x, y
        this.add(progressPanel, new GridBagConstraints(0, 4, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(0, 0, 0, 0),                 // insets
                0, 0));                                 // pad x, y

        this.add(labelRedeemGiftTitle, new GridBagConstraints(0, 5, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(5, 10, 2, 10),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y

        // The scroll pane is the only child set to fill its cell. The 50-pixel side insets keep
        // the list narrower than the panel.
        this.add(scrollPane, new GridBagConstraints(0, 6, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.BOTH,                // fill
                new Insets(0, 50, 5, 50),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setBackground(Color.WHITE);
        buttonPanel.add(bOK, new GridBagConstraints(0, 0, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(10, 10, 32, 5),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y
        buttonPanel.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(10, 5, 32, 10),             // insets 
                0, 0));                                 // pad x, y
        this.add(buttonPanel, new GridBagConstraints(0, 7, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(0, 0, 0, 0),                 // insets
                0, 0));                                 // pad x, y

        scrollPane.getViewport().add(giftList);
        
        // Focus stays inside this panel and moves through the list, OK and Cancel in the order
        // they are added to the vector.
        this.setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(giftList);
        v.add(bOK);
        v.add(bCancel);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
    }

    /**
     * Loads the rewards account of the current person and lists the gifts not yet used in the sale.
     */
    public void load()
    {
        // Cleared first so that a failed or skipped load never shows the previous customer's
        // account.
        rewardsAccount = null;
        try
        {
            // Only a FrSales parent offers the person and the rewards manager. With any other
            // parent the list keeps its old contents, and the display is refreshed with no
            // account.
            if(parentDlg.frParent instanceof FrSales)
            {
                FrSales sales = (FrSales)parentDlg.frParent;
                // The person's id is read from the peridx value of the sale's person XML.
                // loadAccount reports success as a boolean, and getAccount is only read after it
                // returns true.
                if(sales.rewardsApiManager.loadAccount(XMLUtils.getLongValue(sales.getPerson(), "peridx")))
                {
                    rewardsAccount =  sales.rewardsApiManager.getAccount();
                    Vector<Gift> unusedGifts = new Vector<Gift>();
                    // contains uses Gift.equals. For example, if the account offers gifts with ids
                    // (1,10) and (2,10) and the sale already holds (1,10), the list shows only
                    // (2,10).
                    Vector<Gift> usedGifts = ((PaSales)sales.paBody).tblStyles.getGifts();
                    for(Gift g: rewardsAccount.getAvailableGifts())
                    {
                        if(!usedGifts.contains(g))
                            unusedGifts.add(g);
                    }
                    giftList.setListData(unusedGifts);
                }
                else
                {
                   // On failure the manager's last error is shown, and the list keeps whatever
                   // data it held before.
                   DlgMessage.showMessage(this.getParentDlg(), 
                                          sales.rewardsApiManager.getLastError(), 
                                          SP.getRS("Error"), 
                                          JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        catch(Exception e)
        {
            // Exceptions are logged only, and execution falls through, so the title and display
            // are still updated below.
            PosUtils.logError(e);
        }

        getParentDlg().setTitle(SP.getRS("Gift_Redemption"));
        updateDisplay();
    }

    private void updateDisplay()
    {
        // The person label is set even when no account was loaded.
        labelPerson.setText(PersonUtils.getPerName(getPerson()));
        if (rewardsAccount != null) 
        {
            labelProgram.setText(rewardsAccount.getRewardsProgram().toString());
            labelTier.setText(MessageFormat.format(SP.getRS("Rewards_Tier"), rewardsAccount.getCurrentTier().toString()));
            // The boolean from updateProgressBar doubles as the bar's visibility, so a bar is
            // hidden whenever its update returns false.
            progressNextTier.setVisible(progressNextTier.updateProgressBar(rewardsAccount, getAccrueSpendTotal(), false));
            progressNextReward.setVisible(progressNextReward.updateProgressBar(rewardsAccount, getAccrueSpendTotal(), false));
        }
    }
    
    /**
     * Returns false with no message when nothing is selected. Otherwise the result depends on the
     * cashier completing the scan dialog.
     */
    public boolean validateInputs()
    {
        if(giftList.getSelectedValue() != null)
        {
            GiftSkuScanDlg dlg = new GiftSkuScanDlg(parentDlg.frParent, giftList.getSelectedValue());
            // The sku is read straight after setVisible returns, so this works only when the
            // dialog blocks until it is closed.
            dlg.setVisible(true);
            long giftSkuidx = dlg.getSelectedSkuidx();
            // getSelectedSkuidx gives 0 unless the dialog was accepted, so a positive value means
            // a confirmed sku. Cancelling returns false and leaves selectedGift unchanged.
            if(giftSkuidx > 0)
            {
                selectedGift = new GiftSku(giftList.getSelectedValue(), giftSkuidx);
                return true;
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    public GiftSku getSelectedGift()
    {
        return selectedGift;
    }
}
