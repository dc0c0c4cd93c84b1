/*
 * Computes and commits sales tax for a list of style lines through the AvaTax REST client. Each
 * public call resets the shared errorMessage, validates AvaTaxSettings with checkSettings, builds
 * a client with initClient, then fills a TransactionBuilder through addCustomerDetails and
 * addAddresses before sending it. calculateTax sends a sales order without a transaction code or
 * commit and writes each line's effective tax percentage back onto the style lines. commitTax
 * sends a committed sales invoice and stores per-jurisdiction tax details in the database.
 * Failures become errorMessage through processException or processErrorMessage and are reported as
 * a false return, readable afterwards through getLastErrorMessage.
 */
package jpos.taxlookup;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StringUtils;
import jpos.StyleLine;
import jpos.logging.RollingLog;

import net.avalara.avatax.rest.client.AvaTaxClient;
import net.avalara.avatax.rest.client.AvaTaxClientException;
import net.avalara.avatax.rest.client.TransactionBuilder;
import net.avalara.avatax.rest.client.enums.DocumentType;
import net.avalara.avatax.rest.client.enums.TaxOverrideType;
import net.avalara.avatax.rest.client.enums.TransactionAddressType;
import net.avalara.avatax.rest.client.models.AvaTaxMessage;
import net.avalara.avatax.rest.client.models.ErrorDetail;
import net.avalara.avatax.rest.client.models.PingResultModel;
import net.avalara.avatax.rest.client.models.TransactionAddressModel;
import net.avalara.avatax.rest.client.models.TransactionLineDetailModel;
import net.avalara.avatax.rest.client.models.TransactionLineModel;
import net.avalara.avatax.rest.client.models.TransactionModel;

