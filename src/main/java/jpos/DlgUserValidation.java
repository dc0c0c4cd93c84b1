package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.UareU.IUareUFingerprintListener;
import jpos.ui.DialogButton;
import jpos.ui.TouchPasswordField;
import jpos.ui.TouchTextField;

/**
 * Modal dialog asking for a user name and password, checked against MEMBER
 * through User. When it closes getValidatedUser() holds the user, or null if
 * it was cancelled. With fingerprint login on, a scanned finger signs the
 * enrolled member in without a password.
 * Subclasses give the title and the action button text.
 */
public abstract class DlgUserValidation extends PosDialog implements IUareUFingerprintListener
{
    private ImageIcon image = new ImageIcon(SP.sParams.imagepath + "sign_in.png");
    private TouchTextField fieldLogin = new TouchTextField(TouchTextField.FontSize.LARGE);
    private TouchPasswordField fieldPassword = new TouchPasswordField(TouchTextField.FontSize.LARGE);
    private DialogButton bAction = new DialogButton("");
    private DialogButton bCancel = new DialogButton("");
    private boolean usernameOnly;
    private boolean fingerprintListening = false;
    private User validatedUser = null;

    public DlgUserValidation(PosFrame frame)
    {
        this(frame, false, false);
    }

    /**
     * The sign in form: the user name of the last user may be kept in the box,
     * and the password is not asked when the till signs in by user name only.
     */
    public DlgUserValidation(PosFrame frame, boolean keepUsername)
    {
        // Whether the password is asked comes from SignInSettings.
        this(frame, keepUsername, SignInSettings.getInstance().isUsernameOnly());
    }

    private DlgUserValidation(PosFrame frame, boolean keepUsername, boolean usernameOnly)
    {
        super(frame, "", true);
        this.usernameOnly = usernameOnly;
        try
        {
            // A kept name is filled in only when a user is signed in on the frame.
            if (keepUsername && frame.getUser() != null)
                fieldLogin.setText(frame.getUser().getMemName());
            jbInit();
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    public abstract String getDialogTitle();

    public abstract String getActionButtonTitle();

    private void jbInit() throws Exception
    {
        // These abstract methods run inside the constructor, before any subclass field is set.
        // Implementations must not depend on subclass state.
        setTitle(getDialogTitle());

        fieldLogin.setHint(SP.getRS("User_Name"));
        fieldPassword.setHint(SP.getRS("Password"));

        bAction.setText(getActionButtonTitle());
        bAction.addActionListener(new ActionListener()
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

        JPanel panelMain = new JPanel(new GridBagLayout());
        getContentPane().add(panelMain);

        panelMain.add(new JLabel(image), new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 5, 5), 0, 0));
        panelMain.add(fieldLogin, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
        // In username-only mode the password field is never shown, and it stays empty.
        if (!usernameOnly)
            panelMain.add(fieldPassword, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
        panelMain.add(bAction, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0));
        panelMain.add(bCancel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0));

        // The flag records whether registration took, so dispose unregisters only then.
        if (sParams.bUsingFingerprintLogin && sParams.FingerprintProvider != null)
            fingerprintListening = sParams.FingerprintProvider.registerFingerprintListener(this);

        pack();
        PosUtils.centreWindow(this);
        // Focus is requested after the dialog is shown. A filled-in name sends focus straight to
        // the password.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (!usernameOnly && fieldLogin.getText().length() > 0)
                    fieldPassword.requestFocus();
                else
                    fieldLogin.requestFocus();
            }
        });
        // The dialog is modal, so this blocks until it is hidden. The result is ready when the
        // constructor returns.
        setVisible(true);
    }

    /**
     * The user who signed in, or null if the dialog was cancelled.
     */
    public User getValidatedUser()
    {
        return validatedUser;
    }

    @Override
    public void okDialog()
    {
        String name = fieldLogin.getText().trim();
        if (name.length() == 0)
        {
            fieldLogin.requestFocus();
            return;
        }

        // Username-only mode skips the password check and passes the empty field text.
        checkUser(name, new String(fieldPassword.getPassword()), !usernameOnly, false);
    }

    // Accepts the user when the name (and password) are right; the rights for the
    // screen or the feature are checked by the caller.
    private void checkUser(String name, String password, boolean checkPassword, boolean fingerprint)
    {
        User user = new User(sParams);
        user.attemptLogin(name, password, frParent.secidx, checkPassword, fingerprint);
        // A member index of -1 or less means the sign-in failed.
        if (user.getMemidx() > -1)
        {
            validatedUser = user;
            // Hiding ends the modal wait without disposing. A fingerprint listener stays
            // registered until dispose is called.
            setVisible(false);
        }
        else
        {
            // On failure the dialog stays open, the password is cleared and focus goes back to it.
            DlgMessage.showMessage(this, StoreParams.res.getString("Incorrect_Password"), StoreParams.res.getString("Incorrect_Password"), 2);
            fieldPassword.setText("");
            fieldPassword.requestFocus();
        }
    }

    @Override
    public void cancelDialog()
    {
        validatedUser = null;
        setVisible(false);
    }

    /**
     * A finger enrolled under a member name was scanned: that member signs in.
     */
    @Override
    public void onFingerPrintScanned(final String key)
    {
        // The scanner may call from another thread, so the check runs on the event thread. Scans
        // after the dialog is hidden are ignored.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (isVisible())
                    checkUser(key, "", false, true);
            }
        });
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e)
    {
        return false;
    }

    @Override
    public void dispose()
    {
        // Unregistered once only, and only if registration succeeded.
        if (fingerprintListening)
        {
            sParams.FingerprintProvider.unregisterFingerprintListener(this);
            fingerprintListening = false;
        }
        super.dispose();
    }
}
