/*
 * Dialog button whose label is the SP.getRS entry for the key Cancel.
 */
package jpos.basscom.swing;

import jpos.SP;
import jpos.ui.DialogButton;

public class BJButtonCan extends DialogButton
{
  public BJButtonCan()
  {
    super("");
    setText(SP.getRS("Cancel"));
  }
}
