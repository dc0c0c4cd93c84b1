/*
 * Plain JCheckBox subclass; its constructor only delegates to the default one.
 */
package jpos.basscom.swing;

import javax.swing.JCheckBox;

public class BJCheckBox extends JCheckBox
{
  public BJCheckBox()
  {
    super();
  }
}
