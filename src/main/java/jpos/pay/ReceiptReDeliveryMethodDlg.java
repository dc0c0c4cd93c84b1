/*
 * Modal-style dialog for choosing how a receipt is delivered again: by email, by print, or both.
 * The constructor builds everything in Init, which preselects the toggles from the default method
 * and ends by showing the dialog. While the operator types, each edit reruns a local email check.
 * OK runs validateText, which adds the remote KleberUtils check, and only then copies the address
 * and disposes. After the dialog closes the caller reads getDeliveryMethod and getEmail. Cancel
 * clears both toggles, so getDeliveryMethod then returns null.
 */
package jpos.pay;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.SocketTimeoutException;

import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringField;
import jpos.StringUtils;
import jpos.kleber.KleberApiException;
import jpos.kleber.KleberModels;
import jpos.kleber.KleberUtils;
import jpos.pay.PayUtils.ReceiptDeliveryMethod;
import jpos.person.Country;
import jpos.ui.FormButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.LabelSubHeadingStrong;
import jpos.ui.TouchToggleButton;
import jpos.ui.ValidationIconPanel;

public class ReceiptReDeliveryMethodDlg extends PosDialog {

	/**
	 * Upper bound on the email length accepted by validateEmail; an address of 251 characters
	 * fails before any remote check.
	 */
	private int MAX_FIELD_LENGTH = 250;
	
	private JPanel panel = new JPanel();
	private TouchToggleButton bPrint = new TouchToggleButton();  //  Print receipt
	private TouchToggleButton bEmail = new TouchToggleButton(); //  Re-Email to customer
	private StringField tfEmail = new StringField(250);
	private ValidationIconPanel paEmail = new ValidationIconPanel(tfEmail);
	
	private FormButton bOk = new FormButton("",this);
	private LabelSubHeading lableTitle = new LabelSubHeading();
	
	private LabelSubHeadingStrong errLabel = new LabelSubHeadingStrong();
	private GridBagLayout gridBagLayout = new GridBagLayout();	
	
	/**
	 * Set only by okDialog from the field text, and blanked by getDeliveryMethod for PRINT_ONLY,
	 * so getEmail gives null after a cancel.
	 */
	private String emailAddress;
	private String phoneNumber; // not in use
	/**
	 * Field text captured when the dialog is built; validateEmail skips the remote check while the
	 * typed address still matches it, ignoring case.
	 */
	private String originalEmailAddress;
	private String originalPhoneNumber; // not in use
	private ReceiptDeliveryMethod deliveryMethod = ReceiptDeliveryMethod.EMAIL_ONLY;
	private Country country;
	
	public ReceiptReDeliveryMethodDlg(PosFrame f, ReceiptDeliveryMethod defaultDeliveryMethod, boolean emailActive, boolean printActive, String origEmail, String origPhone, String cntry) {
		super(f, SP.getRS("Receipt_Delivery_Method_Title"), true);
		// Escape and the window close box are both disabled, so the dialog closes only through
		// okDialog or cancelDialog.
		setCancelOnEscape(false);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	
		try {
			Init(defaultDeliveryMethod, emailActive, printActive, origEmail, origPhone, cntry);
		} 
		catch (Exception ex) {
			PosUtils.logError(ex);
		}
	}

	/**
	 * F7 and F9 act only on toggles that Init made visible, and F10 always goes through the OK
	 * path; returning false passes any other key back unhandled.
	 */
	protected boolean myKeyPressed(KeyEvent e) {

		if (e.getKeyCode() == KeyEvent.VK_F7 && bEmail.isVisible()) {
			bEmail.doClick();
		} 
		else if (e.getKeyCode() == KeyEvent.VK_F9 && bPrint.isVisible()) {
			bPrint.doClick();
		} 
		else if (e.getKeyCode() == KeyEvent.VK_F10) {
			bOk.doClick();
		} 
		else {
			return false;
		}

		return true;
	}

	/**
	 * Is Override from PosDialog
	 * This is mandatory for this Dialogue to Perform due to potential validatrion when perform OK click
	 */
	public void okDialog() {
		// An invalid entry leaves the dialog open with the error icon showing and the focus on the
		// email field.
		if (validateText()) {
				emailAddress = tfEmail.getText();
				dispose();	
		}
		
	}
	
