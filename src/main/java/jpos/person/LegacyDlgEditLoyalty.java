/*
 * Shows a form for adding or editing one loyalty card, with fields for its program, card number
 * and expiry date. The constructor stores the card, the list of other cards, the mode and a
 * manager-override flag. It then builds the layout, fills the fields from the card and shows the
 * dialog. Saving runs validateInput first, which may rewrite the card number field, and only then
 * copies the fields into the card and flags it. Removing checks security first. The outcome is
 * kept in result and read through getResult after the dialog is hidden.
 */
package jpos.person;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.LoyaltyCard;
import jpos.LoyaltyDetails;
import jpos.PosDateField;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.RefCombo;
import jpos.Reference;
import jpos.SP;
import jpos.Security;
import jpos.StoreParams;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchButton;
import jpos.searchfields.SearchPanel;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

/**
 * Keeps the card by reference, so a successful save changes the caller's own object; the caller
 * decides what to do next from getResult.
 */
public class LegacyDlgEditLoyalty extends PosDialog {

    /**
     * SAVE is set after validation passes, DELETE after the security check passes, and CANCEL
     * otherwise.
     */
    public enum EditLoyaltyResult {SAVE, CANCEL, DELETE}

    /**
     * ADD_NEW changes the title, leaves the remove button off screen and disabled, and defaults
     * the expiry date; EDIT_EXISTING loads the card's program and number into the fields.
     */
    public enum EditLoyaltyMode {ADD_NEW, EDIT_EXISTING}

    private LoyaltyCard loyaltyCard;
    /**
     * validateInput checks these cards so that no two share a program; the card being edited may
     * be in this list, because it is skipped by identity.
     */
    private List<LoyaltyCard> existingLoyaltyCards;
    /**
     * Starts as CANCEL, so any way of hiding the dialog other than okDialog or deleteLoyalty
     * reports a cancel.
     */
    private EditLoyaltyResult result = EditLoyaltyResult.CANCEL;
    private EditLoyaltyMode editMode;
    /**
     * When true, validateInput accepts manager-only programs without asking Security.
     */
    private boolean managerSecurityOverridden;

    private LabelNormal programLabel;
    private LabelNormal cardNumberLabel;
    private LabelNormal expiryDateLabel;
    private RefCombo programField;
    private HintTextField cardNumberField;
    private PosDateField expiryDateField;
    private DialogButton okButton;
    private DialogButton cancelButton;
    private DialogButton deleteButton;


    /**
     * Builds and shows the dialog before returning. loyaltyCard must have a non-null expiry date
     * object and existingLoyaltyCards must be non-null, because populate and validateInput use
     * them without checks.
     */
    public LegacyDlgEditLoyalty(final PosFrame _frParent, final JDialog _dlgParent,
                                LoyaltyCard loyaltyCard, final List<LoyaltyCard> existingLoyaltyCards,
                                EditLoyaltyMode editMode, boolean managerSecurityOverridden) {
        super(_frParent, _dlgParent, SP.getRS("Edit_Loyalty"), true);
        this.loyaltyCard = loyaltyCard;
        this.existingLoyaltyCards = existingLoyaltyCards;
        this.editMode = editMode;
        this.managerSecurityOverridden = managerSecurityOverridden;
        initialiseScreen();
    }

