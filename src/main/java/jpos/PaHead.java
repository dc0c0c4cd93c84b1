/*
 * Builds the header strip of a point-of-sale frame and drives sign-in and sign-out for the parent
 * frame. The strip holds the logo, title, store name, signed-in user, sign-in/out button,
 * training-mode marker, online/offline icons and an outstanding-orders panel, with a notification
 * label layered on top. Sign-in runs signIn → processLogin, which handles clock-on, the clock-off
 * menus, frame security and the button text. Sign-out runs logoff, which invalidates the frame's
 * user, clears its security flags and can queue a new sign-in prompt on the Swing event thread.
 * User state lives on the parent frame, and every method here reads and updates it there.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jpos.crypt.PersonCrypt;
import jpos.custorder.OrdersToPackPanel;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelHeading;
import jpos.ui.LabelStrong;
import jpos.ui.LabelSubHeading;
import jpos.ui.NotificationLabel;

public class PaHead extends JPanel implements AutoCloseable
{

    @Override
    public void close() {
        // The constructor catches any exception from jbInit, so the orders panel may never have
        // been created; the null check keeps close from failing in that case.
        if( panelOutstandingOrders != null )
            panelOutstandingOrders.close();
    }
	public OrdersToPackPanel	panelOutstandingOrders; 
	public DialogButton				signInButton	= new DialogButton("");
	private LabelStrong				lLogedInUser	= new LabelStrong();
	private LabelHeading			lTitle			= new LabelHeading();
	private LabelSubHeading		 	lStoreInfo	    = new LabelSubHeading();
	private JLabel					lLogo			= new JLabel();
	private JLabel					lBorder			= new JLabel();
	private FadeLabel  				lStatusOnline   = new FadeLabel(2000);
	private FadeLabel                       	lStatusOffline  = new FadeLabel(2000);
	private NotificationLabel      	    	lNotification	= new NotificationLabel(400, 40);
	private JLayeredPane			    layeredPane		= new JLayeredPane();
	private LabelSubHeading         	lTrain			= new LabelSubHeading();
	/**
	 * These two flags record which status icon was last faded in, so setStatus fades only when the
	 * state changes. Both start false, so the first call always fades.
	 */
	private boolean						bOnlineIconSet	= false;
	private boolean						bOfflineIconSet	= false;
	PosFrame                            frParent;
	StoreParams                         sParams;

	/**
	 * Class constructor.
	 * 
	 * @param parent The frame with which this Panel is to be associated.
	 * @param strTitle The initial title shown on this Panel.
	 */
	public PaHead(PosFrame parent, String strTitle)
	{
		try
		{
			// sParams is taken from the parent before jbInit runs, because jbInit reads image
			// paths and the store name from it.
			frParent = parent;
			sParams = frParent.sParams;
			jbInit();
			setTitle(strTitle);
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}
	
	public void setTitle(String strTitle)
	{
		lTitle.setText(strTitle);
	}
	
	public String getTitle()
	{
		return lTitle.getText();
	}

    public void loginWithFingerprint(String idx)
    {
    	// A null or empty index counts as an unrecognised fingerprint. On either branch the
    	// frame's processLogin still runs afterwards.
    	if (idx == null || idx.length() == 0)
    	{
    		DlgMessage.showMessage(frParent, StoreParams.res.getString("fingerprint_not_recognised"));
    	}
    	else
    	{
    		String password = "";
    		login(idx, password, true);
    	}
		frParent.processLogin();    	
    }
    
    private void jbInit() throws Exception
    {
        ImageIcon i; 
        ImageIcon tmpi;
        
		this.setLayout(new GridBagLayout());
        JPanel temp = new JPanel();
        
        temp.setLayout(new GridBagLayout());
		layeredPane.setLayout(new GridBagLayout());

		lNotification.setHorizontalTextPosition(JLabel.CENTER);
		// While a notification is showing, the sign-in button and the order panel's buttons are
		// disabled, so the overlay cannot be bypassed by clicks underneath it. Hiding the
		// notification enables them again.
		lNotification.addFadeListener(new FadeListener() 
		{
			@Override
			public void onShow()
			{
				signInButton.setEnabled(false);
				panelOutstandingOrders.setButtonsEnabled(false);
			}

			@Override
			public void onHide()
			{
				signInButton.setEnabled(true);
				panelOutstandingOrders.setButtonsEnabled(true);
			}
		});
        
        signInButton.setIcon(new ImageIcon(SP.sParams.imagepath + "sign_in_small.png"));
        signInButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	// The one button toggles. With a user signed in, it forgets the last user and logs
            	// off with a re-prompt; otherwise it opens the sign-in dialog.
            	if(frParent.isLoggedIn(false))
            	{
                    frParent.clearLastLoggedInUser();
            		logoff(true);
            	}
            	else
            	{
            		signIn();
            	}
            }
        });
        signInButton.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                signInButton_keyPressed(e);
            }
        });
        
        i = new ImageIcon(sParams.imagepath+Settings.getScreenImage());
        
        // Logos wider or taller than 150 px are scaled so the longer side becomes 150, with -1
        // keeping the aspect ratio. For example, 300×200 becomes 150×100, and 120×400 becomes
        // 45×150. Smaller images are used as they are.
        if (i.getIconWidth() > 150 || i.getIconHeight() > 150) 
        {
        	if (i.getIconWidth() > i.getIconHeight())
        	{
        		tmpi = new ImageIcon(i.getImage().getScaledInstance(150, -1, Image.SCALE_SMOOTH));
        	}
        	else
        	{
        		tmpi = new ImageIcon(i.getImage().getScaledInstance(-1, 150, Image.SCALE_SMOOTH));
        	}
        }
        else
        {
        	tmpi = i;
        }
        
        lLogo.setIcon(tmpi);
        lStoreInfo.setText(sParams.getStore().getName());
        lLogo.setHorizontalAlignment(SwingConstants.LEFT);
        lLogo.setVerticalAlignment(SwingConstants.TOP);
        
        lBorder.setBorder(BorderFactory.createEtchedBorder());

        lStatusOnline.setHorizontalAlignment(SwingConstants.RIGHT);
        lStatusOffline.setHorizontalAlignment(SwingConstants.RIGHT);
        
        lStatusOnline.setIcon(new ImageIcon(sParams.imagepath + "statuson.png"));
        lStatusOffline.setIcon(new ImageIcon(sParams.imagepath + "statusoff.png"));

        lTrain.setForeground(Colours.RED);
        lTrain.setText(StoreParams.res.getString("train_mode"));
        lTrain.setVisible(false);

        panelOutstandingOrders = new OrdersToPackPanel(frParent);
        // The orders panel and the etched border label share grid cells 0,0 spanning 5×3, so the
        // border frames the whole header area behind the other components.
        temp.add(panelOutstandingOrders, new GridBagConstraints(0, 0, 5, 3, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
        temp.add(lBorder, new GridBagConstraints(0, 0, 5, 3, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,0,5), 0, 0));
        
        JPanel signInPanel = new JPanel(new GridBagLayout());
        signInPanel.add(lLogedInUser, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        signInPanel.add(signInButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		temp.add(signInPanel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 18), 0, 0));

        JPanel title = new JPanel(new GridBagLayout());
        title.add(lTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        title.add(lStoreInfo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        temp.add(title, new GridBagConstraints(1, 0, 1, 3, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 0, 0));
        temp.add(lLogo, new GridBagConstraints(0, 0, 1, 3, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(15,15,10,0), 0, 0));
        temp.add(lTrain, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            
        // Both status icons sit in the same cell (4,2) and overlap there; setStatus swaps them by
        // fading one out and the other in.
        temp.add(lStatusOnline, new GridBagConstraints(4, 2, 1, 1, 0.0, 2.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
        temp.add(lStatusOffline, new GridBagConstraints(4, 2, 1, 1, 0.0, 2.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));

        // The notification goes on the popup layer in the same grid cell as the main panel, so it
        // is drawn over the header rather than beside it.
        layeredPane.setLayer(lNotification, JLayeredPane.POPUP_LAYER);
        layeredPane.add(lNotification, new GridBagConstraints(0 ,0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        layeredPane.add(temp, new GridBagConstraints(0 ,0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
           
		this.add(layeredPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The button text and the user label are set once at build time, so a frame created with a
        // user already signed in shows Sign Out.
        updateSignInState();
    }
    
    public void setLabelsForScanning(String idx)
    {
    	// The scanned index is shown as the user name only in username-only sign-in mode;
    	// otherwise the label is left as it is.
    	if(SignInSettings.getInstance().isUsernameOnly())
    	{
            lLogedInUser.setText(idx);
    	}
    }
    
    public void setFocus()
    {
        signInButton.requestFocusInWindow();
    }

    private void updateSignInState()
    {
    	if(frParent.isLoggedIn(false))
    	{
    		lLogedInUser.setText(frParent.getUser().getLoginName());
            signInButton.setText(SP.getRS("Sign_Out"));    		
    	}
    	else
    	{
    		lLogedInUser.setText("");
    		signInButton.setText(SP.getRS("Sign_In"));
    	}
    }
    
    public void logoff()
    {
    	logoff(false);
    }

    /**
     * This method will log the current user out of the POS system.
     * The user name displayed on the top of the screen will be cleared,
     * and the "Sign Out" button will revert to "Sign In". The current user
     * is invalidated and has to sign in again.
     * 
     * @param promptforSignIn If this is true, a dialog will be set up on the Swing Event Thread,
     * that will prompt for a Sign In.
     */
    public void logoff(boolean promptforSignIn)
    {
    	// The user is invalidated and the four security flags are cleared, so nothing on the frame
    	// stays enabled for the old user.
    	frParent.getUser().invalidate();
    	frParent.removeClockOffMenu();
    	frParent.updateSec(new boolean[]{false, false, false, false});
        frParent.menuFunc.remove(frParent.menuClockOffAll);
        lTrain.setVisible(false);
        setFocus();
        updateSignInState();
		if(promptforSignIn)
		{
			// The prompt is queued with invokeLater so the dialog opens after the current event
			// (for example the button click) has finished, not inside it.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run()
				{
					signIn();
				}
			});
		}
    }

    public void logoff(long memidx)
    {
        // Logs off only when the given member is the one currently signed in; any other member
        // index does nothing.
        if(frParent.getUser().getMemidx() == memidx)
        {
            logoff(true);
        }
    }
    
    /**
     * This method will handle the user interaction required to sign a user in to the POS system.
     * If the sign in attempt succeeds, the user name of the user will be displayed.
     * 
     * @return True if the user has succesfully signed in, false if the sign in dialog
     * returned no validated user.
     */
    
    public boolean signIn()
    {
    	// Loops until the dialog returns no user (giving false) or a user passes both the frame
    	// security check and processLogin (giving true). A user who fails either check gets a
    	// fresh dialog on the next pass.
    	while (true)
    	{
    		DlgSignIn signInDlg = null;

    		try
    		{
    			signInDlg = new DlgSignIn(frParent);

    			User user = signInDlg.getValidatedUser();

    			// A null user means the sign in dialog did not produce a valid user
    			if (user == null)
    				return false;
            
    			// If the user does not have sufficient security for this frame
    			// then give them a message and ask for a sign in again
    			if (!Security.hasSecurity(frParent.secidx, user.getMemidx(), 0))
    			{
    				DlgMessage.showMessage(frParent, StoreParams.res.getString("no_security"), StoreParams.res.getString("Insufficient_security"), -1, 0);
    				continue;
    			}
            
    			// The user is set on the frame before processLogin, because processLogin reads all
    			// user state through the frame.
    			frParent.setUser(user);
            
    			if (!processLogin())
    			{
    				continue;
    			}
            
    			// An offline key is requested and then acquired only after a successful login, so
    			// encryption keys are tied to a validated user.
    			PersonCrypt.getInstance().setRequestOfflineKey(true);
    			PersonCrypt.getInstance().acquireKey(frParent);

    			if (frParent instanceof FrSales)
    			{
    				FrSales frSales = (FrSales)frParent;
    				frSales.loadAttachPersonDlg();
    			}
            
    			return true;
    		}
    		finally
    		{
    			// The finally block disposes the dialog on every pass, including the continue and
    			// return paths.
    			if (signInDlg != null)
    				signInDlg.dispose();
    		}
    	}
    }

    public boolean login(User user)
    {
        boolean bResult = login(user.getMemName(), user.getMemPass(), user.isFingerprintLogin());
        frParent.processLogin();
        return bResult;
    }

    private boolean login(String user, String password, boolean fingerprintlogin)
    {
    	// A password check is requested only for non-fingerprint logins when the store is not in
    	// username-only mode. On success, processLogin decides the final result.
    	if(frParent.getUser().attemptLogin(user, password, frParent.secidx, (!fingerprintlogin && !SignInSettings.getInstance().isUsernameOnly()), fingerprintlogin))
    	{
    		return processLogin();
    	}

    	// A failed attempt that still resolved a member (memidx above -1) but lacks login security
    	// gets the insufficient-security message, unlike an unknown user or a bad password.
    	if(frParent.getUser().getMemidx() > -1 && !frParent.getUser().hasLoginSec())
		{
			DlgMessage.showMessage(frParent, StoreParams.res.getString("no_security"), StoreParams.res.getString("Insufficient_security"), -1, 0);
		}
    	
    	updateSignInState();
    	return false;
    }
    
    private boolean processLogin()
    {
        // The clock-on dialog is modal (true), so clock-on finishes before the menus below are
        // rebuilt from the user's clocked-on state.
        if(frParent.getUser().requireClockOn())
        {
            // Show the clock on dialog
            new DlgClock(frParent, StoreParams.res.getString("Clock_On"), true, frParent.getUser());
        }
        
        // The clock-off menu is always removed first and then re-added only when needed, so
        // repeated logins do not leave duplicate or stale entries.
        frParent.removeClockOffMenu();
        if(hasSecurity(11121L, 0))
        {
            frParent.menuFunc.add(frParent.menuClockOffAll, 0);
        }
        
        if(frParent.getUser().clockedOn())
        {
            frParent.addClockOffMenu(frParent.getUser().getLoginName());
        }
        
        // After the clock-on step the login check is repeated, because the user may no longer
        // count as logged in. In that case the login fails and the button reverts to Sign In.
        if(frParent.isLoggedIn(false))
        {
            if (frParent.getUser().isTraningUser())
            {
                lTrain.setVisible(true);
            }

            frParent.updateSec(frParent.getUser().getSecurity(frParent.secidx));
            frParent.processLogin();
            frParent.setFocus();
            updateSignInState();
            return true;
        }
        else
        {
        	updateSignInState();
        	return false;
        }
    }
    
    private void signInButton_keyPressed(KeyEvent e)
    {
        // Enter and Space activate the button itself. Any other key is passed on to the frame, but
        // only while no one is signed in.
        if (e.getKeyCode() != KeyEvent.VK_ENTER && e.getKeyCode() != KeyEvent.VK_SPACE && !(frParent.isLoggedIn(false)))
        {
            frParent.keyPressed(e);
        }
    }
    
    /**
     * Signs the user out when requested and automatic sign out after a transaction is enabled.
     * @return true if the user was signed out
     */
    public boolean voidTrans(boolean msg)
    {
        // Signs out only when the caller asks for it and automatic sign-out after a transaction is
        // enabled; in every other case nothing changes and false is returned.
        if(msg && SignInSettings.getInstance().isAutoSignOutAfterTransactionEnabled())
        {
            logoff(true);
            return true;
        }
        else
        {
            return false;
        }
    }
    
    protected boolean hasSecurity(long secidx, int levelwanted)
    {
        return frParent.getUser().hasSecurity(secidx, levelwanted);
    }
    
    protected boolean[] getSecurity(long secidx)
    {
        return frParent.getUser().getSecurity(secidx);
    }

    protected long clockOff()
    {
        // The member index is captured before the modal clock-off dialog, which can change the
        // frame's user state. It is returned when the user ends up logged out, and -1 otherwise.
        long memidx = frParent.getUser().getMemidx();
        
        new DlgClock(frParent, StoreParams.res.getString("Clock_Off"), true, frParent.getUser());
        
        // If the user clocked off, sign out
        if(!frParent.isLoggedIn(false))
        {
            logoff(true);
            return memidx;
        }
        else
        {
            return -1;
        }
    }

    public void setStatus(boolean bStatus)
    {
        if(bStatus)
        {
            // Repeated calls with the same status are ignored, so the icons fade only on an
            // online/offline transition.
            if(!bOnlineIconSet)
            {
            	lStatusOffline.fadeOut();
            	lStatusOnline.fadeIn();
            	bOnlineIconSet = true;
            	bOfflineIconSet = false;
            }
        }
        else
        {
            if(!bOfflineIconSet)
            {
            	lStatusOnline.fadeOut();
            	lStatusOffline.fadeIn();
            	bOnlineIconSet = false;
            	bOfflineIconSet = true;
            }
        }
    }
    
    public void showSuccessMessage(String strMessage)
    {
    	lNotification.showSuccess(this, strMessage);
    }
    
    public void showErrorMessage(String strMessage)
    {
    	lNotification.showError(this, strMessage);
    }
}
