/*
 * Asks for a shop-in-store code and stores it on the shared ZipPayTran. The layout, focus handling
 * and OK flow are the same as the payment-reference prompt: initDialog loads the label and title
 * from resource strings and repacks, and OK is passed to the superclass only after validateCode
 * accepts the entry. Unlike that prompt, any non-blank text is accepted, with no format check.
 */
package jpos.pay.zip;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JTextField;

import jpos.DlgMessage;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.pay.PayDialog;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

@SuppressWarnings("serial")
public class DlgShopInStore extends PayDialog {
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private LabelSubHeading lShopInStoreCode = new LabelSubHeading();
    private TouchTextField tfShopInStoreCode = new TouchTextField();
    private DialogButton bOk = new DialogButton("", this);
    private DialogButton bCancel = new DialogButton("", this);

    /**
     * Shared with the caller, who reads the code from it after the dialog closes with OK.
     */
    private ZipPayTran zipTran;
    public DlgShopInStore(Frame parentFrame, String title, ZipPayTran zipTran) {
        // The title given here is replaced by the resource title in initDialog.
        super(parentFrame, title);
        this.zipTran = zipTran;
        // Construction errors are only logged, so a partly built dialog can still be shown.
        try {
            jbInit();
            pack();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        panelAll.setLayout(gridBagLayout1);
        lShopInStoreCode.setText("");
        
        tfShopInStoreCode.setText("");
        tfShopInStoreCode.setFieldWidth(10);
        tfShopInStoreCode.setHorizontalAlignment(JTextField.RIGHT);
        
        setOkButton(bOk);
        setCancelButton(bCancel);

        getContentPane().add(panelAll);
        // Label in row 0 across both columns, field in row 1, and the OK and Cancel buttons in row
        // 5, aligned west and east.
        panelAll.add(lShopInStoreCode,   new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));
        panelAll.add(tfShopInStoreCode,    new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 10, 20), 0, 0));
        panelAll.add(bOk,  new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 20, 10, 20), 0, 0));
        panelAll.add(bCancel,         new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 20, 10, 20), 0, 0));

        // The focus policy lists only the code field, so focus stays on it.
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<>(); 
        v.add(tfShopInStoreCode);
        PosFocusTraversalPolicy ftp =
            new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
    }

    @Override
    public boolean initDialog() {
        // The resource texts arrive after the constructor's pack, so the dialog is repacked to fit
        // them.
        lShopInStoreCode.setText(SP.getRS("zippay_shop_in_store_code"));
        setTitle(SP.getRS("zippay_dlg"));
        pack();
        return super.initDialog();
    }
    
    @Override
    public void okDialog() {
        if(validateCode())
            super.okDialog();
    }

    @Override
    protected boolean myKeyPressed(KeyEvent k) {
        // Returns false for every key and adds no handling.
        return false;
    }
    
    private boolean validateCode() {
        String sShopInStoreCode = tfShopInStoreCode.getText();
        // Only null or whitespace-only input is refused. Anything else, such as " A1 ", is stored
        // exactly as typed, spaces included.
        if(sShopInStoreCode == null || sShopInStoreCode.trim().length() < 1) {
            DlgMessage.showMessage(this, SP.getRS("zippay_shop_in_store_code_check"));
            return false;
        }
        try {
            // An exception from the setter returns false without a message, so OK has no effect.
            zipTran.setShopInStoreCode(sShopInStoreCode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
