/*
 * Swing text field for phone numbers that, when built with validation on, formats input as it is
 * typed using libphonenumber and reports validity to subclasses. A DocumentFilter rewrites each
 * edit, reformatting the whole text when the edit is at the end and only stripping characters
 * elsewhere. A DocumentListener re-checks validity after each change, and losing focus reformats
 * the full text. setCountryCode sets the region used for formatting, parsing and the error
 * message; without validation every check passes.
 */
package jpos.person;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import jpos.SP;
import jpos.StringField;

public abstract class PhoneNumberField extends StringField {
	private String countryCode;
	private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	private AsYouTypeFormatter formatter;
	private boolean applyValidation;
	private String message;

	public PhoneNumberField(Country country) {
		super();
		init(country, false);
	}

	public PhoneNumberField(Country country, int length) {
		super(length);
		init(country, false);
	}

	public PhoneNumberField(Country country, int length, boolean applyValidation) {
		super(length);
		init(country, applyValidation);
	}

	private void init(Country country, boolean applyValidation) {
		// Must be set before setCountryCode, which calls refreshValidIndicator, and that call does
		// nothing while this flag is false.
		this.applyValidation = applyValidation;

		// Set the component values:
		this.setCountryCode(country);

		if (applyValidation) {
			AbstractDocument document = (AbstractDocument) this.getDocument();
			document.setDocumentFilter(new PhoneNumDocumentFilter());

			this.getDocument().addDocumentListener(new DocumentListener() {
				public void removeUpdate(DocumentEvent e) {
					refreshValidIndicator();
				}

				public void insertUpdate(DocumentEvent e) {
					refreshValidIndicator();
				}

				public void changedUpdate(DocumentEvent e) {
					refreshValidIndicator();
				}
			});

			this.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				public void focusLost(FocusEvent e) {
					setText(formatPhoneNumber(getText()));
				}
			});

