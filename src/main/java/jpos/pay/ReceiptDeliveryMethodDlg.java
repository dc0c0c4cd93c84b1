/*
 * Shows a modal dialog where the cashier picks any mix of email, SMS and printed receipt, fills in
 * the address or number, and confirms. The constructor builds the form in Init, preselects the
 * toggles for the default method, and then blocks in setVisible until okDialog disposes the
 * window. okDialog closes only after validateText accepts the input. It then stores the email and
 * the normalised phone number. Callers then read getDeliveryMethod, which derives the method from
 * the three toggles and blanks unused contacts, and then read getEmail and getSms.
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jpos.DlgMessage;
import jpos.FrSales;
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
import jpos.person.Country;
import jpos.person.PhoneNumberField;
import jpos.ui.FormButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.LabelSubHeadingStrong;
import jpos.ui.TouchToggleButton;
import jpos.ui.ValidationIconPanel;

/**
 * showing dialog to enter email address sms phone number or receipt delivery
 * method (print receipt or not)
 */
public class ReceiptDeliveryMethodDlg extends PosDialog {

    /**
     * Caps what both text fields accept, and is also the upper bound on text length checked in
     * validateEmail and validatePhone.
     */
    private int MAX_FIELD_LENGTH = 250;

    private JPanel panel = new JPanel();
    private TouchToggleButton bPrint = new TouchToggleButton();
    private TouchToggleButton bEmail = new TouchToggleButton();
    private StringField tfEmail = new StringField(MAX_FIELD_LENGTH);
    private ValidationIconPanel paEmail = new ValidationIconPanel(tfEmail);
    private TouchToggleButton bSMS = new TouchToggleButton();
    /**
     * The real country is applied later in Init through setCountryCode. The overrides forward the
     * field's own validation results to the icon panel beside it.
     */
    private PhoneNumberField tfSMS = new PhoneNumberField(new Country("",""), MAX_FIELD_LENGTH,
                                                              true) {
        @Override public void validationPassed() {
            // Field initialisers run in textual order, so paSMS is still null if a callback fires
            // before its own initialiser below has run.
            if (paSMS != null)
                paSMS.clear();
        }
        @Override public void validationFailed(String message) {
                if (paSMS != null)
                    paSMS.showError(message);
        }
    };

    /**
     * Built after tfSMS because it wraps that field.
     */
    private ValidationIconPanel paSMS = new ValidationIconPanel(tfSMS);
    private FormButton bOk = new FormButton("", this);
    private LabelSubHeading lableTitle = new LabelSubHeading();
    private LabelSubHeadingStrong errLabel = new LabelSubHeadingStrong();
     private GridBagLayout gridBagLayout = new GridBagLayout();

    /**
     * Filled only by okDialog, so this and phoneNumber stay null until the cashier confirms;
     * getDeliveryMethod may later reset them to "".
     */
    private String emailAddress;
    private String phoneNumber;
    /**
     * Snapshots of the prefilled values. A validation whose text matches its snapshot, ignoring
     * case, skips the online check.
     */
    private String originalEmailAddress;
    private String originalPhoneNumber;

    private Country country;

    private PayUtils.ReceiptDeliveryMethod deliveryMethod = PayUtils.ReceiptDeliveryMethod.EMAIL_ONLY;

    public ReceiptDeliveryMethodDlg(PosFrame frame,
                                    PayUtils.ReceiptDeliveryMethod defaultDeliveryMethod,
                                    boolean emailActive, boolean smsActive, String origEmail,
                                    String origPhone, String country) {
        // The dialog is modal, so the setVisible call at the end of Init blocks this constructor
        // until dispose runs.
        super(frame, SP.getRS("Receipt_Delivery_Method_Title"), true);
        // Escape and the window's close box are both disabled, and cancelDialog is empty, so this
        // class's own code closes the dialog only through okDialog.
        setCancelOnEscape(false);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // A failure in Init is only logged. If it happens before setVisible, the dialog is never
        // shown and the getters return null.
        try {
            Init(defaultDeliveryMethod, emailActive, smsActive, origEmail, origPhone, country);
        } catch (Exception e) {


            PosUtils.logError(e);

        }
    }

