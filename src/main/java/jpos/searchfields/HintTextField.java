/*
 * Text field with a hint and font size, defaulting to an empty hint and the normal font.
 */
package jpos.searchfields;

import jpos.basscom.swing.BJTextField;
import jpos.ui.TouchTextField;

public class HintTextField extends BJTextField
{
	public HintTextField()
	{
		this("");
	}
	
	public HintTextField(String hint)
	{
		this(hint, TouchTextField.FontSize.NORMAL);
	}
	
	public HintTextField(String hint, TouchTextField.FontSize fontSize)
	{
		super(fontSize);
		setHint(hint);
	}
	
} // class HintTextField