			refreshValidIndicator();
		}
	}

	public void setCountryCode(Country country) {
		countryCode = country.getCode();
		// The as-you-type formatter is bound to one region, so it is rebuilt whenever the country
		// changes.
		formatter = phoneUtil.getAsYouTypeFormatter((countryCode != null && !countryCode.isEmpty()) ? countryCode : "AU");
		message = MessageFormat.format(SP.getRS("Invalid_Contact"), country.getName());

		// Validate again:
		refreshValidIndicator();
	}

	public void refreshValidIndicator() {
		if (applyValidation) {
			if (isValidNumber()) {
				validationPassed();
			} else {
				validationFailed(message);
			}
		}
	}

	/**
	 * Empty text, a missing country code or disabled validation all count as valid; otherwise the
	 * text is parsed for the country's region, and a parse error counts as invalid.
	 */
	public boolean isValidNumber() {
		if (!applyValidation)
			return true;
		if (countryCode != null && !countryCode.isEmpty()) {
			String text = this.getText();
			if (text == null || text.isEmpty()) {
				return true;
			}
			try {
				Phonenumber.PhoneNumber number = phoneUtil.parse(text, countryCode);
				return phoneUtil.isValidNumber(number);
			} catch (NumberParseException e) {
				return false;
			}
		}
		return true;
	}

	private class PhoneNumDocumentFilter extends DocumentFilter {

		@Override
		public void insertString(FilterBypass fb, int offset, String inputTextValue, AttributeSet attrs)
				throws BadLocationException {
			Document doc = fb.getDocument();
			// An insert at or next to the last character is treated as typing at the end. With
			// "0412" (length 4), offsets 3 and 4 both qualify, and the whole text is reformatted.
			// An insert earlier in the text only keeps plus signs, digits and dots from the new
			// text, and it is dropped if nothing remains.
			boolean cursorIsAtEnd = ((offset + 1) >= doc.getLength());
			StringBuilder sb = new StringBuilder();

			sb.append(doc.getText(0, doc.getLength()));
			sb.insert(offset, inputTextValue);

			if (cursorIsAtEnd) {
				String formattedValue = formatPhoneNumber(sb.toString());
				// super.replace goes straight to the bypass, so the filter is not re-entered by
				// its own rewrite.
				super.replace(fb, 0, doc.getLength(), formattedValue, attrs);
			} else {
				// Do a 'basic' clean:
				String formattedValue = cleanPhoneNumber(inputTextValue);
				if (!formattedValue.isEmpty()) {
					super.insertString(fb, offset, formattedValue, attrs);
				}
			}
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String inputTextValue, AttributeSet attrs)
				throws BadLocationException {

			Document doc = fb.getDocument();
			boolean cursorIsAtEnd = ((offset + length) >= doc.getLength());
			StringBuilder sb = new StringBuilder();

			sb.append(doc.getText(0, doc.getLength()));
			sb.replace(offset, offset + length, inputTextValue);

			if (cursorIsAtEnd) {
				String formattedValue = formatPhoneNumber(sb.toString());
				super.replace(fb, 0, doc.getLength(), formattedValue, attrs);
			} else {
				// Do a 'basic' clean:
				String formattedValue = cleanPhoneNumber(inputTextValue);
				if (!formattedValue.isEmpty()) {
					super.replace(fb, offset, length, formattedValue, attrs);
				}
			}
		}

		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
			// First, remove the stuff:
			Document doc = fb.getDocument();
			String textToRemove = doc.getText(offset, length);
			// The end check uses the length before removal. A removal that reaches the end is
			// followed by a reformat of what is left, except when the removed text is a single
			// space, because the formatter could put that separator straight back.
			boolean cursorIsAtEnd = ((offset + length) >= doc.getLength());

			fb.remove(offset, length);

			// Now reformat what is left:
			if (cursorIsAtEnd && !textToRemove.equals(" ")) {
				doc = fb.getDocument();
				String formattedValue = formatPhoneNumber(doc.getText(0, doc.getLength()));
				super.replace(fb, 0, doc.getLength(), formattedValue, null);
			}
		}
	}

	private String cleanPhoneNumber(String text) {
		// Keeps only plus signs, digits and dots, so "(04) 12-345" becomes "0412345".
		return text.replaceAll("[^+\\d.]", "");
	}

	public String getCleanText() {
		if (applyValidation) {
			String text = getText();
			return cleanPhoneNumber(text);
		} else {
			return getText();
		}
	}

	private String formatPhoneNumber(String text) {
		if (countryCode != null && !countryCode.isEmpty()) {
			String formattedPhoneNumber = "";
			if (text.length() > 0) {
				String unformattedPhoneNumber = cleanPhoneNumber(text);
				// The formatter is shared and keeps state, so it is cleared before the digits are
				// fed in and again afterwards. Each inputDigit returns the whole text so far, and
				// the last one is the result.
				formatter.clear();
				for (int i = 0; i < unformattedPhoneNumber.length(); i++) {
					formattedPhoneNumber = formatter.inputDigit(unformattedPhoneNumber.charAt(i));
				}
				formatter.clear();
			}
			return formattedPhoneNumber;
		} else {
			return text;
		}
	}

	public String formatThenCleanTextPhoneNumber(String phoneNum) {
		return cleanPhoneNumber(formatPhoneNumber(phoneNum));
	}

	/**
	 * Parses with the field's region and returns the international form; on a parse error, or with
	 * no country code, the input comes back unchanged.
	 */
	public String getPhoneNumberWithInternationalPrefix(String phoneNum) {
		if (countryCode != null && !countryCode.isEmpty()) {
			try {
				Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNum, countryCode);
				return phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			} catch (NumberParseException e) {
				return phoneNum;
			}
		} else {
			return phoneNum;
		}
	}

	/* To be implemented by subclasses */
	public abstract void validationPassed();

	/**
	 * Both hooks are called by refreshValidIndicator only while validation is on; validationFailed
	 * receives the Invalid_Contact message filled with the country name.
	 */
	public abstract void validationFailed(String errorMessage);
}
