/*
 * Builds and shows a dialog for a manual rewards adjustment on one person. The adjustment is
 * either a redemption against their balance or a reissue capped at a given amount. The
 * constructors store the context and call jbInit, which lays out the form, shows it and then
 * focuses the amount field. The adjust button runs okDialog: validateAdjustment checks the amount
 * and notes, then the request goes as a rewards_transaction XML element to the "rewards_manual"
 * online query. On a successful reply the shared PersonContext is refreshed in place and the
 * dialog closes; on failure an error is shown and the dialog stays open.
 */
package jpos.rewards;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.MLengthTextArea;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.XMLUtils;
import jpos.browser.ListWrapper;
import jpos.person.PersonContext;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class RewardsAdjustDlg extends PosDialog
{
  /**
   * Also decides the button text, the labels shown, which cap validation applies and whether the
   * amount is sent negated.
   */
  private RewardsAdjustType adjustType;                 // redeem or reissue rewards
  private PersonContext currentPerson;
  /**
   * Upper limit for a reissue amount; the redeem-only constructor passes 0, and the value is only
   * checked for REISSUE.
   */
  private double maxReissueAmt = 0;
  /**
   * Sent as parent_idx only for reissues; empty when the redeem-only constructor is used.
   */
  private String parentIdx;
  /**
   * Taken from the frame's logged-in user at construction and sent as the memidx attribute of the
   * request.
   */
  private long memIdx;
//-----------------------------------------------------------------------
  JPanel panel  = new JPanel();
  GridBagLayout gridBagLayout  = new GridBagLayout();
  
  DialogButton bAdjust    = new DialogButton("");
  DialogButton bCancel    = new DialogButton("");
  LabelStrong lPersonName   = new LabelStrong();
  LabelNormal lRewardsName     = new LabelNormal();		
  LabelNormal lRewardsTier 	  = new LabelNormal();	
  LabelNormal lRewardsBalance  = new LabelNormal();
  LabelStrong lReissueHeading   = new LabelStrong();
  LabelNormal lAdjAmount  = new LabelNormal();
  /**
   * Created in jbInit rather than here because it needs the person's rewards currency.
   */
  DecimalField dfAdjAmount;
  PosScrollPane scrollNotes = new PosScrollPane();
  /**
   * Notes typed here must be non-empty to pass validation and are sent as the description
   * attribute.
   */
  MLengthTextArea adjNotes = new MLengthTextArea(250);
  LabelNormal lNotes = new LabelNormal();
  
  public RewardsAdjustDlg(PosFrame frame, String title, PersonContext person, 
		  RewardsAdjustType type, double maxReissueAmount, String parentTransIdx)
  {
  	super(frame, title, true);
  	// A failure while building the form is only logged, so the caller still receives the dialog
  	// object.
  	try
  	{
  	    adjustType = type;
  	    currentPerson = person;
  	    maxReissueAmt = maxReissueAmount;
  	    parentIdx = parentTransIdx;
  	    // Everything jbInit and okDialog read is assigned before jbInit runs, since jbInit ends by
  	    // making the dialog visible.
  	    memIdx = frame.getUser().getMemidx();
        jbInit ();
    }
  	catch(Exception ex) { PosUtils.logError(ex); }
  }
  
  // constructor used for redeem transactions where parent & issue amount not required
  public RewardsAdjustDlg(PosFrame frame, String title, PersonContext person, RewardsAdjustType type)
  {
	  // The zero cap and empty parent index are harmless here: the cap is only checked for REISSUE
	  // and parent_idx is only added for REISSUE.
	  this(frame, title, person, type, 0.00, "");
  }
  
  void jbInit () throws Exception // build the form
  {
	  panel.setLayout (gridBagLayout);
	  
	  bCancel.setText(SP.getRS("Cancel"));
	  bCancel.addActionListener(new ActionListener() {
	     public void actionPerformed(ActionEvent e) {
	        cancelDialog();
	     }
	  });

	  if(adjustType == RewardsAdjustType.REDEEM)
	  {
		  bAdjust.setText(SP.getRS("Redeem"));
	  }
	  else
	  {
		  bAdjust.setText(SP.getRS("Reissue"));
	  }
	  bAdjust.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
	         okDialog();
	      }
	  });
	 
	  // Redeem shows the person's name, program, tier and current balance; reissue shows only a
	  // heading.
	  if(adjustType == RewardsAdjustType.REDEEM)
	  {
		  lPersonName.setText(currentPerson.firstName + ' ' + currentPerson.surname);
		  lRewardsName.setText(currentPerson.rewardsProgramName);
		  lRewardsTier.setText(MessageFormat.format(SP.getRS("Rewards_Tier"), currentPerson.rewardsTierName));	// tier
		  lRewardsBalance.setText(MessageFormat.format(SP.getRS("Rewards_Balance_Long"), 
				  currentPerson.formatRewardAmount(currentPerson.rewardsBalance)));	// balance
	  }
	  else
	  {
		  lReissueHeading.setText(SP.getRS("Reissue_Rewards"));
	  }
	  
	  if(adjustType == RewardsAdjustType.REDEEM)
	  {
	      lAdjAmount.setText(SP.getRS("Rewards_Redemption_Amount"));
	  }
	  else
	  {
		  // For reissue the label includes the formatted cap, the same limit validateAdjustment
		  // enforces.
		  lAdjAmount.setText(MessageFormat.format(SP.getRS("Reissue_Enter_Amount_Upto"),
				  currentPerson.formatRewardAmount(maxReissueAmt)));
	  }
	  dfAdjAmount = new DecimalField(currentPerson.getRewardsCurrency());
	  dfAdjAmount.setFieldWidth(180);
	  // Starts at zero, which validation rejects, so the user must enter a positive amount.
	  dfAdjAmount.setText ("0");
	  lNotes.setText (StoreParams.res.getString("Notes"));
	  scrollNotes.setHorizontalScrollBarPolicy(PosScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	  scrollNotes.setMinimumSize(new Dimension(300, 100));
	  scrollNotes.setPreferredSize(new Dimension(300, 100));
	  
	  this.getContentPane().add(panel);         
      scrollNotes.getViewport().add(adjNotes, null);
      // Redeem fills rows 1 to 4 with person details while reissue puts its heading in row 4; rows
      // 5 to 9 are common to both.
      if(adjustType == RewardsAdjustType.REDEEM)
	  {
		  panel.add(lPersonName,   new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0  // panel for main details
		          ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(15, 20, 0, 0), 0, 0));
		  panel.add(lRewardsName,   new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
			        ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		  panel.add(lRewardsTier, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
			        ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		  panel.add(lRewardsBalance, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0  
		        ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(15, 20, 0, 0), 0, 0));
	  }
      else
	  {
		  panel.add(lReissueHeading, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0  
			        ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(15, 20, 0, 0), 0, 0));
	  }
      panel.add(lAdjAmount,  new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0  
      		,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(25, 20, 0, 0), 0, 0));
      panel.add(dfAdjAmount,  new GridBagConstraints(0, 6, 2, 1, 1.0, 1.0  
      		,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 20, 0, 10), 0, 0));
      panel.add(lNotes,  new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0  
       		,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(15, 20, 0, 0), 0, 0));
      panel.add(scrollNotes,  new GridBagConstraints(0, 8, 2, 1, 1.0, 1.0  
       		,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 20, 0, 20), 0, 0));
      // Cancel is anchored east in column 0 and the adjust button west in column 1, so the pair
      // meets in the middle of row 9.
      panel.add(bCancel,   new GridBagConstraints(0, 9, 1, 1, 1.0, 0.0 
	  		,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(40, 80, 15, 2), 0, 0));
      panel.add(bAdjust,   new GridBagConstraints(1, 9, 1, 1, 1.0, 0.0 
      		,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(40, 2, 15, 80), 0, 0));
      
      // Tab order covers only the amount field and the notes area; the buttons are not in the
      // policy list.
      setFocusCycleRoot(true);
      Vector<Component> v = new Vector<Component>();
      v.add(dfAdjAmount);
      v.add(adjNotes);
      PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
      setFocusTraversalPolicy(ftp);

	  // pack sizes the window to the grid before it is centred and shown.
	  pack ();
	  PosUtils.centreWindow(this);
	  this.setVisible(true);
  
	// ensure this starts with the initial focus on field in panel - requires GUI to complete loading 
	 SwingUtilities.invokeLater(new java.lang.Runnable() {
		        public void run() {
		        	dfAdjAmount.requestFocus ();
		        }});
  }
  
  public void cancelDialog() 
  {
	   dispose();
  }
  
  /**
   * Checks run in order and stop at the first failure, each showing an error: amount above zero, a
   * reissue not above maxReissueAmt, a redemption not above the current balance, then notes
   * present. For example, with a balance of 40, entering 50 to redeem fails the balance check and
   * the notes are never examined.
   */
  private boolean validateAdjustment(RewardsAdjustType type)
  {
	  String message;
	  double amount = dfAdjAmount.getDouble();
	  if(amount <= 0.00)
	  {
		  message = SP.getRS("Rewards_Adjust_Greater_Than_Zero");
		  DlgMessage.showMessage(this, message, SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
		  // Only the non-positive case resets the field; over-limit entries are left in place for
		  // the user to correct.
		  dfAdjAmount.setText(0.00);
		  return false;
	  }
	  
	  // check adjustment amount is valid
	  if(type == RewardsAdjustType.REISSUE && amount > maxReissueAmt)
	  {
		  message = MessageFormat.format(SP.getRS("Rewards_Reissue_Cannot_Exceed_Max"), 
				  currentPerson.formatRewardAmount(maxReissueAmt));
		  DlgMessage.showMessage(this, message, SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
		  return false;
	  }
	  else if(type == RewardsAdjustType.REDEEM && amount > currentPerson.rewardsBalance)
	  {
		  message = MessageFormat.format(SP.getRS("Rewards_Redeem_Cannot_Exceed_Balance"), 
				  currentPerson.formatRewardAmount(currentPerson.rewardsBalance));
		  DlgMessage.showMessage(this, message, SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
		  return false;
	  }
	  else if(StringUtils.isNullOrEmpty(adjNotes.getText()))
	  {
		  message = SP.getRS("Rewards_Adjust_Enter_Notes");
		  DlgMessage.showMessage(this, message, SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
		  return false;
	  }
	  
	  return true;
  }
  
  public void okDialog ()	
  {
	  // Nothing is sent or changed when validation fails, and the dialog stays open.
	  if (validateAdjustment(adjustType) == false) { return; }
	  
	  String responseMessage;  
	  // The finally block restores the normal cursor whether the request succeeds, fails or
	  // throws; exceptions are not caught here.
	  try
      {
		  setCursor(StoreParams.waitCursor);
		  
		  // build xml for payload
		  Element reqDataElement = new Element("rewards_transaction");
		  reqDataElement.setAttribute("widx", String.valueOf(SP.sParams.getStoreIdx()));
		  reqDataElement.setAttribute("memidx", String.valueOf(memIdx));
		  reqDataElement.setAttribute("account_idx", currentPerson.rewardsAccountIdx);
		  
		  double amount = dfAdjAmount.getDouble();
		  if(this.adjustType == RewardsAdjustType.REDEEM)
		  {
			  // Redemptions are sent negative and reissues positive, so entering 25 to redeem
			  // sends "-25.0".
			  amount = amount * -1;
		  }
		  reqDataElement.setAttribute("amount", String.valueOf(amount));
		  if(this.adjustType == RewardsAdjustType.REISSUE)
		  {
			  reqDataElement.setAttribute("parent_idx", parentIdx);
		  }
		  
		  String description = "";
		  if(adjNotes != null)
		  {
			  description = adjNotes.getText();
		  }
		  reqDataElement.setAttribute("description", description);
		  
		  // make request
		  XMLOutputter outputter = new XMLOutputter();		    
		  String xmlData = outputter.outputString(reqDataElement);	
	   	  
		  // process response
		  Element onlineReply = SP.sParams.OnlineQueryProvider.getOnlineQuery("rewards_manual", xmlData).getXML(); 
		  // Success needs a reply whose result value is true; a null reply or a false result both
		  // go to the error branch.
		  if (onlineReply != null && XMLUtils.getBooleanValue(onlineReply, "result"))
	      {
			  // update current person with options set to update rewards account details
			  boolean showHistory = 
					  SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.DISPLAY_POS_PERSON_SPENDING);
		    	  
			// Spending history and transactions are only refreshed from the reply when the
			// DISPLAY_POS_PERSON_SPENDING setting is on.
			if(showHistory)
			{
				PersonContext.updateContextFromHistoryXml(onlineReply, currentPerson);
				PersonContext.updateContextFromTransactionsXml(onlineReply, currentPerson);
			}
			  
			Element rewardsAccount = onlineReply.getChild("rewards_account");
			if(rewardsAccount != null)
			{
				RewardsAccount rAccount = new RewardsAccount();
				// The account is rebuilt from the reply's rewards_account element, using the
				// reply's peridx, and copied into the person context so callers see the new
				// balance.
				rAccount.loadFromXml(XMLUtils.getLongValue(onlineReply, "peridx"), rewardsAccount);	
				PersonContext.updateContextFromRewardsAccount(rAccount, currentPerson);
				Element currentRedemptionHistory = rewardsAccount.getChild("redemption_history");
				if(currentRedemptionHistory != null)
			  	{
					// The redemption list is replaced with an empty one first, so the reply's
					// history is loaded into a fresh list.
					currentPerson.rewardRedemptionTransactions = new ListWrapper<>(new ArrayList<>());
					PersonContext.updateContextFromRedemptionHistoryXml(currentRedemptionHistory, currentPerson);
			  	}
			}
			// close the dialog
			  this.dispose();
	      }
		  else
	      {
			  // get error message
			  String message =  SP.getRS("No_Response");
			  // With no reply the No_Response text is used; otherwise the reply's message element
			  // is placed inside the redeem or reissue failure text.
			  if(onlineReply != null)
			  {
				  message = XMLUtils.getValue(onlineReply, "message");  
			  }
			  if(this.adjustType == RewardsAdjustType.REDEEM)
			  {
				  responseMessage = MessageFormat.format(SP.getRS("Redeem_Rewards_Failed"), message);
				  DlgMessage.showMessage(this, responseMessage, SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
			  }
			  else
			  {
				  responseMessage = MessageFormat.format(SP.getRS("Reissue_Rewards_Failed"), message);
				  DlgMessage.showMessage(this, responseMessage, SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
			  }
		  }
	   }
	   finally
	   {
	      setCursor(StoreParams.normalCursor);
	   }  
  }
  
  @Override
  protected boolean myKeyPressed(KeyEvent e) {
      return false;
  }
}
