package jpos;

/**
 * Sign-in form of the user validation dialog; title and button share one text.
 */
public class DlgSignIn extends DlgUserValidation
{
public DlgSignIn(PosFrame frame)
{	
		// keep the username in the sign in box unless clearing it on auto sign out is enabled
		super(frame, !SignInSettings.getInstance().isClearUsernameOnAutoSignOutEnabled());
}

public String getDialogTitle()
{
	return StoreParams.res.getString("Sign_In");
}

public String getActionButtonTitle()
{
	return StoreParams.res.getString("Sign_In");
}
}
