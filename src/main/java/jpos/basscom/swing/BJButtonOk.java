/*
 * Dialog button whose label is the SP.getRS entry for the key OK.
 */
package jpos.basscom.swing;

import jpos.SP;
import jpos.ui.DialogButton;

public class BJButtonOk extends DialogButton
{
  public BJButtonOk()
  {
    super("");
    setText(SP.getRS("OK"));
  }
}
