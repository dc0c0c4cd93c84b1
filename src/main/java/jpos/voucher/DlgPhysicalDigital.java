/*
 * Offers a choice between issuing a physical or a digital voucher. Each option button opens the
 * matching issue dialog with the same adapter. This dialog closes with result true only when that
 * nested dialog reports success. Cancel closes it with false. The includeMessage flag is not used
 * here and is only passed on to the digital dialog.
 */
package jpos.voucher;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.IconButton;
import jpos.ui.LabelSubHeading;

public class DlgPhysicalDigital extends PosDialog {

    // Lets the user choose between a physical and a digital voucher
    private boolean result = false;
    private LabelSubHeading label = new LabelSubHeading();
    private DialogButton bCancel = new DialogButton("");
    /**
     * Images are loaded from the store's configured image path; the captions are replaced with
     * resource strings in init.
     */
    private IconButton bPhysicalCard = new IconButton("Physical Card", new ImageIcon(SP.sParams.imagepath + "Physical.png"));
    private IconButton bDigitalCard = new IconButton("Digital Card", new ImageIcon(SP.sParams.imagepath + "Digital.png"));

    private BaseAdapter _adapter;
    /**
     * Boxed from the constructor's boolean and handed unchanged to DlgDigitalVoucherIssue.
     */
    private Boolean _isIncludeMessage;

    private String _recipientFirstname;
    private String _recipientSurname;
    private String _recipientEmailAddress;

    public DlgPhysicalDigital(PosFrame frame, String title, BaseAdapter adapter, boolean includeMessage) {
        super(frame, "Physical or Digital", true);
        _isIncludeMessage = includeMessage;
        _adapter = adapter;
        init();
    }

    private void init()
    {

        setAcceptOnEnter(false);
        setResizable(false);

        label.setText(SP.getRS("Dlg_DigPhy_Label"));
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bPhysicalCard.setText(SP.getRS("Dlg_DigPhy_Physical"));
        bDigitalCard.setText(SP.getRS("Dlg_DigPhy_Digital"));


        JPanel panelOptions = new JPanel(new GridBagLayout());
        // The two options share one row, physical on the left and digital on the right.
        panelOptions.add(bPhysicalCard, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        panelOptions.add(bDigitalCard, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));

        JPanel panelCancel = new JPanel(new GridBagLayout());
        panelCancel.add(bCancel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JPanel panelMain = new JPanel(new GridBagLayout());
        panelMain.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
        panelMain.add(panelOptions, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
        // Weight 1.0 with horizontal fill stretches the cancel panel across the dialog's width
        // under the options.
        panelMain.add(panelCancel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 10, 20), 0, 0));

        getContentPane().add(panelMain);

        bPhysicalCard.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Both nested dialogs receive this dialog's parent frame rather than this dialog,
                // so the digital one can still read the attached person from an FrSales parent.
                jpos.voucher.DlgVoucherIssue d = new jpos.voucher.DlgVoucherIssue(frParent, SP.getRS("Issue_Voucher"), _adapter);
                d.setVisible(true);
                d.dispose();

                // If the nested dialog was cancelled or failed, the chooser stays open so the user
                // can pick again or cancel.
                if (d.GetResult())
                {
                    okDialog();
                }
            }

        });

        bDigitalCard.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The adapter filled in by the digital dialog is the same object the caller gave
                // to this chooser.
                DlgDigitalVoucherIssue d = new DlgDigitalVoucherIssue(frParent, SP.getRS("Dlg_DigPhy_Title"), _adapter, _isIncludeMessage);
                d.setVisible(true);
                d.dispose();

                if (d.getResult())
                {
                    okDialog();
                }

            }

        });

        bCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });

        // Tab moves between physical, digital and cancel in that order.
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(bPhysicalCard);
        v.add(bDigitalCard);
        v.add(bCancel);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);

        pack();
        PosUtils.centreWindow(this);

    }

    /**
     * True only after a nested issue dialog has succeeded; read it once this dialog has closed.
     */
    public boolean getResult() {
        return result;
    }

    @Override
    public void cancelDialog() {
        result = false;
        dispose();
    }

    @Override
    public void okDialog() {
        result = true;
        dispose();
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    public String get_recipientFirstname() {
        return _recipientFirstname;
    }

    public void set_recipientFirstname(String _recipientFirstname) {
        this._recipientFirstname = _recipientFirstname;
    }

    public String get_recipientSurname() {
        return _recipientSurname;
    }

    public void set_recipientSurname(String _recipientSurname) {
        this._recipientSurname = _recipientSurname;
    }

    public String get_recipientEmailAddress() {
        return _recipientEmailAddress;
    }

    public void set_recipientEmailAddress(String _recipientEmailAddress) {
        this._recipientEmailAddress = _recipientEmailAddress;
    }


}
