/*
 * A Swing text field for numeric entry whose parsing and formatting go through one
 * IDecimalFormatter. That formatter wraps either a DecimalFormat with a precision or a Currency's
 * detail format. The same formatter drives setText, getDouble and the DecimalDocument insert
 * filter. The filter's fallback checks use the symbols taken from that same format. Each
 * constructor sets the formatter and symbols, then calls init to set alignment and attach the
 * focus and action listeners.
 */
package jpos;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import jpos.ui.Colours;
import jpos.ui.TouchTextField;

/**
 * A numeric TextField.  Rejects input that cannot be parsed as a number,
 * unless it starts with the decimal separator, grouping separator, percent
 * or minus sign, or contains the currency symbol.  Default alignment is to
 * the right.
 *
 */
public class DecimalField extends TouchTextField {
	/**
	 * Holds the localized separator, percent, minus and currency characters that the insert filter
	 * accepts even when the inserted text does not parse.
	 */
	private DecimalFormatSymbols decimalFormatSymbols;
	private IDecimalFormatter formatter;
	private Toolkit toolkit;

	/**
	 * Make DecimalField from DecimalFormat.
	 *
	 * @param format DecimalFormat to use. Localized radix character is taken from it.
    */
	public DecimalField(final DecimalFormat format, final int precision) {
		this(format, precision, FontSize.NORMAL);
	}

	public DecimalField(final DecimalFormat format, final int precision, FontSize fontSize) {
		super(fontSize);
        formatter = new IDecimalFormatter() {
        	public Number parse(String value) throws ParseException {
        		return format.parse(value);
        	}
        	public String format(double value) {
        		// Rounds to the given precision before applying the pattern, so the displayed
        		// value follows the precision passed in.
        		return format.format(PosUtils.scale(value, precision));
        	}
        };
		decimalFormatSymbols = format.getDecimalFormatSymbols();
		init();
	}
	
	public DecimalField(final Currency currency) {
		this(currency, FontSize.NORMAL);
	}
	
	public DecimalField(final Currency currency, FontSize fontSize) {
		super(fontSize);
        formatter = new IDecimalFormatter() {
        	public Number parse(String value) throws ParseException {
        		return currency.parseDetail(value);
        	}
        	public String format(double value) {
        		return currency.formatDetail(value);
        	}
        };
		decimalFormatSymbols = currency.getDetailDecimalFormatSymbols();
		init();
	}
    
    public void init() {
        toolkit = Toolkit.getDefaultToolkit();
        // for JComponent Black is default fg color
        setDisabledTextColor(Colours.BLACK);
        setHorizontalAlignment(SwingConstants.RIGHT);

        this.addFocusListener(new java.awt.event.FocusAdapter() {

            public void focusGained(FocusEvent e) {
                // Deferred with invokeLater so the selection runs after this focus event has
                // finished dispatching.
                SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						callf();
					}
				});
            }

            public void focusLost(FocusEvent e) {
                this_focusLost(e);
            }
        });
        this.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                this_actionPerformed(e);
            }
        });
    }

    private void callf() {
        selectAll();
    }

    private void this_focusLost(FocusEvent e) {
    }

    private void this_actionPerformed(ActionEvent e) {
    }

    protected Document createDefaultModel() {
        return new DecimalDocument();
    }

    /**
     * Non-empty text is turned into a double by PosUtils.doubleValFormatted and then reformatted,
     * so the field always shows the formatter's layout. The empty string is passed through so the
     * field can be cleared.
     */
    public void setText(String t) {
    	if ("".equals(t)) {
    		super.setText(t);
    	} else {
    		super.setText(formatter.format(PosUtils.doubleValFormatted(t)));
    	}
    }
    
    public void setText(double d) {
    	super.setText(formatter.format(d));
	}
    
    /**
     * An empty or unparseable field reads as 0.0 instead of throwing, so a blank field cannot be
     * told apart from a zero entry.
     */
    public double getDouble() {
		try {
			return formatter.parse(this.getText()).doubleValue();
		} catch (ParseException ex) {
			return 0.0;
		}
	}

    /**
     * Each inserted chunk, whether typed or pasted, is accepted when the formatter can read a
     * number from its start. DecimalFormat.parse ignores trailing text, so "5x" passes. Otherwise
     * the chunk is accepted only if it starts with the decimal separator, percent, minus or
     * grouping character, or contains the currency symbol anywhere. Anything else beeps and is
     * dropped. An empty chunk fails to parse but is still inserted.
     */
    protected class DecimalDocument extends PlainDocument {
        public void insertString(int offs, String str, AttributeSet attr)
                throws BadLocationException {

            try {
				formatter.parse(str);
            } catch (Exception e) {
            	if (str.length() > 0) {
	            	DecimalFormatSymbols symbols = decimalFormatSymbols;
	                if (str.charAt(0) != symbols.getDecimalSeparator() &&
	                    str.charAt(0) != symbols.getPercent() &&
	                    str.indexOf(symbols.getCurrencySymbol()) == -1 &&
	                    str.charAt(0) != symbols.getMinusSign() &&
	                    str.charAt(0) != symbols.getGroupingSeparator()) {
	
	                    toolkit.beep();
	                    return;
	                }
            	}
            }

            super.insertString(offs, str, attr);
        }
    }
    
    /**
     * Lets both constructor paths share setText, getDouble and the insert filter, whether a
     * Currency or a bare DecimalFormat sits behind them.
     */
    private interface IDecimalFormatter {
    	Number parse(String value) throws ParseException;
    	String format(double value);
    }
}