    /**
     * Maps F7 to F10 onto the four buttons. doClick fires the same listeners as a mouse click.
     * Returns true only when the key was one of these.
     */
    protected boolean myKeyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F7)
            bEmail.doClick();
        else if (e.getKeyCode() == KeyEvent.VK_F8)
            bSMS.doClick();
        else if (e.getKeyCode() == KeyEvent.VK_F9)
            bPrint.doClick();
        else if (e.getKeyCode() == KeyEvent.VK_F10)
            bOk.doClick();
        else
            return false;
        return true;
    }

    /**
     * Email is validated before phone. Only when validation passes is the text copied out and the
     * window disposed; otherwise the dialog stays open.
     */
    public void okDialog() {
        if (validateText()) {
            emailAddress = tfEmail.getText();
            phoneNumber = tfSMS.getText();
            // The raw text is first given the international prefix for the field's country, then
            // formatted and cleaned, so getSms returns the normalised form, not what was typed.
            phoneNumber = tfSMS.formatThenCleanTextPhoneNumber(
                                  tfSMS.getPhoneNumberWithInternationalPrefix(phoneNumber));

            // Only applies when the owner is the sales frame, and resets its filled email to an
            // empty string.
            if (frParent instanceof FrSales)
                ((FrSales)frParent).setFilledEmail("");
            dispose();
        }
    }

    @Override
    public void cancelDialog() {
    }


    /**
     * Builds the form, applies the default selection and finally shows the dialog; every step
     * before setVisible must finish first because the modal call blocks.
     */
    void Init(PayUtils.ReceiptDeliveryMethod defaultDeliveryMethod,
              boolean emailActive, boolean smsActive, String origEmail,
              String origPhone, String cntry) throws Exception {


        // A blank code such as "  " trims to empty, so the country falls back to
        // PosUtils.getCountryOfOrigin.
        if (cntry != null && !cntry.trim().isEmpty())
            country = new Country(cntry);
        else
            country = PosUtils.getCountryOfOrigin();

        panel.setLayout(gridBagLayout);

        // Hidden toggles still exist and can be clicked by hotkey, which is why validateText also
        // checks visibility.
        bEmail.setVisible(emailActive);
        bEmail.setText(SP.getRS("F7_Email"));
        bEmail.addActionListener(new ActionListener() {
                                     public void actionPerformed(ActionEvent e) {
                                         // Each toggle enables its text field only while selected,
                                         // so the preselection clicks below also unlock the
                                         // matching fields.
                                         tfEmail.setEnabled(bEmail.isSelected());
                                     }
                                 });

        bSMS.setVisible(smsActive);
        bSMS.setText(SP.getRS("F8_SMS"));
        bSMS.addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                       tfSMS.setEnabled(bSMS.isSelected());
                                   }
                               });

        bPrint.setText(SP.getRS("F9_Print"));

        tfEmail.setHint(SP.getRS("Email_Address"));
        tfEmail.setFieldWidth(400);
        // Fields start disabled; the switch near the end enables those whose toggle is
        // preselected.
        tfEmail.setEnabled(false);
        tfEmail.setText(origEmail);
        // Added after the prefilled text is set, so the prefill triggers no validation. Each edit
        // revalidates with doKleber false, which updates the icon without a network call per
        // keystroke.
        tfEmail.getDocument().addDocumentListener(
        new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                validateEmail(false);
            }

            public void insertUpdate(DocumentEvent e) {
                validateEmail(false);
            }

            public void changedUpdate(DocumentEvent e) {
                validateEmail(false);
            }
        });
        paEmail.setVisible(emailActive);
        // Read back from the field after setText, so the snapshot matches the field's own stored
        // form of origEmail.
        originalEmailAddress = tfEmail.getText();

        tfSMS.setHint(SP.getRS("Phone"));
        tfSMS.setFieldWidth(400);
        tfSMS.setEnabled(false);
        tfSMS.setText(origPhone);
        // Sets the country on the phone field after the number, so it decides how the prefix is
        // added in okDialog.
        tfSMS.setCountryCode(country);

        paSMS.setVisible(smsActive);

        // Taken after setCountryCode, matching what validatePhone later compares against.
        originalPhoneNumber=tfSMS.getText();

        bOk.setText(SP.getRS("F10_Proceed"));
        bOk.addActionListener(new ActionListener() {

                                  public void actionPerformed(ActionEvent e) {
                                      okDialog();

                                  }
                              });
        lableTitle.setText(SP.getRS("Receipt_Delivery_Method_Message"));

        // Grid rows are 0 for the title, 1 for email, 2 for SMS, 3 for print and 4 for the proceed
        // button.
        getContentPane().add(panel, BorderLayout.CENTER);
        panel.add(bEmail,
                  new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                         GridBagConstraints.NONE, new Insets(5, 15, 10, 5), 0, 0));
        panel.add(paEmail,
                  new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE, new Insets(5, 5, 10, 15), 0, 0));
        panel.add(bSMS,
                  new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                         GridBagConstraints.NONE, new Insets(15, 15, 10, 5), 0, 0));
        panel.add(paSMS,
                  new GridBagConstraints(2, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE, new Insets(15, 5, 10, 15), 0, 0));

        panel.add(bPrint,
                  new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                         GridBagConstraints.NONE, new Insets(15, 15, 5, 5), 0, 0));

        panel.add(bOk, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0,
                                              GridBagConstraints.EAST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 5, 15, 15), 0, 0));

        panel.add(lableTitle,
                  new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                         GridBagConstraints.NONE, new Insets(10, 25, 10, 10), 0, 0));


        // pack must come first so the window has its final size before it is centred.
        pack();
        PosUtils.centreWindow(this);


        // Each doClick flips a toggle that starts unselected and runs its listener. For example,
        // EMAIL_AND_SMS clicks SMS then Email, selecting and enabling both fields, while print
        // stays off.
        switch (defaultDeliveryMethod) {
            case EMAIL_ONLY:
                bEmail.doClick();
                break;
                 case EMAIL_AND_PRINT:                  
                    bPrint.doClick();
                    bEmail.doClick();
                break;
            case PRINT_ONLY:
                bPrint.doClick();
                break;
            case SMS_ONLY:
                bSMS.doClick();
                break;
            case EMAIL_AND_SMS:
                bSMS.doClick();
                bEmail.doClick();
                break;
                case SMS_AND_PRINT:
                    bSMS.doClick();
                    bPrint.doClick();
                    break;
                case EMAIL_AND_SMS_AND_PRINT:
                    bEmail.doClick();
                    bSMS.doClick();
                    bPrint.doClick();
                break;
        }

        deliveryMethod = defaultDeliveryMethod;
        // Blocks here until okDialog disposes the window.
        setVisible(true);
    }

    /**
     * Builds the method only from the current toggles; the default passed in is not consulted.
     * Apart from returning the enum, it clears the contact of each unselected channel. For
     * example, email plus print returns EMAIL_AND_PRINT and sets phoneNumber to "". Call it after
     * the dialog closes and before getEmail or getSms. With no toggle selected it returns null.
     */
    public PayUtils.ReceiptDeliveryMethod getDeliveryMethod() {


        boolean email = bEmail.isSelected();
        boolean phone = bSMS.isSelected();
        boolean print = bPrint.isSelected();

        if (email && phone && print)
            return PayUtils.ReceiptDeliveryMethod.EMAIL_AND_SMS_AND_PRINT;

        if (email && phone && !print)
            return PayUtils.ReceiptDeliveryMethod.EMAIL_AND_SMS;

        if (email && !phone && !print) {
            phoneNumber = "";
            return PayUtils.ReceiptDeliveryMethod.EMAIL_ONLY;
        }
        if (email && !phone && print) {
            phoneNumber = "";
            return PayUtils.ReceiptDeliveryMethod.EMAIL_AND_PRINT;
        }
        if (!email && phone && !print) {
            emailAddress = "";
            return PayUtils.ReceiptDeliveryMethod.SMS_ONLY;
        }
        if (!email && phone && print) {
            emailAddress = "";
            return PayUtils.ReceiptDeliveryMethod.SMS_AND_PRINT;
        }
        if (!email && !phone && print) {
            phoneNumber = "";
            emailAddress = "";
            return PayUtils.ReceiptDeliveryMethod.PRINT_ONLY;
        }

        return null;
    }

    /**
     * Rejects the case of nothing selected with a message. Email is checked first and returns
     * early on failure, so the phone is validated only if the email passed. A hidden toggle is
     * skipped even when selected.
     */
    private boolean validateText() {
        if (!bEmail.isSelected() && !bSMS.isSelected() && !bPrint.isSelected())  {
            DlgMessage.showMessage(this, "Please select a receipt method", "Receipt required", -1, 0);
            return false;
        }

        boolean validEmail = true;
        if (bEmail.isVisible() && bEmail.isSelected()) {
            validEmail = validateEmail(true);
            if (!validEmail)
                    return false;
        }
        boolean validPhone = true;
        if (bSMS.isVisible() && bSMS.isSelected())
            validPhone = validatePhone(true);
        return validEmail && validPhone;
    }

    /**
     * Returns whether the email is acceptable and updates the icon. Empty text, or text longer
     * than 250 characters, fails at once. The online check runs only when it is enabled, doKleber
     * is true, the text passed the length test, and the text differs from the original. Otherwise
     * sParams' email validator decides, even after an earlier failure.
     */
    private boolean validateEmail(boolean doKleber) {
        boolean bOk = true;

        String email = tfEmail.getText();
        if (email.isEmpty() || email.length() == 0 || email.length() > MAX_FIELD_LENGTH) {
            bOk = false;
        }

        // an unchanged original address needs no online verification
        if (bOk) {
            if (doKleber) {
                if (!StringUtils.isNullOrEmpty(originalEmailAddress)) {
                    if (originalEmailAddress.equalsIgnoreCase(email)) {
                        doKleber = false;
                    }
                }
            }
        }

        // sParams is the dialog's store parameters, which also decide whether online email checks
        // are enabled.
        KleberUtils kleber = KleberUtils.getInstance(sParams);
        if (kleber.isEmailValidationEnabled() && doKleber && bOk) {

            KleberModels.DtResponse<KleberModels.DtResponse.EmailResult> response =
                          null;
            try {
                response = kleber.ValidateEmail(tfEmail.getText()).DtResponse;
            } catch (KleberApiException e) {
                // A timeout and any other API failure show different titles. In both, a reply of 0
                // leaves bOk true and accepts the address without verification; any other reply
                // rejects it.
                if (e.getCause() instanceof SocketTimeoutException) {
                    if (DlgMessage.showMessage(frParent,
                                               StoreParams.res.getString("Kleber_Email_Verify_Failure"),
                                               StoreParams.res.getString("Kleber_Timeout"),
                                               0, 3) !=
                            0)
                        bOk = false;
                } else {
                    if (DlgMessage.showMessage(frParent,
                                               StoreParams.res.getString("Kleber_Email_Verify_Failure"),
                                               StoreParams.res.getString("Kleber_Connection_Failed"),
                                               0, 3) !=
                            0)
                        bOk = false;
                }
            }

            // Null only after a caught exception. A response with zero results also leaves the
            // address accepted.
            if (response != null) {
                if (response.ResultCount > 0) {
                    // Valid and AcceptAll pass silently. Unknown asks the cashier, showing the
                    // service's error message if present, and a reply of 0 accepts. Any other
                    // status shows its description under a stop title and rejects.
                    if (!response.Result.get(0).StatusCode.equals(KleberModels.DtResponse.EmailResult.EmailStatusCode.Valid)
                       &&
                        !response.Result.get(0).StatusCode.equals(KleberModels.DtResponse.EmailResult.EmailStatusCode.AcceptAll)) {
                        if (response.Result.get(0).StatusCode.equals(KleberModels.DtResponse.EmailResult.EmailStatusCode.Unknown)) {
                            if (DlgMessage.showMessage(this,
                                                       StringUtils.isNullOrEmpty(response.ErrorMessage)
                                                       ?
                                                       StoreParams.res.getString("Kleber_Email_Verify_Failure") :
                                                       response.ErrorMessage,
                                                       StoreParams.res.getString("Kleber_Cannot_Verify_Email_Address"),
                                                       0, 3,
                                                       1) == 0)
                                bOk = true;
                            else
                                bOk = false;
                        } else {
                            DlgMessage.showMessage(this,
                                                   response.Result.get(0).StatusDescription,
                                                   StoreParams.res.getString("Stop"),
                                                   0);
                            bOk = false;
                        }
                    }
                }
            }
        } else {
            // Reached while typing, for an unchanged original, when online checks are off, or when
            // the length test already failed.
            if (!sParams.getEmailValidator().validate(email)) {
                     bOk = false;
            }
        }

        // Focus is returned to the email field only on failure, so the cashier can correct it.
        if (!bOk) {
            tfEmail.requestFocusInWindow();
            paEmail.showError();
        } else {
            paEmail.clear();
        }
        return bOk;
    }

    /**
     * Mirrors validateEmail for the phone number, passing the dialog's country code to the online
     * check. The compared text is the raw field text, so an unchanged prefilled number skips the
     * online call. On failure only the icon changes; focus is not moved.
     */
    private boolean validatePhone(boolean doKleber) {
        boolean bOk = true;

        String sms = tfSMS.getText();
        if (sms.isEmpty() || sms.length() == 0 || sms.length() > MAX_FIELD_LENGTH) {
            bOk = false;
        }

        // an unchanged original number needs no online verification
        if (bOk) {
            if (doKleber) {
                if (!StringUtils.isNullOrEmpty(originalPhoneNumber)) {
                    if (originalPhoneNumber.equalsIgnoreCase(sms)) {
                        doKleber = false;
                    }
                }
            }
        }

        KleberUtils kleber = KleberUtils.getInstance(sParams);
        if (kleber.isPhoneValidationEnabled() && doKleber && bOk) {

            KleberModels.DtResponse<KleberModels.DtResponse.PhoneResult> response = null;
            try {
                response =
                        kleber.ValidatePhone(tfSMS.getText(), country.getCode()).DtResponse;
            } catch (KleberApiException e) {
                // Same rule as for email: a reply of 0 after a timeout or connection failure
                // accepts the number unchecked.
                if (e.getCause() instanceof SocketTimeoutException) {
                    if (DlgMessage.showMessage(frParent,
                                               StoreParams.res.getString("Kleber_Phone_Verify_Failure"),
                                               StoreParams.res.getString("Kleber_Timeout"),
                                               0, 3) !=
                            0)
                        bOk = false;
                } else {
                    if (DlgMessage.showMessage(frParent,
                                               StoreParams.res.getString("Kleber_Phone_Verify_Failure"),
                                               StoreParams.res.getString("Kleber_Connection_Failed"),
                                               0, 3) !=
                            0)
                        bOk = false;
                }
            }

            if (response != null) {
                if (response.ResultCount > 0) {
                    // Connected and InternalSystemError both pass. Indeterminate asks the cashier,
                    // and 0 accepts. Any other status shows its description and rejects.
                    if (!response.Result.get(0).StatusCode.equals(KleberModels.DtResponse.PhoneResult.PhoneStatusCode.Connected) &&
                            !response.Result.get(0).StatusCode.equals(KleberModels.DtResponse.PhoneResult.PhoneStatusCode.InternalSystemError)) {
                        if (response.Result.get(0).StatusCode.equals(KleberModels.DtResponse.PhoneResult.PhoneStatusCode.Indeterminate)) {
                            if (DlgMessage.showMessage(this,
                                                       StringUtils.isNullOrEmpty(response.ErrorMessage)
                                                       ?
                                                       StoreParams.res.getString("Kleber_Phone_Verify_Failure") :
                                                       response.ErrorMessage,
                                                       StoreParams.res.getString("Kleber_Cannot_Verify_Phone_Number"),
                                                       0, 3,
                                                       1) == 0) {
                                bOk = true;
                            } else {
                                bOk = false;
                            }
                        } else {
                            DlgMessage.showMessage(this,
                                                   response.Result.get(0).StatusDescription,
                                                   StoreParams.res.getString("Stop"),
                                                   0);
                            bOk = false;
                        }
                    }
                }
            }
        } else {
            // Without the online check, empty text fails and any other text is judged by the phone
            // field's own isValidNumber.
            if ((tfSMS.getText() == null) || tfSMS.getText().isEmpty()) {
                bOk = false;
            } else
            {
             bOk = tfSMS.isValidNumber();
            }
        }

        if (!bOk) {
            paSMS.showError();
        } else {
            paSMS.clear();
        }
        return bOk;
    }


    /**
     * Null until okDialog succeeds; "" if getDeliveryMethod found email unselected.
     */
    public String getEmail() {
        return emailAddress;
    }

    /**
     * Returns the prefixed, cleaned number stored by okDialog, or "" once getDeliveryMethod has
     * cleared it.
     */
    public String getSms() {
        return phoneNumber;
    }
}