public class AvaTaxLookup implements ITaxLookup
    {
    /**
     * Customer code sent to AvaTax when the person has an empty customer code.
     */
    private final String DEFAULT_CUST_CODE = "NA";
    /**
     * Holds the outcome of the latest public call. It is reset at the start of each call, filled
     * by checkSettings, processException or processErrorMessage on failure, and read by
     * getLastErrorMessage.
     */
    private String errorMessage;

    public AvaTaxLookup()
        {
        }

    @Override
    public boolean calculateTax(Vector<StyleLine> styleLines, TaxLookupPerson person, TaxLookupDeliveryInfo deliveryInfo, boolean allowLogging)
        {
        // Logging is controlled by the caller, but checkSettings and processException log their
        // errors whatever allowLogging is.
        if (allowLogging) RollingLog.log(RollingLog.LogType.AVATAX, Level.INFO, "Calculating Tax...");

        errorMessage = null;

        AvaTaxSettings settings = new AvaTaxSettings();
        // On failure, checkSettings has already written the list of missing settings into
        // errorMessage.
        if (!checkSettings(settings)) return false;

        AvaTaxClient client = null;
        TransactionModel transaction = null;

        try
            {
            client = initClient(settings);
            }
        catch(Exception e)
            {
            processException(settings, e);

            return false;
            }

        try
            {
            // An empty customer code falls back to DEFAULT_CUST_CODE. Such a person also gets no
            // exemption details, because addCustomerDetails skips everything when the code is
            // empty.
            String customerCode = person.getCustomerCode().isEmpty() ? DEFAULT_CUST_CODE : person.getCustomerCode();

            TransactionBuilder builder = new TransactionBuilder(client, settings.getCompanyCode(), DocumentType.SalesOrder, customerCode);
            addCustomerDetails(builder, person);
            addAddresses(builder, settings, deliveryInfo);
            // Tags the document with the code of the store currently selected in SP.sParams.
            builder.getIntermediaryTransactionModel().setReportingLocationCode(SP.sParams.getStore(SP.sParams.getStoreIdx()).getCode());

            // Line numbers start at 1 and follow the vector order, so AvaTax's line number minus
            // one is the index back into styleLines.
            int lineNumber = 0;
            for (StyleLine styleLine : styleLines)
                {
                lineNumber++;
                // The amount is the net value rounded by SP.sParams.rnd, and the quantity is its
                // absolute value. For example, qty -1 at price 20 with no discount gives amount
                // -20 and quantity 1, so a return keeps its sign only in the amount.
                builder = builder.withLine(String.valueOf(lineNumber),
                                           BigDecimal.valueOf(SP.sParams.rnd((styleLine.getQty() * styleLine.getPrice()) - styleLine.getDisc())),
                                           new BigDecimal(Math.abs(styleLine.getQty())), styleLine.getExtendedTaxCode(),
                                           styleLine.getSkuCode(), styleLine.getSkuDescription());

                // A line with an override reason gets a fixed tax amount taken from its own getTax
                // value instead of a calculated one.
                if (!styleLine.getTaxOverrideReason().isEmpty())
                    {
                    builder = builder.withLineTaxOverride(TaxOverrideType.TaxAmount, styleLine.getTaxOverrideReason(), new BigDecimal(styleLine.getTax()), new Date());
                    }
                }

            // Sends the request to the service. Any client or network failure lands in the catch
            // block below.
            transaction = builder.Create(); // Calculate Tax
            logTaxResponse(transaction, allowLogging);

            // Set tax percentages for all line styles that do not have a tax override.
            for (TransactionLineModel line : transaction.getLines())
                {
                // Maps the returned line back to its style line using the numbering assigned in
                // the loop above.
                StyleLine styleLine = styleLines.elementAt(PosUtils.intVal(line.getLineNumber()) - 1);

                // Overridden lines keep their tax percentage, since their tax was fixed rather
                // than calculated.
                if (styleLine == null || !styleLine.getTaxOverrideReason().isEmpty()) continue;

                double totalTax = 0;
                double totalRate = 0;
                // Sums the jurisdiction rates as fractions. The sum is used only when the line's
                // net amount is zero.
                for (TransactionLineDetailModel detail : line.getDetails())
                    totalRate += detail.getRate().doubleValue();

                totalTax = line.getTaxCalculated().doubleValue();
                double netWithoutTax = SP.sParams.rnd((styleLine.getQty() * styleLine.getPrice()) - styleLine.getDisc());

                // With a zero net amount the percentage cannot be derived from tax over net, so
                // the summed rate is used instead; a total rate of 0.075 becomes 7.5.
                if (netWithoutTax == 0)
                    {
                    styleLine.setExtTaxPer(Math.abs(totalRate * 100));
                    }
                else
                    {
                    // Derives the effective percentage from the calculated tax. For example, qty 2
                    // at price 10 with no discount gives a net of 20, and tax 1.5 gives abs(1.5 /
                    // 20 * 100) = 7.5.
                    styleLine.setExtTaxPer(Math.abs((totalTax / netWithoutTax) * 100));
                    }
                }

            // Clears any text left by checkSettings, which sets errorMessage to an empty string
            // even when it succeeds.
            errorMessage = null;

            return true;
            }
        catch (Exception e)
            {
            processException(settings, e);

            return false;
            }
        }

    @Override
    public boolean commitTax(String transactionNumber, boolean isLBSOComplete, String taxOverrideReason, String salesRep, Vector<StyleLine> styleLines,
                             TaxLookupPerson person, TaxLookupDeliveryInfo deliveryInfo, boolean allowLogging)
        {
        if (allowLogging) RollingLog.log(RollingLog.LogType.AVATAX, Level.INFO, "Committing Tax for transaction..." + transactionNumber);

        errorMessage = null;

        AvaTaxSettings settings = new AvaTaxSettings();
        if (!checkSettings(settings)) return false;

        AvaTaxClient client = null;
        TransactionModel transaction = null;

        try
            {
            client = initClient(settings);
            }
        catch(Exception e)
            {
            processException(settings, e);

            return false;
            }

        try
            {
            String customerCode = person.getCustomerCode().isEmpty() ? DEFAULT_CUST_CODE : person.getCustomerCode();

            // Unlike calculateTax, this sends a sales invoice under the POS transaction number and
            // asks the service to commit it.
            TransactionBuilder builder = new TransactionBuilder(client, settings.getCompanyCode(), DocumentType.SalesInvoice, customerCode)
                    .withTransactionCode(transactionNumber).withCommit();

            addCustomerDetails(builder, person);
            addAddresses(builder, settings, deliveryInfo);
            // The salesperson, the machine name as the POS lane and the store code are sent only
            // on commit; calculateTax sends only the store code.
            builder.getIntermediaryTransactionModel().setSalespersonCode(salesRep);
            builder.getIntermediaryTransactionModel().setPosLaneCode(settings.getMachineName());
            builder.getIntermediaryTransactionModel().setReportingLocationCode(SP.sParams.getStore(SP.sParams.getStoreIdx()).getCode());

            int lineNumber = 0;
            // Maps each AvaTax line number to the style line's getVshidx value, so saveTaxResponse
            // can key its detail rows.
            Map<Integer, Long> lines = new HashMap();
            for (StyleLine styleLine : styleLines)
                {
                lineNumber++;
                lines.put(lineNumber, styleLine.getVshidx());

                double requiredQty = 0.0;
                // When a layby or special order is completed, existing lines report the quantity
                // backed up before saving. New lines, and every other case, use the current
                // quantity. The amount below is still built from the current quantity.
                if(isLBSOComplete && !styleLine.isNew()){
                    requiredQty = styleLine.getBackedUpQtyBeforeSave();
                }
                else{
                    requiredQty = styleLine.getQty();
                }

                builder = builder.withLine(String.valueOf(lineNumber),
                                           BigDecimal.valueOf(SP.sParams.rnd((styleLine.getQty() * styleLine.getPrice()) - styleLine.getDisc())),
                                           new BigDecimal(Math.abs(requiredQty)), styleLine.getExtendedTaxCode(),
                                           styleLine.getSkuCode(), styleLine.getSkuDescription());

                String overrideReason = null;
                // A transaction-wide override reason takes precedence over each line's own reason
                // and applies to every line.
                if(!taxOverrideReason.isEmpty()){
                    overrideReason = taxOverrideReason;
                }
                else{
                    overrideReason = styleLine.getTaxOverrideReason();
                }

                if(!overrideReason.isEmpty())
                    {
                    double overrideTaxAmt = 0.0;
                    // On completion, the override amount comes from the line's old layby tax
                    // instead of its current tax.
                    if(isLBSOComplete){
                        overrideTaxAmt = styleLine.getTaxfForOldLayBy();
                    }
                    else{
                        overrideTaxAmt = styleLine.getTax();
                    }

                    // Each override is dated with the current time.
                    builder = builder.withLineTaxOverride(TaxOverrideType.TaxAmount, overrideReason, new BigDecimal(overrideTaxAmt), new Date());
                    }
                }

            transaction = builder.Create(); // Commit Sales Invoice
            logTaxResponse(transaction, allowLogging);
            // Rows are saved only after a successful Create. Row-level insert failures are logged
            // inside saveTaxResponse and do not change the true result.
            saveTaxResponse(transaction, lines);

            errorMessage = null;
            return true;
            }
        catch (Exception e)
            {
            processException(settings, e);
            return false;
            }
        }

    @Override
    public String getLastErrorMessage()
        {
        // Returns an empty string when no error has been recorded.
        return StringUtils.nullToEmpty(errorMessage);
        }

    @Override
    public boolean testConnection(boolean allowLogging)
        {
        if (allowLogging) RollingLog.log(RollingLog.LogType.AVATAX, Level.INFO, "Testing Connection...");

        errorMessage = null;

        AvaTaxSettings settings = new AvaTaxSettings();
        if (!checkSettings(settings)) return false;

        AvaTaxClient client = null;

        try
            {
            client = initClient(settings);

            // An unauthenticated ping is reported with its own message rather than through
            // processException.
            PingResultModel ping = client.ping(); // Ping Connection
            if (!ping.getAuthenticated())
                {
                errorMessage = "Could not authenticate credentials";
                return false;
                }
            }
        catch (Exception e)
            {
            processException(settings, e);
            return false;
            }

        TransactionModel transaction = null;

        try
            {
            // Builds a single-line sample document at the store address, with amount 100 and
            // quantity 1, to prove that tax can actually be calculated and not only that the
            // connection authenticates.
            TransactionBuilder builder = new TransactionBuilder(client, settings.getCompanyCode(), DocumentType.SalesOrder, "TEST_CUSTOMER")
                    .withAddress(TransactionAddressType.SingleLocation, settings.getStoreLocation().getAddressLine1(), settings.getStoreLocation().getAddressLine2(),
                                 null, settings.getStoreLocation().getCity(), settings.getStoreLocation().getState(), settings.getStoreLocation().getPostcode(), settings.getStoreLocation().getCountry())
                    .withLine(new BigDecimal(100.00), new BigDecimal(1), "P0000000");

            builder.getIntermediaryTransactionModel().setReportingLocationCode(SP.sParams.getStore(SP.sParams.getStoreIdx()).getCode());
            transaction = builder.Create(); // Calculate Tax

            // Any message returned with the transaction counts as a failed test, even when Create
            // did not throw.
            if (transaction != null && transaction.getMessages() != null && transaction.getMessages().size() > 0)
                {
                processErrorMessage(settings, transaction.getMessages());

                return false;
                }
            return true;
            }
        catch(Exception e)
            {
            processException(settings, e);
            return false;
            }
        }

    @Override
    public TaxMenu getMenu(PosFrame parent)
        {
        return new AvaTaxMenu(parent);
        }

    private AvaTaxClient initClient(AvaTaxSettings settings) throws Exception
        {
        // Combines the application identity and the endpoint with the account and license
        // credentials. The constructor and withSecurity throw into the caller's catch block.
        return new AvaTaxClient(settings.getAppName(), settings.getAppVersion(), settings.getMachineName(), settings.getRemoteUrl())
                        .withSecurity(settings.getAccount(), settings.getLicense());
        }

    /**
     * Exemption details are sent only for a person with a customer code. The usage type and
     * certificate number are each added only when they are non-empty.
     */
    private void addCustomerDetails(TransactionBuilder builder, TaxLookupPerson person)
        {
        if (!person.getCustomerCode().isEmpty())
            {
            if (!person.getAvaTaxExemptCode().isEmpty())
                {
                // Reassigning the parameter does not reach the caller, so the caller sees these
                // additions only through changes made to the builder object itself.
                builder = builder.withCustomerUsageType(person.getAvaTaxExemptCode());
                }

            if (!person.getTaxExemptCertificate().isEmpty())
                {
                builder = builder.withExemptionNo(person.getTaxExemptCertificate());
                }
            }
        }

    private void addAddresses(TransactionBuilder builder, AvaTaxSettings settings, TaxLookupDeliveryInfo deliveryInfo)
        {
        // A complete, loaded delivery address produces a ship-from and ship-to pair. Otherwise the
        // store address is used as a single location, so the sale is taxed where the store is.
        if(deliveryInfo != null && deliveryInfo.isDeliveryAddressLoaded() && deliveryInfo.isDeliveryAddressComplete()){
            builder = builder.withAddress(TransactionAddressType.ShipFrom, settings.getStoreLocation().getAddressLine1(), settings.getStoreLocation().getAddressLine2(),
                            null, settings.getStoreLocation().getCity(), settings.getStoreLocation().getState(), settings.getStoreLocation().getPostcode(), settings.getStoreLocation().getCountry());
            builder = builder.withAddress(TransactionAddressType.ShipTo, deliveryInfo.getAddressLine1(), deliveryInfo.getAddressLine2(), null, deliveryInfo.getCity(), deliveryInfo.getState(),
                            deliveryInfo.getPostcode(), deliveryInfo.getCountry().getCode());
        }
        else{
            builder = builder.withAddress(TransactionAddressType.SingleLocation, settings.getStoreLocation().getAddressLine1(), settings.getStoreLocation().getAddressLine2(),
                            null, settings.getStoreLocation().getCity(), settings.getStoreLocation().getState(), settings.getStoreLocation().getPostcode(), settings.getStoreLocation().getCountry());
        }
        }

    /**
     * Collects one localized line for each missing account, license, company code or remote URL,
     * so the user sees every missing setting at once. A null value counts as missing.
     */
    private boolean checkSettings(AvaTaxSettings settings)
        {
        errorMessage = "";
        if (StringUtils.nullToEmpty(settings.getAccount()).isEmpty())
            errorMessage += SP.getRS("AvaTax_Account_Missing") + "\n";

        if (StringUtils.nullToEmpty(settings.getLicense()).isEmpty())
            errorMessage += SP.getRS("AvaTax_License_Missing") + "\n";

        if (StringUtils.nullToEmpty(settings.getCompanyCode()).isEmpty())
            errorMessage += SP.getRS("AvaTax_Company_Code_Missing") + "\n";

        if (StringUtils.nullToEmpty(settings.getRemoteUrl()).isEmpty())
            errorMessage += SP.getRS("AvaTax_Remote_URL_Missing") + "\n";

        if (errorMessage.length() > 0)
            {
            RollingLog.log(RollingLog.LogType.AVATAX, Level.SEVERE, errorMessage);
            return false;
            }

        return true;
        }

    private void logTaxResponse(TransactionModel transaction, boolean allowLogging)
        {
        // All logging below happens only when the caller allows it.
        if(!allowLogging) return;

        StringBuffer log = new StringBuffer();
        log.append("\nTransaction Status: " + transaction.getStatus().toString());
        log.append("\nCode: " + transaction.getCode());
        log.append("\nId: " + transaction.getId());
        log.append("\nTotal Amount: " + transaction.getTotalAmount().toString());
        log.append("\nTotal Tax Calculated Amount: " + transaction.getTotalTaxCalculated().toString());
        log.append("\nTotalTax: " + transaction.getTotalTax().toString());

        for (TransactionAddressModel address : transaction.getAddresses())
            {
            // Identify address from or to
            String addressType = "Unknown";
            // Addresses are labelled From or To by comparing their ids with the transaction's
            // origin and destination ids. Any other address stays Unknown.
            if (address.getId().equals(transaction.getOriginAddressId()))
                {
                addressType = "From";
                }
            else if (address.getId().equals(transaction.getDestinationAddressId()))
                {
                addressType = "To";
                }

            log.append("\n" + addressType + " Adrs1: " + address.getLine1() + ", Adrs2: " + address.getLine2() + ", City: " +
                     address.getCity() + ", Region: " + address.getRegion() + ", Postcode: " + address.getPostalCode() + ", Country: " +
                     address.getCountry());
            }

        // Loop over each line in the transaction model
        for (TransactionLineModel line : transaction.getLines())
            {
            log.append("\n         Line: " + line.getLineNumber()+ ", Style: "+ line.getItemCode()+ ", Descript: "+ line.getDescription()+
                   ", TaxCode: "+line.getTaxCode()+", Tax: " + line.getTax());

            // Loop over each line item detail for tax amount and rates
            for (TransactionLineDetailModel detail : line.getDetails())
                {
                log.append("\n          JurisType: " + detail.getJurisType() + " | Region: " + detail.getRegion() + " | Rate: "
                             + detail.getRate()  + " | TaxableAmount: " + detail.getTaxableAmount() + " | Tax: " + detail.getTax() +
                             " | JuriName: " + detail.getJurisName() + " | JurisCode: "+detail.getJurisCode()+ " | TaxName: " + detail.getTaxName());
                }
            }

        RollingLog.log(RollingLog.LogType.AVATAX, Level.INFO, log.toString());
        }

    /**
     * Inserts one row per jurisdiction detail of each returned line, using the map built in
     * commitTax to turn the AvaTax line number into the stored key.
     */
    private void saveTaxResponse(TransactionModel transaction, Map<Integer, Long> linesNumAndVshidxs)
        {
        // Loop over each line in the transaction model
        for (TransactionLineModel line : transaction.getLines())
            {
            // Loop over each line item detail for tax amount and rates
            for (TransactionLineDetailModel detail : line.getDetails())
                {
                // The value parsed here is the AvaTax line number. The real key comes from the map
                // lookup below.
                Integer vshidx = Integer.parseInt(line.getLineNumber());
                if (vshidx == -1)
                    continue;

                try
                    {
                    // The statement is closed after each row by try-with-resources.
                    try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("INSERT INTO AVATAX_SALE_ITEMS_DET(ADIDX, VSHIDX, EXEMPT_AMT, TAXABLE_AMT, TAX_NAME, TAX, JURIS_TYPE, JURIS_RATE, JURIS_REGION, JURIS_CODE, JURIS_NAME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "))
                        {
                        // Each row takes a fresh key from the sequence.
                        long avataxDetIdx = SP.sParams.nextVal("XAVATAX_SALE_ITEMS_DET");
                        stmt.setLong(1, avataxDetIdx);
                        stmt.setLong(2, linesNumAndVshidxs.get(vshidx));
                        stmt.setBigDecimal(3, detail.getExemptAmount());
                        stmt.setBigDecimal(4, detail.getTaxableAmount());
                        stmt.setString(5, detail.getTaxName());
                        stmt.setBigDecimal(6, detail.getTax());
                        // The jurisdiction type is stored as its enum ordinal, so the stored
                        // numbers depend on the order of the enum constants.
                        stmt.setInt(7, detail.getJurisType().ordinal());
                        stmt.setBigDecimal(8, detail.getRate());
                        stmt.setString(9, detail.getRegion());
                        stmt.setString(10, detail.getJurisCode());
                        stmt.setString(11, detail.getJurisName());

                        stmt.executeUpdate();
                        }
                    }
                catch(Exception e)
                    {
                    // A failed insert is logged and the loop moves on, so one bad detail does not
                    // stop the remaining rows.
                    PosUtils.logError(e);
                    }
                }
            }
        }

    /**
     * Builds two texts: errorMessage, which the user sees, and logError, which carries every
     * summary plus its details for the log.
     */
    private void processErrorMessage(AvaTaxSettings settings, ArrayList<AvaTaxMessage> messages)
        {
        errorMessage = SP.getRS("AvaTax_Exception");

        String logError = errorMessage;
        for (AvaTaxMessage message : messages)
            {
            String messageSummary = message.getSummary();
            // A summary mentioning a nested exception is shown to the user as the communication
            // error with the remote URL instead of the raw text.
            if (messageSummary.toLowerCase().contains("nested exception"))
                errorMessage += "\n" + MessageFormat.format(SP.getRS("AvaTax_Online_Communication_Error"), settings.getRemoteUrl(), "\n");
            else
                errorMessage += "\n" + messageSummary;

            logError += "\n" + messageSummary + "\n" + message.getDetails();
            }

        RollingLog.log(RollingLog.LogType.AVATAX, Level.SEVERE, logError);
        }

    private void processException(AvaTaxSettings settings, Exception e)
        {
        // a connection that failed (IOException: refused, unknown host, timed out) is a communication error
        if (e instanceof java.io.IOException || String.valueOf(e.getMessage()).contains("java.net.") || String.valueOf(e.getMessage()).contains("404") || String.valueOf(e.getMessage()).toLowerCase().contains("nested exception"))
            {
            // The format receives the remote URL and a line break as its two arguments.
            errorMessage = MessageFormat.format(SP.getRS("AvaTax_Online_Communication_Error"), settings.getRemoteUrl(), "\n");
            }
        else if (e instanceof AvaTaxClientException)
            {
            // Uses the structured error result: the main message followed by one line per detail
            // description.
            errorMessage = SP.getRS("AvaTax_Exception") + "\n" + ((AvaTaxClientException)e).getErrorResult().getError().getMessage();

            ArrayList<ErrorDetail> details = ((AvaTaxClientException)e).getErrorResult().getError().getDetails();
            if (details != null && details.size() > 0)
            {
                for (ErrorDetail detail : details)
                {
                    errorMessage += "\n" + detail.getDescription();
                }
            }
        }
        else
            {
            // Any other exception shows its raw message under the generic AvaTax heading.
            errorMessage = SP.getRS("AvaTax_Exception") + "\n" + e.getMessage();
            }

        // Logs the final user text together with the exception.
        RollingLog.log(RollingLog.LogType.AVATAX, errorMessage, e);
        }
    }
