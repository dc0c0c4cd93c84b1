package jpos.display.device;

import ReceiptPrinter.Gen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import jpos.ErrorHandler;
import jpos.PosUtils;
import jpos.StoreParams;

public class PosSaleDisplayDevice {

	private StoreParams storeParams;
	private DisplayDeviceProvider displayProvider;
	private DisplayDeviceCaps deviceCaps;
	/**
	 * Running total of the discount already shown, so that product and discount lines show only
	 * the change since the last update.
	 */
	private double lastDiscountAmount;
	private boolean isDisabled;
	/**
	 * Set only when the thank-you file exists; cleared once a thank-you message is shown.
	 */
	private boolean makeNextWelcomeMessageAThankYouInstead;
	private DecimalFormat dfDet;

	/**
	 * Constructs a new Display Device object
	 * 
	 * @param sparams The store parameters.
	 */
	public PosSaleDisplayDevice(StoreParams sparams) {
		this.storeParams = sparams;
		this.displayProvider = new DisplayDeviceProvider(this.storeParams.displayDeviceName);
		try {
			// Every later line layout depends on characterCount.
			this.deviceCaps = this.displayProvider.getDeviceCaps();
		} catch (Exception ex) {
			PosUtils.logError(ex);
			// Without readable caps, a 20-character by 2-line display is assumed.
			this.deviceCaps = new DisplayDeviceCaps();
			this.deviceCaps.characterCount = 20;
			this.deviceCaps.lineCount = 2;
		}
		
		StringBuffer sDet = new StringBuffer();
		StringBuffer sTot = new StringBuffer();
		StringBuffer sPrec = new StringBuffer();
		Gen.getCurrencyFmt(this.storeParams.conn, sTot, sDet, sPrec);
		this.dfDet = new DecimalFormat(sDet.toString());
		this.lastDiscountAmount = 0.0;
	}
	
	/**
	 * Sets the value specifying whether the display is being used or
	 * not.  Setting it to true will disable all functions.
	 * 
	 * @param value The new value for isDisabled.
	 */
	public void setIsDisabled(boolean value) {
		isDisabled = value;
	}
	
	/**
	 * Gets the value specifying whether the display is being used or
	 * not.  Returning true will disable all functions.
	 * 
	 * @return The current value for isDisabled. 
	 */
	public boolean getIsDisabled() {
		return isDisabled;
	}
	
	/**
	 * @return Whether we use the base welcome message or a thankyou from text file message.
	 */
	private Boolean useThankyouMessage() {
		File thankyouFile = new File(getThankyouFileName());
		return thankyouFile.exists();
	}
	
	/**
	 * @return The file name of the thankyou message file
	 */
	private String getThankyouFileName() {
		return "./DisplayDeviceThankyouMessage.txt";
	}
	
	/**
	 * Sets a flag that makes it so the next time the displayWelcomeMessage()
	 * function is called instead it displays the thank-you message.
	 */
	public void ambushNextWelcomeWithAThankyou() {
		// only enable if we've got a thankyou message to display.
		if (useThankyouMessage()) {
			makeNextWelcomeMessageAThankYouInstead = true;
		}
	}
	
	/**
	 * Sends a welcome message to the display device.
	 */
	public void displayWelcomeMessage() {
		if (isDisabled) {
			return;
		}
		
		if (makeNextWelcomeMessageAThankYouInstead) {
			displayThankyouMessage();
			return;
		}
		
		displayMessage(MessageFormat.format(StoreParams.res.getString("line_device_welcome_message"), this.storeParams.getStore().getName()), true);
		this.lastDiscountAmount = 0.0;
	}
	
	/**
	 * Sends a thank you message to the display device.
	 */
	public void displayThankyouMessage() {
		if (isDisabled) {
			return;
		}
		
		// The flag is cleared even if the file has gone since it was set; nothing is displayed in
		// that case.
		makeNextWelcomeMessageAThankYouInstead = false;
		
		if (useThankyouMessage()) {
			displayMessage(getThankyouMessage(), true);
		}
		
		this.lastDiscountAmount = 0.0;
	}
	
