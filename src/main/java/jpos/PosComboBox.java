/*
 * A generic combo box that pins its height to the shared input height, can pin its width, uses a
 * plain or a heading font, and turns blue while focused. Outside layout, its reported size is
 * widened to a menu width or to its preferred width. While doLayout runs, a flag makes the look
 * and feel lay out children against the real size. When the popup is a BasicComboPopup, selection
 * colours in the drop-down list are set once at construction.
 */
package jpos;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboPopup;

import jpos.ui.Colours;
import jpos.ui.Fonts;
import jpos.ui.TouchTextField;
import jpos.ui.UIConstants;

public class PosComboBox<T> extends JComboBox<T> {
  /**
   * -1 keeps the width from the look and feel; any larger value overrides the preferred, minimum
   * and maximum widths.
   */
  private int fieldWidth = -1;
  private TouchTextField.FontSize fontSize = TouchTextField.FontSize.NORMAL;
  Color cOrigForegroundClr;
  // Set while doLayout() runs so that getSize() returns the normal size during layout
  private boolean layingOut = false;
  private int menuWidth = 0;

  public PosComboBox() {
    this(TouchTextField.FontSize.NORMAL);
    jbInit();
  }

  public PosComboBox(TouchTextField.FontSize fontSize) {
    this.fontSize = fontSize;
    jbInit();
  }

  public PosComboBox(T[] objectArray) {
    super(objectArray);
    jbInit();
  }

  public PosComboBox(Vector<T> vector) {
    super(vector);
    jbInit();
  }

  public PosComboBox(ComboBoxModel<T> comboBoxModel) {
    super(comboBoxModel);
    jbInit();
  }

  private void jbInit() {
    // Only NORMAL selects the plain font; any other size selects H2. Constructors that take no
    // size keep the NORMAL default from the field.
    if (fontSize == TouchTextField.FontSize.NORMAL) {
      this.setFont(Fonts.PlainText);
    } else {
      this.setFont(Fonts.H2);
    }
    this.setMaximumRowCount(10);

    ListCellRenderer<?> renderer = getRenderer();
    // Gives the cell renderer the box's fixed preferred size, so list rows match the field height.
    if (renderer instanceof Component) {
      ((Component) renderer).setPreferredSize(getPreferredSize());
    }

    addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        setForeground(Colours.BLUE);
      }

      public void focusLost(FocusEvent e) {
        setForeground(cOrigForegroundClr);
      }
    });
    cOrigForegroundClr = getForeground();
    defineListSelectioncolours();
  }

  private void defineListSelectioncolours() {
    // Index 0 is expected to be the popup; with another UI the type check fails and the default
    // selection colours stay.
    Object child = this.getAccessibleContext().getAccessibleChild(0);
    if (child instanceof BasicComboPopup) {
      BasicComboPopup popup = (BasicComboPopup)child;
      JList<?> list = popup.getList();
      list.setSelectionForeground(Colours.BLACK);
      list.setSelectionBackground(Colours.SELECTED_ROW);
    }
  }

  public void doLayout() {
    try {
      layingOut = true;
      super.doLayout();
    } finally {
      layingOut = false;
    }
  }

  public Dimension getSize() {
    Dimension dim = super.getSize();
    // Example: a real width of 80 with menuWidth 200 reports 200, and with menuWidth 0 and a
    // preferred width of 150 it reports 150. A wider real width is kept.
    if (!layingOut) {
      dim.width = Math.max(dim.width, menuWidth > 0 ? menuWidth : getPreferredSize().width);
    }
    return dim;
  }

  // Width used for the popup menu when greater than zero
  public void setMenuWidth(int menuWidth) {
    this.menuWidth = menuWidth;
  }

  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();

    if (getFieldWidth() > -1) {
      d.width = getFieldWidth();
    }
    d.height = getFieldHeight();
    return d;
  }

  public Dimension getMaximumSize() {
    Dimension d = super.getMaximumSize();
    if (getFieldWidth() > -1) {
      d.width = getFieldWidth();
    }
    d.height = getFieldHeight();
    return d;
  }

  public Dimension getMinimumSize() {
    Dimension d = super.getMinimumSize();
    if (getFieldWidth() > -1) {
      d.width = getFieldWidth();
    }
    d.height = getFieldHeight();
    return d;
  }

  public int getFieldHeight() {
    return UIConstants.INPUT_HEIGHT;
  }

  public int getFieldWidth() {
    return fieldWidth;
  }

  public void setFieldWidth(int fieldWidth) {
    this.fieldWidth = fieldWidth;
  }

}
