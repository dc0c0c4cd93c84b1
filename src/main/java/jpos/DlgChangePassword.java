/*
 * Shows a dialog in which loginUser replaces their password, after first telling them whether the
 * old one expired. The six policy minimums arrive as numeric strings and are parsed into int
 * fields. jbInit builds and shows the form. On each key release in the new-password field, a
 * listener recounts character classes, recolours the requirement labels and records
 * passwordMeetsReqs and errorMessage. okDialog reads that state, checks the old password and the
 * verification locally, then sends the change through the online query provider and acts on the
 * status in the returned XML. getSuccess and getErrorMessage expose the outcome once the dialog
 * hides.
 */
package jpos;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import jpos.basscom.utils.Utils;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchPasswordField;
import jpos.ui.TouchTextField;

import org.jdom.Element;

public class DlgChangePassword extends PosDialog
{
	private ImageIcon		image					= new ImageIcon(SP.sParams.imagepath + "sign_in.png");
	private LabelSubHeading heading					= new LabelSubHeading();
	private JTextField 		fieldLogin				;
	private TouchPasswordField fieldPassword		;
	private TouchPasswordField fieldNewPassword		;
	private TouchPasswordField fieldVerifyPassword	;
	private JLabel 			labelLength				= new JLabel();
	private JLabel 			labelUpper				= new JLabel();
	private JLabel 			labelLower				= new JLabel();
	private JLabel 			labelNumeric			= new JLabel();
	private JLabel 			labelSpecial			= new JLabel();
	/**
	 * Policy minimums: a value of 0 adds no requirement label, and since a count is never negative
	 * that rule always passes.
	 */
	private int				length					= 0;
	private int				uppercase				= 0;
	private int				lowercase				= 0;
	private int				numeric					= 0;
	private int				special					= 0;
	private int				history					= 0;
	/**
	 * Becomes true only when the server replies with status 5; it is reset to false on cancel and
	 * on the other failure paths.
	 */
	private boolean			success					= false;
	/**
	 * Starts false, so pressing the action button before any key release in the new-password field
	 * is treated as a failure; errorMessage is still "" then, so the blank-password message is
	 * shown.
	 */
	private boolean			passwordMeetsReqs		;
	/**
	 * Holds the message for the first failing rule from the last keystroke; a server reply
	 * carrying error_message can also overwrite it.
	 */
	private String			errorMessage			= "";
	private DialogButton	bSignIn					;
	private DialogButton	bCancel					;

	private static final Color Condition_Reached	= new Color(82, 196, 26);
	private static final Color Condition_required	= new Color(255, 77, 79);

	private User			userToLogin;
	
