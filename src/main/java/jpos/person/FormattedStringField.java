/*
 * A text field that rewrites its own contents in a chosen case style when it loses keyboard focus,
 * but only after setEnforceFormatting(true) has been called, since the flag starts false. The
 * focus listener added by init and any direct call to formatIfRequired both go through the same
 * switch, which picks plain upper or lower case, proper case, or proper case plus surname fixes.
 */
package jpos.person;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import jpos.StringField;

public class FormattedStringField extends StringField {
    private FieldFormat format = FieldFormat.PROPER;
    private boolean enforceFormatting;

    public enum FieldFormat {
        PROPER, UPPER, LOWER, SURNAME, FIRSTNAME
    }

    public FormattedStringField(final FieldFormat format) {
        this.format = format;
        init();
    }

    public FormattedStringField(final int length, final FieldFormat format) {
        super(length);
        this.format = format;
        init();
    }

    private void init() {
        this.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e) {
                formatIfRequired();
            }
        });
    }

    /**
     * Lower-cases and trims, then capitalises each ASCII letter that starts the text or follows a
     * non-letter, so "o'BRIEN-smith" becomes "O'Brien-Smith"; digits and accented letters count as
     * separators here.
     */
    private String toProperCase(final String s) {
        final StringBuffer sb = new StringBuffer(s.toLowerCase().trim());
        boolean bUpper = true;
        for (int i = 0; i < sb.length(); i++) {
            if (((sb.charAt(i) >= 'A') && (sb.charAt(i) <= 'Z')) || ((sb.charAt(i) >= 'a') && (sb.charAt(i) <= 'z'))) {
                if (bUpper) {
                    sb.replace(i, i + 1, String.valueOf(sb.charAt(i)).toUpperCase());
                }
                bUpper = false;
            }
            else {
                bUpper = true;
            }
        }
        return sb.toString();
    }

    private String surnameExceptions(String s) {
        s = toProperCase(s);
        // After proper casing, "mcdonald" is "Mcdonald", and upper-casing the third character
        // gives "McDonald"; the length check leaves a bare "Mc" unchanged.
        if ((s.length() > 2) && (s.startsWith("Mc"))) {
            s = s.substring(0, 2) + s.substring(2, 3).toUpperCase() + s.substring(3, s.length());
        }
        if (s.startsWith("Van Der ")) {
            // Keeping everything from index 5 turns "Van Der Berg" into "Van der Berg".
            s = "Van d" + s.substring(5, s.length());
        }
        return s;
    }

    public void setEnforceFormatting(final boolean enforceFormatting) {
        this.enforceFormatting = enforceFormatting;
    }

    public void formatIfRequired() {
        if (enforceFormatting) {
            switch (format) {
                case PROPER:
                    setText(toProperCase(getText()));
                break;
                case UPPER:
                    setText(getText().toUpperCase());
                break;
                case LOWER:
                    setText(getText().toLowerCase());
                break;
                case SURNAME:
                    setText(surnameExceptions(getText()));
                break;
                case FIRSTNAME:
                    setText(toProperCase(getText()));
                break;
            }
        }
    }
}
