/*
 * Shows a modal message dialog and returns which button closed it. The button set comes from
 * buttonType, the icon from iconType, and the chosen answer is stored in result. The static
 * showMessage helpers read result once setVisible returns. While the dialog exists it is
 * registered as a global key dispatcher, which forwards keys to its own key listener whenever it
 * is the active window. That listener turns Escape into closeAction, or into the cancel-like
 * answer of the current button set. dispose() unregisters the dispatcher.
 */
package jpos;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import jpos.ui.DialogButton;
import jpos.ui.StatusButton;
import jpos.ui.TouchTextArea;

public final class DlgMessage extends JDialog implements KeyEventDispatcher {
	/**
	 * Any buttonType not listed below, including BUTTON_DEFAULT, shows a single OK button.
	 */
	public final static int BUTTON_DEFAULT = -1;
	public final static int BUTTON_YES_NO = 0;
	public final static int BUTTON_YES_NO_CANCEL = 1;
	public final static int BUTTON_OK_CANCEL = 2;
	public final static int BUTTON_RETRY_CANCEL = 3;
	public final static int RESULT_YES = 0;
	public final static int RESULT_NO = 1;
	public final static int RESULT_CANCEL = 2;
	/**
	 * OK and Retry share value 0 with Yes, so a caller sees the same number for all three.
	 */
	public final static int RESULT_OK = RESULT_YES;
	public final static int RESULT_RETRY = RESULT_YES;
	public final static int ICON_ERROR = 0;
	public final static int ICON_INFORMATION = 1;
	public final static int ICON_WARNING = 2;
	public final static int ICON_QUESTION = 3;
	private String message;
	private int buttonType = DlgMessage.BUTTON_YES_NO;
	private int iconType = DlgMessage.ICON_ERROR;
	/**
	 * Stays -1 until a button, Escape or setCloseAction sets it. A dialog closed by any other
	 * route returns -1 unless a close action was set.
	 */
	private int result = -1;
	/**
	 * -1 means no override, and Escape then falls back to the answer chosen by buttonType.
	 */
	private int closeAction = -1;
	/**
	 * Only read for BUTTON_YES_NO: 0 orders Yes before No and 1 orders No before Yes. Any other
	 * value leaves the focus list empty.
	 */
	private int focusedTabIndex = 0;
	private GridBagLayout gridBagLayout = new GridBagLayout();
	private GridBagLayout gridBagLayoutButtons = new GridBagLayout();
	private JPanel panel = new JPanel();
	private JPanel panelButtons = new JPanel();
	private TouchTextArea jTextArea = new TouchTextArea();
	private DialogButton bOk = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");
	private DialogButton bYes = new DialogButton("");
	private DialogButton bRetry = new DialogButton("");
	private DialogButton bNo = new DialogButton("");
	private JLabel lImage = new JLabel();

	public DlgMessage(Window parent, String title, String message, int buttonType, int iconType) {
		this(parent, title, message, buttonType, iconType, 0);
	}

	public DlgMessage(Window parent, String title, String message, int buttonType, int iconType, int focusedTabIndex) {
		super(parent, title,DEFAULT_MODALITY_TYPE);
		this.result = -1;
		this.message = message;
		this.buttonType = buttonType;
		this.iconType = iconType;
		this.focusedTabIndex = focusedTabIndex;

		try {
			this.jbInit();
		} catch (Exception e) {
			PosUtils.logError(e);
		}

	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// Enforces a minimum width of 300. For example, a packed width of 240 becomes 300, while
		// the height is unchanged.
		if (size.width < 300) {
			size.width = 300;
		}
		return size;
	}

