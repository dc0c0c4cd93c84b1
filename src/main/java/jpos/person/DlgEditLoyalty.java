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
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;

import jpos.DlgMessage;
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
import jpos.basscom.utils.Utils;
import jpos.browser.ListWrapper;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchButton;
import jpos.searchfields.SearchPanel;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

public class DlgEditLoyalty extends PosDialog
{
	public enum EditLoyaltyResult
	{
		SAVE,
		CANCEL
	};
	
	public enum EditLoyaltyMode
	{
		ADD_NEW,
		EDIT_EXISTING
	};

	private PersonContext.Loyalty loyalty;
	private ListWrapper<PersonContext.Loyalty> existingLoyalties;
	private EditLoyaltyMode editMode;
	private boolean managerSecurityOverridden;
	private EditLoyaltyResult result = EditLoyaltyResult.CANCEL;
	private LabelNormal programLabel;
	private LabelNormal cardNumberLabel;
	private LabelNormal expiryDateLabel;
	private RefCombo programField;
	private HintTextField cardNumberField;
	private PosDateField expiryDateField;
	private DialogButton okButton;
	private DialogButton cancelButton;
	
	public DlgEditLoyalty(PosFrame frame, JDialog dlgParent, PersonContext.Loyalty loyalty, ListWrapper<PersonContext.Loyalty> existingLoyalties, EditLoyaltyMode editMode, boolean managerSecurityOverridden)
	{
		super(frame, dlgParent, SP.getRS("Edit_Loyalty"), true);
		
		this.loyalty = loyalty;
		this.existingLoyalties = existingLoyalties;
		this.editMode = editMode;
		this.managerSecurityOverridden = managerSecurityOverridden;
		
		initialiseScreen();
	}
	
