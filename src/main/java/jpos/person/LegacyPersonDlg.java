package jpos.person;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.SocketTimeoutException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import jpos.AutoSuggestCombo;
import jpos.DlgHistoryFilter;
import jpos.DlgMessage;
import jpos.HistoryOptions;
import jpos.HistoryOptionsBuilder;
import jpos.LoyaltyCard;
import jpos.PaSales;
import jpos.PosCheckBox;
import jpos.PosComboBox;
import jpos.PosDateField;
import jpos.PosDateFormatter;
import jpos.PosDialog;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.Reference;
import jpos.SP;
import jpos.Security;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringField;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.SystemSettings.SystemSetting;
import jpos.UareU.UareUFingerprintProvider;
import jpos.XMLLocal;
import jpos.XMLUtils;
import jpos.basscom.swing.BJTextField;
import jpos.basscom.utils.Utils;
import jpos.crypt.PersonCrypt;
import jpos.kleber.KleberApiException;
import jpos.kleber.KleberModels;
import jpos.kleber.KleberUtils;
import jpos.omneo.DlgOmneoPerson;
import jpos.rewards.RewardsAccount;
import jpos.rewards.RewardsUtils;
import jpos.searchfields.SearchButton;
import jpos.searchfields.SearchPanel;
import jpos.taxlookup.TaxExemptReason;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.FormButton;
import jpos.ui.LabelHeading;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.StatusButton;
import jpos.ui.TouchPanel;
import jpos.ui.TouchPasswordField;
import jpos.ui.ValidationIconPanel;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class LegacyPersonDlg extends PosDialog {
    private Rectangle screenSize;

    private boolean acceptPressed = false;

    private boolean suppressOmneoPersonMaint = false;

    private Object[] colNames = new Object[]{StoreParams.res.getString("Program"),
        StoreParams.res.getString("Card_Number"), StoreParams.res.getString("Expiry_Date"),
        StoreParams.res.getString("Balance"), StoreParams.res.getString("Credit_Status_Balance")};

    private ArrayList<FormattedStringField> formattedStringFields = new ArrayList<FormattedStringField>();

    private PersonRefGrps refGrps;

    private boolean systemEditing = false;
    private boolean taxExemptionSecurityGranted = false;

    private TaxExemptReason currentTaxExemptReason = null;

    // Edit Fields
    private FormattedStringField tfPersonTitle = new FormattedStringField(10,
        FormattedStringField.FieldFormat.PROPER);
    private FormattedStringField tfFirstName = new FormattedStringField(20,
        FormattedStringField.FieldFormat.PROPER);
    private FormattedStringField tfLastName = new FormattedStringField(20,
        FormattedStringField.FieldFormat.SURNAME);
    private FormattedStringField tfJobTitle = new FormattedStringField(20,
        FormattedStringField.FieldFormat.PROPER);
    private FormattedStringField tfAddr1 = new FormattedStringField(50,
        FormattedStringField.FieldFormat.PROPER);
    // Edit Labels
    private LabelNormal lPersonTitle = new LabelNormal();
    private String sAccountCode = "";
    private LabelNormal lFirstName = new LabelNormal();
    private LabelNormal lLastName = new LabelNormal();
    private LabelNormal lJobTitle = new LabelNormal();
    private LabelNormal lAddr1 = new LabelNormal();
    private FormattedStringField tfAddr2 = new FormattedStringField(50,
        FormattedStringField.FieldFormat.PROPER);
    private FormattedStringField tfState = new FormattedStringField(50,
        FormattedStringField.FieldFormat.UPPER);
    private FormattedStringField tfPostCode = new FormattedStringField(10,
        FormattedStringField.FieldFormat.UPPER);
    private LabelNormal lAddr2 = new LabelNormal();
    private LabelNormal lCity = new LabelNormal();
    private LabelNormal lState = new LabelNormal();
    private LabelNormal lPostCode = new LabelNormal();
    private LabelHeading lScreenHeading = new LabelHeading();
    // Gender
    private List<Gender> genders = Arrays.asList(new Gender("", ""), new Gender("M", SP.getRS("Male")),
        new Gender("F", SP.getRS("Female")), new Gender("NS", SP.getRS("Non-specific")));
    private PosComboBox<Gender> cmbGender = new PosComboBox<Gender>();
    private BJTextField tfGenderOffline = new BJTextField();
    private LabelNormal lGender = new LabelNormal();
    private PosDateField tfBirthday = new PosDateField(this, 100, 0);

    private LabelNormal lBirthday = new LabelNormal();

    private FormButton bSearch = new FormButton("");
    private FormButton bAccept = new FormButton("");
    private FormButton bCancel = new FormButton("");
    private FormButton bHistory = new FormButton("");
    private FormButton bScan = new FormButton("");
    private FormButton bDeletePerson = new FormButton("");
    private StatusButton bSendEmail = new StatusButton("");

    private BJTextField tfSearch = new BJTextField();

    private boolean enforcePhoneValidation = SystemSettings.getInstance().getBoolean(SystemSetting.ENFORCE_PHONE_NUM_VALIDATION);
    private boolean extendedLoyaltyProgram = SystemSettings.getInstance().getBoolean(SystemSetting.EXTENDED_LOYALTY_PROGRAM);
    private long emailMandatory = SystemSettings.getInstance().getNumber(SystemSetting.MANDATORY_PERSON_EMAIL);

    private PhoneNumberField tfPhone = new PhoneNumberField(new Country("", ""), 250,
        enforcePhoneValidation) {

        @Override
        public void validationPassed() {
            if (paPhone != null) {
                paPhone.clear();
            }
        }

        @Override
        public void validationFailed(String message) {
            if (paPhone != null) {
                paPhone.showError(message);
            }
        }
    };

    private StringField tfWork = new StringField(250);
    private StringField tfOther = new StringField(250);
    private StringField tfEmail = new StringField(250);

    private LabelNormal lPhone = new LabelNormal();
    private LabelNormal lWork = new LabelNormal();
    private LabelNormal lOther = new LabelNormal();
    private LabelNormal lEmail = new LabelNormal();
    private LabelNormal lCountry = new LabelNormal();
    private LabelNormal lFormatting = new LabelNormal();

    private String currentCountry = "";

    private static final String NZ_COUNTRY_CODE = "NZ";

    private PosCheckBox chkSRep = new PosCheckBox();

    private FormattedStringField tfSalesRepCode = new FormattedStringField(10,
        FormattedStringField.FieldFormat.UPPER);

    private LabelNormal lSalesRepCode = new LabelNormal();
    private LabelNormal lPassword = new LabelNormal();
    private LabelNormal lPasswordConfirm = new LabelNormal();
    private TouchPasswordField pfPassword = new TouchPasswordField();
    private TouchPasswordField pfPasswordConfirm = new TouchPasswordField();

    private LabelNormal lTaxExemptReason = new LabelNormal();
    private LabelNormal lTaxExemptCertificate = new LabelNormal();
    private StringField tfTaxExemptCertificate = new StringField(250) {

        @Override
        public boolean allowEdit() {
            if (!systemEditing && !taxExemptionSecurityGranted) {
                if (Security.hasSecurity(frParent, 11166L, frParent.getUser()
                    .getMemidx(), 0, true)) {
                    taxExemptionSecurityGranted = true;
                } else {
                    return false;
                }
            }

            return true;
        }
    };
    private Vector<TaxExemptReason> taxExemptReasons = TaxExemptReason.getAllReasons();
    private PosComboBox<TaxExemptReason> cmbTaxExemptReason = new PosComboBox<TaxExemptReason>(
        taxExemptReasons);

    private PosScrollPane loyaltyScrollPane;
    private PosScrollPane mainScrollPane;
    private PosTable tblLoyalty;
    private PosCheckBox chkPrivacy = new PosCheckBox();
    private LabelSubHeading lLoyalty = new LabelSubHeading();
    private FormButton bVoid = new FormButton("");

    private JPanel paFoot = new JPanel();
    private JPanel paLoyalty = new JPanel();
    private CountryComboBox cmbCountries = new CountryComboBox(Country.getCountryList());
    private BJTextField tfCountriesOffline = new BJTextField();
    private ValidationIconPanel paEmail = new ValidationIconPanel(tfEmail);
    private ValidationIconPanel paPhone = new ValidationIconPanel(tfPhone);
    private ValidationIconPanel paCountry = new ValidationIconPanel(cmbCountries);

    private JPanel paReferences = new JPanel();
	private boolean saveError;
	private String title;
	private Element person;
	private boolean[] salesRepSec;
	private DialogButton bAddLoyalty = new DialogButton("");
	private DialogButton bEditLoyalty = new DialogButton("");
	private boolean showHistory;
	private boolean[] loyalSec;
	private long accountCustidx;
	// Sales person fingerprint
	private boolean[] fingerprintSec;
	private boolean enforceFormatting = false;
	private AutoSuggestCombo<Location> cmbCities = new AutoSuggestCombo<Location>(Location.getLocationList(Settings.getCountry().getName()));
    private BJTextField tfCitiesOffline = new BJTextField();
	private boolean bActive = true;
	
	// History
	private LegacyFrCustomerHistory custHistory = new LegacyFrCustomerHistory(this);
	private LegacyFrCustHistSummary historySummary = new LegacyFrCustHistSummary(this);
	private JTabbedPane tabbedPane = new JTabbedPane();
	private JPanel panelHistory = new JPanel();
	private LabelSubHeading lCustHist = new LabelSubHeading();
	private KleberUtils kleberUtils = KleberUtils.getInstance(sParams);


	private static final String OFFLINE_HINT = SP.getRS("Offline");

    public boolean isNewPerson() {
		return isNewPerson;
	}

	public void setNewPerson(boolean isNewPerson) {
		this.isNewPerson = isNewPerson;
		if (this.isNewPerson) {
			this.voidPerson();
			setPersonDefaultReferences();
			setPermissions(sParams.checkIConn());
		}
	}

	private class LoyaltyModel extends AbstractTableModel {
        private static final int PROGRAM_COLUMN = 0;
        private static final int CARD_NUMBER_COLUMN = 1;
        private static final int EXPIRY_COLUMN = 2;
        private static final int BALANCE_COLUMN = 3;
        private static final int CREDIT_STATUS_BALANCE_COLUMN = 4;
        private static final int COL_COUNT = 5;

        List<LoyaltyCard> deletedCards = new ArrayList<LoyaltyCard>();
        List<LoyaltyCard> loyaltyCards = new ArrayList<LoyaltyCard>();

        public int getRowCount() {
            return loyaltyCards.size();
        }

        public int getColumnCount() {
            return COL_COUNT;
        }

        public String getColumnName(int col) {
            switch (col) {
            case PROGRAM_COLUMN:
            case CARD_NUMBER_COLUMN:
            case EXPIRY_COLUMN:
            case BALANCE_COLUMN:
            case CREDIT_STATUS_BALANCE_COLUMN:
                return (String) colNames[col];
            default:
                return "";
            }
        }

        public Class<?> getColumnClass(int column) {
            switch (column) {
            case PROGRAM_COLUMN:
                return Reference.class;
            case CARD_NUMBER_COLUMN:
                return String.class;
            case EXPIRY_COLUMN:
                return String.class;
            case BALANCE_COLUMN:
                return PosDouble.class;
            case CREDIT_STATUS_BALANCE_COLUMN:
                return PosDouble.class;
            default:
                return super.getColumnClass(column);
            }
        }

        public Object getValueAt(int row, int col) {
            if (row < loyaltyCards.size() && row >= 0) {
                switch (col) {
                case PROGRAM_COLUMN:
                    return loyaltyCards.get(row).getLoyaltyProgram();
                case CARD_NUMBER_COLUMN:
                    return loyaltyCards.get(row).getCardNumber();
                case EXPIRY_COLUMN:
                    return loyaltyCards.get(row).getExpiryDate();
                case BALANCE_COLUMN:
                    return new PosDouble(Math.floor(loyaltyCards.get(row).getBalance()));
                case CREDIT_STATUS_BALANCE_COLUMN:
                    return new PosDouble(Math.floor(loyaltyCards.get(row).getCreditStatusBalance()));
                default:
                    return "";
                }
            }
            return "";
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public void removeLoyaltyCard(LoyaltyCard loyaltyCard) {
            deletedCards.add(loyaltyCard);
            loyaltyCards.remove(loyaltyCard);
            fireTableDataChanged();
        }

        public void addLoyaltyCard(LoyaltyCard loyaltyCard) {
            loyaltyCards.add(loyaltyCard);
            fireTableDataChanged();
            tblLoyalty.setRowSelectionInterval(loyaltyCards.size() - 1, loyaltyCards.size() - 1);
        }

        public void getXml(Element root) {
            DecimalFormat df = new DecimalFormat("#");
            df.setMaximumFractionDigits(4);

            for (LoyaltyCard loyaltyCard : loyaltyCards) {
                Element loyalty = new Element("perloyalty");
                loyalty.setAttribute("rcidx", String.valueOf(loyaltyCard.getLoyaltyProgram().getLoyalty().getIdx()));
                if (loyaltyCard.getExpiryDate().getTimestamp() != null)
                    loyalty.setAttribute("expiry", loyaltyCard.getExpiryDate().getTimestamp().toString());
                else
                    loyalty.setAttribute("expiry", "");
                if (loyaltyCard.getCardId() != 0)
                    loyalty.setAttribute("loyalidx", String.valueOf(loyaltyCard.getCardId()));
                loyalty.setText(loyaltyCard.getLoyaltyProgram().getLoyalty().getCode());
                if (!loyaltyCard.getCardNumber().equals(""))
                    loyalty.setAttribute("cardno", loyaltyCard.getCardNumber());
                if (loyaltyCard.getBalance() != 0)
                    loyalty.setAttribute("ltot", df.format(loyaltyCard.getBalance()));
                if (loyaltyCard.getCreditStatusBalance() != 0)
                    loyalty.setAttribute("credit_status", df.format(loyaltyCard.getCreditStatusBalance()));
                root.addContent(loyalty);
            }
            for (LoyaltyCard deletedCard : deletedCards) {
                if (deletedCard.getCardId() != 0) {
                    Element loyalty = new Element("perloyalty");
                    loyalty.setAttribute("loyalidx", String.valueOf(deletedCard.getCardId()));
                    root.addContent(loyalty);
                }
            }

        }

        public void setXml(Element root) {
            try {
                List<?> loyals = root.getChildren("perloyalty");
                for (int i = 0; i < loyals.size(); i++) {
                    LoyaltyCard loyaltyCard = new LoyaltyCard();

                    Reference loyaltyReference = new Reference(((Element) loyals.get(i)).getAttribute("rcidx").getLongValue());
                    loyaltyReference.setShowName(true);
                    loyaltyCard.setLoyaltyProgram(loyaltyReference);

                    if (loyaltyCard.getLoyaltyProgram().getLoyalty() != null) {
                        if (((Element) loyals.get(i)).getAttribute("expiry") != null
                                && !((Element) loyals.get(i)).getAttribute("expiry").getValue().equals(""))
                            loyaltyCard.getExpiryDate().setTimestampInternal(((Element) loyals.get(i)).getAttribute("expiry").getValue());

                        if (((Element) loyals.get(i)).getAttribute("cardno") != null)
                            loyaltyCard.setCardNumber(((Element) loyals.get(i)).getAttribute("cardno").getValue());

                        if (((Element) loyals.get(i)).getAttribute("ltot") != null)
                            loyaltyCard.setBalance(PosUtils.doubleValInternal(((Element) loyals.get(i)).getAttribute("ltot").getValue()));

                        if (((Element) loyals.get(i)).getAttribute("credit_status") != null)
                            loyaltyCard.setCreditStatusBalance(PosUtils.doubleValInternal(((Element) loyals.get(i)).getAttribute("credit_status").getValue()));

                        loyaltyCard.setCardId(PosUtils.longVal(((Element) loyals.get(i)).getAttribute("loyalidx").getValue()));
                        loyaltyCard.flagAsNew(false);
                        loyaltyCards.add(loyaltyCard);
                    }
                }
                fireTableDataChanged();
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }

        public boolean editMade() {
            if (deletedCards.size() > 0)
                return true;

            for (LoyaltyCard loyaltyCard : loyaltyCards) {
                if (loyaltyCard.isEdited() || loyaltyCard.isNew())
                    return true;
            }
            return false;
        }

        public void reset() {
            loyaltyCards.clear();
            deletedCards.clear();
            fireTableDataChanged();
        }
    }

	private boolean isNewPerson;

    public LegacyPersonDlg(PosFrame frame, String title, Element pPerson, boolean[] pLoyalSec,
                           boolean[] pSalesRepSec, long accountCustidx) {
        super(frame, title, true);
        try {
            this.title = title;
            this.loyalSec = pLoyalSec;
            this.salesRepSec = pSalesRepSec;
            this.person = pPerson;
            this.showHistory = SystemSettings.getInstance().getBoolean(SystemSetting.DISPLAY_POS_PERSON_SPENDING);

            refGrps = new PersonRefGrps();
            this.accountCustidx = accountCustidx;
            jbInit();
            setNewPerson(XMLUtils.getValue(person, "peridx").isEmpty());
            setPermissions(sParams.checkIConn());
            pack();
            PosUtils.centreWindow(this);

            if (person.getAttribute("peridx") == null) {
                setPersonDefaultReferences();
            }

            setFocus();
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    private void jbInit() throws Exception {
        setResizable(false);

        Insets in = new Insets(0, 0, 0, 0);

        this.screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        mainScrollPane = new PosScrollPane() {

            @Override
            public Dimension getPreferredSize() {
                Dimension d = new Dimension();
                d.width = 590;
                d.height = screenSize.height - 190;
                if (SystemSettings.getInstance().getBoolean(SystemSetting.EDIT_LOALTY_AT_STORE) && loyalSec[0]) {
                    d.height -= 155;
                }
                if (d.height > 682) {
                    d.height = 682;
                }

                return d;
            }

            @Override
            public Dimension getMinimumSize() {
                Dimension d = super.getMinimumSize();
                d.height = 350;
                return d;
            }
        };
        TouchPanel panelMain = new TouchPanel(new GridBagLayout());

        // Create list of fields to be forced formatted
        formattedStringFields.add(tfPersonTitle);
        formattedStringFields.add(tfFirstName);
        formattedStringFields.add(tfLastName);
        formattedStringFields.add(tfJobTitle);
        formattedStringFields.add(tfAddr1);
        formattedStringFields.add(tfAddr2);
        formattedStringFields.add(tfState);
        formattedStringFields.add(tfPostCode);
        formattedStringFields.add(tfSalesRepCode);

        // Without person edit permission formatting is not enforced
		if (!Security.hasSecurity(frParent, 11160L, frParent.getUser().getMemidx(), 2, false)) {
			setEnforceFormatting(false);
		} else {
			// Use the store's formatting enforcement setting
			setEnforceFormatting(sParams.bEnforceFormatting);
		}

        tfLastName.setFieldWidth(150);
        getContentPane().setLayout(new GridBagLayout());
        tfLastName.setFieldWidth(150);

        lPersonTitle.setText(StoreParams.res.getString("Title") + " ");
        lFirstName.setText(StoreParams.res.getString("First_Name") + " * ");
        lFirstName.setForeground(Colours.BLACK);
        lLastName.setText(StoreParams.res.getString("Surname") + " * ");
        lLastName.setForeground(Colours.BLACK);
        lBirthday.setText(StoreParams.res.getString("Birthday") + " ");
        lJobTitle.setText(StoreParams.res.getString("Job_Title") + " ");
        lBirthday.setForeground(Colours.BLACK);
        lGender.setText(StoreParams.res.getString("Gender") + " ");
        lGender.setForeground(Colours.BLACK);
        lAddr1.setText(StoreParams.res.getString("Address_1") + " ");
        lAddr2.setText(StoreParams.res.getString("Address_2") + " ");
        lCity.setText(StoreParams.res.getString("City") + " ");
        lState.setText(StoreParams.res.getString("State") + " ");
        lPostCode.setText(StoreParams.res.getString("Post_Code") + " ");

        tfPersonTitle.setFieldWidth(85);
        tfFirstName.setFieldWidth(150);
        tfBirthday.setFieldWidth(85);
        tfBirthday.setText("");
        tfJobTitle.setFieldWidth(150);
        cmbGender.setFieldWidth(150);
        for (Gender gender : genders) {
			cmbGender.addItem(gender);
		}
        cmbGender.setSelectedIndex(0);
        tfGenderOffline.setFieldWidth(150);
        tfAddr1.setFieldWidth(200);
        tfState.setFieldWidth(85);
        tfPostCode.setFieldWidth(85);
        tfAddr2.setFieldWidth(200);

        bSearch.setText(StoreParams.res.getString("Search_F12"));
        bSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bSearch_actionPerformed(e);
            }
        });

        bDeletePerson.setText(StoreParams.res.getString("Delete_Person_F10"));
        bDeletePerson.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bDeletePerson_actionPerformed(e);
            }
        });

        // Sales person fingerprint
        fingerprintSec = frParent.getSecurity(11141L);

        bScan.setText(StoreParams.res.getString("Scan_F4"));

        bScan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Sales person fingerprint
                if (isInternalUserCode())
					return;

                if (tfSalesRepCode.getText().length() > 0) {
                    if (sParams.bUsingFingerprintLogin && sParams.FingerprintProvider != null) {
                        String key = tfSalesRepCode.getText().toUpperCase();
                        UareUFingerprintProvider.EnrollmentResult result = null;
                        try {
                            if (isFingerPrintRegistered(key)) {
                                if (DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("fingerprint_already_exists"), key, "\n"), StoreParams.res.getString("Stop"), 0, 3) != 0)
									return;
							}
							result = sParams.FingerprintProvider.performEnrollment(key);

                            switch (result) {
                                case DUPLICATE:
                                    DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("fingerprint_already_used"), "\n"), StoreParams.res.getString("Stop"), 0);
                                    break;
                                case ERROR:
                                    DlgMessage.showMessage(frParent, StoreParams.res.getString("Fingerprint_Scanner_Registration_failed"), StoreParams.res.getString("Stop"), 0);
                                    break;
                            }
                        } catch (Exception ex) {
							ex.printStackTrace();
						}
                    }
                } else {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("Enter_SCode2"), StoreParams.res.getString("Stop"), 0);
                }
                tfSalesRepCode.requestFocusInWindow();
            }
        });

        bAccept.setText(StoreParams.res.getString("F9_Create_Person"));
        bAccept.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bAccept_actionPerformed(e);
            }
        });
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                voidPerson();
                dispose();
            }
        });
        bHistory.setText(StoreParams.res.getString("AltA_History"));
        bHistory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bHistory_actionPerformed(e);
            }
        });

        lPhone.setHorizontalAlignment(JLabel.RIGHT);
        lPhone.setText(StoreParams.res.getString("Contact") + " # ");
        lPhone.setForeground(Colours.BLACK);
        lWork.setHorizontalAlignment(JLabel.RIGHT);
        lWork.setText(StoreParams.res.getString("Business") + " # ");
        lOther.setHorizontalAlignment(JLabel.RIGHT);
        lOther.setText(StoreParams.res.getString("Other") + " # ");
        lEmail.setHorizontalAlignment(JLabel.RIGHT);
        if (emailMandatory == PersonInterfaceUtils.EmailPhoneValidation.Email.ordinal() || emailMandatory == PersonInterfaceUtils.EmailPhoneValidation.Both.ordinal()) {
            lEmail.setText(StoreParams.res.getString("Email") + " * ");
        } else {
            lEmail.setText(StoreParams.res.getString("Email") + " ");
        }

        tfPhone.setFieldWidth(150);
        tfWork.setFieldWidth(150);
        tfOther.setFieldWidth(150);
        tfEmail.setFieldWidth(200);
        tfEmail.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                validateDisplayedEmailAddress();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                validateDisplayedEmailAddress();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                validateDisplayedEmailAddress();
            }
        });

        ImageIcon sendEmailImage = new ImageIcon(getClass().getClassLoader().getResource("images/write_email.png"));
        bSendEmail.setIcon(sendEmailImage);
        bSendEmail.setToolTipText(StoreParams.res.getString("Send_Email"));
        bSendEmail.setBorder(BorderFactory.createEmptyBorder());
        bSendEmail.setContentAreaFilled(false);

        bSendEmail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createEmail();
            }
        });

        lCountry.setText(StoreParams.res.getString("Country") + " ");

        lFormatting.setText(StoreParams.res.getString("formatting_off") + " ");

        chkSRep.setText(StoreParams.res.getString("Sales_Person"));
        chkSRep.setMaximumSize(new Dimension(150, 20));
        chkSRep.setMinimumSize(new Dimension(150, 20));
        chkSRep.setPreferredSize(new Dimension(150, 20));
        chkSRep.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                chkSRep_itemStateChanged(e);
            }
        });

        tfSalesRepCode.setFieldWidth(150);

        lSalesRepCode.setText(StoreParams.res.getString("Code") + " ");
        lPassword.setText(StoreParams.res.getString("Password") + " ");
        lPasswordConfirm.setText(StoreParams.res.getString("Confirm") + " ");
        pfPassword.setFieldWidth(150);
        pfPassword.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                pfPassword.selectAll();
            }
        });

        pfPasswordConfirm.setFieldWidth(150);
        pfPasswordConfirm.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                pfPasswordConfirm.selectAll();
            }
        });

        lTaxExemptReason.setText(StoreParams.res.getString("Tax_Exemption_Reason") + " ");
        lTaxExemptCertificate.setText(StoreParams.res.getString("Tax_Exemption_Certificate") + " ");

        cmbTaxExemptReason.setFieldWidth(200);
        cmbTaxExemptReason.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED && !systemEditing && !taxExemptionSecurityGranted) {
                    if (Security.hasSecurity(frParent, 11166L, frParent.getUser().getMemidx(), 0, true)) {
                        taxExemptionSecurityGranted = true;
                    } else {
                        if (currentTaxExemptReason != null) {
                            systemEditing = true;
                            try {
                                cmbTaxExemptReason.setSelectedItem(currentTaxExemptReason);
                            } finally {
                                systemEditing = false;
                            }
                        }
                    }
                }
            }
        });
        cmbTaxExemptReason.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                currentTaxExemptReason = (TaxExemptReason) cmbTaxExemptReason.getSelectedItem();
            }
        });
        tfTaxExemptCertificate.setFieldWidth(150);
        chkPrivacy.setText(StoreParams.res.getString("Privacy"));
        chkPrivacy.setMaximumSize(new Dimension(100, 20));
        chkPrivacy.setMinimumSize(new Dimension(100, 20));
        chkPrivacy.setPreferredSize(new Dimension(100, 20));

        bVoid.setText(SP.getRS("Alt+N_New_Person"));
        bVoid.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setNewPerson(true);
            }
        });

        paFoot.setLayout(new GridBagLayout());
        paLoyalty.setLayout(new GridBagLayout());
        paCountry.setLayout(new GridBagLayout());
        paReferences.setLayout(new GridBagLayout());

        cmbCities.setFieldWidth(200);
        tfCitiesOffline.setFieldWidth(200);
        cmbCountries.setFieldWidth(200);
        tfCountriesOffline.setFieldWidth(200);

        cmbCountries.setSelectedItem(Settings.getCountry());
        countryChanged();

        Insets leftLabelInsets = new Insets(5, 5, 0, 0);
        Insets leftFieldInsets = new Insets(5, 0, 0, 0);
        Insets rightLabelInsets = new Insets(5, 5, 0, 0);
        Insets rightFieldInsets = new Insets(5, 0, 0, 5);

        Insets leftLabelInsetsBottomRow = new Insets(5, 5, 5, 0);
        Insets leftFieldInsetsBottomRow = new Insets(5, 0, 5, 0);

        // Row 1
        getContentPane().add(lScreenHeading,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 0), 0, 0));

        mainScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        mainScrollPane.getViewport().add(panelMain);
        getContentPane().add(mainScrollPane,
            new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

        // Column 1
        panelMain.add(lFirstName, new GridBagConstraints(0, 2, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lLastName, new GridBagConstraints(0, 3, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lPhone, new GridBagConstraints(0, 4, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lEmail, new GridBagConstraints(0, 5, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lPersonTitle, new GridBagConstraints(0, 6, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lBirthday, new GridBagConstraints(0, 7, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lAddr1, new GridBagConstraints(0, 8, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lAddr2, new GridBagConstraints(0, 9, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lCity, new GridBagConstraints(0, 10, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lState, new GridBagConstraints(0, 11, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lPostCode, new GridBagConstraints(0, 12, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lCountry, new GridBagConstraints(0, 13, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(tfSearch, new GridBagConstraints(0, 13, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));

        panelMain.add(lJobTitle, new GridBagConstraints(0, 14, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lWork, new GridBagConstraints(0, 15, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsets, 0, 0));
        panelMain.add(lOther, new GridBagConstraints(0, 16, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, leftLabelInsetsBottomRow, 0, 0));
        // end column 1

        // Column 2
        panelMain.add(tfFirstName, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(tfLastName, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(paPhone, new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(paEmail, new GridBagConstraints(1, 5, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        paEmail.add(bSendEmail, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, in, 0, 0));
        panelMain.add(tfPersonTitle, new GridBagConstraints(1, 6, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        if (!sParams.bHidePrivateCheckBox) {
            panelMain.add(chkPrivacy, new GridBagConstraints(1, 6, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 95, 0, 0), 0, 0));
        }
        panelMain.add(new SearchPanel(tfBirthday, SearchButton.SearchIcon.CALENDAR), new GridBagConstraints(1, 7, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(tfAddr1, new GridBagConstraints(1, 8, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(tfAddr2, new GridBagConstraints(1, 9, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(cmbCities, new GridBagConstraints(1, 10, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(tfCitiesOffline, new GridBagConstraints(1, 10, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(tfState, new GridBagConstraints(1, 11, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(tfPostCode, new GridBagConstraints(1, 12, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(paCountry, new GridBagConstraints(1, 13, 1, 1, 1, 1, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(tfCountriesOffline, new GridBagConstraints(1, 13, 1, 1, 1, 1, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(tfJobTitle, new GridBagConstraints(1, 14, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(tfWork, new GridBagConstraints(1, 15, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsets, 0, 0));
        panelMain.add(tfOther, new GridBagConstraints(1, 16, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, leftFieldInsetsBottomRow, 0, 0));

        if (sParams.bUsingExtendedTax && sParams.bUsingTaxLookup) {
            panelMain.add(lTaxExemptReason,
                new GridBagConstraints(0, 17, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE,
                    leftLabelInsets, 0, 0));
            panelMain.add(lTaxExemptCertificate,
                new GridBagConstraints(0, 18, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE,
                    leftLabelInsets, 0, 0));

            panelMain.add(cmbTaxExemptReason,
                new GridBagConstraints(1, 17, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    leftFieldInsets, 0, 0));
            panelMain.add(tfTaxExemptCertificate,
                new GridBagConstraints(1, 18, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    leftFieldInsets, 0, 0));
        }

		// Column 3 and Column 4

        // Gender on reference group
        paReferences.add(lGender, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.EAST,
            GridBagConstraints.NONE, rightLabelInsets, 0, 0));
        paReferences.add(cmbGender, new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
            GridBagConstraints.NONE, rightFieldInsets, 0, 0));
        paReferences.add(tfGenderOffline, new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
            GridBagConstraints.NONE, rightFieldInsets, 0, 0));

        int pRefSize = 0;

        for (Map.Entry<Integer, PersonRefGrp> entry : refGrps.entrySet()) {
            PersonRefGrp refgrp = entry.getValue();
            LabelNormal lblGrp = new LabelNormal();
            lblGrp.setText(refgrp.getShortName() + " ");
            lblGrp.setForeground(Colours.BLACK);

            PosComboBox<Reference> cmbGrp = new PosComboBox<Reference>(refgrp.getReferences());
            refgrp.setCombo(cmbGrp);
            BJTextField tfGrpOffline = new BJTextField();
            tfGrpOffline.setEditable(false);
            tfGrpOffline.setFocusable(false);
            tfGrpOffline.setFieldWidth(150);
            refgrp.setOfflineTextField(tfGrpOffline);
            cmbGrp.setFieldWidth(150);
            // flag 2 marks an editable reference group
            cmbGrp.setEnabled(refgrp.getFlag().intValue() == 2);
            paReferences.add(lblGrp, new GridBagConstraints(0, pRefSize + 1, 1, 1, 0, 1,
                GridBagConstraints.EAST, GridBagConstraints.NONE, rightLabelInsets, 0, 0));
            paReferences.add(cmbGrp, new GridBagConstraints(1, pRefSize + 1, 1, 1, 0, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, rightFieldInsets, 0, 0));
            paReferences.add(tfGrpOffline, new GridBagConstraints(1, pRefSize + 1, 1, 1, 0, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, rightFieldInsets, 0, 0));

            pRefSize++;
        }

        panelMain.add(paReferences,
            new GridBagConstraints(2, 2, 2, pRefSize + 1, 0, 1, GridBagConstraints.NORTHEAST,
            GridBagConstraints.BOTH, in, 0, 0));

        // SALES REP SECTION
        if (salesRepSec[0]) {

            panelMain.add(chkSRep,
                new GridBagConstraints(3, pRefSize + 3, 1, 1, 0, 1, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            // row 2
            panelMain.add(lSalesRepCode,
                new GridBagConstraints(2, pRefSize + 4, 1, 1, 0, 1, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, rightLabelInsets, 0, 0));
            // row 3
            panelMain.add(lPassword,
                new GridBagConstraints(2, pRefSize + 5, 1, 1, 0, 1, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, rightLabelInsets, 0, 0));
            // row 4
            panelMain.add(lPasswordConfirm,
                new GridBagConstraints(2, pRefSize + 6, 1, 1, 0, 1, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, rightLabelInsets, 0, 0));
            // row 2
            panelMain.add(tfSalesRepCode,
                new GridBagConstraints(3, pRefSize + 4, 1, 1, 0, 1, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, rightFieldInsets, 0, 0));
            // row 3
            panelMain
                .add(pfPassword, new GridBagConstraints(3, pRefSize + 5, 1, 1, 0, 1, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, rightFieldInsets, 0, 0));
            // row 4
            panelMain.add(pfPasswordConfirm,
                new GridBagConstraints(3, pRefSize + 6, 1, 1, 0, 1, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, rightFieldInsets, 0, 0));
            // row 5
            if (sParams.bUsingFingerprintLogin && fingerprintSec[2]) {
                panelMain.add(bScan,
                    new GridBagConstraints(3, pRefSize + 7, 1, 1, 0, 1, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, rightFieldInsets, 0, 0));
            }
        }
        // END SALES REP SECTION

        getContentPane().add(paLoyalty,
            new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        getContentPane()
            .add(paFoot, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Foot panel buttons
        paFoot.add(bHistory,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 30, 0, 0), 0, 0));
        paFoot.add(bCancel,
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        paFoot.add(bSearch,
            new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 10), 0, 0));
        if (frParent.hasSecurity(11160L, 3))
			paFoot.add(bDeletePerson,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(5, 30, 5, 0), 0, 0));
        paFoot.add(bVoid,
            new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 0), 0, 0));
        paFoot.add(bAccept,
            new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 10), 0, 0));

        // Only show Spending Summary and History if preference in System
		// settings has been enabled
        // or if rewards is being used
        if (showHistory || RewardsUtils.usingAp21RetailRewards()) {

            lCustHist.setText(StoreParams.res.getString("Customer_History"));

            getContentPane().add(lCustHist,
                new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                    new Insets(20, 0, 0, 0), 0, 0));

            getContentPane().add(tabbedPane,
                new GridBagConstraints(1, 1, 1, 3, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    in, 0, 0));
            tabbedPane.setVisible(true);

            panelHistory.setLayout(null);

            // Summary
            tabbedPane.addTab(StoreParams.res.getString("SummaryTab"), historySummary);

            // History
            if (showHistory)
				tabbedPane.addTab(StoreParams.res.getString("HistoryTab"), custHistory);

        }

        if (sParams.bEnforceFormatting) {
            paFoot.add(lFormatting,
                new GridBagConstraints(0, 2, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, -75, 0, 0), 0, 0));
        }

        // ---------------Loyalty Cards-------------------------------
        if (SystemSettings.getInstance().getBoolean(SystemSetting.EDIT_LOALTY_AT_STORE) && loyalSec[0]) {
            loyaltyScrollPane = new PosScrollPane() {
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    d.height = 100;
                    return d;
                }

                public Dimension getMinimumSize() {
                    Dimension d = super.getMinimumSize();
                    d.height = 100;
                    return d;
                }

                public Dimension getMaximumSize() {
                    Dimension d = super.getMaximumSize();
                    d.height = 100;
                    return d;
                }
            };

            LoyaltyModel lm = new LoyaltyModel();
            tblLoyalty = new PosTable(this, lm);
            tblLoyalty.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            lLoyalty.setText(StoreParams.res.getString("Loyalty"));
            bAddLoyalty.setText(StoreParams.res.getString("F5_Add_New"));
            bEditLoyalty.setText(StoreParams.res.getString("F6_Edit"));

            tblLoyalty.renderer.setColumnFormat(LoyaltyModel.PROGRAM_COLUMN, null, 2);
            tblLoyalty.renderer.setColumnFormat(LoyaltyModel.CARD_NUMBER_COLUMN, null, 2);
            tblLoyalty.renderer.setColumnFormat(LoyaltyModel.EXPIRY_COLUMN, null, 0);
            tblLoyalty.renderer.setColumnFormat(LoyaltyModel.BALANCE_COLUMN, new DecimalFormat("#,##0"), 4);
            tblLoyalty.renderer.setColumnFormat(LoyaltyModel.CREDIT_STATUS_BALANCE_COLUMN, new DecimalFormat("#,##0"), 4);
            tblLoyalty.getColumnModel().getColumn(LoyaltyModel.PROGRAM_COLUMN).setMinWidth(100);
            tblLoyalty.getColumnModel().getColumn(LoyaltyModel.CARD_NUMBER_COLUMN).setMinWidth(80);

            tblLoyalty.getColumnModel().getColumn(LoyaltyModel.EXPIRY_COLUMN).setMinWidth(80);
            tblLoyalty.getColumnModel().getColumn(LoyaltyModel.BALANCE_COLUMN).setMinWidth(80);
            TableColumn creditStatusColumn = tblLoyalty.getColumnModel().getColumn(LoyaltyModel.CREDIT_STATUS_BALANCE_COLUMN);
            if (extendedLoyaltyProgram) {
                creditStatusColumn.setMinWidth(80);
            } else {
                creditStatusColumn.setMinWidth(0);
                creditStatusColumn.setPreferredWidth(0);
                creditStatusColumn.setMaxWidth(0);
            }
            
            tblLoyalty.getColumnModel().getColumn(LoyaltyModel.PROGRAM_COLUMN).setHeaderRenderer(tblLoyalty.headerLeftRen);
            tblLoyalty.getColumnModel().getColumn(LoyaltyModel.CARD_NUMBER_COLUMN).setHeaderRenderer(tblLoyalty.headerLeftRen);

            tblLoyalty.getColumnModel().getColumn(LoyaltyModel.EXPIRY_COLUMN).setHeaderRenderer(tblLoyalty.headerCenterRen);
            tblLoyalty.getColumnModel().getColumn(LoyaltyModel.BALANCE_COLUMN).setHeaderRenderer(tblLoyalty.headerRightRen);
            tblLoyalty.getColumnModel().getColumn(LoyaltyModel.CREDIT_STATUS_BALANCE_COLUMN).setHeaderRenderer(tblLoyalty.headerRightRen);

            tblLoyalty.getTableHeader().setResizingAllowed(true);

            tblLoyalty.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && bEditLoyalty.isEnabled())
						bEditLoyalty.doClick();
                }
            });

            bAddLoyalty.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    bAddLoyalty_actionPerformed(e);
                }
            });

            bEditLoyalty.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    bEditLoyalty_actionPerformed(e);
                }
            });

            paLoyalty.add(lLoyalty,
                new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            if (frParent.hasSecurity(11160L, 1)
                || frParent.hasSecurity(11160L, 2)) {

                paLoyalty.add(bAddLoyalty,
                    new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                        new Insets(5, 5, 0, 5), 0, 0));
                paLoyalty.add(bEditLoyalty,
                    new GridBagConstraints(2, 0, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                        new Insets(5, 5, 0, 5), 0, 0));

            }
            paLoyalty.add(loyaltyScrollPane,
                new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            loyaltyScrollPane.setViewportView(tblLoyalty);
            // ---------------End Loyalty-------------------------------
        }

        bScan.setEnabled(sParams.bUsingFingerprintLogin && fingerprintSec[2]);

        tfFirstName.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (bSearch.isEnabled()) {
						bSearch.doClick();
					}
                }
            }
        });
        tfLastName.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (bSearch.isEnabled()) {
						bSearch.doClick();
					}
                }
            }
        });
        tfPhone.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (bSearch.isEnabled()) {
						bSearch.doClick();
					}
                }
            }
        });

        tfEmail.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (bSearch.isEnabled()) {
						bSearch.doClick();
					}
                }
            }
        });

        cmbCities.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                EventQueue.invokeLater(new Runnable() {

                    public void run() {
                        Object o = cmbCities.getSelectedItem();
                        if (o != null && o instanceof Location) {
                            Location l = (Location) o;
                            tfPostCode.setText(l.getPostcode());
                            tfState.setText(l.getState());
                            cmbCities.setSelectedItem(l.getCity());
                        }
                    }
                });
            }
        });
        cmbCountries.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        if (!currentCountry.equals(cmbCountries.getSelectedItem().toString())) {
                            cmbCities.reset(Location.getLocationList(cmbCountries.getSelectedItem().toString()), cmbCities.getTextField().getText());

                            countryChanged();
                        }
                    }
                });
            }
        });
        tfSearch.setVisible(false);

        chkSRep_click();
        // Manual tab order
        setFocusCycleRoot(true);

        Vector<Component> v = new Vector<Component>();

        // Main Panel

        v.add(tfFirstName);
        v.add(tfLastName);
        v.add(tfPhone);
        v.add(tfEmail);
        v.add(bSendEmail);
        v.add(tfPersonTitle);
        v.add(chkPrivacy);
        v.add(tfBirthday);
        v.add(tfAddr1);
        v.add(tfAddr2);
        v.add(cmbCities.getTextField());
        v.add(tfState);
        v.add(tfPostCode);
        v.add(cmbCountries);
        // bottom left section

        v.add(tfJobTitle);
        v.add(tfWork);
        v.add(tfOther);

        if (sParams.bUsingExtendedTax && sParams.bUsingTaxLookup) {
            v.add(cmbTaxExemptReason);
            v.add(tfTaxExemptCertificate);
        }

        // top right section
        v.add(cmbGender);

		// bottom right section
        if (salesRepSec[0]) {
            v.add(chkSRep);
            v.add(tfSalesRepCode);

            v.add(pfPassword);
            v.add(pfPasswordConfirm);
        }

        // bottom left loyalty section
        if (SystemSettings.getInstance().getBoolean(SystemSetting.EDIT_LOALTY_AT_STORE) && loyalSec[0]) {
            v.add(tblLoyalty);
        }
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);

        setFocusTraversalPolicy(ftp);
    }

    /**
     * Enables or disables the fields for online or offline editing.
     * 
     * @param isOnline
     *            whether the connection is online
     */
    private void setVisibility(boolean isOnline) {
        bDeletePerson.setEnabled(isOnline);

        bAccept.setText(isNewPerson() ? SP.getRS("F9_Create_Person") : SP.getRS("F9_Accept"));
        bVoid.setText(isNewPerson ? SP.getRS("F3_Reset") : SP.getRS("Alt+N_New_Person"));

        // New persons can always be edited, existing ones only when online
        boolean editable = isOnline || isNewPerson();

        tfLastName.setEditable(editable);
        tfFirstName.setEditable(editable);

        tfPhone.setEditable(editable);
        tfEmail.setEditable(editable);
        tfPostCode.setEditable(editable);

        tfLastName.setFocusable(editable);
        tfFirstName.setFocusable(editable);
        tfPhone.setFocusable(editable);
        tfEmail.setFocusable(editable);
        tfPostCode.setFocusable(editable);

        tfPersonTitle.setEditable(editable);
        chkPrivacy.setVisible(editable);
        tfBirthday.setEnabled(editable);
        tfAddr1.setEditable(editable);
        tfAddr2.setEditable(editable);
        tfState.setEditable(editable);

        paCountry.setVisible(editable);
        tfCountriesOffline.setVisible(!editable);
        tfCountriesOffline.setEditable(editable);

        cmbCities.setEnabled(editable);
        cmbCities.setVisible(editable);
        tfCitiesOffline.setVisible(!editable);
        tfCitiesOffline.setEditable(editable);

        tfJobTitle.setEditable(editable);
        tfWork.setEditable(editable);
        tfOther.setEditable(editable);
        cmbGender.setEnabled(editable);
        cmbGender.setVisible(editable);
        tfGenderOffline.setEditable(editable);
        tfGenderOffline.setVisible(!editable);

        cmbTaxExemptReason.setEnabled(editable);
        tfTaxExemptCertificate.setEditable(editable);

        for (PersonRefGrp refGrp : refGrps.values()) {
            refGrp.setOfflineVisible(editable);
        }

        setOfflineHintText(editable);
    }

    private void setOfflineHintText(boolean isOnline) {

        if (isNewPerson()) {
            tfEmail.setHint("");
            tfPhone.setHint("");
        }

        tfPersonTitle.setHint(isOnline ? "" : OFFLINE_HINT);
        tfBirthday.setHint(isOnline ? "" : OFFLINE_HINT);
        tfAddr1.setHint(isOnline ? "" : OFFLINE_HINT);
        tfAddr2.setHint(isOnline ? "" : OFFLINE_HINT);
        tfState.setHint(isOnline ? "" : OFFLINE_HINT);
        tfJobTitle.setHint(isOnline ? "" : OFFLINE_HINT);
        tfWork.setHint(isOnline ? "" : OFFLINE_HINT);
        tfOther.setHint(isOnline ? "" : OFFLINE_HINT);
        tfTaxExemptCertificate.setHint(isOnline ? "" : OFFLINE_HINT);
        tfGenderOffline.setHint(isOnline ? "" : OFFLINE_HINT);
        tfCitiesOffline.setHint(isOnline ? "" : OFFLINE_HINT);
        tfCountriesOffline.setHint(isOnline ? "" : OFFLINE_HINT);
    }

	private boolean isFingerPrintRegistered(String key) {
        try {
            try (PreparedStatement pstmt = SP.sParams.conn.prepareStatement("SELECT 1 FROM FINGERPRINT_ENROLLMENTS WHERE UPPER(ID) = ?")) {
                pstmt.setString(1, key.toUpperCase());
                try (ResultSet result = pstmt.executeQuery()) {

                    return result.next();
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
		}
        return false;
    }

    /**
     * Check to see if the entered email address can be Assumed valid based on
     * current constraints.
     * 
     * @return a boolean - true if the current email address can be assumed
     *         valid.
     */
    private boolean isEmailAddressValid() {
        String emailAddress = tfEmail.getText().trim();

        // If the address is blank, then we don't need to validate it
        if (emailAddress.equals("")) {
            return true;
        }
        // is it new?
        if (hasEmailAddressChanged(person, emailAddress)) {
            return sParams.getEmailValidator().validate(emailAddress);
        }
        // is it assumed ok?
        else if (PersonUtils.getEmailStatusFromPerson(person) == EmailStatus.ASSUMED_OK) {

            return sParams.getEmailValidator().validate(emailAddress);
        }
        // was it forced ok?
        else if (PersonUtils.getEmailStatusFromPerson(person) == EmailStatus.FORCED_OK) {
            return true;
        }
        return false;

    }

    /**
     * Validate the displayed email address and clear or display the icon
     * panel's error text appropriately.
     */
    protected void validateDisplayedEmailAddress() {
        if (isEmailAddressValid()) {
            paEmail.clear();
        } else {
            paEmail.showError(SP.getRS("Email_must_have_@"));
        }
    }

    protected void countryChanged() {
        tfPhone.setCountryCode((Country) cmbCountries.getSelectedItem());
        currentCountry = ((Country) cmbCountries.getSelectedItem()).getName();

        if (cmbCountries.getSelectedIndex() == 0 && !((Country) cmbCountries.getSelectedItem()).getName().isEmpty()) {
            paCountry.showWarning(MessageFormat.format(SP.getRS("Invalid_Country"), ((Country) cmbCountries.getSelectedItem()).getName()));
        } else {
            paCountry.clear();
        }
    }

    void bAccept_actionPerformed(ActionEvent e) {
        saveError = false;

        if (frParent.frameType == 10 && accountCustidx > 0 && person.getAttribute("peridx") != null) {
            String custidx = person.getAttribute("custidx") != null ? StringUtils.nullToEmpty(person.getAttribute("custidx").getValue()) : "";
            if (!custidx.equals(String.valueOf(accountCustidx))) {
                DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("Selected_person_does_not_belong_to_account"), ((PaSales) frParent.paBody).tfCust.getText()), SP.getRS("Stop"), 0);
                return;
            }
        }

		if (editMade()) {
            if (isGuestAccount()) {
                DlgMessage.showMessage(this, StoreParams.res.getString("No_Edit_Guest_Person"), StoreParams.res.getString("Stop"), 0);
                return;
            }
            if (person.getAttribute("peridx") == null
                && !frParent.hasSecurity(11160L, 1)) {
                DlgMessage.showMessage(this, StoreParams.res.getString("No_Add_Person_Security"), StoreParams.res.getString("Stop"), 0);
                return;
            }
            if (person.getAttribute("peridx") != null) {
                if (person.getChild("member") != null
                    && !frParent.hasSecurity(11104L, 2)) {
                    DlgMessage.showMessage(this, StoreParams.res.getString("No_Edit_Staff_Security"), StoreParams.res.getString("Stop"), 0);
                    return;
                }
                if (!frParent.hasSecurity(11160L, 2)) {
                    DlgMessage.showMessage(this, StoreParams.res.getString("No_Edit_Person_Security"), StoreParams.res.getString("Stop"), 0);
                    return;
                }
            }
            if (validatePerson() == false) {
                return;
            }
      
            if (!frParent.getUser().isTraningUser() && !isGuestAccount() && RewardsUtils.usingAp21RetailRewards()) {
                if (!historySummary.rewardsSignUpIfRequired()) {
					return;
				}
            }
            
            buildXml();
            
            if (!frParent.getUser().isTraningUser()) {
                if (save(true)) {
                    if (!saveError) {
                        save(false);
                    }
                } else if (!saveError) {
                    if (isNewPerson) {
                        offlineOnlySave();
                    }
                }
            }
        }
        if (person.getAttribute("peridx") != null || frParent.getUser().isTraningUser()) {
            if (!saveError) {
                acceptPressed = true;
                cleanPerson();
                dispose();
            }
        }
    }

    private boolean save(boolean online) {
        try {

            XMLOutputter printer = new XMLOutputter();
            boolean queryResult = true;
            if (online) {

                // First gather prefetch ids
                Element prefetch = sParams.OnlineQueryProvider.getOnlineQuery("saveperson", printer.outputString(this.person)
                    + "\u0003" + "prefetch").getXML();
                if (prefetch == null) {
                    return false;
                }

                if (!prefetch.getAttributes().isEmpty()) {

                    if (prefetch.getAttribute("peridx") != null) {
                        this.person.setAttribute("prefetch_peridx", prefetch.getAttributeValue("peridx"));
                        this.person.getChild("locn").setAttribute("prefetch_locnidx", prefetch.getAttributeValue("locnidx"));

                        Element phoneNumbers = prefetch.getChild("phonenumbers");
                        if (phoneNumbers != null) {
                            for (Iterator<?> i = phoneNumbers.getChildren().iterator(); i.hasNext();) {
                                Element prefetchPhoneNum = (Element) i.next();
                                Element phoneNum = (Element) XPath.selectSingleNode(person, "locn/phonenum[@phonetyidx='"
                                    + prefetchPhoneNum.getAttributeValue("phonetyidx") + "']");
                                if (phoneNum != null) {
                                    phoneNum.setAttribute("prefetch_phonenumidx", prefetchPhoneNum.getAttributeValue("phonenumidx"));
                                }
                            }
                        }
                    }
                    if (prefetch.getAttribute("memidx") != null) {
                        this.person.getChild("member").setAttribute("prefetch_memidx", prefetch.getAttributeValue("memidx"));
                    }
                    if (prefetch.getAttribute("loyalidx") != null) {
                        List<?> loyalties = this.person.getChildren("perloyalty");
                        String[] idxes = prefetch.getAttributeValue("loyalidx").split(",");
                        int pos = 0;
                        for (int i = 0; i < idxes.length; i++) {
                            while (pos < loyalties.size()) {
                                Element loyalty = (Element) loyalties.get(pos++);
                                if (loyalty.getAttribute("loyalidx") == null) {
                                    loyalty.setAttribute("prefetch_loyalidx", idxes[i]);
                                    break;
                                }
                            }
                        }
                    }

                }

                sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("saveperson", printer.outputString(person)
                    + "\u0003" + sParams.getStoreIdx()).getXML();
                if (sParams.root == null) {
                    queryResult = false;
                }
            } else {
                queryResult = sParams.getXML(frParent, "saveperson", printer.outputString(this.person)
                    + "\u0003" + sParams.getStoreIdx(), false);
            }
            if (queryResult) {
                Element idxs = sParams.root;
                if (idxs.getName().equals("people")) {
                    // existing persons with matching details were found
                    Object[] objs = new Object[] { "create", "\n", "\n", "\n", "\n" };
                    if (DlgMessage.showMessage(
                        this,
                        MessageFormat.format(StoreParams.res.getString("per_exists"), objs),
                        StoreParams.res.getString("Stop"), 0, 3) == 0) {

                        if (idxs.getChildren("person").size() > 1) {
                            List<String> existingPeridxs = new ArrayList<String>();
                            for (Object p : idxs.getChildren("person")) {
                                Element per = (Element) p;
                                String currPeridx = XMLUtils.getValue(per, "peridx");
                                if (!currPeridx.isEmpty()) {
                                    existingPeridxs.add(currPeridx);
                                }
                            }
                            
                            String searchCustidx = accountCustidx > 0 ? String.valueOf(accountCustidx) : "";
                            DlgPersonSearchResult.Result result = DlgPersonSearchResult.showDialog(frParent, this, SP.getRS("Person_Search"), true, online, searchCustidx, tfFirstName.getText(), tfLastName.getText(), tfPhone.getText(), tfEmail.getText(), "", existingPeridxs);

                            if (result.getButtonPressed() == DlgPersonSearchResult.Button.NEW) {
                                // user has pressed the new button
                                setNewPerson(true);
                                prePopulateNewPerson(result);
                            }

                            if (result.getButtonPressed() == DlgPersonSearchResult.Button.OK && result.getPerIdx() != 0) {
                                // peridx selected
                                try {
                                    Element person = loadPersonElement(String.valueOf(result.getPerIdx()), online);
                                    if (person != null) {
                                        setNewPerson(false);
                                        loadFromSearchData(person, false, online);
                                    }

                                } catch (Exception ex) {
                                    PosUtils.logError(ex);
                                }
                            }
                        } else {
                            
                            Element personElement = idxs.getChild("person");
                            long actualPeridx = XMLUtils.getLongValue(personElement, "pos_idx");
                            if (actualPeridx != 0 && XMLUtils.getLongValue(personElement, "widx") == SP.sParams.getStoreIdx()) {
                                personElement.setAttribute("peridx", String.valueOf(actualPeridx));
                            }
                            
                            setNewPerson(false);
                            loadFromSearchData(personElement, false, online);
                        }
                    }
                    saveError = true;

                    person.setAttribute("firstname", "");
                    return false;
                } else if (idxs.getChild("member") != null) {
                    if (idxs.getChild("member").getAttribute("error") != null) {
                        if (idxs.getChild("member").getAttribute("error").getValue().equals("MEMNAME_IN_USE")) {

                            Object[] objs = new Object[] { "\n" };
                            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("sper_code_used"), objs),
                                StoreParams.res.getString("Error"), 0);
                        }
                        // Offline Mode - cannot create member while offline
                        else if (idxs.getChild("member").getAttribute("error").getValue().equals("CANT_CREATE_MEMBER")) {
                            Object[] objs = new Object[] { "\n" };
                            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("cant_create_member_offline"), objs),
                                StoreParams.res.getString("Error"), 0);
                        } else {
                            DlgMessage.showMessage(this, idxs.getChild("member").getAttribute("error").getValue(),
                                StoreParams.res.getString("Error"), 0);
                        }

                        saveError = true;
                        tfSalesRepCode.requestFocusInWindow();

                        person.setAttribute("firstname", "");
                        return false;
                    } else {
                        person.getChild("member").setAttribute(idxs.getChild("member").getAttribute("memidx").detach());

                        // Move the member's child elements returned by the save
                        List<?> grps = idxs.getChild("member").getChildren();
                        while (grps.size() > 0) {
                            person.getChild("member").addContent((Element) ((Element) grps.get(0)).detach());
                        }
                    }
                }
                person.setAttribute(idxs.getAttribute("peridx").detach());
                if (idxs.getChild("locn") != null) {
                    Element lidxs = idxs.getChild("locn");
                    person.getChild("locn").setAttribute(lidxs.getAttribute("locnidx").detach());
                    List<?> phonenums = person.getChild("locn").getChildren("phonenum");
                    for (int i = 0; i < phonenums.size(); i++) {
                        Element phonenum = (Element) phonenums.get(i);
                        if (phonenum.getAttribute("phonenumidx") == null) {
                            phonenum.setAttribute(PersonUtils.getPhone(idxs,
                                PersonUtils.PhoneType.getPhoneType(phonenum.getAttribute("phonetyidx").getValue())).getAttribute("phonenumidx")
                                .detach());
                        }
                    }
                }

                // now loyalty idxs
                List<?> loyals = person.getChildren("perloyalty");
                List<?> loyalidxs = idxs.getChildren("perloyalty");
                int idxsCnt = 0;
                for (int i = 0; i < loyals.size(); i++) {
                    Element loyalty = (Element) loyals.get(i);
                    if (idxsCnt < loyalidxs.size() && ((Element) loyalidxs.get(idxsCnt)).getAttribute("error") != null) {
                        DlgMessage.showMessage(this,
                            MessageFormat.format(StoreParams.res.getString("cardNo_used"), loyalty.getAttributeValue("cardno"), "\n"),
                            StoreParams.res.getString("Error"), 0);
                        saveError = true;
                        if (tblLoyalty != null) {
                            tblLoyalty.setRowSelectionInterval(idxsCnt, idxsCnt);
                        }
                        return false;
                    } else if (loyalty.getAttribute("rcidx") != null) {
                        loyalty.setAttribute(((Element) loyalidxs.get(idxsCnt)).getAttribute("loyalidx").detach());
                        loyalty.setAttribute(((Element) loyalidxs.get(idxsCnt)).getAttribute("cardno").detach());
                        idxsCnt++;
                    }
                }

                if (tblLoyalty != null) {
                    for (LoyaltyCard loyaltyCard : ((LoyaltyModel) tblLoyalty.getModel()).loyaltyCards) {
                        loyaltyCard.flagAsEdited(false);
                        loyaltyCard.flagAsNew(false);
                    }
                }

                // When the save comes back with no error, check that the
                // Rewards sign-up request flag has not been cleared & created
                // id set
                if (historySummary.isRewardsSignupRequested()) {
                    long peridx = XMLUtils.getLongValue(person, "peridx");

                    if (peridx != 0) {
                        historySummary.completeRequestedRewardsSignup(peridx);
                        return true;
                    }
                }

                return true;
            } else {
                return false;
            }

        } catch (Exception e1) {
            PosUtils.logError(e1);
            return false;
        }
    }

    private void offlineOnlySave() {
        boolean queryResult = false;
        if (PersonCrypt.getInstance().keyExists() ||
            DlgMessage.showMessage(frParent, SP.getRS("Offline_Key_Check_Person", "\r\n"),
                SP.getRS("Offline_Key_Check_Person_Hdr"), 0, 2) == 0) {
            XMLOutputter printer = new XMLOutputter();
            queryResult = sParams.getXML(frParent, "saveofflineperson", printer.outputString(person)
                + "\u0003" + sParams.getStoreIdx(), false);
        }
        if (!queryResult) {
            saveError = true;
        } else {
            Element idxs = sParams.root;
            person.setAttribute((Attribute) idxs.getAttribute("peridx").clone());
            // now loyalty idxs
            List<?> loyals = person.getChildren("perloyalty");
            List<?> loyalidxs = idxs.getChildren("perloyalty");
            int idxsCnt = 0;
            for (int i = 0; i < loyals.size(); i++) {
                Element loyalty = (Element) loyals.get(i);
                if (idxsCnt < loyalidxs.size() && ((Element) loyalidxs.get(idxsCnt)).getAttribute("error") != null) {
                    DlgMessage.showMessage(this,
                        MessageFormat.format(StoreParams.res.getString("cardNo_used"), loyalty.getAttributeValue("cardno"), "\n"),
                        StoreParams.res.getString("Error"), 0);
                    saveError = true;
                    if (tblLoyalty != null) {
                        tblLoyalty.setRowSelectionInterval(idxsCnt, idxsCnt);
                    }
                    return;
                } else if (loyalty.getAttribute("rcidx") != null) {
                    loyalty.setAttribute(((Element) loyalidxs.get(idxsCnt)).getAttribute("loyalidx").detach());
                    loyalty.setAttribute(((Element) loyalidxs.get(idxsCnt)).getAttribute("cardno").detach());
                    idxsCnt++;
                }
            }
            if (tblLoyalty != null) {
                for (LoyaltyCard loyaltyCard : ((LoyaltyModel) tblLoyalty.getModel()).loyaltyCards) {
                    loyaltyCard.flagAsEdited(false);
                    loyaltyCard.flagAsNew(false);
                }
            }

            // When the save comes back with no error, check that the Rewards
            // sign-up request flag has not been cleared & created id set
            if (historySummary.isRewardsSignupRequested()) {
                long peridx = XMLUtils.getLongValue(person, "peridx");

                if (peridx != 0) {
                    historySummary.completeRequestedRewardsSignup(peridx);
                }
            }
            saveError = false;

            // When the save comes back with no error, check that the Rewards
            // sign-up request flag has not been cleared & created id set
            if (historySummary.isRewardsSignupRequested()) {
                long peridx = XMLUtils.getLongValue(person, "peridx");

                if (peridx != 0) {
                    historySummary.completeRequestedRewardsSignup(peridx);
                }
            }

        }

    }

    protected void historySearch(boolean allStores) {
        StringBuffer sbFilter = new StringBuffer();

        if (allStores && !frParent.hasSecurity(11151L, 0)) {
            DlgMessage.showMessage(this, StoreParams.res.getString("no_security"), StoreParams.res.getString("Insufficient_security"),
                -1, 0);
            return;
        } else if (allStores && !sParams.checkIConn()) {
            DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"),
                -1, 0);
            return;
        }

        title = StoreParams.res.getString("Cust_Order_Search_Filter");

        HistoryOptions options = new HistoryOptionsBuilder().transactionNumber().referenceNumber().productCode().transactionDates().build();

        StringBuffer result = new StringBuffer();
        DlgHistoryFilter histFilter = new DlgHistoryFilter(frParent, StoreParams.res.getString("Person_History_Search_Filter"),
            sParams.checkIConn(), options, sbFilter, result);
        histFilter.setVisible(true);
        if (result.toString().equals("OK")) {
            BJTextField searchField = (allStores ? sParams.tfHistAll : sParams.tfHistStore);

            setCursor(StoreParams.waitCursor);
            try {
                if (sParams.checkIConn()) {

                    String sExtraWhere;
                    if (PosUtils.longVal(person.getAttribute("peridx").getValue()) < 0) {
                        sExtraWhere = "H.VHIDX = H.VHIDX AND H.\"ACTIVE\" > 0 AND decode(H.TR_TYPE, "
                            + 614 + ", H.NOTES1, NULL) IS NULL AND H.CLIENTIDX IN"
                            + "( SELECT P.PERIDX FROM PERSON P WHERE P.ACTIVE = 1 AND P.WIDX = " + sParams.getStoreIdx()
                            + " AND P.POS_PERIDX = " + person.getAttribute("peridx").getValue() + ") ";
                    } else {
                        sExtraWhere = "H.VHIDX = H.VHIDX AND H.\"ACTIVE\" > 0 AND decode(H.TR_TYPE, "
                            + 614 + ", H.NOTES1, NULL) IS NULL AND H.CLIENTIDX = "
                            + person.getAttribute("peridx").getValue() + " ";
                    }
                    // Only show transactions from this store if not all stores
                    sExtraWhere += (allStores ? "" : " AND H.WIDX = " + sParams.getStoreIdx());

                    if (searchField.getToServ() == null) {

                        searchField.setCache(
                            sParams.cacher,
                            sParams.iconn,
                            265L,
                            "382,367,368,369,370,371,372,375,861,961",
                            "",
                            sExtraWhere + sbFilter.toString()
                                + sParams.sWhseRefSecWhereRETAIL);
                    } else {
                        searchField.setWhere(sExtraWhere + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
                    }
                } else {
                    String sExtraWhere = "H.COMPLETE > 0 AND H.\"ACTIVE\" > 0 AND (H.TR_TYPE != "
                        + 614 + " OR H.NOTES1 IS NULL) " + " AND H.CLIENTIDX = "
                        + person.getAttribute("peridx").getValue();

                    if (searchField.getCacher() != null && searchField.getToServ() == null) {
                        searchField.setWhere(sExtraWhere + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
                    } else {
                        searchField.setCache(
                            sParams.cacher,
                            661L,
                            "922,923,924",
                            "RET_TRANH H"
                                + " LEFT JOIN RET_TRAND D ON D.VHIDX = H.VHIDX AND D.SEQUENCE_NUMBER = 0"
                                + " LEFT JOIN SKU ON SKU.SKUIDX = D.SKUIDX" + " LEFT JOIN CLR ON CLR.CLRIDX = SKU.CLRIDX"
                                + " LEFT JOIN STYLE S ON S.STYLEIDX = CLR.STYLEIDX",
                            sExtraWhere + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
                    }
                }
            } finally {
                setCursor(StoreParams.normalCursor);
            }
            searchField.clear();
            searchField.setShowSearchForOneResult(true);

            // Detect the connection dropping during the search
            boolean wasOnline = sParams.checkIConn();
            searchField.doSearch(this);

            if (wasOnline && !sParams.checkIConn()) {
                DlgMessage.showMessage(this, StoreParams.res.getString("online_search_error"), StoreParams.res.getString("Error"),
                    -1, 0);
            }

            searchField.setShowSearchForOneResult(false);

            if (!searchField.getText().equals("")) {
                setCursor(StoreParams.waitCursor);
                try {
                    // substring skips the leading prefix character
                    frParent.menu.populate(frParent, (int) searchField.getidx(), searchField.getText().substring(1));
                } finally {
                    setCursor(StoreParams.normalCursor);
                }
                bCancel.doClick();
            }
        }
    }

    void bHistory_actionPerformed(ActionEvent e) {
        if (person.getAttribute("peridx") != null) {
            historySearch(true);
        } else {
            DlgMessage.showMessage(this, StoreParams.res.getString("select_person"), StoreParams.res.getString("Stop"),
                2);
        }
    }

    void bSearch_actionPerformed(ActionEvent e) {
        boolean isOnline = SP.sParams.checkIConn();
        
        String searchCustidx = accountCustidx > 0 ? String.valueOf(accountCustidx) : "";
        DlgPersonSearchResult.Result result;
        if (isNewPerson()) {      
            result = DlgPersonSearchResult.showDialog(frParent, this, SP.getRS("Person_Search"), true, isOnline, searchCustidx, tfFirstName.getText(), tfLastName.getText(), tfPhone.getText(), tfEmail.getText(), tfPostCode.getText());
        } else {
            result = DlgPersonSearchResult.showDialog(frParent, this, SP.getRS("Person_Search"), true, isOnline, searchCustidx);
        }

        if (result.getButtonPressed() == DlgPersonSearchResult.Button.NEW) {
            // user has pressed the new button
            setNewPerson(true);
            prePopulateNewPerson(result);
            return;
        }

        if (result.getButtonPressed() == DlgPersonSearchResult.Button.OK && result.getPerIdx() != 0) {
            // peridx selected
            try {
                Element person = loadPersonElement(String.valueOf(result.getPerIdx()), isOnline);
                if (person != null) {
                    setNewPerson(false);
                    loadFromSearchData(person, false, isOnline);
                }

            } catch (Exception ex) {
                PosUtils.logError(ex);
            }
        }
    }

    private void prePopulateNewPerson(DlgPersonSearchResult.Result result)
    {
        tfFirstName.setText(result.getFirstName());
        tfFirstName.formatIfRequired();
        tfLastName.setText(result.getSurname());
        tfLastName.formatIfRequired();
        tfPostCode.setText(result.getPostCode());
        tfPostCode.formatIfRequired();
        tfEmail.setText(result.getEmail());
        validateDisplayedEmailAddress();
        tfPhone.setText(tfPhone.formatThenCleanTextPhoneNumber(result.getPhone()));
        tfPhone.refreshValidIndicator();

    }
    
    private void loadFromSearchData(Element data, boolean suppressMessages, boolean isOnline) {
        setCursor(StoreParams.waitCursor);
        try {
            // create the person element
            voidPerson();
            try {
                List<?> contents = data.getChildren();
                while (contents.size() > 0) {
                    person.addContent((Element) ((Element) contents.get(0)).detach());
                }

                List<?> attributes = data.getAttributes();
                while (attributes.size() > 0) {
                    person.setAttribute(((Attribute) attributes.get(0)).detach());
                }

            } catch (Exception ex) {
                PosUtils.logError(ex);
            }

            populate(isOnline);

            // populate history only if you can view spending summary or rewards
			// are being used
            if ((showHistory || RewardsUtils.usingAp21RetailRewards()) && !isGuestAccount() && sParams.checkIConn()) {
                populateHistory();
            } else if (RewardsUtils.usingAp21RetailRewards() && !isGuestAccount() && !sParams.checkIConn()) {
                loadRewardsOffline();
            }

            if (isOnline && (PersonUtils.isLocalPersonOutOfDate(person))) {
                XMLOutputter printer = new XMLOutputter();
                sParams.getXML(frParent, "saveperson", printer.outputString(person) + "\u0003" + sParams.getStoreIdx(), false);

            }
            bAccept.requestFocusInWindow();
            if (isOnline && !suppressMessages && !isEmailAddressValid()) {
                DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("email_validate_fail"), tfEmail.getText()), SP.getRS("Confirm_Email_Address"),
                        1);
                tfEmail.requestFocus();
            }
        } finally {
            setCursor(StoreParams.normalCursor);
        }
    }

    public boolean myKeyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F9) {
            bAccept.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F12 && bSearch.isEnabled()) {
            bSearch.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F5 && frParent.hasSecurity(11160L, 2)) {
            bAddLoyalty.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F6 && frParent.hasSecurity(11160L, 2)) {
            bEditLoyalty.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_N && e.isAltDown() && !isNewPerson()) {
            bVoid.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F3 && isNewPerson()) {
            bVoid.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F4 && !e.isAltDown()) {
            if (bScan.isEnabled()) {
				bScan.doClick();
			}
        } else if (e.getKeyCode() == KeyEvent.VK_S && e.getModifiers() == KeyEvent.ALT_MASK) {
            setFocus();
        } else if (e.getKeyCode() == KeyEvent.VK_A && e.isAltDown()) {
            bHistory.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F && e.getModifiers() == KeyEvent.ALT_MASK && sParams.bEnforceFormatting) {
            // Toggle enforce formatting
            if (enforceFormatting) {
                setEnforceFormatting(false);
                lFormatting.setText(StoreParams.res.getString("formatting_on") + " ");
            } else {
                setEnforceFormatting(true);
                lFormatting.setText(StoreParams.res.getString("formatting_off") + " ");
            }
        } else if (e.getKeyCode() == KeyEvent.VK_F10 && bDeletePerson.isEnabled()
            && frParent.hasSecurity(11160L, 3)) {
            bDeletePerson.doClick();
        } else {
            return false;
        }
        return true;
    }

    public void okDialog() {
    }

    public void cancelDialog() {
        bCancel.doClick();
    }

    void chkSRep_itemStateChanged(ItemEvent e) {
        chkSRep_click();
    }

    void chkSRep_click() {
        boolean enable = !isInternalUserCode() ? true : false;

        if (!chkSRep.isSelected()) {
            enable = false;
            tfSalesRepCode.setText("");
            pfPassword.setText("");
            pfPasswordConfirm.setText("");
        }

        tfSalesRepCode.setEnabled(enable);
        pfPassword.setEnabled(enable);
        pfPasswordConfirm.setEnabled(enable);

		// sales person fingerprint
        bScan.setEnabled(enable && sParams.bUsingFingerprintLogin && fingerprintSec[2]);
    }

    private boolean editMade() {

		if (!tfPersonTitle.getText().equals(person.getAttribute("title") != null ? person.getAttribute("title").getValue() : ""))
			return true;
        if (!tfFirstName.getText().equals(person.getAttribute("firstname") != null ? person.getAttribute("firstname").getValue() : ""))
            return true;
        if (!tfLastName.getText().equals(person.getAttribute("surname") != null ? person.getAttribute("surname").getValue() : ""))
            return true;
        if (!tfJobTitle.getText().equals(person.getAttribute("jobtitle") != null ? person.getAttribute("jobtitle").getValue() : ""))
            return true;
        if ((cmbGender.getSelectedIndex() >= 0)
            && !((Gender) cmbGender.getSelectedItem()).getDBValue().equals(
                person.getAttribute("sex") != null ? person.getAttribute("sex").getValue() : ""))
            return true;
        if (chkPrivacy.isSelected()
            && (person.getAttribute("privacy") != null ? person.getAttribute("privacy").getValue() : "0").equals("0")
            || !chkPrivacy.isSelected()
            && (person.getAttribute("privacy") != null ? person.getAttribute("privacy").getValue() : "0").equals("1"))
            return true;
        else if (!tfBirthday.isValidDate()) {
            tfBirthday.actionValidate(false);
            if (!tfBirthday.isValidDate()) {
                return true;
            }
        }
        String dob = tfBirthday.getDateFormatter().toStringInternal();

        if (dob.length() == 0
            && (person.getAttribute("dob") != null ? person.getAttribute("dob").getValue().length() : 0) > 0)
            return true;
        else if (!(person.getAttribute("dob") != null ? person.getAttribute("dob").getValue().startsWith(dob) : dob.equals("")))
            return true;
        {
            Element references = person.getChild("references");
            if (references != null) {
                for (Map.Entry<Integer, PersonRefGrp> entry : refGrps.entrySet())
                    if (entry.getValue().getFlag().intValue() == 2 && entry.getValue().getCombo() != null) {
                        Reference ref = (Reference) entry.getValue().getCombo().getSelectedItem();
                        String rcidx = "";
                        if (ref != null && ref.getIdx() > 0)
                            rcidx = "" + ref.getIdx();
                        if (!rcidx.equals(references.getAttribute("ref" + entry.getKey()) != null ? references.getAttribute("ref"
                            + entry.getKey()).getValue() : ""))
                            return true;
                    }
            }
        }

        Element locn = person.getChild("locn");
        if (locn == null)
            locn = new Element("locn");

        if (!tfAddr1.getText().equals(locn.getAttribute("adrs1") != null ? locn.getAttribute("adrs1").getValue() : ""))
            return true;
        else if (!tfAddr2.getText().equals(locn.getAttribute("adrs2") != null ? locn.getAttribute("adrs2").getValue() : ""))
            return true;
        else if (!cmbCities.getTextField().getText().trim().equals(locn.getAttribute("city") != null ? locn.getAttribute("city").getValue().trim() : ""))
            return true;
        else if (!tfState.getText().equals(locn.getAttribute("state") != null ? locn.getAttribute("state").getValue() : ""))
            return true;
        else if (!tfPostCode.getText().equals(locn.getAttribute("postcode") != null ? locn.getAttribute("postcode").getValue() : ""))
            return true;
        else if (cmbCountries.getSelectedIndex() > -1 && !cmbCountries.getSelectedItem().toString().equalsIgnoreCase(locn.getAttribute("country") != null ? locn.getAttribute("country").getValue() : ""))
            return true;
        else {
            Element phone = PersonUtils.getPhone(person, PersonUtils.PhoneType.MAIN);
            String originNumber = phone != null ? enforcePhoneValidation ? tfPhone.formatThenCleanTextPhoneNumber(phone.getText()) : phone.getText() : "";
            if (!tfPhone.getCleanText().equals(originNumber)) {
                return true;
            }
            phone = PersonUtils.getPhone(person, PersonUtils.PhoneType.OTHER);
            if (!tfOther.getText().equals(phone != null ? phone.getText() : "")) {
                return true;
            }
            phone = PersonUtils.getPhone(person, PersonUtils.PhoneType.WORK);
            if (!tfWork.getText().equals(phone != null ? phone.getText() : "")) {
                return true;
            }
            phone = PersonUtils.getPhone(person, PersonUtils.PhoneType.EMAIL);
            if (!tfEmail.getText().equals(phone != null ? phone.getText() : "")) {
                return true;
            }
        }

        if (!tfSalesRepCode.getText().toUpperCase()
            .equals(XMLUtils.getValue(person.getChild("member"), "memname").toUpperCase())) {
            return true;
        } if (pfPassword.getPassword().length > 0) {
            return true;
        }

        if (sParams.bUsingExtendedTax && sParams.bUsingTaxLookup) {
            if (((TaxExemptReason) cmbTaxExemptReason.getSelectedItem()).getExemptIdx() != PosUtils.longVal(person.getAttribute("tax_exemptidx") != null ? person.getAttribute("tax_exemptidx").getValue() : "0")) {
                return true;
            }
            if (!tfTaxExemptCertificate.getText().equals(person.getAttribute("tax_exempt_certificate") != null ? person.getAttribute("tax_exempt_certificate").getValue() : "")) {
                return true;
            }
        }

        if (tblLoyalty != null) {
            if (((LoyaltyModel) tblLoyalty.getModel()).editMade())
                return true;
        }

        return false;
    }

    void bAddLoyalty_actionPerformed(ActionEvent e) {
        if (tblLoyalty != null) {
            LoyaltyCard newLoyalty = new LoyaltyCard();
            newLoyalty.flagAsNew(true);

            LegacyDlgEditLoyalty dlg = new LegacyDlgEditLoyalty(frParent, this, newLoyalty, ((LoyaltyModel) tblLoyalty.getModel()).loyaltyCards, LegacyDlgEditLoyalty.EditLoyaltyMode.ADD_NEW, false);
            if (dlg.getResult() == LegacyDlgEditLoyalty.EditLoyaltyResult.SAVE) {
                ((LoyaltyModel) tblLoyalty.getModel()).addLoyaltyCard(newLoyalty);
            }

            dlg.dispose();
            dlg = null;
        }
    }

    void bEditLoyalty_actionPerformed(ActionEvent e) {
        if (tblLoyalty != null) {
            int selectedRow = tblLoyalty.getSelectedRow();
            if (selectedRow > -1) {
                LoyaltyCard loyaltyCard = ((LoyaltyModel) tblLoyalty.getModel()).loyaltyCards.get(selectedRow);
                boolean securityOverridden = false;
                if (loyaltyCard.getLoyaltyProgram().getManagerOnly()) {
                    if (Security.hasSecurity(frParent, 11165L, frParent.getUser().getMemidx(), 0, true)) {
                        securityOverridden = true;
                    } else {
                        DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("cant_edit_manager_loyalty"), loyaltyCard.getLoyaltyProgram().toString()),
                            SP.getRS("Insufficient_security"), -1, 0);
                        return;
                    }
                }

                LegacyDlgEditLoyalty dlg = new LegacyDlgEditLoyalty(frParent, this, loyaltyCard,
                    ((LoyaltyModel) tblLoyalty.getModel()).loyaltyCards, LegacyDlgEditLoyalty.EditLoyaltyMode.EDIT_EXISTING, securityOverridden);
                if (dlg.getResult() == LegacyDlgEditLoyalty.EditLoyaltyResult.SAVE) {
                    ((LoyaltyModel) tblLoyalty.getModel()).fireTableDataChanged();
                } else if (dlg.getResult() == LegacyDlgEditLoyalty.EditLoyaltyResult.DELETE) {
                    ((LoyaltyModel) tblLoyalty.getModel()).removeLoyaltyCard(loyaltyCard);
                }

                dlg.dispose();
                dlg = null;
            }
        }
    }

    private void voidPerson() {
        // prevent update of reason until user-initiated change is complete
        systemEditing = true;
        try {
            sAccountCode = "";
            tfPersonTitle.setText("");

            tfFirstName.setText("");
            tfLastName.setText("");
            tfBirthday.setText("");
            tfJobTitle.setText("");
            cmbGender.setSelectedIndex(0);

            tfAddr1.setText("");
            tfAddr2.setText("");
            cmbCities.setSelectedItem("");
            tfState.setText("");
            tfPostCode.setText("");
            cmbCountries.getItemAt(0).reset();
            cmbCountries.setSelectedItem(Settings.getCountry());
            countryChanged();
            int checkboxSetting = sParams.bDefaultPrivateOn;
            // if setting is on, check the box
            if (checkboxSetting == 1) {
                chkPrivacy.setSelected(true);
            } else {
                // otherwise leave it unchecked
                chkPrivacy.setSelected(false);
            }

            tfPhone.setText("");
            tfOther.setText("");
            tfWork.setText("");
            tfEmail.setText("");
            chkSRep.setSelected(false);
            chkSRep_click();

            if (tblLoyalty != null) {
                ((LoyaltyModel) tblLoyalty.getModel()).reset();
            }
            
            cmbCities.reset(Location.getLocationList(Settings.getCountry().getName()));
            person.getChildren().clear();
            person.getAttributes().clear();
            historySummary.reset();
            custHistory.reset();
            cmbTaxExemptReason.setSelectedIndex(0);
            tfTaxExemptCertificate.setText("");

            setFocus();
        } finally {
            systemEditing = false;
        }
    }

    private void cleanPerson() {
        List<?> attributes = person.getAttributes();
        for (int i = attributes.size() - 1; i >= 0; i--)
            if (((Attribute) attributes.get(i)).getValue().equals(""))
                person.removeAttribute((Attribute) attributes.get(i));

        if (person.getChild("locn") != null) {
            attributes = person.getChild("locn").getAttributes();
            for (int i = attributes.size() - 1; i >= 0; i--)
                if (((Attribute) attributes.get(i)).getValue().equals(""))
                    person.getChild("locn").removeAttribute((Attribute) attributes.get(i));

            List<?> phonenums = person.getChild("locn").getChildren("phonenum");
            for (int i = phonenums.size() - 1; i >= 0; i--)
                if (((Element) phonenums.get(i)).getText().equals(""))
                    person.getChild("locn").removeContent((Element) phonenums.get(i));
        }

        if (person.getChild("member") != null) {
            attributes = person.getChild("member").getAttributes();
            for (int i = attributes.size() - 1; i >= 0; i--)
                if (((Attribute) attributes.get(i)).getValue().equals(""))
                    person.getChild("member").removeAttribute((Attribute) attributes.get(i));
        }

        List<?> loyalties = person.getChildren("perloyalty");
        for (int i = loyalties.size() - 1; i >= 0; i--) {
            if (((Element) loyalties.get(i)).getAttribute("rcidx") == null) {
                person.removeContent((Element) loyalties.get(i));
            } else {
                attributes = ((Element) loyalties.get(i)).getAttributes();
                for (int j = attributes.size() - 1; j >= 0; j--)
                    if (((Attribute) attributes.get(j)).getValue().equals(""))
                        ((Element) loyalties.get(i)).removeAttribute((Attribute) attributes.get(j));
            }
        }
    }

    private void populate(boolean online) {
        systemEditing = true;
        try {

            // Mail order customers are not shown as account customers
            boolean bAccountCust = false;
            if (person.getAttribute("custidx") != null) {
                bAccountCust = true;
                String sCustidx = person.getAttribute("custidx").getValue();
                for (int i = 0; i < sParams.vMailOrderCustidxs.size(); i++) {
                    if (sCustidx.equals(sParams.vMailOrderCustidxs.elementAt(i))) {
						bAccountCust = false;
					}
                }
            }
            tfPersonTitle.setText(person.getAttribute("title") != null ? person.getAttribute("title").getValue() : null);
            tfFirstName.setText(person.getAttribute("firstname") != null ? person.getAttribute("firstname").getValue() : null);
            tfLastName.setText(person.getAttribute("surname") != null ? person.getAttribute("surname").getValue() : null);

            if (person.getAttribute("dob") != null)
                tfBirthday.setValue(person.getAttribute("dob").getValue());

            tfJobTitle.setText(person.getAttribute("jobtitle") != null ? person.getAttribute("jobtitle").getValue() : null);
            if (person.getAttribute("sex") != null)
                cmbGender.setSelectedIndex(getGenderItemIndex(person.getAttribute("sex").getValue()));
            else
                cmbGender.setSelectedIndex(0);
            if (person.getAttribute("custcode") != null && bAccountCust)
                sAccountCode = " - " + StoreParams.res.getString("Account") + ": " + person.getAttribute("custcode").getValue();
            else
                sAccountCode = "";
            chkPrivacy.setSelected(person.getAttribute("privacy") != null && person.getAttribute("privacy").getLongValue() == 1);

            Element locn = person.getChild("locn");

            if (locn != null) {

                tfAddr1.setText(locn.getAttribute("adrs1") != null ? locn.getAttribute("adrs1").getValue() : null);
                tfAddr1.setCaretPosition(0);
                tfAddr2.setText(locn.getAttribute("adrs2") != null ? locn.getAttribute("adrs2").getValue() : null);
                tfAddr2.setCaretPosition(0);
                cmbCities.setSelectedItem(locn.getAttribute("city") != null ? locn.getAttribute("city").getValue() : null);
                tfState.setText(locn.getAttribute("state") != null ? locn.getAttribute("state").getValue() : null);
                tfPostCode.setText(locn.getAttribute("postcode") != null ? locn.getAttribute("postcode").getValue() : null);
                String country = locn.getAttribute("country") != null ? locn.getAttribute("country").getValue() : "";

                if (country == null)
                    country = "";

                boolean countryFound = false;

                for (int i = 0; i < cmbCountries.getItemCount(); i++) {
                    if (cmbCountries.getItemAt(i).toString().equalsIgnoreCase(country)) {
                        cmbCountries.setSelectedIndex(i);
                        cmbCities.reset(Location.getLocationList(cmbCountries.getSelectedItem().toString()), cmbCities.getTextField().getText());
                        countryChanged();
                        countryFound = true;
                        break;
                    }
                }

                if (!countryFound) {
                    cmbCountries.setSelectedIndex(0);
                    cmbCountries.getItemAt(0).reset();
                    cmbCountries.getItemAt(0).setName(country);
                    countryChanged();
                }

                List<?> phonenums = locn.getChildren("phonenum");
                // Clear confirmation and validate msgs
                tfPhone.setHint("");
                tfEmail.setHint("");
                for (int i = 0; i < phonenums.size(); i++) {
                    Element phonenum = (Element) phonenums.get(i);
                    int phonetyidx = (int) XMLUtils.getLongValue(phonenum, "phonetyidx");
                    switch (phonetyidx) {
                        case 154: // main contact number
                            String err = XMLUtils.getValue(phonenum, "encrypted_state");
                            if (err.isEmpty()) {
                                tfPhone.setText(phonenum.getText());
                            } else {
                                tfPhone.setHint(SP.getRS(err));
                            }
                            break;
                        case 631: // other number
                            tfOther.setText(phonenum.getText());
                            break;
                        case 536: // business number
                            tfWork.setText(phonenum.getText());
                            break;
                        case 159: // email address
                            err = XMLUtils.getValue(phonenum, "encrypted_state");
                            if (err.isEmpty()) {
                                tfEmail.setText(phonenum.getText());
                            } else {
                                tfEmail.setHint(SP.getRS(err));
                            }
                            tfEmail.setCaretPosition(0);
                            break;
                        default:
                            break;
                    }
                }
            }

            {
                Element references = person.getChild("references");
                if (references != null) {
                    for (int i = 1; i <= 10; i++) {
                        if (refGrps.containsKey(i)) {
                            if (references.getAttribute("ref" + i) != null
                                && !references.getAttribute("ref" + i).getValue().equals(""))
                                refGrps.get(i).setComboSelected(references.getAttribute("ref" + i).getLongValue());
                            else
                                refGrps.get(i).setComboSelected(PosUtils.longVal(-1));
                        }
                    }
                }
            }

            Element member = person.getChild("member");
            if (member != null) {
                chkSRep.setSelected(true);
                tfSalesRepCode.setText(member.getAttribute("memname") != null ? StringUtils.nullToEmpty(member.getAttribute("memname").getValue()).toUpperCase() : null);
                pfPassword.setText(member.getAttribute("mempass") != null ? member.getAttribute("mempass").getValue() : null);
                pfPasswordConfirm.setText(member.getAttribute("mempass") != null ? member.getAttribute("mempass").getValue() : null);
                chkSRep_click();
            }

            if (tblLoyalty != null) {
                ((LoyaltyModel) tblLoyalty.getModel()).setXml(person);
            }

            if (person.getAttribute("tax_exemptidx") != null) {
                cmbTaxExemptReason.setSelectedIndex(TaxExemptReason.findReasonIndex(taxExemptReasons, PosUtils.longVal(person.getAttribute("tax_exemptidx").getValue())));
            } else {
                cmbTaxExemptReason.setSelectedIndex(0);
            }

            if (person.getAttribute("tax_exempt_certificate") != null) {
                tfTaxExemptCertificate.setText(person.getAttribute("tax_exempt_certificate").getValue());
            }

            setPermissions(online);
        } catch (Exception e) {
            PosUtils.logError(e);
        } finally {
            systemEditing = false;
        }
    }

    private void setPermissions(boolean online) {

        bAddLoyalty.setEnabled((loyalSec[1] && online) || isNewPerson);
        bEditLoyalty.setEnabled(loyalSec[2] && online);

        String name = "";

        if (online) {
            // if an existing member modify the indexes
            int secType = 1; // 1=permission to add a Sales Rep, 2=permission to
			// modify a Sales Rep
            if (person.getChild("member") != null) {
				secType = 2;
			}
            chkSRep.setEnabled(salesRepSec[secType] && !isInternalUserCode());
            setTitle(title + StoreParams.res.getString("_Status_ONLINE"));

            if (isNewPerson()) {
				lScreenHeading.setText(SP.getRS("New_Person"));
            } else {
                name = tfLastName.getText().length() > 0 ? tfLastName.getText().substring(0, 1).toUpperCase() : "";
                name = tfFirstName.getText() + " " + name;
                if (name.isEmpty()) {
					name = SP.getRS("Existing_Person");
				}
                lScreenHeading.setText(name + sAccountCode);
            }
        } else {
            chkSRep.setEnabled(false);
            tfSalesRepCode.setEnabled(false);
            pfPassword.setEnabled(false);
            pfPasswordConfirm.setEnabled(false);
            setTitle(title + StoreParams.res.getString("_Status_OFFLINE"));

            if (isNewPerson()) {
				name = SP.getRS("New_Person");
            } else {
                name = tfLastName.getText().length() > 0 ? tfLastName.getText().substring(0, 1).toUpperCase() : "";
                name = tfFirstName.getText() + " " + name;
                if (name.isEmpty()) {
					name = SP.getRS("Existing_Person");
				}
            }
            if (sAccountCode == null || sAccountCode.equals("")) {
                lScreenHeading.setText(String.format("<html><nobr>%s <span style=\"color: #D0021B;\">(%s)</span></nobr></html>", name, SP.getRS("Offline")));
            } else {
                lScreenHeading.setText(name + sAccountCode);
            }
        }

        setVisibility(online);
    }

    private void buildXml() {

        person.setAttribute("upmemidx", String.valueOf(frParent.getUser().getMemidx()));

        person.setAttribute("title", tfPersonTitle.getText());
        person.setAttribute("firstname", tfFirstName.getText());
        person.setAttribute("surname", tfLastName.getText());
        person.setAttribute("dob", tfBirthday.getDateFormatter().toStringInternal());
        person.setAttribute("jobtitle", tfJobTitle.getText());
        person.setAttribute("privacy", chkPrivacy.isSelected() ? "1" : "0");
        if (frParent.frameType == 10 && accountCustidx > 0) {
            person.setAttribute("custidx", String.valueOf(accountCustidx));
        }

        if (cmbGender.getSelectedIndex() >= 0) {
            person.setAttribute("sex", ((Gender) cmbGender.getSelectedItem()).getDBValue());
        } else {
            person.setAttribute("sex", "");
        }

        if (sParams.bUsingExtendedTax && sParams.bUsingTaxLookup) {
            if (cmbTaxExemptReason.getSelectedIndex() > 0) {
                person.setAttribute("tax_exemptidx", String.valueOf(((TaxExemptReason) cmbTaxExemptReason.getSelectedItem()).getExemptIdx()));
            } else {
                person.setAttribute("tax_exemptidx", "");
            }

            person.setAttribute("tax_exempt_certificate", tfTaxExemptCertificate.getText());
        }

        // making sure active set to 1 for updates
        if (!bActive) {
            person.setAttribute("active", "0");
            bActive = true;
        } else {
            person.setAttribute("active", "1");
        }

        Element locn = person.getChild("locn");
        if (locn == null) {
            locn = new Element("locn");
            person.addContent(locn);
        }
        locn.setAttribute("adrs1", tfAddr1.getText());
        locn.setAttribute("adrs2", tfAddr2.getText());
        locn.setAttribute("city", cmbCities.getTextField().getText());
        locn.setAttribute("state", tfState.getText());
        locn.setAttribute("postcode", tfPostCode.getText());
        locn.setAttribute("country", cmbCountries.getSelectedIndex() > -1 ? cmbCountries.getSelectedItem().toString() : "");
        // cleaning out formatted parts of phone numbers

        Element phone = PersonUtils.getPhone(person, PersonUtils.PhoneType.MAIN);
        if (phone != null) {
            phone.setText(tfPhone.getCleanText());
        } else {
            phone = new Element("phonenum");
            phone.setAttribute("phonetyidx", String.valueOf(PersonUtils.PhoneType.MAIN.getDatabaseValue()));
            phone.setText(tfPhone.getCleanText());
            locn.addContent(phone);
        }

        Element work = PersonUtils.getPhone(person, PersonUtils.PhoneType.WORK);
        if (work != null) {
            work.setText(tfWork.getText());
        } else if (!tfWork.getText().equals("")) {
            work = new Element("phonenum");
            work.setAttribute("phonetyidx", String.valueOf(PersonUtils.PhoneType.WORK.getDatabaseValue()));
            work.setText(tfWork.getText());
            locn.addContent(work);
        }

        Element mobile = PersonUtils.getPhone(person, PersonUtils.PhoneType.OTHER);
        if (mobile != null) {
            mobile.setText(tfOther.getText());
        } else if (!tfOther.getText().equals("")) {
            mobile = new Element("phonenum");
            mobile.setAttribute("phonetyidx", String.valueOf(PersonUtils.PhoneType.OTHER.getDatabaseValue()));
            mobile.setText(tfOther.getText());
            locn.addContent(mobile);
        }

        Element email = PersonUtils.getPhone(person, PersonUtils.PhoneType.EMAIL);
        boolean hasEmailChanged = hasEmailAddressChanged(person, tfEmail.getText());

        if (email != null) {
            email.setText(tfEmail.getText());
        } else if (!tfEmail.getText().equals("")) {
            email = new Element("phonenum");
            email.setAttribute("phonetyidx", String.valueOf(PersonUtils.PhoneType.EMAIL.getDatabaseValue()));
            email.setText(tfEmail.getText());
            locn.addContent(email);
        }
        if (email != null) {
            // Flag whether the email address was changed
            email.setAttribute("email_changed", String.valueOf(hasEmailChanged));
        }

        {
            Element references = person.getChild("references");
            if (references != null) {
                for (Map.Entry<Integer, PersonRefGrp> entry : refGrps.entrySet())
                    if (entry.getValue().getFlag().intValue() == 2) {
                        Long rcidx = ((Reference) entry.getValue().getCombo().getSelectedItem()).getIdx();
                        if (rcidx > 0)
                            references.setAttribute("ref" + entry.getKey(), rcidx.toString());
                        else
                            references.removeAttribute("ref" + entry.getKey());
                    }
            }
        }

        if (chkSRep.isSelected()) {
            Element member = person.getChild("member");
            if (member == null) {
                member = new Element("member");
                person.addContent(member);
            }

            // don't add 'Full name' for SRep unless we're allowed to edit it
            if (salesRepSec[2]
                && !isInternalUserCode()) {
                // assign sales rep name
                member.setAttribute("memname", tfSalesRepCode.getText().toUpperCase());
                member.setAttribute("memfull", tfFirstName.getText() + " " + tfLastName.getText());
                member.setAttribute("email", tfEmail.getText());
                if ((pfPassword.getPassword().length > 0) || (member.getAttribute("memidx") == null)) {
                    member.setAttribute("mempwd", Utils.encrypt(String.valueOf(pfPassword.getPassword()).toUpperCase()));
                    member.setAttribute("mempwd2", "");
                }
            } else {
                // if the 'Full name' for a Sales rep exists, we must remove it
				// because user is not allowed to edit it
                if (member.getAttribute("memfull") != null) {
                    member.removeAttribute("memfull");
                }
            }
        } else {
            person.removeChild("member");
        }

        person.removeChildren("perloyalty");
        if (tblLoyalty != null) {
            ((LoyaltyModel) tblLoyalty.getModel()).getXml(person);
        }
    }

    private void setFocus() {
            tfFirstName.requestFocusInWindow();
    }

    private boolean validatePerson() {

        // front end validation of first and last names

        if (tfFirstName.getText().trim().equals("")) {
            DlgMessage.showMessage(this, StoreParams.res.getString("You_must_enter_a3"), StoreParams.res.getString("Stop"),
                0);
            tfFirstName.requestFocusInWindow();
            return false;
        }
        if (!validatePersonName(tfFirstName.getText())) {
            if (enforceFormatting)
                DlgMessage.showMessage(this, StoreParams.res.getString("Name_Validation"), StoreParams.res.getString("Stop"),
                    0);
            else
                DlgMessage.showMessage(this, StoreParams.res.getString("Name_Digit_Validation"), StoreParams.res.getString("Stop"),
                    0);
            tfFirstName.requestFocusInWindow();
            return false;
        }

        if (tfLastName.getText().trim().equals("")) {
            DlgMessage.showMessage(this, StoreParams.res.getString("You_must_enter_a3"), StoreParams.res.getString("Stop"),
                0);
            tfLastName.requestFocusInWindow();
            return false;
        }
        if (!validatePersonName(tfLastName.getText())) {
            if (enforceFormatting)
                DlgMessage.showMessage(this, StoreParams.res.getString("Name_Validation"), StoreParams.res.getString("Stop"),
                    0);
            else
                DlgMessage.showMessage(this, StoreParams.res.getString("Name_Digit_Validation"), StoreParams.res.getString("Stop"),
                    0);
            tfLastName.requestFocusInWindow();
            return false;
        }

        if (enforcePhoneValidation && hasContactChanged(person, tfPhone.getCleanText().trim()) && !tfPhone.isValidNumber()) {

            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Invalid_Contact"), cmbCountries.getSelectedItem()), StoreParams.res.getString("Stop"),
                0);
            tfPhone.requestFocusInWindow();
            return false;
        }

        if (tfEmail.getText().trim().equals("")) {
            if ((emailMandatory == PersonInterfaceUtils.EmailPhoneValidation.Email.ordinal()) || (emailMandatory == PersonInterfaceUtils.EmailPhoneValidation.Both.ordinal())) {

                DlgMessage.showMessage(this, StoreParams.res.getString("Email_Mandatory"), StoreParams.res.getString("Stop"), 0);
                tfEmail.requestFocusInWindow();
                return false;
            }
        }
        if (hasEmailAddressChanged(person, tfEmail.getText().trim())) {
            tfEmail.setText(tfEmail.getText().trim());
            if (!tfEmail.getText().equals("") && !sParams.getEmailValidator().validate(tfEmail.getText())) {
                DlgMessage.showMessage(this, StoreParams.res.getString("Email_must_have_@"), StoreParams.res.getString("Stop"), 0);
                tfEmail.requestFocusInWindow();
                return false;
            }

            if (kleberUtils.EmailValidationEnabled()) {

                try {
                    KleberModels.KleberResponse<KleberModels.DtResponse.EmailResult> response = kleberUtils.ValidateEmail(tfEmail.getText());
                    if (response.FeatureEnabled) {
                        KleberModels.DtResponse.EmailResult result = response.DtResponse.Result.get(0);
                        switch (result.StatusCode) {
                        case Valid:
                        case AcceptAll:
                            // ok to proceed
                            break;
                        case Invalid:
                            DlgMessage.showMessage(this, result.StatusDescription, StoreParams.res.getString("Stop"), 0);
                            tfEmail.requestFocusInWindow();
                            return false;
                        default:
                            if (DlgMessage.showMessage(this, result.StatusDescription + "\nWould you like to continue?", "Cannot verify", 0, 3, 1) != 0) {
                                tfEmail.requestFocusInWindow();
                                return false;
                            }
                            break;
                        }

                    }
                } catch (KleberApiException e) {
                    // Timeout or other failure: ask whether to continue
                    if (e.getCause() instanceof SocketTimeoutException) {

                        if (DlgMessage.showMessage(frParent, StoreParams.res.getString("Kleber_Email_Verify_Failure"), StoreParams.res.getString("Kleber_Timeout"), 0, 3) != 0) {
                            return false;
                        }
                    } else {
                        if (DlgMessage.showMessage(frParent, StoreParams.res.getString("Kleber_Email_Verify_Failure"), StoreParams.res.getString("Kleber_Connection_Failed"), 0, 3) != 0) {
                            return false;
                        }
                    }
                }
            }
        }

        if (!tfBirthday.isValidDate()) {
            tfBirthday.actionValidate(false);
            if (!tfBirthday.isValidDate()) {
                DlgMessage.showMessage(this, SP.getRS("Invalid_Date_Format"), SP.getRS("Error"), 0);
                tfBirthday.requestFocusInWindow();
                return false;
            }
        }

        boolean isNZ = NZ_COUNTRY_CODE.equals(((Country) cmbCountries.getSelectedItem()).getCode());
        if (!tfAddr1.getText().trim().equals("")) {
            if (Settings.isPostcodeMandatory()) {
                if (cmbCities.getTextField().getText().equals("")) {
                    DlgMessage.showMessage(this, StoreParams.res.getString("City_validation"), StoreParams.res.getString("Stop"),
                        0);
                    cmbCities.getTextField().requestFocusInWindow();
                    return false;
                }
                if (!isNZ && tfState.getText().equals("")) {
                    DlgMessage.showMessage(this, StoreParams.res.getString("State_validation"), StoreParams.res.getString("Stop"),
                        0);
                    tfState.requestFocusInWindow();
                    return false;
                }
                if (!isNZ && !tfState.getText().trim().equals("") && !validateState(tfState.getText()) && Settings.isStateValidation()) {
                    DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("State_Value_Not_Valid"), tfState.getText()), StoreParams.res.getString("Stop"),
                        0);
                    tfState.requestFocusInWindow();
                    return false;
                }
                if (tfPostCode.getText().equals("")) {
                    DlgMessage.showMessage(this, StoreParams.res.getString("Post_code_validation"), StoreParams.res.getString("Stop"),
                        0);
                    tfPostCode.requestFocusInWindow();
                    return false;
                }
            } else {
                if (cmbCities.getTextField().getText().equals("")) {
                    DlgMessage.showMessage(this, StoreParams.res.getString("City_validation"), StoreParams.res.getString("Stop"),
                        0);
                    cmbCities.getTextField().requestFocusInWindow();
                    return false;
                }
            }
        }
        if (!tfAddr2.getText().trim().equals("")) {
            if (tfAddr1.getText().equals("")) {
                DlgMessage.showMessage(this, StoreParams.res.getString("AddLine2_validation"), StoreParams.res.getString("Stop"),
                    0);
                tfAddr1.requestFocusInWindow();
                return false;
            }
        }
        if (!isNZ && !tfState.getText().trim().equals("") && !validateState(tfState.getText()) && Settings.isStateValidation()) {
            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("State_Value_Not_Valid"), tfState.getText()), StoreParams.res.getString("Stop"),
                0);
            tfState.requestFocusInWindow();
            return false;
        }

        if (!cmbCities.getTextField().getText().trim().equals("") && Settings.isPostcodeMandatory()) {
            if (!isNZ && tfState.getText().equals("")) {
                DlgMessage.showMessage(this, StoreParams.res.getString("State_validation"), StoreParams.res.getString("Stop"),
                    0);
                tfState.requestFocusInWindow();
                return false;
            }
            if (tfPostCode.getText().equals("")) {
                DlgMessage.showMessage(this, StoreParams.res.getString("Post_code_validation"), StoreParams.res.getString("Stop"),
                    0);
                tfPostCode.requestFocusInWindow();
                return false;
            }
        }
        if (cmbCities.getTextField().getText().length() > 50) {
            DlgMessage.showMessage(this, StoreParams.res.getString("City_length_validation"), StoreParams.res.getString("Stop"),
                0);
            cmbCities.getTextField().requestFocusInWindow();
            return false;
        }

        if (chkSRep.isSelected()) {
            if (tfSalesRepCode.getText().equals("")) {
                DlgMessage.showMessage(this, StoreParams.res.getString("Enter_SCode"), StoreParams.res.getString("Stop"),
                    0);
                tfSalesRepCode.requestFocusInWindow();
                return false;
            }
            // Check Sales Rep codes don't have a space in them
            Pattern pattern = Pattern.compile("\\s");
            Matcher matcher = pattern.matcher(tfSalesRepCode.getText());
            if (matcher.find()) {
                DlgMessage.showMessage(this, StoreParams.res.getString("SCode_Cannot_Have_Whitespace"),
                    StoreParams.res.getString("Stop"), 0);
                tfSalesRepCode.requestFocusInWindow();
                return false;
            }
            
            if (!tfSalesRepCode.getText().toUpperCase()
                    .equals(XMLUtils.getValue(person.getChild("member"), "memname").toUpperCase())
                    && isInternalUserCode()) {
                DlgMessage.showMessage(this,
                        MessageFormat.format(SP.getRS("Internal_Memname_Not_Allowed"),
                                tfSalesRepCode.getText().toUpperCase().trim()),
                        StoreParams.res.getString("Stop"), 0);
                return false;
            }
            // pw must match regardless
            if (!String.valueOf(pfPassword.getPassword()).toUpperCase().equals(String.valueOf(pfPasswordConfirm.getPassword()).toUpperCase())) {
                DlgMessage.showMessage(this, StoreParams.res.getString("Confirm_pass"), StoreParams.res.getString("Stop"),
                    0);
                pfPassword.requestFocusInWindow();
                return false;
            }
        }

        return true;
    }

    /**
     * Has the email address changed. Check the email address against the
     * original email entry (if there is one) and indicate whether the new
     * email is different than the original.
     * 
     * @param person
     * @param newEmailAddress
     * @return a boolean - true if the email has changed.
     */
    private boolean hasEmailAddressChanged(Element person, String newEmailAddress) {
        if (person == null) {
            return false;
        }
        Element phone = PersonUtils.getPhone(person, PersonUtils.PhoneType.EMAIL);
        String originalEmail = phone != null ? phone.getText() : "";

        return !newEmailAddress.equals(originalEmail);
    }

    /**
     * Has the contact changed. Check the phone number (if there is one) and
     * indicate whether the new phone number is different than the original.
     * 
     * @param person
     * @param newContact
     * @return a boolean - true if the contact has changed.
     */
    private boolean hasContactChanged(Element person, String newContact) {
        if (person == null) {
            return false;
        }
        Element phone = PersonUtils.getPhone(person, PersonUtils.PhoneType.MAIN);
        String originalContact = phone != null ? phone.getText() : "";

        return !newContact.equals(originalContact);
    }

    private void createEmail() {
        tfEmail.setText(tfEmail.getText().trim());
        if (!tfEmail.getText().equals("") && sParams.getEmailValidator().validate(tfEmail.getText())) {
            try {

                Runtime run = Runtime.getRuntime();

                run.exec("ShellExecNormal.exe mailto:" + tfEmail.getText());

            } catch (Exception e) {
                PosUtils.logError(e);
            }
        } else {
            DlgMessage.showMessage(this, StoreParams.res.getString("Email_must_have_@"), StoreParams.res.getString("Stop"),
                0);
            tfEmail.requestFocusInWindow();
        }
    }

    /**
     * Sets enforce formatting on all formatted fields.
     * 
     * @param enforceFormatting
     */
    private void setEnforceFormatting(boolean enforceFormatting) {
        this.enforceFormatting = enforceFormatting;
        for (FormattedStringField field : formattedStringFields) {
			field.setEnforceFormatting(this.enforceFormatting);
		}
    }

    public boolean validatePersonName(String name) {
        // if formatting off -> allow everything
        if (!sParams.bEnforceFormatting) {
			return true;
		}
        if (enforceFormatting)
			return name.matches("[A-Z][ a-zA-Z'&/-]*");
        else
			return name.matches("[a-zA-Z0-9][ a-zA-Z0-9'&/-]*");
    }

    private boolean validateState(String state) {
        boolean bOk = false;
        String country = cmbCountries.getSelectedItem().toString();
        int count = 0;
        try {
            try (PreparedStatement pstmt = SP.sParams.conn
                    .prepareStatement("SELECT DISTINCT(UPPER(COALESCE(STATE,''))) FROM POSTCODE WHERE UPPER(COUNTRY) = ? ")) {

                pstmt.setString(1, country.toUpperCase());
                try (ResultSet result = pstmt.executeQuery()) {

                    while (result.next()) {
                        count++;
                        if (result.getString(1).equals(state.toUpperCase())) {
                            bOk = true;
                            break;
                        }
                    }
                    // no states known for the country: accept any
                    if (count == 0) {
						bOk = true;
					}
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }

        return bOk;
    }

    void bDeletePerson_actionPerformed(ActionEvent e) {
		if (person.getAttribute("peridx") != null) {
            if (person.getChild("member") != null
                && !frParent.hasSecurity(11104L, 3)) {
                DlgMessage.showMessage(this, StoreParams.res.getString("No_Edit_Staff_Security"), StoreParams.res.getString("Stop"),
                    0);
                return;
            } else if (isGuestAccount()) {
                DlgMessage.showMessage(this, StoreParams.res.getString("No_Edit_Guest_Person"), StoreParams.res.getString("Stop"),
                    0);
                return;
            }
            if (DlgMessage.showMessage(frParent, StoreParams.res.getString("del_person_confirm"),
                StoreParams.res.getString("del_person"), 0, 2) != 0) {
				return;
			}

            try {
                bActive = false;
                buildXml();

                if (!frParent.getUser().isTraningUser()) {
					save_inactive_person(true);
                    save_inactive_person(false);
                }
				setNewPerson(true);
				if (person.getAttribute("peridx") != null || frParent.getUser().isTraningUser()) {
                    cleanPerson();
                    dispose();
                }
            } catch (Exception ex) {
                PosUtils.logError(ex);
            }
        }
    }

    private void save_inactive_person(boolean bonline) {
        XMLOutputter printer = new XMLOutputter();
        if (bonline) {
            sParams.OnlineQueryProvider.getOnlineQuery("saveperson", printer.outputString(person)
                + "\u0003" + sParams.getStoreIdx()).getXML();
        } else {
            sParams.getXML(frParent, "saveperson", printer.outputString(person)
                + "\u0003" + sParams.getStoreIdx(), bonline);
        }
    }

    private void loadRewardsOffline() {
        long peridx = XMLUtils.getLongValue(person, "peridx");
        RewardsAccount customerRewardsProgram = new RewardsAccount();
        customerRewardsProgram.loadOffline(peridx);
        historySummary.populateRewards(peridx, customerRewardsProgram);
    }

    private void populateHistory() {
        try {
            Element root = sParams.OnlineQueryProvider.getOnlineQuery("cust_hist", person.getAttribute("peridx").getValue()
                + "," + String.valueOf(sParams.getStoreIdx())).getXML();
            if (root != null) {
                // summary
                if (showHistory) {
                    if (root.getChild("summaries") != null) {
                        List<?> summaries = root.getChild("summaries").getChildren();
                        Vector<CustSummaryItem> data = new Vector<CustSummaryItem>();
                        for (int i = 0; i < summaries.size(); i++) {
                            // add summary to list
                            Element summaryItem = (Element) summaries.get(i);
                            if (summaryItem.getAttribute("period") != null && summaryItem.getAttribute("spend") != null) {
                                CustSummaryItem summary = new CustSummaryItem(summaryItem.getAttributeValue("period"),
                                    summaryItem.getAttributeValue("spend"));
                                data.add(summary);
                            }
                        }
                        if (root.getChild("total") != null) {
                            data.add(new CustSummaryItem("", ""));
                            data.add(new CustSummaryItem("Total", ""));
                            Element total = root.getChild("total");
                            if (total.getAttribute("dateStart") != null && total.getAttribute("dateEnd") != null) {
                                data.add(new CustSummaryItem(total.getAttributeValue("dateStart"), total.getAttributeValue("dateEnd"),
                                    total.getAttributeValue("total")));
                            }
                        }
                        historySummary.populateSummaryData(data);
                    }
                }
                // rewards
                if (RewardsUtils.usingAp21RetailRewards()) {
                    RewardsAccount customerRewardsProgram = new RewardsAccount();

                    Element rewards = root.getChild("rewards_account");
                    if (rewards != null) {
                        customerRewardsProgram.loadFromXml(XMLUtils.getLongValue(person, "peridx"), rewards);
                    }
                    historySummary.populateRewards(XMLUtils.getLongValue(person, "peridx"), customerRewardsProgram);
                }
                if (showHistory) {
                    // transactions
                    Element trans = root.getChild("trans");
                    if (trans != null) {
                        int showingFirst = (trans.getAttribute("showing_first") != null ? PosUtils.intVal(trans.getAttribute("showing_first").getValue()) : 0);
                        List<?> transactions = trans.getChildren();
                        Vector<TranHist> data = new Vector<TranHist>();
                        PosDateFormatter dateFormatter = new PosDateFormatter(null);
                        if (transactions.size() > 0) {
                            for (int i = 0; i < transactions.size(); i++) {
                                Element transaction = (Element) transactions.get(i);
                                TranHist hist = new TranHist();
                                if (transaction.getAttribute("trans_number") != null) {
                                    hist.setTransNum(transaction.getAttribute("trans_number").getIntValue());
                                }
                                if (transaction.getAttribute("trans_date") != null) {
                                    dateFormatter.setTimestampInternal(transaction.getAttribute("trans_date").getValue());
                                    hist.setTransDate(dateFormatter.toString());
                                }
                                if (transaction.getAttribute("trans_store") != null) {
									hist.setStore(transaction.getAttribute("trans_store").getValue());
                                }
                                if (transaction.getAttribute("trans_name") != null) {
									hist.setType(transaction.getAttribute("trans_name").getValue());
                                }
                                if (transaction.getAttribute("trans_total") != null) {
                                    hist.setTotal(transaction.getAttribute("trans_total").getDoubleValue());
                                }
                                if (transaction.getAttribute("trans_docket") != null) {
									hist.setDocket(transaction.getAttribute("trans_docket").getValue());
                                }
                                if (transaction.getAttribute("tr_type") != null) {
									hist.setTrType(transaction.getAttribute("tr_type").getIntValue());
                                }
                                data.add(hist);
                            }
                            custHistory.populateTransTable(data, showingFirst);
                        }
                    }

                    // trandetails
                    if (root.getChild("details") != null) {
                        List<?> details = root.getChild("details").getChildren();
                        Vector<TranDetail> detailData = new Vector<TranDetail>();
                        if (details.size() > 0) {
                            for (int i = 0; i < details.size(); i++) {
                                Element detail = (Element) details.get(i);
                                TranDetail hist_det = new TranDetail();
                                if (detail.getAttribute("vhidx") != null) {
                                    hist_det.setVhidx(detail.getAttribute("vhidx").getIntValue());
                                }
                                if (detail.getAttribute("vshidx") != null) {
                                    hist_det.setVshidx(detail.getAttribute("vshidx").getIntValue());
                                }
                                if (detail.getAttribute("sku") != null) {
                                    hist_det.setSku(detail.getAttribute("sku").getValue());
                                }
                                if (detail.getAttribute("description") != null) {
                                    hist_det.setDescription(detail.getAttribute("description").getValue());
                                }
                                if (detail.getAttribute("qty") != null) {
                                    hist_det.setQty(detail.getAttribute("qty").getIntValue());
                                }
                                if (detail.getAttribute("net") != null) {
                                    hist_det.setNet(detail.getAttribute("net").getDoubleValue());
                                }

                                detailData.add(hist_det);
                            }
                            custHistory.populateDetailData(detailData);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    public void ViewTransaction() {
        if (custHistory.isRowSelected()) {
            frParent.menu.populate(frParent, custHistory.getSelectedTrType(), custHistory.getSelectedTransDocket());
            bCancel.doClick(); // close Person dlg
        } else {
            DlgMessage.showMessage(this, StoreParams.res.getString("select_transaction"), StoreParams.res.getString("Stop"),
                2);
        }
    }

    public void loadActivePerson(boolean focusEmail) {
        boolean isOnline = SP.sParams.checkIConn();

        populate(isOnline);
        // to populate the history only if you can view it and are online
        if ((showHistory || RewardsUtils.usingAp21RetailRewards()) && !isGuestAccount() && isOnline) {
            populateHistory();
        } else if (RewardsUtils.usingAp21RetailRewards() && !isGuestAccount() && !sParams.checkIConn()) {
            loadRewardsOffline();
        }

        if (focusEmail) {
			tfEmail.requestFocus();
		}
    }

    @Override
    public void setCursor(final Cursor cursor) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                getGlassPane().setCursor(cursor);
                getGlassPane().setVisible(cursor == StoreParams.waitCursor);
            }
        });
    }

    private int getGenderItemIndex(String dbValue) {
        for (int i = 0; i < genders.size(); i++) {
			if (genders.get(i).getDBValue().equals(dbValue)) {
				return i;
			}
        }
        return -1;
    }

    private void setPersonDefaultReferences() {
        // Reference list - will be populated from reftbl, default set with
		// whse
        Element refsElement = person.getChild("references");
        if (refsElement == null) {
            refsElement = new Element("references");
            person.addContent(refsElement);
        }
        try {
            SqlQuery qryReftbl = new SqlQuery(
                SP.sParams.conn,
                "SELECT WHSE.RG_ORD AS WHSE_REF, PER.RG_ORD AS PER_REF FROM REFTBL WHSE JOIN REFTBL PER ON WHSE.RGIDX = PER.RGIDX "
                    + "WHERE WHSE.TBLIDX = 18 AND PER.TBLIDX = 12 ORDER BY PER.RG_ORD");
            try {
                while (qryReftbl.next()) {
                    int personRefOrd = qryReftbl.getInt("PER_REF");
                    int whseRefOrd = qryReftbl.getInt("WHSE_REF");
                    try (SqlQuery qryWhse = new SqlQuery(SP.sParams.conn,
                            String.format("SELECT REF%s AS WHSE_RCIDX FROM WHSE " + "WHERE WIDX = ? ", whseRefOrd),
                            SP.sParams.getStoreIdx())) {
                        if (qryWhse.next()) {
                            String whseRcidx = qryWhse.getString("WHSE_RCIDX");
                            if (!StringUtils.isNullOrEmpty(whseRcidx)) {
                                refsElement.setAttribute("ref" + personRefOrd, whseRcidx);
                            }
                        }
                    }
                }
            } finally {
                qryReftbl.close();
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }

        // Initialise all the references.
        for (int i = 1; i <= 10; i++) {
            if (refGrps.containsKey(i)) {
                if (refsElement != null && !StringUtils.isNullOrEmpty(XMLUtils.getValue(refsElement, "ref" + i))) {
                    refGrps.get(i).setComboSelected(XMLUtils.getLongValue(refsElement, "ref" + i));
                } else {
                    refGrps.get(i).setComboSelected(PosUtils.longVal(-1));
                }
            }
        }
    }

    public void suppressOmneoPersonMaint(boolean suppressOmneoPersonMaint) {
        this.suppressOmneoPersonMaint = suppressOmneoPersonMaint;
    }

    public void setVisible(boolean visible) {
        if (visible && frParent.isAlternativePersonMaintEnabled() && !suppressOmneoPersonMaint) {
            if (!loadOmneoPersonView() && isNewPerson()) {
                showSearch();
                super.setVisible(visible);
            }
        } else {
            if (visible && isNewPerson()) {
                showSearch();
            }
            super.setVisible(visible);
        }
    }

    private void showSearch() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                boolean online = SP.sParams.checkIConn();
                
                String searchCustidx = accountCustidx > 0 ? String.valueOf(accountCustidx) : "";                
                DlgPersonSearchResult.Result result = DlgPersonSearchResult.showDialog(frParent, LegacyPersonDlg.this, SP.getRS("Person_Search"), true, online, searchCustidx);
                if (result.getButtonPressed() == DlgPersonSearchResult.Button.NEW) {
                    // user has pressed the new button
                    setNewPerson(true);
                    prePopulateNewPerson(result);
                    return;
                }

                if (result.getButtonPressed() == DlgPersonSearchResult.Button.OK && result.getPerIdx() != 0) {
                    // peridx selected
                    try {
                        Element person = loadPersonElement(String.valueOf(result.getPerIdx()), online);
                        if (person != null) {
                            setNewPerson(false);
                            loadFromSearchData(person, false, online);
                        }
                    } catch (Exception e) {
                        PosUtils.logError(e);
                    }
                }
            }
        });
    }

    private boolean loadOmneoPersonView() {
        try (DlgOmneoPerson dlg = new DlgOmneoPerson(frParent)) {
            // we have an existing Person - so we get the number before
			// continuing.
            if (person.getAttribute("peridx") != null) {
                long peridx = 0;
                try {
                    peridx = person.getAttribute("peridx").getLongValue();
                } catch (Exception e) {
                    PosUtils.logError(e);
                }
                dlg.setPersonFromAp21(peridx);
            }
            dlg.loadPage();
            dlg.setVisible(true);

            if (dlg.hasFailedToLoad()) {
                return false;
            }

            if (!dlg.isPersonSelected()) {
                // the dialog has been cancelled
                bCancel.doClick();
                return true;
            }
            String docketNumber = StringUtils.nullToEmpty(dlg.getDocketNumber());
            if (docketNumber.length() > 0) {
                // strip off the leading "D" if it exists
                if (docketNumber.toUpperCase().startsWith("D")) {
                    docketNumber = docketNumber.substring(1);
                }
                if (!frParent.populate(docketNumber)) {
                    DlgMessage.showMessage(frParent,
                            MessageFormat.format(SP.getRS("cant_find_transaction_in_ap21"), docketNumber, "\n"),
                            SP.getRS("cant_find_transaction_in_ap21_title"));

                }
            }
            // Now we should handle the selection of the person.
            long selectedPeridx = dlg.getPersonId();
            if (selectedPeridx != 0) {
                boolean isOnline = SP.sParams.checkIConn();
                Element personElement = loadPersonElement(String.valueOf(selectedPeridx), isOnline);
                if (personElement != null) {
                    setNewPerson(false);
                    loadFromSearchData(personElement, true, isOnline);
                    // now finish.
                    bAccept.doClick();
                }
            } else {
                String cardNumber = StringUtils.nullToEmpty(dlg.getCardNumber());
                if (cardNumber.length() > 0) {
                    // card entered - personID not found.
                    DlgMessage.showMessage(frParent,
                            MessageFormat.format(SP.getRS("cant_find_person_in_ap21"), cardNumber, "\n"),
                            SP.getRS("cant_find_person_in_ap21_title"));
                    bCancel.doClick();
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return true;
    }

    public boolean isAcceptPressed() {
        return acceptPressed;
    }

    public boolean isGuestAccount() {
        return XMLUtils.getLongValue(person, "guest_account") == 1;
    }

    private boolean isInternalUserCode() {
        String user = StringUtils.nullToEmpty(tfSalesRepCode.getText()).toUpperCase().trim();
        return user.equals("BASS") || user.equals("SYS") || user.equals("WORKFLOW")
                || user.equals("PRINTSVR");
    }

    private Element loadPersonElement(String peridx, boolean online) throws Exception {
        Element personElement = null;
        if (online) {
            personElement = sParams.OnlineQueryProvider.getOnlineQuery("person",
                    peridx + "," + sParams.getStoreIdx(), false).getXML();

            long actualPeridx = XMLUtils.getLongValue(personElement, "pos_idx");
            if (actualPeridx != 0 && XMLUtils.getLongValue(personElement, "widx") == SP.sParams.getStoreIdx()) {
                personElement.setAttribute("peridx", String.valueOf(actualPeridx));
            }

        } else {
            personElement = XMLLocal.getElement(SP.sParams.conn, "person", peridx);
        }
        if (personElement != null && personElement.getAttribute("peridx") != null) {
            return personElement;
        }

        DlgMessage.showMessage(this, SP.getRS("Person_Load_Failed"), SP.getRS("Error"), 0);
        return null;
    }
}
