/*
 * Abstract base for freight despatchers that builds timestamped PDF paths in the delivery label
 * directory and prints or reprints the documents for an order. printLabels opens the last
 * generated label, consignment and invoice paths held in fields. reprintLabels instead opens every
 * file in the directory that belongs to the order. Both methods collect provider error text in
 * printError, which getPrintError exposes after a false return. A manual-mode flag decides whether
 * a booking summary is shown, and subclasses supply the title, button text, despatch request and
 * credential check.
 */
package jpos.custorder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import jpos.SP;
import jpos.StringUtils;

public abstract class Despatcher implements IDespatcher {

	/**
	 * Reset to null at the start of each print call, then filled with error text from the printer
	 * provider: newline-joined in printLabels, only the first failure in reprintLabels.
	 */
	protected String printError;
    protected boolean manualMode = false;

    /**
     * Paths read by printLabels; they start as empty strings rather than null.
     */
    protected String lastGeneratedLabelFilename = "";
    protected String lastGeneratedConsignmentFilename = "";
    protected String lastGeneratedInvoiceFilename = "";
	/**
	 * Builds <labelDir>/<orderNumber>_labels_<epoch millis>.pdf, so order 1234 at millis 5000
	 * gives 1234_labels_5000.pdf; the "_" after the order number is what reprintLabels matches on.
	 */
	protected String generateLabelsFilename(DespatchInfo despatchInfo) {
		return SP.sParams.getDeliveryLabelDirectory() + File.separator + despatchInfo.getOrderNumber() + "_labels_" + new Date().getTime() + ".pdf";
	}
	
	protected String generateConsignmentFilename(DespatchInfo despatchInfo) {
		return SP.sParams.getDeliveryLabelDirectory() + File.separator + despatchInfo.getOrderNumber() + "_consignment_" + new Date().getTime() + ".pdf";
	}
	protected String generateInvoiceFilename(DespatchInfo despatchInfo) {
		return SP.sParams.getDeliveryLabelDirectory() + File.separator + despatchInfo.getOrderNumber() + "_invoice_" + new Date().getTime() + ".pdf";
	}
	
	@Override
	public String getBookingSummary(DespatchInfo despatchInfo) {
		// Falls back to a localized notice when the freight system gave no connote, so that slot
		// of the summary is never blank.
		String connote = despatchInfo.getConnoteNumber();
		if (StringUtils.isNullOrEmpty(connote))
			connote = SP.getRS("No_Consignment_Note_number_was_returned_by_the_freight_system");
		
		// The resource string has three placeholders, filled in order by connote, carrier name and
		// ready date-time.
		return SP.getRS("Connote_Number_X_Carrier_Y_ReadyDateTime_Z",
				connote, despatchInfo.getCarrierName(), despatchInfo.getReadyDateTime());
	}

	@Override
	public boolean printLabels(DespatchInfo despatchInfo) {
		printError = null;
		try {
			// The label is always opened; a non-empty returned string counts as a failure but does
			// not stop the consignment and invoice attempts.
			String labelError = SP.sParams.PrinterProvider.openDocument(lastGeneratedLabelFilename);
			if (!StringUtils.isNullOrEmpty(labelError))
				printError = labelError;
			
			if(lastGeneratedConsignmentFilename != null) {
				String consignError = SP.sParams.PrinterProvider.openDocument(lastGeneratedConsignmentFilename);
				if (!StringUtils.isNullOrEmpty(consignError))
					printError = StringUtils.isNullOrEmpty(printError) ? consignError : printError + "\n" + consignError;
			}
			
			// The invoice is only printed when destination and origin countries differ and an
			// invoice path has been recorded; a null destination country throws, and the catch
			// below turns that into false.
			if ((!despatchInfo.getCountry().equals(despatchInfo.getCountryOfOrigin()) && !lastGeneratedInvoiceFilename.isEmpty())) {
				String invoiceError = SP.sParams.PrinterProvider.openDocument(lastGeneratedInvoiceFilename);
				if (!StringUtils.isNullOrEmpty(invoiceError))
					printError = StringUtils.isNullOrEmpty(printError) ? invoiceError : printError + "\n" + invoiceError;
			}
		} catch (Exception e) {
			// printError keeps whatever was collected before the exception, possibly null, so
			// getPrintError may not describe this failure.
			e.printStackTrace();
			return false;
		}
		if (StringUtils.isNullOrEmpty(printError))
			return true;
		else
			return false;
	}

	@Override
	public boolean reprintLabels(DespatchInfo despatchInfo) {
		printError = null;
		try {
			// Final so the anonymous filter below can capture it.
			final String orderNumber = despatchInfo.getOrderNumber();
			
			File dir = new File(SP.sParams.getDeliveryLabelDirectory());
			// Matches every file whose name starts with the order number plus "_", so labels,
			// consignments and invoices from all earlier bookings are reprinted; order "12"
			// matches 12_labels_5.pdf but not 123_labels_5.pdf.
			File[] foundFiles = dir.listFiles(new FilenameFilter() {
			    public boolean accept(File dir, String name) {
			        return name.startsWith(orderNumber + "_");
			    }
			});
			if (foundFiles.length == 0) {
				// An empty match fails with a localized message; the two arguments insert line
				// breaks into it.
				printError = SP.getRS("No_labels_to_reprint", "\n", "\n");
				return false;
			}
			// Stops at the first document that returns an error, so later files are not opened and
			// printError holds only that error.
			for (File file : foundFiles) {
				printError = SP.sParams.PrinterProvider.openDocument(file.getAbsolutePath());
				if (!StringUtils.isNullOrEmpty(printError))
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (StringUtils.isNullOrEmpty(printError))
			return true;
		else
			return false;
	}

	@Override
	public String getPrintError() {
		return printError;
	}

	@Override
	public boolean showBookingSummary() {
		// The summary is suppressed in manual mode.
		return !isManualMode();
	}

	@Override
	public boolean allowManualOverride() {
		return true;
	}

	@Override
	public void setManualMode(boolean manualMode) {
		this.manualMode = manualMode;
	}
	
	@Override
	public boolean isManualMode() {
		return manualMode;
	}
	
	@Override
	abstract public String getDespatcherTitle();
	
	@Override
	abstract public String getSwitchModeButtonText();
	
	@Override
	abstract public boolean requestDespatch(DespatchInfo despatchInfo);
	
	@Override
	abstract public boolean hasCredentials();
	
}
