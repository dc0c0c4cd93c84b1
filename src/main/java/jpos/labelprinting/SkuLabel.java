/*
 * Builds and sends one printer label for a single SKU, filling a label template with the SKU's
 * codes, names, barcode, prices and an optional logo image. Price data and the logo are loaded
 * lazily: the first call to writeLabelToFile, any price getter or setter, or getLabelLogoImage
 * triggers loadDetails, which reads prices for priceDate through SkuPrice and tries to read the
 * logo file. writeLabelToFile then picks the template, resolves any month-based low-price tokens
 * against the same SkuPrice, adds every substitution to a LabelWriter and sends the label for the
 * print quantity.
 */
package jpos.labelprinting;

import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.PosDateFormatter;
import jpos.PosDouble;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.SkuPrice;

public class SkuLabel extends PrinterLabel {
    private long skuidx;
    private String styleCode;
    private String colourCode;
    private String colourName;
    private String sizeValue;
    private String styleName;
    private String defaultBarcode;
    /**
     * Holds one resolved low-price token, named exactly as the template wrote it, for example
     * "3_MONTH_LOW_PRICE", with its price; writeLabelToFile adds each pair as its own
     * substitution.
     */
    private class NameValuePair {
        private String name;
        private double value;
        public NameValuePair(String name, double value){
            this.name = name;
            this.value = value;
        }
        public String getName() {
            return name;
        }
        public double getValue() {
            return value;
        }
    }
    private double origPrice = 0;
    private double price = 0;
    /**
     * Gains at most one entry per distinct token name, compared ignoring case, and is never
     * cleared, so a later print reuses values already computed.
     */
    private Vector<NameValuePair> lowPriceValues = new Vector<NameValuePair>();
    private double previousPrice = 0;
    private PcxImage labelLogoImage;
    private Timestamp priceDate;

    /**
     * Set only by loadDetails; the setters check it first so a later lazy load cannot overwrite a
     * value set by hand.
     */
    private boolean detailsLoaded = false;

    private SkuPrice skuPrice;

    public SkuLabel(long skuidx, String styleCode, String colourCode, String colourName, String sizeValue, String styleName, String defaultBarcode, Timestamp priceDate){
        super();
        this.skuidx = skuidx;
        this.styleCode = styleCode;
        this.colourCode = colourCode;
        this.colourName = colourName;
        this.sizeValue = sizeValue;
        this.styleName = styleName;
        this.defaultBarcode = defaultBarcode;
        this.priceDate = priceDate;
    }

    @Override
    public boolean writeLabelToFile(){
        if(!detailsLoaded) loadDetails();

        // The template is chosen by whether the SKU is reduced, e.g. price 20.00 with origPrice
        // 25.00 passes true; equal prices pass false.
        String template = getLabelFormat().getTemplate(price < origPrice);
        // Must run before the writer is filled, because the low-price pairs it adds are written
        // out further down.
        loadTemplateSpecificDetails(template);

        LabelWriter writer = new LabelWriter(template);
        writer.setEscapeStrings(SP.sParams.getEscapeLabelPrintStrings());

        //generic substitutions
        writer.addValue("BARCODE", defaultBarcode);
        if(defaultBarcode.equals("")){
            writer.addValue("EAN13_NO_CHECKDIGIT", "");
            writer.addValue("EAN13_CHECK_DIGIT", "");
        } else {
            // For a 13-digit barcode such as "5012345678900" this yields "501234567890" and check
            // digit "0"; a barcode shorter than 12 characters is used whole, and its last
            // character still becomes the check digit.
            writer.addValue("EAN13_NO_CHECKDIGIT", defaultBarcode.substring(0, Math.min(12, defaultBarcode.length())));
            writer.addValue("EAN13_CHECK_DIGIT", defaultBarcode.substring(defaultBarcode.length() - 1));
        }
        writer.addValue("STYLE_CODE", styleCode);
        writer.addValue("STYLE_NAME", styleName);
        writer.addValue("COLOUR_CODE", colourCode);
        writer.addValue("COLOUR_NAME", colourName);
        writer.addValue("SIZE_VALUE", sizeValue);
        writer.addValue("PRICE", PosDouble.valueOf(price).toString());
        PosDateFormatter tdf = new PosDateFormatter(priceDate);
        tdf.setFormat(3, 0);
        writer.addValue("PRICE_DATE", tdf.toString());
        writer.addValue("ORIG_PRICE", PosDouble.valueOf(origPrice).toString());
        writer.addValue("PREVIOUS_PRICE", PosDouble.valueOf(previousPrice).toString());
        //write out low price details
        for(NameValuePair low: lowPriceValues){
            writer.addValue(low.getName(), PosDouble.valueOf(low.getValue()).toString());
        }
        //if an image is needed
        if(this.labelLogoImage != null){
            writer.addValue("IMAGE_WIDTH", String.valueOf(labelLogoImage.getWidth()));
            writer.addValue("IMAGE_HEIGHT", String.valueOf(labelLogoImage.getHeight()));
            //number of bytes per image line
            writer.addValue("IMAGE_LINE", String.valueOf(labelLogoImage.getTotalBytesPerLine()));
            writer.addValue("IMAGE_SIZE", String.valueOf(labelLogoImage.getTotalByteCount()));
            writer.addValue("IMAGE_DATA", String.valueOf(PcxImage.getByteArrayAsHexString(labelLogoImage.getImageData())));
        }

        return writer.sendLabelToDestination(getPrintQuantity());
    }