	/**
	 * @return The contents of the file at getThankyouFileName() as one whole string.
	 */
	private String getThankyouMessage() {
		try (BufferedReader reader = new BufferedReader(new FileReader(getThankyouFileName()))) {
			StringBuilder sb = new StringBuilder();
			String line = null;
			
			// File lines are joined with single spaces into one string. Any read failure yields an
			// empty message.
			while ((line = reader.readLine()) != null) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(line);
			}
			
			return sb.toString();
		} catch (Exception ex) {
			return "";
		}
	}
	
	/**
	 * Clears the display device screen.
	 */
	public void clearDisplayScreen() {
		if (isDisabled) {
			return;
		}
		
		displayMessage("", false);
		this.lastDiscountAmount = 0.0;
	}
	
	/**
	 * Sends a product description message to the display device.
	 */
	public void productChange(long skuIdx, double price, boolean quantityIncreased, double totalDiscount) {
		if (isDisabled) {
			return;
		}
		
		// The change is rounded to the store currency precision. For example, a total of 3.00
		// after 1.00 gives 2.00, shown as "-2.00".
		double calculatedDiscountChange = PosUtils.scale(totalDiscount - this.lastDiscountAmount, this.storeParams.storeCurrency.getPrecision());
		this.lastDiscountAmount = totalDiscount;
		
		String productName = getProductName(skuIdx);
		String formattedPrice = formatInCurrency(price, quantityIncreased);
		// A discount increase is shown with a leading minus sign and a decrease without one.
		String formattedDiscount = formatInCurrency(Math.abs(calculatedDiscountChange), (calculatedDiscountChange >= 0) ? false : true);
		int characterWidth = this.deviceCaps.characterCount;
		
		String productLine = mergeStrings(productName, formattedPrice, characterWidth);
		String discountLine = mergeStrings("Discount", formattedDiscount, characterWidth);
		
		// When the discount did not change, the second line is left empty.
		displayMessage(String.format("%s\r\n%s", productLine, (calculatedDiscountChange == 0.0) ? "" : discountLine), false);
	}
	
	/**
	 * Sends a line to the display device containing the latest value of the
	 * discount amount.
	 */
	public void discountChange(double newTotalDiscount) {
		if (isDisabled) {
			return;
		}
		
		double calculatedDiscountChange = PosUtils.scale(newTotalDiscount - this.lastDiscountAmount, this.storeParams.storeCurrency.getPrecision());
		this.lastDiscountAmount = newTotalDiscount;
		
		int characterWidth = this.deviceCaps.characterCount;
		String formattedDiscount = formatInCurrency(Math.abs(calculatedDiscountChange), (calculatedDiscountChange >= 0) ? false : true);
		String discountLine = mergeStrings("Discount", formattedDiscount, characterWidth);
		displayMessage(discountLine, false);
	}
	
	/**
	 * Sends the total discount and the total amount due to the display device.
	 */
	public void showPaymentTotal(double totalDiscount, double totalDue) {
		if (isDisabled) {
			return;
		}
		
		// The discount shows a minus sign when it is zero or more; the amount due shows one only
		// when it is negative.
		String formattedDiscount = formatInCurrency(Math.abs(totalDiscount), (totalDiscount >= 0) ? false : true);
		String formattedPrice = formatInCurrency(Math.abs(totalDue), (totalDue >= 0) ? true : false);
		int characterWidth = this.deviceCaps.characterCount;
		
		String discountLine = mergeStrings("Discount", formattedDiscount, characterWidth);
		String dueLine = mergeStrings("Total Due", formattedPrice, characterWidth);
		
		displayMessage(String.format("%s\r\n%s", discountLine, dueLine), false);
	}
	
	/**
	 * Resets discount calculations.
	 */
	public void ResetDiscounts() {
		// While disabled, the running discount is kept, so the next change after re-enabling is
		// measured from the older total.
		if (isDisabled) {
			return;
		}
		
		this.lastDiscountAmount = 0.0;
	}
	
	/**
	 * Displays the given message on the display device, logging any failure.
	 */
	private void displayMessage(String message, boolean scroll) {
		try {
			if (!this.displayProvider.displayMessage(message, scroll)) {
				ErrorHandler.logMessage(StoreParams.res.getString("failed_to_display"));
			}
		} catch (Exception ex) {
			ErrorHandler.logMessage(ex.getMessage());
		}
	}
	
	/**
	 * Joins the two strings with a space so that the result fits the given
	 * width, truncating or padding the left string as needed.
	 */
	private String mergeStrings(String leftString, String rightString, int characterWidth) {
		// One column is kept for the separating space. For example, width 20 with "-5.00" leaves
		// 14 columns for the left text, so the result is 20 characters wide.
		int maxLeftStringLength = characterWidth - rightString.length() - 1;
		if (maxLeftStringLength == leftString.length()) {
			
			return String.format("%s %s", leftString, rightString);
		} else if (maxLeftStringLength < leftString.length()) {
			
			// A left string longer than the space is cut, e.g. a 20-character name becomes its
			// first 14 characters.
			return String.format("%s %s", leftString.substring(0, Math.min(maxLeftStringLength, leftString.length())), rightString);
		}
		
		return String.format("%s %s", PosUtils.PadLeft(leftString, maxLeftStringLength, " "), rightString);
	}
	
	/**
	 * Formats the given price into a properly formatted string.
	 */
	private String formatInCurrency(double price, boolean quantityIncreased) {
		// Passing false puts a "-" in front of the formatted amount.
		return (quantityIncreased ? "" : "-") + dfDet.format(price);
	}
	
	/**
	 * Gets the product name specified by the given SKU Idx.
	 */
	private String getProductName(long skuIdx) {
		try {
			String retName = "";
			// Name is the style name plus the colour name, trimmed; when the style name is null
			// the style code is used.
			final String sql = "select TRIM(COALESCE(s.name || ' ' || COALESCE(c.clrname, ''), s.stylecode)) as name from style s, clr c, sku k where k.skuidx = ? and k.clridx = c.clridx and c.styleidx = s.styleidx";
			
			try (PreparedStatement stmt = this.storeParams.conn.prepareStatement(sql)) {
				stmt.setLong(1, skuIdx);

				try (ResultSet result = stmt.executeQuery()) {
					if (result.next()) {
						retName = result.getString("name");
					} else {
						// Returned as display text instead of throwing, so the sale line is still
						// shown.
						retName = "not found";
					}
				}
			}
			
			return retName;
		} catch (Exception ex) {
			PosUtils.logError(ex);
			return "error";
		}
	}
}
