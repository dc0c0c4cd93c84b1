package jpos;

/**
 * How users sign in at this till, read from the till settings file (see Settings):
 * signInUsernameOnly - sign in with the user name (or a scanned card) only; the password is then asked
 *                      when the user clocks on,
 * autoSignOutAfterTransaction - sign the user out when a transaction is finished,
 * clearUsernameOnAutoSignOut - do not keep the last user name in the sign in dialog.
 */
public class SignInSettings
{
    private static SignInSettings instance;

    private boolean usernameOnly;
    private boolean autoSignOutAfterTransaction;
    private boolean clearUsernameOnAutoSignOut;

    /**
     * Read once, when the instance is first built, so changes to the settings file are not seen
     * until restart. All three default to false.
     */
    private SignInSettings()
    {
        usernameOnly = Settings.getBoolean("signInUsernameOnly", false);
        autoSignOutAfterTransaction = Settings.getBoolean("autoSignOutAfterTransaction", false);
        clearUsernameOnAutoSignOut = Settings.getBoolean("clearUsernameOnAutoSignOut", false);
    }

    /**
     * Synchronized so two threads cannot build two instances.
     */
    public static synchronized SignInSettings getInstance()
    {
        if (instance == null)
        {
            instance = new SignInSettings();
        }
        return instance;
    }

    public boolean isUsernameOnly()
    {
        return usernameOnly;
    }

    public boolean isAutoSignOutAfterTransactionEnabled()
    {
        return autoSignOutAfterTransaction;
    }

    public boolean isClearUsernameOnAutoSignOutEnabled()
    {
        return clearUsernameOnAutoSignOut;
    }
}