    public long getSkuidx() {
        return skuidx;
    }
    public String getStyleCode() {
        return styleCode;
    }
    public String getColourCode() {
        return colourCode;
    }
    public String getColourName() {
        return colourName;
    }
    public String getSizeValue() {
        return sizeValue;
    }
    public String getStyleName() {
        return styleName;
    }
    public String getDefaultBarcode() { return defaultBarcode; }
    public double getOrigPrice() {
        if(!detailsLoaded) loadDetails();
        return origPrice;
    }
    /**
     * Loading first matters: without it the next getter would call loadDetails and replace this
     * value with the stored one.
     */
    public void setOrigPrice(double origPrice) {
        if(!detailsLoaded) loadDetails();
        this.origPrice = origPrice;
    }
    public double getPrice() {
        if(!detailsLoaded) loadDetails();
        return price;
    }
    public void setPrice(double price) {
        if(!detailsLoaded) loadDetails();
        this.price = price;
    }
    public double getPreviousPrice() {
        if(!detailsLoaded) loadDetails();
        return previousPrice;
    }
    public void setPreviousPrice(double previousPrice) {
        if(!detailsLoaded) loadDetails();
        this.previousPrice = previousPrice;
    }
    public PcxImage getLabelLogoImage() {
        if(!detailsLoaded) loadDetails();
        return labelLogoImage;
    }

    @Override
    public boolean isCounted(){
        return true;
    }

    /**
     * Reloads unconditionally, so calling it directly discards any prices set through the setters
     * and re-reads the logo.
     */
    public void loadDetails(){
        skuPrice = new SkuPrice(this.skuidx);
        this.price = skuPrice.getPrice(this.priceDate);
        this.origPrice = skuPrice.getOrigPrice();
        this.previousPrice = skuPrice.getPreviousPrice(this.priceDate);
        this.loadLabelImage(SP.sParams.imagepath + Settings.getLabelLogoImage());
        detailsLoaded = true;
    }

    /**
     * Load all template specific details that need to be calculated
     * @param template
     */
    private void loadTemplateSpecificDetails(String template){
        if(!detailsLoaded) loadDetails();

        //{<n>_MONTH_LOW_PRICE} gives the lowest price for the sku between n months before the price date and the price date

        Calendar cal = Calendar.getInstance();
        // Group 1 is the whole token name and group 2 the month count, e.g. "{6_MONTH_LOW_PRICE}"
        // gives "6_MONTH_LOW_PRICE" and "6".
        Matcher matcher = Pattern.compile("\\{(([0-9]+)_MONTH_LOW_PRICE)\\}", Pattern.CASE_INSENSITIVE).matcher(template);
        while(matcher.find()){
            boolean keyExists = false;
            for(NameValuePair pair: lowPriceValues){
                if(pair.getName().equalsIgnoreCase(matcher.group(1))){
                    keyExists = true;
                    break;
                }
            }

            if(!keyExists){
                //Get the date for how many months before
                cal.setTime(this.priceDate);
                // With a price date of 15 March and n = 3 the range starts on 15 December of the
                // previous year; the range always ends at priceDate.
                cal.add(Calendar.MONTH, -1 * Integer.parseInt(matcher.group(2)));
                //add the value to lowPriceValues
                lowPriceValues.add(new NameValuePair(matcher.group(1), this.skuPrice.getLowestPriceBetween(new Timestamp(cal.getTimeInMillis()), this.priceDate, true)));
            }
        }
    }

    /**
     * A missing file is silent and leaves labelLogoImage as it was, so labels print without a
     * logo; any other failure is logged and likewise leaves it unchanged.
     */
    private void loadLabelImage(String labelLogoImageFileName){
        try {
            this.labelLogoImage = new PcxImage(labelLogoImageFileName);
        } catch (FileNotFoundException e) {
            //file doesn't exist, no image will be included
            return;
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }
}
