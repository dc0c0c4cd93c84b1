/*
 * Shows one gift with its name and description and asks the cashier to scan or search for the
 * product to hand over. The product search is limited by an SQL condition built from the gift's
 * valid style ids. When the search resolves a sku, processSku stores it and calls okDialog.
 * okDialog accepts only if validateSku finds that sku's style in the gift's list, and otherwise
 * keeps the dialog open with an error. Callers read the outcome through getSelectedSkuidx, which
 * returns the sku only after an accepted OK.
 */
package jpos.rewards;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.searchfields.ProductClrSizeSearch;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;
import jpos.ui.LabelSubHeadingStrong;
import jpos.ui.TouchTextArea;
import jpos.ui.TouchTextField;

/**
 * The scan gift dialog
 */
@SuppressWarnings("serial")
public class GiftSkuScanDlg extends PosDialog
{
    /**
     * Must not be null. init reads its name, description and styles, and a null would end init
     * early with a logged exception.
     */
    private Gift gift;
    /**
     * Gates getSelectedSkuidx. It is set true only when okDialog passes validation, and false on
     * cancel.
     */
    private boolean okPressed = false;
    /**
     * Starts at 0, which validateSku treats as no selection. It keeps the last sku processed even
     * if that sku failed validation.
     */
    private long selectedSkuidx;
    private LabelNormal labelImage = new LabelNormal();
    private LabelSubHeadingStrong labelGiftName = new LabelSubHeadingStrong();
    private TouchTextArea textAreaGiftDescription = new TouchTextArea();
    private LabelStrong labelScanGiftBarcode = new LabelStrong();

    private ProductClrSizeSearch search;

    private DialogButton bCancel = new DialogButton("");

