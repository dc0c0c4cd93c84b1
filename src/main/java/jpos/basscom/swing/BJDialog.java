/*
 * Base dialog with an OK/Cancel bar docked at the bottom. OK, or Enter outside a text area, calls
 * actionEnter, which fires actionSave on each BSaveListener with the current key and then disposes
 * the dialog. Cancel and the close box first ask actionNotifyChange, while Escape closes at once.
 * OK starts disabled until actionEdit enables it. The dialog registers itself as a global key
 * event dispatcher until dispose, so its own key listener sees keys typed in any child component.
 */
package jpos.basscom.swing;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import jpos.basscom.swing.event.BSaveListener;
import jpos.basscom.utils.Utils;

public class BJDialog extends JDialog implements KeyEventDispatcher
{
  /**
   * When true, an owning BJDialog must also accept actionEdit before this dialog's OK is enabled.
   */
  protected boolean bivEditMsgToParent = true;
  protected long nivKey;
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel jPanel1;
  private FlowLayout flowLayout1 = new FlowLayout();
  private BJButtonOk jbOk;
  private BJButtonCan jbCancel;
  private transient Vector<BSaveListener> BSaveListeners;

  public BJDialog()
  {
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      Utils.logError(e);
    }
  }

  public BJDialog(Dialog parent, String title, boolean modal)
  {
    super(parent, title, modal);
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      Utils.logError(e);
    }
  }

  public BJDialog(Frame parent, String title, boolean modal)
  {
    super(parent, title, modal);
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      Utils.logError(e);
    }
  }

  private void jbInit() throws Exception
  {
    jPanel1 = new JPanel();
    jbOk = new BJButtonOk();
    jbCancel = new BJButtonCan();

    jbOk.setActionCommand("jbOk");
    // OK starts disabled; actionEdit or setButtonEnable turns it on.
    jbOk.setEnabled(false);
    jbOk.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        actionEnter();
      }
    });
    jbOk.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
          actionEnter();
        }
      }
    });

    KeyboardFocusManager manager =
        DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager();
    // Routes every key event in the application through dispatchKeyEvent; dispose removes the
    // registration again.
    manager.addKeyEventDispatcher(this);

    jbCancel.setMaximumSize(new Dimension(70, 33));
    jbCancel.setActionCommand("jbCancel");
    jbCancel.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (actionNotifyChange()) actionClose();
      }
    });
    jbCancel.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ENTER && actionNotifyChange())
        {
          actionClose();
        }
      }
    });
    this.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
          // Enter is left to text areas for new lines, and to the two buttons because their own
          // key listeners already handle it and the action would otherwise run twice.
          if (!(e.getComponent() instanceof JTextArea)
              && e.getComponent() != jbOk && e.getComponent() != jbCancel)
            actionEnter();
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
          actionClose();
        }
      }
    });
    addWindowListener(new java.awt.event.WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        if (actionNotifyChange()) actionClose();
      }
    });
    this.getContentPane().setLayout(borderLayout1);
    jPanel1.setLayout(flowLayout1);
    jPanel1.setMinimumSize(new Dimension(150, 45));
    jPanel1.setPreferredSize(new Dimension(150, 45));
    flowLayout1.setVgap(10);
    this.getContentPane().add(jPanel1, BorderLayout.SOUTH);
    jPanel1.add(jbOk, null);
    jPanel1.add(jbCancel, null);
  }

  public void setEditMsgToParent(boolean bEditMsgToParent)
  {
    bivEditMsgToParent = bEditMsgToParent;
  }

  public boolean getEditMsgToParent()
  {
    return bivEditMsgToParent;
  }

  /**
   * Returns OK to its disabled start state; the next actionEdit enables it again.
   */
  protected void fireSuperJbInit()
  {
    jbOk.setEnabled(false);
  }

  /**
   * Unregisters the key dispatcher before disposing, so the focus manager stops forwarding events
   * to this dialog.
   */
  public void dispose()
  {
    KeyboardFocusManager manager =
        DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager();
    manager.removeKeyEventDispatcher(this);
    super.dispose();
  }

  protected void actionPopulate(long key)
  {
  }

  protected void actionSave(long key)
  {
  }

  protected void actionClose()
  {
    dispose();
  }

  public void actionEnter()
  {
    fireActionSave(nivKey);
    actionClose();
  }

  /**
   * Enables OK and returns true unless edit messages pass upward and the owning BJDialog refuses.
   * With C owned by B owned by A, C asks B and B asks A; A enables its OK first, then B, then C. A
   * non-BJDialog owner ends the chain.
   */
  public boolean actionEdit()
  {
    if (!bivEditMsgToParent)
    {
      jbOk.setEnabled(true);
      return true;
    }

    //
    // This code is use to pass edit msg
    // up to parent window for any edits.
    //
    Container parent = this.getParent();
    if (parent != null && parent instanceof BJDialog)
    {
      if (!((BJDialog)parent).actionEdit())
      {
        return false;
      }
    }
    jbOk.setEnabled(true);
    return true;
  }

  /**
   * Gate for Cancel and the close box; this default always allows closing.
   */
  protected boolean actionNotifyChange()
  {
    return true;
  }

  protected void actionNoSave()
  {
  }

  public long getKey()
  {
    return nivKey;
  }

  public void setKey(long key)
  {
    nivKey = key;
  }

  /**
   * Index 0 means OK; any other value, negative included, means Cancel.
   */
  public void setButtonEnable(int nIndex, boolean bEnable)
  {
    if (nIndex == 0)
    {
      jbOk.setEnabled(bEnable);
    } else
    {
      jbCancel.setEnabled(bEnable);
    }
  }

  public JButton getOkButton()
  {
    return jbOk;
  }

  public JButton getCancelButton()
  {
    return jbCancel;
  }

  /**
   * Vector is created on first use; a listener already present by equals is not added again.
   */
  public synchronized void addBSaveListener(BSaveListener l)
  {
    if (BSaveListeners == null)
      BSaveListeners = new Vector<BSaveListener>(2);
    if (!BSaveListeners.contains(l))
    {
      BSaveListeners.addElement(l);
    }
  }

  /**
   * Calls listeners in registration order; with none registered nothing happens, yet actionEnter
   * still closes the dialog.
   */
  protected void fireActionSave(long key)
  {
    if (BSaveListeners != null)
    {
      for (BSaveListener l : BSaveListeners)
      {
        l.actionSave(key);
      }
    }
  }

  protected void fireActionNoSave(long key)
  {
    if (BSaveListeners != null)
    {
      for (BSaveListener l : BSaveListeners)
      {
        l.actionNoSave(key);
      }
    }
  }

  /**
   * Replays each key event to this dialog's own listeners while it is the active window, then
   * returns false so normal delivery to the focused component still happens.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent e)
  {
    if (isActive())
    {
      processKeyEvent(e);
    }
    return false;
  }

}
