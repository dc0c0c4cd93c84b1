/*
 * MLengthTextArea is a wrapping text area with an optional length cap, where Tab moves focus
 * instead of inserting a tab character. createDefaultModel supplies a MaxLengthDocument, which
 * reads maxLength on every insert. A value of -1 means no limit.
 */
package jpos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.FocusManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import jpos.ui.TouchTextArea;

//=============================================================================================
public class MLengthTextArea extends TouchTextArea
{
  private int maxLength = -1;

  //===========================
  protected class MaxLengthDocument extends PlainDocument
  //===========================
  {
    public void insertString(int offset, String text, AttributeSet attributeSet) throws BadLocationException
    {
      // An insert that would pass the cap is dropped whole, not truncated. With a cap of 10 and 8
      // characters present, pasting 3 gives 11, so nothing is inserted.
      if (maxLength == -1 || maxLength >= getDocument().getLength() + text.length())
        super.insertString(offset, text, attributeSet);
    }
  }

  //==================================
  public MLengthTextArea(int maxLength)
  //==================================
  {
    super();

    setWrapStyleWord(true);
    setLineWrap(true);

    this.maxLength = maxLength;

    addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        // Only Tab is intercepted; every other key goes through normally.
        if (e.getKeyCode() == KeyEvent.VK_TAB)
          tabPressed(e);
      }
    });
  }

  //=================================
  private void tabPressed (KeyEvent e)
  //=================================
  {
    // Consuming the event stops the tab character from being inserted. Shift+Tab moves focus
    // backward, and plain Tab moves it forward.
    e.consume();
    if (e.isShiftDown())
      FocusManager.getCurrentManager().focusPreviousComponent(this);
    else
      FocusManager.getCurrentManager().focusNextComponent(this);
  }

  //===================================
  protected Document createDefaultModel()
  //===================================
  {
    return new MaxLengthDocument();
  }
}
