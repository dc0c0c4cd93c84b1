package jpos;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import jpos.ui.TouchTextField;

/**
 * Text field for free text, optionally limited to a number of characters.
 * Subclasses can refuse edits by overriding allowEdit().
 */
public class StringField extends TouchTextField {

    private int maxLength = Integer.MAX_VALUE;

    public StringField() {
        super();
    }

    public StringField(int maxLength) {
        super();
        this.maxLength = maxLength;
    }

    public StringField(int maxLength, TouchTextField.FontSize fontSize) {
        super(fontSize);
        this.maxLength = maxLength;
    }

    /**
     * Whether the text may be changed now. Asked before every insert and removal.
     */
    public boolean allowEdit() {
        return true;
    }

    @Override
    protected Document createDefaultModel() {
        return new StringDocument();
    }

    protected class StringDocument extends PlainDocument {
        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            // A null string or a refused edit inserts nothing and throws nothing, so typing or
            // pasting into a locked field is silently dropped.
            if (str == null || !allowEdit()) {
                return;
            }
            // maxLength defaults to Integer.MAX_VALUE, so an unlimited field never overflows here
            // because getLength() is never negative. A maxLength of 0 or less leaves no room at
            // all.
            int room = maxLength - getLength();
            if (room <= 0) {
                return;
            }
            // Over-long input is cut rather than refused. With a limit of 10 and 8 characters
            // present, pasting "abcde" inserts "ab".
            if (str.length() > room) {
                str = str.substring(0, room);
            }
            super.insertString(offs, str, a);
        }

        @Override
        public void remove(int offs, int len) throws BadLocationException {
            // Removal is asked separately, so typing over a selection in a full field still frees
            // room first.
            if (allowEdit()) {
                super.remove(offs, len);
            }
        }
    }
}
