/*
 * Keeps all sign-in validation from the inherited dialog and only supplies the security override
 * title and the authorise button label.
 */
package jpos;

public class DlgSecurityOverride extends DlgUserValidation
{
	public DlgSecurityOverride(PosFrame frame)
	{
		super(frame);
	}

	public String getDialogTitle()
	{
		return StoreParams.res.getString("Security_Override");
	}

	public String getActionButtonTitle()
	{
		return StoreParams.res.getString("Authorise");
	}
}
