/*
 * Confirms a user's clock-on or clock-off and lets them enter optional notes. The constructor
 * stores the user, then jbInit builds and shows the form. user.clockedOn() chooses the heading's
 * resource key and, together with the sign-in settings, decides whether a password field appears.
 * okDialog either checks that password and clocks the user on, or clocks them off and invalidates
 * them, then disposes the dialog.
 */
package jpos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchPasswordField;
import jpos.ui.TouchTextField;

public class DlgClock extends PosDialog
{

    JPanel panel = new JPanel();
    GridBagLayout gridBagLayout = new GridBagLayout();
    LabelSubHeading lUser = new LabelSubHeading();
    PosScrollPane scrollNotes = new PosScrollPane();
    DialogButton bOK = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    LabelNormal lTime = new LabelNormal();
    TouchPasswordField pfPass = new TouchPasswordField(TouchTextField.FontSize.LARGE);
    User user;
    /**
     * Built from the current time when the dialog is constructed, so lTime shows that moment and
     * is not updated afterwards.
     */
    PosDateFormatter dateFormatter = new PosDateFormatter(new Timestamp((new Date().getTime())));
    MLengthTextArea tpNotes = new MLengthTextArea(250);
    LabelNormal lNotes = new LabelNormal();
    /**
     * Set to true only in okDialog, after the clock-on or clock-off call has run.
     */
    boolean accepted = false;
  
  public DlgClock(PosFrame parent, String title, boolean bModel, User puser)
  {
    super(parent, title, bModel);
    try
    {
      user = puser;
      jbInit();
    }
    catch(Exception ex)
    {
        PosUtils.logError( ex);
    }
  }
  
  void jbInit() throws Exception
  {
    pfPass.setHint(SP.getRS("Password"));
    dateFormatter.setFormat(1, 2);
    Object[] objs = {user.getLoginName()};
    if(!user.clockedOn())
    {
        lUser.setText(MessageFormat.format(StoreParams.res.getString("user_has_clocked_on"), objs)); 
    }
    else
    {
       lUser.setText(MessageFormat.format(StoreParams.res.getString("user_has_clocked_off"), objs));
    }
    lTime.setText(dateFormatter.toString());
    panel.setLayout(gridBagLayout);
    
    bOK.setText(StoreParams.res.getString("OK"));
    bOK.addActionListener(new ActionListener()
    {
        @Override
      public void actionPerformed(ActionEvent e)
      {
        okDialog();
      }
    });
    
    bCancel.setText(StoreParams.res.getString("Cancel"));
    bCancel.addActionListener(new ActionListener()
    {
        @Override
      public void actionPerformed(ActionEvent e)
      {
        cancelDialog();
      }
    });
    
    lNotes.setText (StoreParams.res.getString("Notes"));
    
    scrollNotes.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollNotes.setMinimumSize(new Dimension(300, 200));
    scrollNotes.setPreferredSize(new Dimension(300, 200));
    
    getContentPane().add(panel);
    scrollNotes.getViewport().add(tpNotes, null);
    
    panel.add(lUser, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
    panel.add(lTime, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
    // The password row appears only when sign-in is username-only, the user did not log in by
    // fingerprint, and the user is not yet clocked on. Otherwise the field is hidden and grid row
    // 2 stays empty.
    if(SignInSettings.getInstance().isUsernameOnly() && !user.isFingerprintLogin() && !user.clockedOn()){
    	panel.add(pfPass, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0)); 	
    }
    else{
    	pfPass.setVisible(false);
    }
    panel.add(lNotes, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
    panel.add(scrollNotes,        new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
    panel.add(bOK,      new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0));
    panel.add(bCancel,      new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0));
    
    
    this.pack();
    PosUtils.centreWindow(this);
    setVisible(true);
    // Queued on the event thread after setVisible, so focus goes to the password field when it is
    // shown and to the notes area otherwise.
    SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run(){
            if(!pfPass.isVisible())
                tpNotes.requestFocus();
            else
                pfPass.requestFocus();
        }
    });
  }
    @Override
    public boolean myKeyPressed(KeyEvent e){
        return false;
    }

    @Override
    public void cancelDialog(){
        // Only a user who is not yet clocked on is invalidated on cancel; a clocked-on user stays
        // valid.
        if (!user.clockedOn())
          user.invalidate();
        dispose();
    }

    @Override
    public void okDialog(){
        if(!user.clockedOn()){
            // clockedOn is already false here, so this repeats the condition under which the
            // password field was shown.
            if(SignInSettings.getInstance().isUsernameOnly() && !user.isFingerprintLogin()){
                // A failed login attempt shows a message and returns without disposing, leaving
                // the dialog open to retry.
                if(!user.attemptLogin(user.getMemName(), new String(pfPass.getPassword()), frParent.secidx, true, false)){
                    DlgMessage.showMessage(this, StoreParams.res.getString("Incorrect_Password"), StoreParams.res.getString("Incorrect_Password"), 2);
                    return;
                }
            }
            user.clockOn(tpNotes.getText(),user.isFingerprintLogin());
        }
        else{
            // Clocking off also invalidates the user after the notes are recorded.
            user.clockOff(tpNotes.getText(),user.isFingerprintLogin());
            user.invalidate();
        }
        accepted = true;
        dispose();
    }
  
}
