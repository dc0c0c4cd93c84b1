/*
 * Serves as the base for application dialogs. Subclasses supply okDialog, cancelDialog and
 * myKeyPressed. Closing the window calls cancelDialog, either at once or deferred with
 * invokeLater. A global key dispatcher routes every key to this_keyPressed while the dialog is
 * active, which handles F1, Escape and Enter with a short repeat guard before asking the subclass.
 * Key presses, mouse presses and moves, and window activation are reported to the parent frame's
 * setLastAction. dispose removes the dispatcher.
 */
package jpos;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public abstract class PosDialog extends JDialog implements KeyEventDispatcher {
	public PosFrame frParent;
	public StoreParams sParams;

	private long lastKeyAction = 0;
	private int lastKey = -1;

	private boolean acceptOnEnter = true;

	public void setAcceptOnEnter(boolean acceptOnEnter) {
		this.acceptOnEnter = acceptOnEnter;
	}

	private boolean cancelOnEscape = true;

	public void setCancelOnEscape(boolean cancelOnEscape) {
		this.cancelOnEscape = cancelOnEscape;
	}

	/**
	 * The frame must not be null, because its sParams is read straight away.
	 */
	public PosDialog(PosFrame frame, JDialog dlgParent, String title,
			boolean modal, final boolean delayClose) {
		super(dlgParent, title, modal);
		this.frParent = frame;
		this.sParams = this.frParent.sParams;
		initialiseUI(delayClose);
	}

	public PosDialog(PosFrame frame, JDialog dlgParent, String title,
			boolean modal) {
		this(frame, dlgParent, title, modal, false);
	}

	public PosDialog(PosFrame frame, String title, boolean modal,
			final boolean delayClose) {
		super(frame, title, modal);
		this.frParent = frame;
		this.sParams = this.frParent.sParams;
		initialiseUI(delayClose);
	}

	public PosDialog(PosFrame frame, String title, boolean modal) {
		this(frame, title, modal, false);
	}

	public void initialiseUI(final boolean delayClose) {
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (delayClose) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							cancelDialog();
						}
					});
				} else {
					cancelDialog();
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				setLastAction();
				this_keyPressed(e);
			}
		});
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(this);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				setLastAction();
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				setLastAction();
			}
		});
	}

	public abstract void cancelDialog();

	public abstract void okDialog();

	protected abstract boolean myKeyPressed(KeyEvent e);

	/**
	 * Runs the built-in keys first and then always offers the key to myKeyPressed. It returns true
	 * if either of them acted. The same key arriving again within 200 ms of the last handled key
	 * is skipped entirely, and in that case the method returns true. For example, Enter at t
	 * followed by Enter at t+50 calls okDialog only once.
	 */
	protected synchronized boolean this_keyPressed(KeyEvent e) {
		boolean subActionPerformed = false;
		boolean actionPerformed = true;
		if (e.getKeyCode() != lastKey || e.getWhen() > lastKeyAction + 200) {
			// Ensure that we only execute the keyPressed once. Have a cooling
			// off period in case the key press event is dispatched again very
			// quickly.
			this.lastKeyAction = new Date().getTime();
			this.lastKey = e.getKeyCode();
			if (e.getKeyCode() == KeyEvent.VK_F1) {
				sParams.runHelp();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && cancelOnEscape) {
				this.cancelDialog();
			} else if (e.getKeyCode() == KeyEvent.VK_ENTER && acceptOnEnter) {
				this.okDialog();
			} else {
				actionPerformed = false;
			}
			subActionPerformed = myKeyPressed(e);
			if (!actionPerformed && !subActionPerformed) {
				return false;
			}
		}
		return actionPerformed || subActionPerformed;
	}

	protected void setLastAction() {
		if (frParent != null) {
			this.frParent.setLastAction();
		}
	}

	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_ACTIVATED) {
			this.setLastAction();
		}
		super.processWindowEvent(e);
	}

	/**
	 * Forwards every key to this dialog's key listener while it is active. Returning false leaves
	 * normal delivery to the focused component untouched.
	 */
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (this.isActive())
			this.processKeyEvent(e);
		return false;
	}

	public void dispose() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.removeKeyEventDispatcher(this);
		super.dispose();
	}
}