	/**
	 * Override from PosDialog to clear the selections before closing
	 */
	public void cancelDialog() {
		// Clearing both toggles makes getDeliveryMethod return null, which is how the caller can
		// tell a cancel from a confirmed choice.
		bEmail.setSelected(false);
		bPrint.setSelected(false);
		dispose();	
	}
	
	void Init(ReceiptDeliveryMethod defaultDeliveryMethod, boolean emailActive, boolean printActive, String origEmail, String origPhone, String cntry) throws Exception {

		// A blank or null country code falls back to the country from PosUtils.
		if (cntry != null && !cntry.trim().isEmpty())
			country = new Country(cntry);
		else
			country = PosUtils.getCountryOfOrigin();
			
		panel.setLayout(gridBagLayout);
		bEmail.setVisible(emailActive);
		bEmail.setText(SP.getRS("F7_Email"));
		bEmail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The email field can be edited only while the email toggle is on; Init's doClick
				// calls below go through this listener too.
				tfEmail.setEnabled(bEmail.isSelected());
			}
		});
		
		bPrint.setVisible(printActive);
		bPrint.setText(SP.getRS("F9_Print"));	
		
		tfEmail.setHint(SP.getRS("Email_Address"));
		tfEmail.setFieldWidth(400);
		tfEmail.setEnabled(false);
		// The address is loaded before the document listener is attached, so loading it does not
		// trigger validation or show an error icon.
		tfEmail.setText(origEmail);
		
		tfEmail.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				validateEmail(false);
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateEmail(false);
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				validateEmail(false);
			}
		});
		paEmail.setVisible(emailActive);
		
		originalEmailAddress = tfEmail.getText();
				
		bOk.setText(SP.getRS("F10_Proceed"));
		bOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});
		
		lableTitle.setText(SP.getRS("Receipt_Delivery_Method_Message"));
		
		getContentPane().add(panel, BorderLayout.CENTER);		
		// Grid rows: title in row 0, email toggle and field in row 1, print toggle in row 3, OK
		// button in row 4.
		panel.add(bEmail,  new GridBagConstraints(	0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 15, 10, 5), 0, 0));
		panel.add(paEmail, new GridBagConstraints(	1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 10, 15), 0, 0));
		panel.add(bPrint,  new GridBagConstraints(	0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 15,  5, 5), 0, 0));
		panel.add(bOk, new GridBagConstraints(		1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 15, 15), 0, 0));
		panel.add(lableTitle, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 25, 10, 10), 0, 0));
		
		pack();
		PosUtils.centreWindow(this);
		/**
		 *  Select the buttons for the default delivery method
		 */
		switch (defaultDeliveryMethod) {
			case EMAIL_ONLY:
				if (emailActive)
					bEmail.doClick();
				break;
				
			case EMAIL_AND_PRINT:
				if (printActive)
					bPrint.doClick();
				if (emailActive)
					bEmail.doClick();
				break;
				
			case PRINT_ONLY:
				if (printActive)
					bPrint.doClick();
				break;
		}
		
		// Only a record of the requested default; getDeliveryMethod derives its answer from the
		// toggle states instead.
		this.deliveryMethod = defaultDeliveryMethod;
		setVisible(true);
	}


	/**
	 * Derives the method from the toggles. For example, email on and print off gives EMAIL_ONLY,
	 * and neither on gives null. PRINT_ONLY also blanks emailAddress, so call this before
	 * getEmail.
	 */
	public ReceiptDeliveryMethod getDeliveryMethod() {
		boolean email = bEmail.isSelected();
		boolean print = bPrint.isSelected();

		if (email && !print) {
			phoneNumber = "";
			return ReceiptDeliveryMethod.EMAIL_ONLY;
		} else if (email && print) {
			phoneNumber = "";
			return ReceiptDeliveryMethod.EMAIL_AND_PRINT;
		} else if (!email && print) {
			phoneNumber = "";
			emailAddress = "";
			return ReceiptDeliveryMethod.PRINT_ONLY;
		}

		return null;
	}
    
    private boolean validateText() {

    		// At least one method must be chosen before the dialog can close.
    		if (!bEmail.isSelected() && !bPrint.isSelected()) {
    			DlgMessage.showMessage(this, "Please select a receipt method", "Receipt required",
    					-1, 0);
    			return false;
    		}

    		boolean validEmail = true;
    		// The address is checked only when email is both offered and chosen, and this is the
    		// only caller that asks for the remote check.
    		if (bEmail.isVisible() && bEmail.isSelected()) {
    			validEmail = validateEmail(true);
    			if (!validEmail) {
    				return false;
    			}
    		}

    	return validEmail;
	}
    
    private boolean validateEmail(boolean doKleber) {

		boolean bOk=true;
		String email = tfEmail.getText();

		// Rejects an empty address or one longer than MAX_FIELD_LENGTH; a rejected address skips
		// the remote check and gets the error icon.
		if (email.isEmpty() ||     email.length() == 0 || email.length() > MAX_FIELD_LENGTH){
			bOk = false;				
		}
		
		// An address equal to a non-empty original, ignoring case, was already accepted, so the
		// remote call is avoided. The local validator below still runs for it.
		if ( bOk  && doKleber &&      // skip Kleber when the address is unchanged from the original
			(!StringUtils.isNullOrEmpty(originalEmailAddress) && originalEmailAddress.equalsIgnoreCase(email))) {
			doKleber = false;
		}
		KleberUtils kleber = KleberUtils.getInstance(sParams);
		if (kleber.isEmailValidationEnabled() && doKleber && bOk) {
			
			KleberModels.DtResponse<KleberModels.DtResponse.EmailResult> response = null;
			try {
					response = kleber.ValidateEmail(tfEmail.getText()).DtResponse;
			}
			catch (KleberApiException e) {
				// A timeout and any other API failure each show a prompt. A response of 0 keeps
				// the address accepted despite the failed check; any other response rejects it.
				if (e.getCause() instanceof SocketTimeoutException) {
					int dlgResp = DlgMessage.showMessage(frParent, StoreParams.res.getString("Kleber_Email_Verify_Failure"), 
							  StoreParams.res.getString("Kleber_Timeout"), 0, 3);
					if (dlgResp != 0)
					bOk = false;
				}
				else {
					int dlgResp = DlgMessage.showMessage(frParent, StoreParams.res.getString("Kleber_Email_Verify_Failure"), 
							StoreParams.res.getString("Kleber_Connection_Failed"), 0, 3);
					if (dlgResp != 0)
						bOk = false;
				}
			}
			
			// Valid and AcceptAll pass. Unknown lets the operator accept the address with a
			// response of 0. Any other status shows the service's description and rejects the
			// address.
			if (response != null && response.ResultCount > 0 && !response.Result.get(0).StatusCode.equals(KleberModels.DtResponse.EmailResult.EmailStatusCode.Valid) && !response.Result.get(0).StatusCode.equals(KleberModels.DtResponse.EmailResult.EmailStatusCode.AcceptAll)) {
				if (response.Result.get(0).StatusCode.equals(KleberModels.DtResponse.EmailResult.EmailStatusCode.Unknown)) {
					String msg = StringUtils.isNullOrEmpty(response.ErrorMessage) ? StoreParams.res.getString("Kleber_Email_Verify_Failure") : response.ErrorMessage;
					int dlgResponse = DlgMessage.showMessage(this, msg, StoreParams.res.getString("Kleber_Cannot_Verify_Email_Address"), 0, 3, 1);
					if (dlgResponse == 0)
						bOk = true;
					else 
						bOk = false;
				}
				else {
					DlgMessage.showMessage(this, response.Result.get(0).StatusDescription, StoreParams.res.getString("Stop"), 0);
					bOk = false;
				}
			}
		}
		else if (!sParams.getEmailValidator().validate(email)) {
			bOk = false;
		}
	
	
		if  (!bOk) {
			// Every keystroke that leaves an invalid address also pulls focus back to the field
			// and shows the error icon.
			tfEmail.requestFocusInWindow();
			paEmail.showError();
		}
		else {
			paEmail.clear();
		}
		
		return bOk;
    }

	
	/**
	 * Method to return Email Adress
	 * @return emailAddress
	 */
	public String getEmail() {
		return emailAddress;
	}
}