    public GiftSkuScanDlg(PosFrame frame, Gift gift)
    {
        super(frame, SP.getRS("Scan_Gift"), true, true);
        this.gift = gift;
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
        this.setLayout(new GridBagLayout());
        this.setResizable(false);
        // Set up components.
        labelImage.setIcon(new ImageIcon(SP.sParams.imagepath + "GiftIconLarge.png"));
        labelImage.setHorizontalAlignment(SwingConstants.CENTER);
        // Read-only and unfocusable, so keyboard focus stays with the search field and the Cancel
        // button.
        textAreaGiftDescription.setEditable(false);
        textAreaGiftDescription.setFocusable(false);
        textAreaGiftDescription.setBackground(Color.WHITE);
        textAreaGiftDescription.setLineWrap(true);
        textAreaGiftDescription.setWrapStyleWord(true);

        labelGiftName.setText(gift.getName());
        textAreaGiftDescription.setText(gift.getDescription());
        
        labelScanGiftBarcode.setText(SP.getRS("Scan_Gift"));

        // Each sku the search resolves is stored and then put through okDialog. A sku outside the
        // gift's styles leaves the dialog open, and the cashier can search again.
        search = new ProductClrSizeSearch(this, TouchTextField.FontSize.LARGE)
        {
            public boolean processSku(long skuidx, String barcode)
            {
                UpdateselectedSku(skuidx);
                okDialog();
                return true;
            }
        };
        search.getBarcodeSearchField().setShowSearchForOneResult(true);
        // For example, styles "12" and "40" join to "12,40" and give "AND S.STYLEIDX IN (12,40)".
        // The ids are placed into the SQL text exactly as stored.
        String validstyleIdxs = String.join(",", gift.getValidStyles());
        if(!StringUtils.isNullOrEmpty(validstyleIdxs))
            search.getBarcodeSearchField().setWhere(String.format("AND S.STYLEIDX IN (%s)", validstyleIdxs));
        else
            search.getBarcodeSearchField().setWhere("AND 1=2");

        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelDialog();
            }
        });

        // Create the panel for the dialog box on which will be placed the content 
        // controls for the dialog box.
        JPanel panelMain = new JPanel(new GridBagLayout());
        JPanel panelHeader = new JPanel(new GridBagLayout());
        JPanel panelBody = new JPanel(new GridBagLayout());
        JPanel panelFooter = new JPanel(new GridBagLayout());
        panelMain.setBackground(Color.WHITE);
        panelHeader.setBackground(Color.WHITE);
        panelBody.setBackground(Color.WHITE);
        panelFooter.setBackground(Color.WHITE);

        // The main panel fills the dialog. Inside it the header and footer stretch only sideways,
        // while the body, with vertical weight 1, takes any extra height.
        getContentPane().add(panelMain, new GridBagConstraints(0, 0, 1, 1, 
                1.0,                                    // weight x
                1.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.BOTH,                // fill
                new Insets(0, 0, 0, 0),                 // insets
                0, 0));                                 // pad x, y
        panelMain.add(panelHeader, new GridBagConstraints(0, 0, 1, 1, 
                1.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.NORTHWEST,           // anchor
                GridBagConstraints.HORIZONTAL,          // fill
                new Insets(0, 0, 0, 0),                 // insets
                0, 0));                                 // pad x, y
        panelMain.add(panelBody, new GridBagConstraints(0, 1, 1, 1, 
                1.0,                                    // weight x
                1.0,                                    // weight y
                GridBagConstraints.NORTHWEST,           // anchor
                GridBagConstraints.BOTH,                // fill
                new Insets(0, 0, 0, 0),                 // insets
                0, 0));                                 // pad x, y
        panelMain.add(panelFooter, new GridBagConstraints(0, 2, 1, 1, 
                1.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.NORTHWEST,           // anchor
                GridBagConstraints.HORIZONTAL,          // fill
                new Insets(0, 0, 0, 0),                 // insets
                0, 0));                                 // pad x, y

        // Add the header components.
        panelHeader.add(labelImage, new GridBagConstraints(0, 0, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(10, 10, 5, 10),              // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y
        panelHeader.add(labelGiftName, new GridBagConstraints(0, 1, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(0, 20, 0, 20),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y
        panelHeader.add(textAreaGiftDescription, new GridBagConstraints(0, 2, 1, 1, 
                1.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.BOTH,                // fill
                new Insets(0, 10, 0, 10),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y

        // Add the body components.
        panelBody.add(labelScanGiftBarcode, new GridBagConstraints(0, 0, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(40, 10, 2, 10),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y
        panelBody.add(search.getSearchPanel(), new GridBagConstraints(0, 1, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(0, 50, 40, 50),             // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y

        // Add the footer components.
        panelFooter.add(bCancel, new GridBagConstraints(0, 0, 1, 1, 
                0.0,                                    // weight x
                0.0,                                    // weight y
                GridBagConstraints.CENTER,              // anchor
                GridBagConstraints.NONE,                // fill
                new Insets(10, 10, 32, 10),              // insets (top, left, bottom, right)
                0, 0));                                 // pad x, y             

        // Focus cycles between the barcode search field and Cancel only.
        this.setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(search.getBarcodeSearchField());
        v.add(bCancel);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);

        this.pack();
        this.pack();
        // Centred after packing, so the window's final size is used.
        PosUtils.centreWindow(this);        
    }

    private void UpdateselectedSku(long skuidx)
    {
        selectedSkuidx = skuidx;
    }

    @Override
    public void cancelDialog()
    {
        // Clearing the flag makes getSelectedSkuidx return 0 even if a sku was stored before
        // cancelling.
        okPressed = false;
        dispose();
    }

    @Override
    public void okDialog()
    {
        // The dialog is disposed only after a successful validation. On failure it stays open,
        // with the error already shown by validateSku.
        if (validateSku()) {
            okPressed = true;
            this.dispose();
        }
    }

    /**
     * Looks up the style of the stored sku through its colour row and accepts it only if that
     * style is in the gift's list. With no sku stored it returns false silently. An unknown sku, a
     * style outside the list or an SQL error all show the same error message.
     */
    private boolean validateSku()
    {
        if(selectedSkuidx > 0)
        {
            // The long id is concatenated into the query, and try-with-resources closes the query
            // on every path.
            try(SqlQuery query = new SqlQuery(SP.sParams.conn,
                                              "SELECT C.STYLEIDX FROM CLR C JOIN SKU K ON C.CLRIDX = K.CLRIDX WHERE K.SKUIDX = " + selectedSkuidx))
            {
                if (query.next()) 
                {
                    String styleidx = query.getString(1);
                    // The comparison is between strings, so the style text from the database must
                    // match a stored id exactly; "12" and "012" count as different.
                    if(gift.getValidStyles().contains(styleidx))
                        return true;
                }
            }
            catch(SQLException e)
            {
                PosUtils.logError(e);
            }
            DlgMessage.showMessage(this, SP.getRS("Product_not_in_gift"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }


    /**
     * Returns false for every key, so this dialog adds no key handling of its own.
     */
    protected boolean myKeyPressed(KeyEvent e)
    {
        return false;
    }

    /**
     * Returns 0 unless OK was accepted. Callers treat any value above 0 as a confirmed choice.
     */
    public long getSelectedSkuidx()
    {
        if(okPressed)
            return selectedSkuidx;
        return 0;
    }
}
