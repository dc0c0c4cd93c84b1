package jpos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;

/**
 * Editable combo box that, while the user types, lists only the items whose
 * text contains what has been typed. The value is either a chosen item or the
 * typed text.
 */
public class AutoSuggestCombo<T> extends PosComboBox<Object> {

    private Vector<T> items;
    private boolean adjusting = false;

    public AutoSuggestCombo(Vector<T> items) {
        super(new DefaultComboBoxModel<Object>(new Vector<Object>(items)));
        this.items = items;
        setEditable(true);
        getTextField().setFont(getFont());
        setSelectedItem("");
        getTextField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Arrow, Enter, Escape, Tab and the bare modifier keys leave the list as it is.
                // Any other released key, including Backspace and Delete, refilters it.
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_DOWN:
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_ENTER:
                    case KeyEvent.VK_ESCAPE:
                    case KeyEvent.VK_TAB:
                    case KeyEvent.VK_SHIFT:
                    case KeyEvent.VK_CONTROL:
                    case KeyEvent.VK_ALT:
                        return;
                    default:
                        suggest();
                }
            }
        });
    }

    public JTextField getTextField() {
        return (JTextField) getEditor().getEditorComponent();
    }

    /**
     * Replaces the items and clears the text.
     */
    public void reset(Vector<T> items) {
        reset(items, "");
    }

    /**
     * Replaces the items and keeps the given text.
     */
    public void reset(Vector<T> items, String text) {
        this.items = items;
        adjusting = true;
        try {
            setModel(new DefaultComboBoxModel<Object>(new Vector<Object>(items)));
            setSelectedItem(text == null ? "" : text);
        } finally {
            adjusting = false;
        }
    }

    /**
     * Lists the items that contain the typed text.
     */
    private void suggest() {
        JTextField tf = getTextField();
        String text = tf.getText();
        int caret = tf.getCaretPosition();
        String typed = text.trim().toLowerCase();

        Vector<Object> matches = new Vector<Object>();
        for (T item : items) {
            // Blank or all-space text lists every item. Matching ignores case and works on the
            // item's string form: "ab" matches "Cable".
            if (typed.length() == 0 || String.valueOf(item).toLowerCase().contains(typed)) {
                matches.add(item);
            }
        }

        // Swapping the model and selection would fire action events. The flag mutes them (see
        // fireActionEvent), so refiltering never looks like the user picking an item.
        adjusting = true;
        try {
            setModel(new DefaultComboBoxModel<Object>(matches));
            setSelectedItem(text);
        } finally {
            adjusting = false;
        }
        // Replacing the model can change the editor text, so the typed text and caret are put
        // back. The caret is clamped in case it lay past the end.
        tf.setText(text);
        tf.setCaretPosition(Math.min(caret, text.length()));

        // Hiding first makes the popup reopen at the size of the new match list. It stays closed
        // for blank text, no matches, or a combo not on screen.
        if (typed.length() > 0 && !matches.isEmpty() && isShowing()) {
            hidePopup();
            showPopup();
        } else {
            hidePopup();
        }
    }

    // No action events while the list is being filled from the typed text
    @Override
    protected void fireActionEvent() {
        if (!adjusting) {
            super.fireActionEvent();
        }
    }
}