	private void initialiseScreen()
	{
		if (editMode == EditLoyaltyMode.ADD_NEW)
			setTitle(SP.getRS("Add_New_Loyalty"));
		
		JPanel panelMain = new JPanel(new GridBagLayout());
		JPanel panelBody = new JPanel(new GridBagLayout());
		JPanel panelFooter = new JPanel(new GridBagLayout());
		
		programLabel = new LabelNormal(SP.getRS("Loyalty_Program"));
		cardNumberLabel = new LabelNormal(SP.getRS("Card_Number"));
		expiryDateLabel = new LabelNormal(SP.getRS("Expiry_Date"));
		
		programField = new RefCombo(366L, "R.RCIDX <> 787", "R.NAME");
		programField.setShowName(true);
		programField.setFieldWidth(200);
		programField.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { processProgramChange(); } });
		
		cardNumberField = new HintTextField(SP.getRS("System_Assigned"));
		cardNumberField.setFieldWidth(200);
		cardNumberField.addFocusListener(
			new FocusAdapter()
			{
				public void focusGained(FocusEvent e) { cardNumberField.selectAll(); }
			}
		);
		
		expiryDateField = new PosDateField(this);
		expiryDateField.setFieldWidth(200);
		expiryDateField.addFocusListener(
			new FocusAdapter()
			{
				public void focusGained(FocusEvent e) { expiryDateField.selectAll(); }
			}
		);
		
		okButton = new DialogButton("");
		okButton.setText(StoreParams.res.getString("Save"));
		okButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { okDialog(); } });
		
		cancelButton = new DialogButton("");
		cancelButton.setText(StoreParams.res.getString("Cancel"));
		cancelButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { cancelDialog(); } });
		
		SearchPanel expiryDateSearchPanel = new SearchPanel(expiryDateField, SearchButton.SearchIcon.CALENDAR);
		
		getContentPane().add(panelMain);
		panelMain.add(panelBody, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panelMain.add(panelFooter, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		panelBody.add(programLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
		panelBody.add(cardNumberLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
		panelBody.add(expiryDateLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 5), 0, 0));
		
		panelBody.add(programField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 10), 0, 0));
		panelBody.add(cardNumberField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 10), 0, 0));
		panelBody.add(expiryDateSearchPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));
		
		panelFooter.add(okButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(15, 10, 10, 5), 0, 0));
		panelFooter.add(cancelButton, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(15, 5, 10, 10), 0, 0));
		
		setFocusCycleRoot(true);
		
		Vector<Component> tabOrder = new Vector<>();
		
		tabOrder.add(programField);
		tabOrder.add(cardNumberField);
		tabOrder.add(expiryDateField);
		tabOrder.add(okButton);
		tabOrder.add(cancelButton);
		
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
		setFocusTraversalPolicy(ftp);
		
		pack();
		setResizable(false);
		PosUtils.centreWindow(this);
		
		populate();
		
		setVisible(true);
	}
	
	private void populate()
	{
		if (editMode == EditLoyaltyMode.EDIT_EXISTING)
		{
			programField.selectRcidx(loyalty.loyaltyIdx);
			cardNumberField.setText(loyalty.cardNumber);
		}
		else
		{
			programField.setSelectedIndex(-1);
			// new loyalties expire one year from today
			Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)+1);
			loyalty.expiryDate.setTime(calendar.getTime().getTime());
		}
		
		expiryDateField.setValue(loyalty.expiryDate.getTimestamp());
	}
	
	public void cancelDialog()
	{
		result = EditLoyaltyResult.CANCEL;
		setVisible(false);
	}
	
	public void okDialog()
	{
		if (save())
		{
			result = EditLoyaltyResult.SAVE;
			setVisible(false);
		}
	}
	
	private boolean save()
	{
		if (!validateInput())
			return false;
		
		Reference selectedProgram = (Reference)programField.getSelectedItem();
		
		loyalty.loyaltyIdx = selectedProgram.getIdx();
		loyalty.loyaltyCode = selectedProgram.getCode();
		loyalty.programName = selectedProgram.getName();
		loyalty.cardNumber = cardNumberField.getText();
		loyalty.expiryDate.setTimestamp(expiryDateField.getDateFormatter().getTimestamp());
		loyalty.expiryDateStr = loyalty.expiryDate.toString();
		
		return true;
	}
	
	private boolean validateInput()
	{
		if (programField.getSelectedIndex() < 0 || programField.getSelectedItem() == null)
		{
			programField.requestFocus();
			DlgMessage.showMessage(this, SP.getRS("select_loyalty"), SP.getRS("Invalid_CardType"), 0);
			return false;
		}
		
		if (!expiryDateField.isValidDate())
		{
			expiryDateField.actionValidate();
			
			if (!expiryDateField.isValidDate())
				return false;
		}
		
		Reference selectedProgram = (Reference)programField.getSelectedItem();
		String cardNumber;
		
		// the seventh field of the program's blob text flags manager-only programs
		Vector<String> toks = new Vector<>();
		Utils.stringTokenize(selectedProgram.getBlobText(), "\u0003", toks);
		loyalty.managerOnly = toks.size() > 6 ? PosUtils.booleanVal(toks.get(6)) : false;
		
		if (loyalty.managerOnly && !managerSecurityOverridden)
		{
			if (!Security.hasSecurity(frParent, 11165L, frParent.getUser().getMemidx(), 0, true))
			{
				programField.requestFocus();
				DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("cant_apply_manager_loyalty"), selectedProgram.toString()), SP.getRS("Insufficient_security"), -1, 0);
				return false;
			}
		}
		
		for (int i = 0; i < existingLoyalties.size(); i++)
		{
			PersonContext.Loyalty existingLoyalty = existingLoyalties.get(i);
			
			if (existingLoyalty != loyalty && existingLoyalty.loyaltyIdx != 0 && existingLoyalty.loyaltyIdx == selectedProgram.getIdx())
			{
				programField.requestFocus();
				DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("CardType_Already_Exists"), selectedProgram.toString()), SP.getRS("Invalid_CardType"), 0);
				return false;
			}
		}
		
		cardNumberField.setText(cardNumberField.getText().toUpperCase());
		cardNumber = cardNumberField.getText();
		
		// card numbers are prefixed "L" + program code, or "LM" for manual numbers
		if (!cardNumber.equals("") && !cardNumber.equals(loyalty.cardNumber.toUpperCase()))
		{
			if (cardNumber.startsWith("LM"))
			{
				if (cardNumber.length() < 3)
				{
					cardNumberField.requestFocus();
					DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("CardNo_too_short_"), cardNumber), SP.getRS("Invalid_CardNo"), 0);
					return false;
				}
			}
			else if (cardNumber.startsWith("L"))
			{
				if (!cardNumber.startsWith(selectedProgram.getCode().toUpperCase(), 1))
				{
					cardNumberField.requestFocus();
					DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("first_two_digs"), selectedProgram.getCode().toUpperCase()), SP.getRS("Invalid_CardNo"), 0);
					return false;
				}
				else if (cardNumber.length() < 4)
				{
					cardNumberField.requestFocus();
					DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("CardNo_too_short_"), cardNumber), SP.getRS("Invalid_CardNo"), 0);
					return false;
				}
			}
			else
			{
				if (cardNumber.length() > 2 && cardNumber.startsWith(selectedProgram.getCode().toUpperCase()))
					cardNumber = "L" + cardNumber;
				else
					cardNumber = "LM" + cardNumber;
				
				cardNumberField.setText(cardNumber);
			}
		}
		
		return true;
	}
	
	private void processProgramChange()
	{
		if (programField.getSelectedIndex() < 0 || programField.getSelectedItem() == null)
			return;
		
		Reference selectedProgram = (Reference)programField.getSelectedItem();
		
		if (loyalty.loyaltyIdx != 0 && selectedProgram.getIdx() == loyalty.loyaltyIdx)
		{
			if (cardNumberField.getText().equals("") && loyalty.cardNumber != null)
				cardNumberField.setText(loyalty.cardNumber);
		}
		else if (!cardNumberField.getText().toUpperCase().startsWith("LM") && !cardNumberField.getText().toUpperCase().startsWith("L" + selectedProgram.getCode()))
		{
			cardNumberField.setText("");
		}
	}
	
	protected boolean myKeyPressed(KeyEvent e) { return false; }
	public EditLoyaltyResult getResult() { return result; }
}