	/**
	 * Integer.parseInt runs before the try block, so a non-numeric policy string throws
	 * NumberFormatException out of the constructor before any message or form appears.
	 */
	public DlgChangePassword(PosFrame parent, User loginUser, String length, String uppercase, String lowercase, String numeric, String special, String history, boolean expired)
	{
		super(parent,"", true);
		userToLogin = loginUser;
		this.length 	= Integer.parseInt(length);
		this.uppercase 	= Integer.parseInt(uppercase);
		this.lowercase 	= Integer.parseInt(lowercase);
		this.numeric	= Integer.parseInt(numeric);
		this.special	= Integer.parseInt(special);
		this.history	= Integer.parseInt(history);
		try 
		{
			if (expired)
			{
				// The expiry or validity notice is shown before jbInit, so it appears ahead of the
				// form.
				DlgMessage.showMessage(this, SP.getRS("password_expired"), SP.getRS("password_valid_header"), -1, 1);
			}
			else
			{
				DlgMessage.showMessage(this, SP.getRS("password_valid"), SP.getRS("password_valid_header"), -1, 1);
			}
			jbInit();
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}
	
	private void jbInit() throws Exception 
	{
		setTitle(getDialogTitle());

		heading.setHorizontalAlignment(SwingConstants.CENTER);

		fieldLogin = new TouchTextField(TouchTextField.FontSize.LARGE);
		fieldLogin.setText(userToLogin.getMemName());
		fieldLogin.setEnabled(false);
		
		fieldPassword = new TouchPasswordField(TouchTextField.FontSize.LARGE);
		fieldPassword.setHint("Old Password");
		
		fieldNewPassword = new TouchPasswordField(TouchTextField.FontSize.LARGE);
		fieldNewPassword.setHint("New Password");
		
		fieldNewPassword.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				checkValidation();
			}
			
			// Every label is first reset to red, so a label is green only if its rule holds for
			// the text at this keystroke. For example, with length 8, uppercase 1 and numeric 1,
			// the text "abcdefg1" gives length 8, upper 0 and numeric 1. Length and numeric turn
			// green, upper stays red, and errorMessage becomes the upper_error text.
			private void checkValidation()
			{
				labelSpecial.setForeground(Condition_required);
				labelLength.setForeground(Condition_required);
				labelUpper.setForeground(Condition_required);
				labelLower.setForeground(Condition_required);
				labelNumeric.setForeground(Condition_required);
				
				int countLength		 = 0;
				int countUppercase	 = 0;
				int countLowercase	 = 0;
				int countNumeric	 = 0;
				int countSpecial	 = 0;
				
				passwordMeetsReqs	 = true;
				errorMessage		 = "";
				
				// Characters outside this set that are not letters or digits (space, '~', '`')
				// count only toward length.
				String allowedSpecialCharacters = "!@#$%^&*()_+-={}[]|\\:;\"'<>,.?/";
				
				char[] currentPassword = fieldNewPassword.getPassword();
				
				if (currentPassword.length > 0)
				{
					countLength = currentPassword.length;
					
					for(int i = 0; i< currentPassword.length ; i++)  
					{  
						if (Character.isUpperCase(currentPassword[i]))
						{
							countUppercase = countUppercase + 1;
						}

						if (Character.isLowerCase(currentPassword[i]))
						{
							countLowercase = countLowercase + 1;
						}
						
						if (Character.isDigit(currentPassword[i]))
						{
							countNumeric = countNumeric + 1;
						}
						
						if (allowedSpecialCharacters.indexOf(currentPassword[i]) != -1)
						{
							countSpecial = countSpecial + 1;
						}
					}
					
					// The rules are checked in the order length, upper, lower, numeric, special.
					// Only the first failing rule sets errorMessage, because every later check
					// sees it already non-empty.
					if (countLength >= length)
					{
						labelLength.setForeground(Condition_Reached);
					}
					else
					{
						passwordMeetsReqs = false;
						
						if (errorMessage.equals("") || errorMessage == null)
						{
							errorMessage = SP.getRS("length_error", length);
						}
					}
					
					if (countUppercase >= uppercase)
					{
						labelUpper.setForeground(Condition_Reached);
					}
					else
					{
						passwordMeetsReqs = false;
						
						if (errorMessage.equals("") || errorMessage == null)
						{
							errorMessage = SP.getRS("upper_error", uppercase);
						}
					}
					
					if (countLowercase >= lowercase)
					{
						labelLower.setForeground(Condition_Reached);
					}
					else
					{
						passwordMeetsReqs = false;
						
						if (errorMessage.equals("") || errorMessage == null)
						{
							errorMessage = SP.getRS("lower_error", lowercase);
						}
					}
					
					if (countNumeric >= numeric)
					{
						labelNumeric.setForeground(Condition_Reached);
					}
					else
					{
						passwordMeetsReqs = false;
						
						if (errorMessage.equals("") || errorMessage == null)
						{
							errorMessage = SP.getRS("numeric_error", numeric);
						}
					}
					
					if (countSpecial >= special)
					{
						labelSpecial.setForeground(Condition_Reached);
					}
					else
					{
						passwordMeetsReqs = false;
						
						if (errorMessage.equals("") || errorMessage == null)
						{
							errorMessage = SP.getRS("special_error", special);
						}
					}
				}
				else
				{
					// a blank new password never meets the requirements
					passwordMeetsReqs = false;
				}
			}
		});
		
		fieldVerifyPassword = new TouchPasswordField(TouchTextField.FontSize.LARGE);
		fieldVerifyPassword.setHint("Verify Password");
		
		bSignIn = new DialogButton("");
		bSignIn.setText(getActionButtonTitle());
		bSignIn.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				okDialog();
			}
		});

		bCancel = new DialogButton("");
		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				cancelDialog();
			}
		});

		JPanel panelMain = new JPanel(new GridBagLayout());
		getContentPane().add(panelMain);
		
		panelMain.add(heading,				new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,	GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		panelMain.add(fieldLogin, 			new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,	GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		panelMain.add(fieldPassword,		new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,	GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		panelMain.add(fieldNewPassword,		new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,	GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		panelMain.add(fieldVerifyPassword,	new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,	GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		
		JPanel panelButtons = new JPanel(new GridBagLayout());
		panelMain.add(panelButtons, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,	GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		panelButtons.add(bSignIn, 	new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,	GridBagConstraints.NONE, new Insets(10, 5, 5, 5), 0, 0));
		panelButtons.add(bCancel,	new GridBagConstraints(1,0,1,1,0.0,0.0, GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(10,5,5,5),0,0));
		
		// Requirement labels stack from row 7 in the order length, upper, lower, numeric, special.
		// The counter advances only when a label is added, so omitted rules leave no gap between
		// rows.
		int currentPosition = 7;

		if (length > 0)
		{
			labelLength.setText("Minimum Length required: " + length);
			labelLength.setForeground(Condition_required);
			
			panelMain.add(labelLength,	new GridBagConstraints(0, currentPosition, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			
			currentPosition++;
		}
		
		if (uppercase > 0)
		{
			labelUpper.setText("Minimum uppercase characters required: " + uppercase);
			labelUpper.setForeground(Condition_required);
            
            panelMain.add(labelUpper,	new GridBagConstraints(0, currentPosition, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            
            currentPosition++;
		}
		
		if (lowercase > 0)
		{
			labelLower.setText("Minimum lowercase characters required: " + lowercase);
			labelLower.setForeground(Condition_required);
            
            panelMain.add(labelLower,	new GridBagConstraints(0, currentPosition, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            
            currentPosition++;
		}
		
		if (numeric > 0)
		{
			labelNumeric.setText("Minimum numeric characters required: " + numeric);
			labelNumeric.setForeground(Condition_required);
            
            panelMain.add(labelNumeric,	new GridBagConstraints(0, currentPosition, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            
            currentPosition++;
		}
		
		if (special > 0)
		{
			labelSpecial.setText("Minimum special characters required: " + special);
			labelSpecial.setForeground(Condition_required);
            
            panelMain.add(labelSpecial,	new GridBagConstraints(0, currentPosition, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            
            currentPosition++;
		}
		
		pack();
		// Widens the packed dialog by 10 pixels and keeps its height.
		setSize(getSize().width + 10, getSize().height);
		PosUtils.centreWindow(this);
		setVisible(true);
		setResizable(false);
	}

	@Override
	public void cancelDialog() 
	{
		// Clears the user reference and marks failure before hiding, so nothing is sent and
		// getSuccess reports false.
		userToLogin = null;
		success 	= false;
		setVisible(false);
	}
	
	@Override
	public void okDialog()
	{
		// Checks run in this order: the policy state from the last keystroke, then the typed old
		// password against the user's stored getMemPass value, then the new and verify fields for
		// equality, and only then the server call. Each local failure shows a message and returns
		// with the dialog still open.
		if (!passwordMeetsReqs)
		{
			success = false;

			if (!errorMessage.equals(""))
			{
				DlgMessage.showMessage(this, errorMessage, SP.getRS("pass_change_unsuccess"), -1, 0);
			}
			else
			{
				DlgMessage.showMessage(this, SP.getRS("blank_pass"), SP.getRS("pass_change_unsuccess"), -1, 0);
			}
			
			return;
		}
		else
		{
			if (!String.valueOf(fieldPassword.getPassword()).equals(userToLogin.getMemPass()))
			{
				DlgMessage.showMessage(this, SP.getRS("old_pass_wrong"), SP.getRS("pass_change_unsuccess"), -1, 0);
				return;
			}

			if (!String.valueOf(fieldNewPassword.getPassword()).equals(String.valueOf(fieldVerifyPassword.getPassword())))
			{
				DlgMessage.showMessage(this, SP.getRS("pass_missmatch"), SP.getRS("pass_missmatch_header"), -1, 0);
				return;
			}
			
			// Sends five comma-joined values in this order: member name, stored password, typed
			// old, new, verify. The reply is kept in the shared SP.sParams.root.
			SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("change_password", String.format("%s,%s,%s,%s,%s", userToLogin.getMemName(), userToLogin.getMemPass(), String.valueOf(fieldPassword.getPassword()), String.valueOf(fieldNewPassword.getPassword()), String.valueOf(fieldVerifyPassword.getPassword()))).getXML();

			if (SP.sParams.root != null)
			{
				// Reads a clone of the shared reply element rather than the shared element itself.
				Element root = (Element) SP.sParams.root.clone();
				
				if (root.getAttribute("status") != null)
				{
					String status = root.getAttribute("status").getValue();

					// Statuses 1, 3, 4 and 6 show a message and return, which keeps the dialog
					// open for another try. Statuses 2 and -2 show a message and fall through to
					// hide the dialog with success false.
					if (status.equals("1"))
					{
						DlgMessage.showMessage(this, SP.getRS("old_pass_wrong"), SP.getRS("pass_change_unsuccess"), -1, 0);
						return;
					}
					else if (status.equals("2"))
					{
						success = false;
						DlgMessage.showMessage(this, SP.getRS("pass_policy_change"), SP.getRS("pass_change_unsuccess"), -1, 0);
					}
					else if (status.equals("3"))
					{
						DlgMessage.showMessage(this, SP.getRS("password_blacklisted"), SP.getRS("pass_change_unsuccess"), -1, 0);
						return;
					}
					else if (status.equals("4"))
					{
						// The history minimum is passed into the message for a password found in
						// recent history.
						DlgMessage.showMessage(this, SP.getRS("password_in_history", history), SP.getRS("pass_change_unsuccess"), -1, 0);
						return;
					}
					else if (status.equals("5"))
					{
						// the reply must carry the new password attribute
						String newPassword		= root.getAttribute("new_password").getValue();

						// Stores the server-supplied new_password value in MEMBER for this user's
						// MEMIDX. The catch only logs, so success is still set to true after a
						// failed update.
						try (	PreparedStatement stmt	= SP.sParams.conn.prepareStatement("UPDATE MEMBER SET MEMPWD = ? WHERE MEMIDX = " + userToLogin.getMemidx());) 
						{
							stmt.setString(1, newPassword);
							stmt.executeUpdate(); 
						} 
						catch (Exception e) 
						{
							PosUtils.logError(e);
						}

						success = true;
					}
					else if (status.equals("6"))
					{
						DlgMessage.showMessage(this, SP.getRS("pass_missmatch"), SP.getRS("pass_change_unsuccess"), -1, 0);
						return;
					}
					else if (status.equals("-2"))
					{
						DlgMessage.showMessage(this, root.getAttribute("errormessage").getValue(), SP.getRS("pass_change_unsuccess"), -1, 0);
						success = false;
					}
					else if (root.getAttribute("error_message") != null)
					{
						// For any other status, a reply error_message is copied into errorMessage
						// for getErrorMessage. A status with no such attribute leaves success
						// unchanged.
						errorMessage = root.getAttribute("error_message").getValue();
						success = false;
					}
				}
				else
				{
					success = false;
				}
			}
			else
			{
				success = false;
			}

			// Reached for statuses 2, 5, -2 and any other status, and also for a reply with no
			// status or a null reply.
			this.setVisible(false);
		}
	}
	
	private String getDialogTitle()
	{
		return SP.getRS("change_pass_header");
	}
	
	private String getActionButtonTitle()
	{
		return SP.getRS("change_pass_button");
	}
	
	public boolean getSuccess()
	{
		return success;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}
}