    private void initialiseScreen() {

        if (editMode == EditLoyaltyMode.ADD_NEW) {
            setTitle(SP.getRS("Add_New_Loyalty"));
        }

        final JPanel panelMain = new JPanel(new GridBagLayout());
        final JPanel panelBody = new JPanel(new GridBagLayout());
        final JPanel panelFooter = new JPanel(new GridBagLayout());

        programLabel = new LabelNormal(SP.getRS("Loyalty_Program"));
        cardNumberLabel = new LabelNormal(SP.getRS("Card_Number"));
        expiryDateLabel = new LabelNormal(SP.getRS("Expiry_Date"));

        // Program combo box
        programField = new RefCombo(366L, "R.RCIDX <> 787", "R.NAME");
        programField.setShowName(true);
        programField.setFieldWidth(200);
        // On each selection change, processProgramChange keeps, restores or clears the card number
        // so that it matches the new program.
        programField.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                processProgramChange();
            }
        });

        // Card number
        cardNumberField = new HintTextField(SP.getRS("System_Assigned"));
        cardNumberField.setFieldWidth(200);
        // Selecting all the text on focus lets a typed value replace the current number instead of
        // being added to it.
        cardNumberField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent fe) {
                cardNumberField.selectAll();
            }
        });

        // Expiry date
        expiryDateField = new PosDateField(this);
        expiryDateField.setFieldWidth(200);
        expiryDateField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent fe) {
                expiryDateField.selectAll();
            }
        });

        // add in the delete button
        deleteButton = new DialogButton("") {
            public int getButtonWidth() {
                return 140;
            }
        };
        deleteButton.setText(SP.getRS("F2_Remove_Loyalty"));
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                deleteLoyalty();
            }
        });

        // add in the ok button
        okButton = new DialogButton("");
        okButton.setText(StoreParams.res.getString("Save"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                okDialog();
            }
        });

        // add in the cancel button
        cancelButton = new DialogButton("");
        cancelButton.setText(StoreParams.res.getString("Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                cancelDialog();
            }
        });

        // Expiry date field with a calendar button.
        final SearchPanel expiryDateSearchPanel = new SearchPanel(expiryDateField, SearchButton.SearchIcon.CALENDAR);

        // ########## ADD THE SUB PANELS
        getContentPane().add(panelMain);

        panelMain.add(panelBody, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelFooter, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // ########## ADD THE FIRST COLUMN COMPONENTS
        panelBody.add(programLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));

        panelBody.add(cardNumberLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));

        panelBody.add(expiryDateLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 5), 0, 0));


        // ########## ADD THE SECOND COLUMN COMPONENTS
        panelBody.add(programField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 10), 0, 0));

        panelBody.add(cardNumberField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 10), 0, 0));

        panelBody.add(expiryDateSearchPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));

        // When editing, the remove button spans both columns below the fields. When adding, it is
        // left out of the panel and disabled, which also makes myKeyPressed ignore F2.
        if (editMode == EditLoyaltyMode.EDIT_EXISTING) {
            panelBody.add(deleteButton, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
        } else {
            deleteButton.setEnabled(false);
        }

        // ################### ADD THE BOTTOM OK BUTTONS

        // add the ok and cancel buttons
        panelFooter.add(okButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(15, 10, 10, 5), 0, 0));
        panelFooter.add(cancelButton, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(15, 5, 10, 10), 0, 0));

        // Set focus traversal policy.
        setFocusCycleRoot(true);
        // Tab order is program, card number, expiry, remove, save, cancel; the remove button stays
        // in this list even when it is not on screen.
        Vector<Component> tabOrder = new Vector<Component>();
        tabOrder.add(programField);
        tabOrder.add(cardNumberField);
        tabOrder.add(expiryDateField);
        tabOrder.add(deleteButton);
        tabOrder.add(okButton);
        tabOrder.add(cancelButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);

        // pack runs after every component is added, so the fixed size fits them all; populate runs
        // before setVisible, so the fields already hold the card's values when the dialog appears.
        pack();
        setResizable(false);
        PosUtils.centreWindow(this);

        populate();
        setVisible(true);
    }

    private void populate() {
        if (editMode == EditLoyaltyMode.EDIT_EXISTING) {
            // Selects the combo entry by the index of the card's current program;
            // getLoyaltyProgram and getLoyalty must both be non-null here.
            programField.selectRcidx(loyaltyCard.getLoyaltyProgram().getLoyalty().getIdx());
            cardNumberField.setText(loyaltyCard.getCardNumber());
        } else { // ADD_NEW
            // An index of -1 leaves no program chosen, so the user must pick one, which
            // validateInput enforces.
            programField.setSelectedIndex(-1);
            deleteButton.setEnabled(false);
            // Default expiry date after one year
            Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
            // Adds one to the year of the current moment and keeps the month, day and time. The
            // result is written onto the card's own expiry object, so it stays on the card even if
            // the dialog is then cancelled.
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
            loyaltyCard.getExpiryDate().setTime(calendar.getTime().getTime());
        }

        // Both modes show the card's expiry timestamp; for a new card this is the one-year default
        // just set.
        expiryDateField.setValue(loyaltyCard.getExpiryDate().getTimestamp());
    }


    public void cancelDialog() {
        result = EditLoyaltyResult.CANCEL;
        setVisible(false);
    }

    /**
     * When save fails the dialog stays open, because validateInput has already shown its message
     * or left the date field to report the problem.
     */
    public void okDialog() {
        if (save()) {
            result = EditLoyaltyResult.SAVE;
            setVisible(false);
        }
    }


    private void deleteLoyalty() {

        // Security.hasSecurity is asked about the current user's member index. On refusal a
        // message is shown and both result and visibility are left as they were, so the dialog
        // stays open.
        if (!Security.hasSecurity(frParent, 11106L, frParent.getUser().getMemidx(),
                3, true)) {
            DlgMessage.showMessage(this, SP.getRS("no_security"), SP.getRS("Insufficient_security"), -1,
                    0);
            return;
        }
        result = EditLoyaltyResult.DELETE;
        setVisible(false);
    }

    /**
     * validateInput must run first because it uppercases the card number field and may add a
     * prefix, and the text read below is that rewritten value. When validation fails, nothing is
     * copied into the card.
     */
    private boolean save() {
        if (!validateInput()) {
            return false;
        }

        loyaltyCard.setLoyaltyProgram(((Reference) programField.getSelectedItem()));
        loyaltyCard.setCardNumber(cardNumberField.getText());
        // The expiry is taken from the field's date formatter rather than from the field's own
        // value.
        loyaltyCard.getExpiryDate().setTimestamp(expiryDateField.getDateFormatter().getTimestamp());

        // A new card is flagged both new and edited; an existing card is flagged only edited.
        if (editMode == EditLoyaltyMode.ADD_NEW) {
            loyaltyCard.flagAsNew(true);
        }
        loyaltyCard.flagAsEdited(true);
        return true;
    }

    /**
     * The checks run in a fixed order and stop at the first failure: a program is chosen, the
     * expiry is valid, manager-only rights hold, no other card has the program, and the card
     * number has the right format. Only the last step can change a field when the input passes.
     */
    private boolean validateInput() {

        // A loyalty program must be selected
        if (programField.getSelectedIndex() < 0 || programField.getSelectedItem() == null) {
            programField.requestFocus();
            DlgMessage.showMessage(this, SP.getRS("select_loyalty"), SP.getRS("Invalid_CardType"), 0);
            return false;
        }

        if (!expiryDateField.isValidDate()) {
            // An invalid date gets one chance to be corrected by actionValidate; if it is still
            // invalid, false is returned and no message is shown here.
            expiryDateField.actionValidate();
            if (!expiryDateField.isValidDate()) {
                return false;
            }
        }

        Reference selectedProgram = (Reference) programField.getSelectedItem();
        LoyaltyDetails program = new LoyaltyDetails(selectedProgram);

        // Prevent manager only loyalties being applied to customers
        if (program.getManagerOnly() && !managerSecurityOverridden) {
            // Check if the user has the manager loyalty override security
            boolean hasAccess = Security.hasSecurity(frParent, 11165L, frParent.getUser().getMemidx(),
                    0, true);
            if (!hasAccess) {
                programField.requestFocus();
                DlgMessage.showMessage(this,
                        MessageFormat.format(SP.getRS("cant_apply_manager_loyalty"), selectedProgram.toString()),
                        SP.getRS("Insufficient_security"),
                        -1, 0);
                return false;
            }
        }

        // Program indexes are compared. The card being edited is skipped by reference, so keeping
        // its own program passes, while any other card with the same index fails. Cards without a
        // program or loyalty are ignored.
        for (LoyaltyCard existingLoyaltyCard : existingLoyaltyCards) {
            if (existingLoyaltyCard != loyaltyCard && existingLoyaltyCard.getLoyaltyProgram() != null &&
                    existingLoyaltyCard.getLoyaltyProgram().getLoyalty() != null &&
                    existingLoyaltyCard.getLoyaltyProgram().getLoyalty().getIdx() == selectedProgram.getIdx()) {
                programField.requestFocus();
                DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("CardType_Already_Exists"),
                                selectedProgram.toString()),
                        SP.getRS("Invalid_CardType"),
                        0);
                return false;
            }
        }

        // Ensure card number matches the program code and is long enough
        cardNumberField.setText(cardNumberField.getText().toUpperCase());
        String cardNumber = cardNumberField.getText();
        // An empty number passes unchanged, and so does one equal to the card's stored number
        // ignoring case, so old numbers are not checked again against the rules below.
        if (!cardNumber.equals("")) {
            if (!cardNumber.equals(loyaltyCard.getCardNumber().toUpperCase())) {
                // LM is tested before the plain L case, so an LM number only needs three
                // characters and is not matched against the program code; for example, "LM" alone
                // fails on length.
                if (cardNumber.startsWith("LM")) {
                    if (cardNumber.length() < 3) {
                        cardNumberField.requestFocus();
                        DlgMessage.showMessage(
                                this,  MessageFormat.format(SP.getRS("CardNo_too_short_"),
                                        cardNumber),
                                SP.getRS("Invalid_CardNo"),
                                0);
                        return false;
                    }
                } else if (cardNumber.startsWith("L")) {
                    // Other L numbers must carry the program code from the second character on and
                    // be at least four characters long. With code AB, LAB1 passes, LAB fails on
                    // length, and LXY1 fails on the code.
                    if (!cardNumber.startsWith(selectedProgram.getCode().toUpperCase(), 1)) {
                        cardNumberField.requestFocus();
                        DlgMessage.showMessage(
                                this, MessageFormat.format(SP.getRS("first_two_digs"),
                                        selectedProgram.getCode().toUpperCase()),
                                SP.getRS("Invalid_CardNo"),
                                0);
                        return false;
                    }
                    if (cardNumber.length() < 4) {
                        cardNumberField.requestFocus();
                        DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("CardNo_too_short_"),
                                        cardNumber),
                                SP.getRS("Invalid_CardNo"),
                                0);
                        return false;
                    }
                } else {
                    // A number without an L prefix gets one: if it is longer than two characters
                    // and starts with the code, L is added, otherwise LM. With code AB, AB12
                    // becomes LAB12, AB becomes LMAB and 1234 becomes LM1234.
                    if (cardNumber.length() > 2 && cardNumber.startsWith(selectedProgram.getCode().toUpperCase())) {
                        cardNumber = "L" + cardNumber;
                    } else {
                        cardNumber = "LM" + cardNumber;
                    }
                    // The rewritten number goes back into the field so that save stores it; it is
                    // not checked again.
                    cardNumberField.setText(cardNumber);
                }
            }
        }
        return true;
    }

    private void processProgramChange() {

        // Nothing happens while no program is selected.
        if (programField.getSelectedIndex() >= 0 && programField.getSelectedItem() != null) {

            Reference selectedProgram = (Reference) programField.getSelectedItem();

            // If the loyalty program changed, automate the change in the card number
            // If the program changed => If not 'LM' and different from program code.
            if (loyaltyCard.getLoyaltyProgram() != null && loyaltyCard.getLoyaltyProgram().getLoyalty() != null
                    && selectedProgram.getIdx() == loyaltyCard.getLoyaltyProgram().getLoyalty().getIdx()) {
                // Restore the card's number only if the field is empty.
                if (cardNumberField.getText().equals("") && loyaltyCard.getCardNumber() != null) {
                    // Going back to the card's stored program refills a blank field with the
                    // stored number, but leaves alone any text the user typed.
                    cardNumberField.setText(loyaltyCard.getCardNumber());
                }
            } else if (cardNumberField.getText().toUpperCase().startsWith("LM")
                    || cardNumberField.getText().toUpperCase().startsWith("L" + selectedProgram.getCode())) {
                // keep the number, it still fits the selected program.
            } else { // reset
                // A number that is neither LM nor L followed by the new program's code no longer
                // fits and is cleared. For example, switching from code AB to CD clears LAB12 but
                // keeps LM99.
                cardNumberField.setText("");
            }
        }
    }

    protected boolean myKeyPressed(KeyEvent e) {
        // F2 presses the remove button only while it is enabled, which happens only in
        // EDIT_EXISTING. The method returns true when it acted on the key and false otherwise.
        if (e.getKeyCode() == KeyEvent.VK_F2 && deleteButton.isEnabled()) {
            deleteButton.doClick();
            return true;
        }
        return false;
    }


    /**
     * Read after the dialog is hidden; the value is CANCEL unless okDialog or deleteLoyalty
     * completed.
     */
    public EditLoyaltyResult getResult() {
        return result;
    }


}