	private void jbInit() throws Exception {

		// The listener gets keys from every child because dispatchKeyEvent forwards them to
		// processKeyEvent, so Escape works wherever focus is.
		this.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					if (closeAction != -1) {
						result = closeAction;
					} else {
						// Without an override, Escape gives No for Yes/No and Cancel for sets that
						// have one. The single-OK default gives RESULT_YES, which equals
						// RESULT_OK.
						switch (buttonType) {
							case DlgMessage.BUTTON_YES_NO: {
								result = DlgMessage.RESULT_NO;
								break;
							}
							case DlgMessage.BUTTON_YES_NO_CANCEL: {
								result = DlgMessage.RESULT_CANCEL;
								break;
							}
							case DlgMessage.BUTTON_OK_CANCEL: {
								result = DlgMessage.RESULT_CANCEL;
								break;
							}
							case DlgMessage.BUTTON_RETRY_CANCEL: {
								result = DlgMessage.RESULT_CANCEL;
								break;
							}
							default: {
								result = DlgMessage.RESULT_YES;
							}
						}
					}
					dispose();
				}
			}
		});

		// The registration has to be undone in dispose, because the current focus manager keeps a
		// reference to this dialog.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);

		panel.setLayout(gridBagLayout);
		panelButtons.setLayout(gridBagLayoutButtons);
		bOk.setText(StoreParams.res.getString("OK"));
		bOk.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				result = DlgMessage.RESULT_OK;
				dispose();
			}
		});
		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				result = DlgMessage.RESULT_CANCEL;
				dispose();
			}
		});
		bYes.setText(StoreParams.res.getString("Yes"));
		bYes.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				result = DlgMessage.RESULT_YES;
				dispose();
			}
		});
		bRetry.setText(StoreParams.res.getString("Retry"));
		bRetry.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				result = DlgMessage.RESULT_RETRY;
				dispose();
			}
		});
		bNo.setText(StoreParams.res.getString("No"));
		bNo.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				result = DlgMessage.RESULT_NO;
				dispose();
			}
		});
		// The text area cannot take focus, which leaves keyboard focus on the buttons only.
		jTextArea.setEditable(false);
		jTextArea.setFocusable(false);
		jTextArea.setBackground(UIManager.getColor("Panel.background"));
		jTextArea.setText(message);
		this.getContentPane().add(panel);
		// The icon sits in column 0 and the text in column 1, which takes all spare space. The
		// button row spans both columns below them.
		panel.add(lImage, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
		panel.add(jTextArea, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 1, 1));
		panel.add(panelButtons, new GridBagConstraints(0, 1, 2, 1, 0, 1.0, GridBagConstraints.SOUTH,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1));

		// Each button is added only when its set needs it, so unused buttons keep their listeners
		// but never appear.
		switch (buttonType) {
			case DlgMessage.BUTTON_YES_NO: {
				panelButtons.add(bYes, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				panelButtons.add(bNo, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				break;
			}
			case DlgMessage.BUTTON_YES_NO_CANCEL: {
				panelButtons.add(bYes, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				panelButtons.add(bNo, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				panelButtons.add(bCancel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				break;
			}
			case DlgMessage.BUTTON_OK_CANCEL: {
				panelButtons.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				panelButtons.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				break;
			}
			case DlgMessage.BUTTON_RETRY_CANCEL: {
				panelButtons.add(bRetry, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				panelButtons.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				break;
			}
			default: {
				panelButtons.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			}
		}

		// Any iconType other than error, warning or question, including ICON_INFORMATION, shows
		// the information image.
		switch (iconType) {
			case DlgMessage.ICON_ERROR: {
				lImage.setIcon(new ImageIcon("images/Error.gif"));
				break;
			}
			case DlgMessage.ICON_WARNING: {
				lImage.setIcon(new ImageIcon("images/Warn.gif"));
				break;
			}
			case DlgMessage.ICON_QUESTION: {
				lImage.setIcon(new ImageIcon("images/Question.gif"));
				break;
			}
			default: {
				lImage.setIcon(new ImageIcon("images/Inform.gif"));
				break;
			}
		}

		lImage.paint(lImage.getGraphics());
		this.setFocusCycleRoot(true);
		Vector<Component> focusList = new Vector<Component>();
		// Builds the focus order handed to PosFocusTraversalPolicy, and it must list the same
		// buttons that were added above.
		switch (buttonType) {
			case DlgMessage.BUTTON_YES_NO: {
				if (focusedTabIndex == 0) {
					focusList.add(bYes);
					focusList.add(bNo);
				} else if (focusedTabIndex == 1){
					focusList.add(bNo);
					focusList.add(bYes);
				}
				break;
			}
			case DlgMessage.BUTTON_YES_NO_CANCEL: {
				focusList.add(bYes);
				focusList.add(bNo);
				focusList.add(bCancel);
				break;
			}
			case DlgMessage.BUTTON_OK_CANCEL: {
				focusList.add(bOk);
				focusList.add(bCancel);
				break;
			}
			case DlgMessage.BUTTON_RETRY_CANCEL: {
				focusList.add(bRetry);
				focusList.add(bCancel);
				break;
			}
			default: {
				focusList.add(bOk);
			}
		}
		PosFocusTraversalPolicy focusPolicy = new PosFocusTraversalPolicy(focusList);
		this.setFocusTraversalPolicy(focusPolicy);

		this.pack();
		PosUtils.centreWindow(this);
		this.setResizable(false);
	}

	/**
	 * Returning false lets normal key dispatch continue. The isActive check keeps key events meant
	 * for other windows away from this dialog's listener.
	 */
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (this.isActive()) {
			this.processKeyEvent(e);
		}
		return false;
	}

	/**
	 * The dialog is modal, so setVisible blocks until a button or Escape disposes it. result is
	 * read only after that.
	 */
	public static int showMessage(Window parent, String message, String title, int buttonType, int iconType, int focusedTabIndex) {
		DlgMessage dlg = new DlgMessage(parent, title, message, buttonType, iconType, focusedTabIndex);
		dlg.setVisible(true);
		return dlg.result;
	}

	public static int showMessage(Window parent, String message, String title, int buttonType, int iconType) {
		DlgMessage dlg = new DlgMessage(parent, title, message, buttonType, iconType);
		dlg.setVisible(true);
		return dlg.result;
	}

	/**
	 * Shows the single OK button.
	 */
	public static int showMessage(Window parent, String message, String title, int iconType) {
		DlgMessage dlg = new DlgMessage(parent, title, message, DlgMessage.BUTTON_DEFAULT, iconType);
		dlg.setVisible(true);
		return dlg.result;
	}

	public static int showMessage(Window parent, String message, String title) {
		DlgMessage dlg = new DlgMessage(parent, title, message, DlgMessage.BUTTON_DEFAULT, DlgMessage.ICON_INFORMATION);
		dlg.setVisible(true);
		return dlg.result;
	}

	public static int showMessage(Window parent, String message) {
		// Uses the fixed title "Message" and the information icon.
		DlgMessage dlg = new DlgMessage(parent, "Message", message, DlgMessage.BUTTON_DEFAULT, DlgMessage.ICON_INFORMATION);
		dlg.setVisible(true);
		return dlg.result;
	}

	/**
	 * Lets a caller adjust the buttons or call setCloseAction on an instance before showing it.
	 */
	public int showMessage() {
		this.setVisible(true);
		return result;
	}

	/**
	 * The button getters let a caller change a button before the dialog is shown.
	 */
	public StatusButton getOkButton() {
		return bOk;
	}

	public StatusButton getCancelButton() {
		return bCancel;
	}

	public StatusButton getYesButton() {
		return bYes;
	}

	public StatusButton getNoButton() {
		return bNo;
	}

	/**
	 * Only 0, 1 and 2 are accepted, and anything else clears the override to -1. It also presets
	 * result, so closing without a button returns this value. For example, setCloseAction(2) makes
	 * Escape return Cancel even on a Yes/No dialog.
	 */
	public void setCloseAction(int action) {
		if (action == RESULT_YES
				|| action == RESULT_NO
				|| action == RESULT_CANCEL
				|| action == RESULT_OK){
			closeAction = action;
		} else {
			closeAction = -1;
		}
		result = closeAction;
	}

	@Override
	public void dispose() {
		// The dispatcher is removed before the window is disposed.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		super.dispose();
	}
}
