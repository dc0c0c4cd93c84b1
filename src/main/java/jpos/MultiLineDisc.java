/*
 * Builds one header discount that is shared by several ticket lines. A discount setup (manual,
 * promotion or coupon, or loyalty) is parsed into threshold and rate tables and limits. A single
 * fraction, currDiscPer, is then derived from the combined gross of the covered lines, and a
 * DiscLine is attached to each line. The manual constructor filters the chosen lines, parses the
 * setup, may prompt for an override, attaches the lines and computes the fraction; reEvalDiscAmt
 * later recomputes it from discLines. setDiscDetails must run before setDiscAmt, because it fills
 * the tables, maxDisc, minPur and the final* fields that setDiscAmt reads.
 */
package jpos;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.basscom.utils.Utils;
import jpos.cardfee.CardFeeUtils;
import jpos.voucher.VoucherUtils;

/** Allow the user to place a header discount on multiple lines */
public class MultiLineDisc {
    //Promotion and coupon property on discount table
    public static final int WHOLESALE       = 557;        //Wholesale loyalty
    /**
     * Together with COUPON, compared against discount.getIdx() in setDiscDetails, isPromotion and
     * isCoupon; either value makes the discount a promotion once promoIdx is non-zero.
     */
    public static final int PROMOTION       = 720;        //Promotion
    public static final int COUPON          = 849;

    /**
     * How the final rate is read: PERCENTAGE is a fraction (0.15 means 15%), AMOUNT is currency
     * taken off the combined gross, and PRICE is a target unit price.
     */
    public enum DiscountType { PERCENTAGE, AMOUNT, PRICE }
    /** Message code for the various discounts and loyalties */
    public enum MessageCode {
        NORMAL,
        //Used for manual discounts setup based on original price
        BASED_ON_ORIG_PRICE,
        //When the total of the sale is zero, no discount can be allowed.
        TOTAL_ALREADY_ZERO,
        //For non overridable discounts - no further discounts can be allowed
        NO_FURTHER_DISCOUNTS,
        //For non overridable loyalties - other discounts better than loyalty
        OTHER_DISCOUNTS_BETTER_THAN_LOYALTY,
        //Minimum purchase amount for a line not reached.
        MINIMUM_PURCHASE_NOT_REACHED
    }

    /**
     * Always non-null here, so isLoyalty depends only on whether this object holds a loyalty; the
     * default instance makes the discount non-loyalty.
     */
    private LoyaltyDetails loyaltyDetails = new LoyaltyDetails();
    private StyleTable tblStyles;
    private Discount discount;      // might be Promotion or Discount.
    /**
     * Only DiscLines accepted by both the style and the table are kept; their parent styles supply
     * the gross in getStyleGross and the quantity in the PRICE case.
     */
    private Vector<DiscLine> discLines = new Vector<>();

    // Manual discount info.
    private Vector<PosDouble> thresholds = new Vector<>();
    /**
     * Parallel to thresholds: rates[i] and percs[i] belong to thresholds[i], added in the same
     * order by setDiscDetails; percs[i] true means rates[i] is a percent (10 means 10%), false
     * means a currency amount.
     */
    private Vector<PosDouble> rates = new Vector<>();
    private Vector<Boolean> percs = new Vector<>();
    /**
     * Added to gross before the threshold lookup in setDiscAmt.
     */
    private double  loyalHist     = 0.0;
    /**
     * Stored as a fraction scaled to 8 decimals, e.g. 0.15 for 15%.
     */
    private double  finalDiscPer  = 0.0;             // from Final line disc
    private double  finalDiscAmt  = 0.0;             // from Final line disc
    private double  finalPrice    = 0.0;             // from Final line disc
    private DiscountType    discountType  = DiscountType.PERCENTAGE; // from Final line disc
    /**
     * When true, setDiscAmt uses finalDiscPer, finalDiscAmt or finalPrice instead of the threshold
     * lookup; set by setFinalRate and by an old-format setup.
     */
    private boolean discAmtFinal  = false;           // from Final line disc
    /**
     * Percent units (20 means 20%), compared with newDiscPer*100 in setDiscAmt.
     */
    private double  maxDisc       = 0.0;             // from disc[2]
    private double  minPur        = 0.0;             // from disc[3]
    private boolean newDisc       = true;
    /**
     * The applied fraction, capped at 1.0; setDiscAmt compares against it to report whether the
     * discount changed.
     */
    private double  currDiscPer   = 0.0;

    /**
     * When true, the manual constructor asks the user for an amount before attaching lines.
     */
    private boolean overRidable   = false;           // for manual discounts
    private boolean discValid     = true;
    private String  extraMsg      = "";

    // Promotion info
    private long    promoIdx      = 0;     // Promotion Index
    /**
     * Only stored and returned through setPromoV and isPromoV.
     */
    private int   promoV        = 0;
    private String  promoName     = "";

    /**
     * Set only by the first constructor; setExtraMessage turns it into discValid and extraMsg.
     */
    private MessageCode messageCode = MessageCode.NORMAL;
    private SalesRep overrideSalesRep = null;
    private String description1 = null;
    private String description2 = null;

    private String rewardsProgramName = null;

    /** Discount from a coupon */
    private long couponIdx;
    private String couponCode;

    // for loyalty.
    public MultiLineDisc(StyleTable tblStyles, Discount pDisc, boolean newDisc, boolean bLoyalty, long promoIdx, MessageCode messageCode) {
        // Used for loyalty and promotion discounts: no lines are filtered or attached here, so
        // callers add them with addDiscLine.
        this.tblStyles = tblStyles;
        this.newDisc = newDisc;
        this.promoIdx = promoIdx;
        this.messageCode = messageCode;
        // In the loyalty case pDisc is read as the loyalty reference, and setLoyaltyDetails
        // replaces discount with the loyalty's own discount, so setDiscDetails parses that
        // discount rather than pDisc.
        if (bLoyalty) {
            setLoyaltyDetails(pDisc);
            setDiscDetails(discount);
        } else {
            setDiscDetails(pDisc);
        }
        // Runs after setDiscDetails so minPur is already known for MINIMUM_PURCHASE_NOT_REACHED;
        // it sets discValid and extraMsg from messageCode.
        setExtraMessage();
    }

    /**
     * Manual constructor: removes each line that cannot take the discount, telling the user why,
     * and then, if any remain, parses the setup, totals their gross, may prompt for an override
     * and attaches a DiscLine to each. The caller's lines vector is changed in place.
     */
    public MultiLineDisc(StyleTable tblStyles, Discount pDisc, Vector<StyleLine> lines, SalesRep overrideSalesRep) {
        this.tblStyles = tblStyles;
        this.overrideSalesRep = overrideSalesRep;
        
        // check if these items can have a disc.
        for (int i = lines.size() - 1; i >= 0; i--) {
            // The loop runs backward so that removing index i does not shift elements not yet
            // visited; the row is found by indexOf over the table model's data.
            int row = tblStyles.model.getData().indexOf(lines.elementAt(i));

            // A line missing from the table (indexOf gives -1) or past the row count is dropped
            // without a message.
            if (tblStyles.getRowCount() <= row || row < 0) {
                lines.remove(i);
                continue;
            }
            
            StyleLine style = lines.elementAt(i);

            // The first matching check wins; each one selects the row so the user sees which line
            // the message is about, then removes the line. Voucher and card-fee checks read the
            // table item at that row, the others read the line itself.
            if (VoucherUtils.isVoucher(((StyleLine) tblStyles.getItemAt(row)).getSkuidx())) {
            	tblStyles.setRowSelectionInterval(row, row);
                DlgMessage.showMessage(tblStyles.frParent, StoreParams.res.getString("disc_gv"), StoreParams.res.getString("Discount1"), 1);
                lines.remove(i);
            } else if (CardFeeUtils.isCardFee(((StyleLine) tblStyles.getItemAt(row)).getSkuidx())) {
            	tblStyles.setRowSelectionInterval(row, row);
                DlgMessage.showMessage(tblStyles.frParent, StoreParams.res.getString("disc_card_fee"), StoreParams.res.getString("Discount1"), 1);
                lines.remove(i);
            } else if (!style.isNew()) {
                tblStyles.setRowSelectionInterval(row, row);
                DlgMessage.showMessage(tblStyles.frParent, StoreParams.res.getString("oldLineDisc"), StoreParams.res.getString("Discount1"), 1);
                lines.remove(i);
            } else if (!style.allowDisc()) {
                tblStyles.setRowSelectionInterval(row, row);
                Object[] objs = {"\n"};
                DlgMessage.showMessage(tblStyles.frParent, MessageFormat.format(StoreParams.res.getString("You_can_enter_a"), objs), StoreParams.res.getString("Discount1"), 1);
                lines.remove(i);
            } else if (style.getSkuPrice().stopDiscountsMarkdown() || style.getSkuPrice().stopDiscountsClr()) {
                tblStyles.setRowSelectionInterval(row, row);
                Object[] objs = {
                                        style.stylecode +
                                        (style.clrcode.length() > 0 ? "."+style.clrcode:"") +
                                        (style.size.length() > 0 ? "."+style.size:"")};
                DlgMessage.showMessage(tblStyles.frParent, MessageFormat.format(StoreParams.res.getString("no_further_discounts_style"), objs), StoreParams.res.getString("Discount1"), 1);
                lines.remove(i);
            }
        }

        // Add any listed discounts to lines
        if (lines.size() > 0) {
            // Only parsed once at least one line survives the filter.
            setDiscDetails(pDisc);

            // amount against which to apply the rate.
            double gross = 0;
            // The base depends on the kind of discount: loyalty uses the net before loyalty,
            // promotion the net before this promotion, and a manual discount the plain gross, each
            // with argument 2.
            for (int i = 0; i < lines.size(); i++) {
                StyleLine style = lines.elementAt(i);
                if (this.isLoyalty()) {
                    gross += style.getNetBeforeLoyalty(2);
                } else if (this.isPromotion()) {
                    gross += style.getNetBeforePromotion(2, this);
                } else {
                    gross += style.getGross(2);
                }
            }
            // Computes currDiscPer from the setup alone, before any user override and before any
            // DiscLine exists.
            setDiscAmt(gross);
            if (overRidable) {
                // Pre-fills the dialog with the tier that fits gross: with thresholds 0 and 100 at
                // 5% and 10%, a gross of 150 picks index 1, so "10%" is shown.
                int rateIndex = getRateIndex(gross);
                if (rateIndex > -1) {
                    if (percs.elementAt(rateIndex)) {
                        discountType = DiscountType.PERCENTAGE;
                    }
                    else {
                        discountType = DiscountType.AMOUNT;
                    }
                    if (discountType == DiscountType.PERCENTAGE) {
                        finalDiscPer = PosUtils.scale(rates.elementAt(rateIndex).doubleValue()/100, 8); 
                    } else if (discountType == DiscountType.AMOUNT) {
                        finalDiscAmt = rates.elementAt(rateIndex).doubleValue();
                    }
                }
                // Repeats until the entry passes validation; invalid or unparsable entries reset
                // newAmt to "" to show the dialog again.
                String newAmt = "";
                while (newAmt.equals("")) {
                    // Seeded with the current default, formatted as a percent or an amount; the
                    // buffer is read back after the dialog closes as the user's entry.
                    StringBuffer amt = new StringBuffer();
                    if (discountType == DiscountType.PERCENTAGE) {
                        amt.append(new PosDouble(finalDiscPer*100).toString()+"%");
                    } else {
                        amt.append(new PosDouble(finalDiscAmt).toString());
                    }

                    DlgDiscAmt dlgAmt 
                        = new DlgDiscAmt(tblStyles.frParent, StoreParams.res.getString("Discount1"), true, amt, lines.size());
                    dlgAmt.setVisible(true);
                    newAmt = amt.toString();

                    // validate newDisc
                    try {
                        if (!newAmt.equals("")) {
                            int validAmt = 0;
                            // Entry forms: a trailing '%' is a percent that must lie between 0 and
                            // 100; one containing 'P' is a target price with its last character
                            // dropped; anything else is an amount between 0 and gross. validAmt 1
                            // means too high, 2 means price too high, -1 means negative.
                            if (newAmt.indexOf('%') > -1) {
                                if (PosUtils.doubleValFormatted(newAmt.substring(0, newAmt.length()-1)) > 100) {
                                    validAmt = 1;
                                } else if (PosUtils.doubleValFormatted(newAmt.substring(0, newAmt.length()-1)) < 0) {
                                    validAmt = -1;
                                }
                            } else if (newAmt.indexOf('P') > -1) {
                                for (StyleLine sLine : lines) {
                                    // A price entry is rejected when any line is priced below it,
                                    // e.g. lines at 20 and 8 with "10P" fail because 8 is below
                                    // 10.
                                    if (sLine.getPrice() < PosUtils.doubleValFormatted(newAmt.substring(0, newAmt.length()-1))) {
                                        validAmt = 2;
                                    }            
                                }
                            } else if (PosUtils.doubleValFormatted(newAmt) > gross) {
                                validAmt = 1;
                            } else if (PosUtils.doubleValFormatted(newAmt) < 0) {
                                validAmt = -1;
                            }

                            if (validAmt > 0) {
                                if (validAmt > 1) {
                                    DlgMessage.showMessage(tblStyles.frParent, StoreParams.res.getString("price_too_high"), StoreParams.res.getString("Discount1"), 2);
                                } else {
                                    DlgMessage.showMessage(tblStyles.frParent, StoreParams.res.getString("disc_too_high"), StoreParams.res.getString("Discount1"), 2);
                                }
                                newAmt = "";
                            } else if (validAmt < 0) {
                                DlgMessage.showMessage(tblStyles.frParent, StoreParams.res.getString("disc_too_low"), StoreParams.res.getString("Discount1"), 2);
                                newAmt = "";
                            }
                        } else {
                            // An empty entry leaves the constructor at once, so no DiscLine is
                            // added and the second setDiscAmt never runs.
                            return;
                        }
                    } catch (NumberFormatException e) {
                        // Unparsable input shows no message; the loop simply asks again.
                        newAmt = "";
                    }
                }

                // Examples: "15%" becomes fraction 0.15 as PERCENTAGE, "10P" becomes a rounded
                // price of 10, and "5" a rounded amount of 5; setFinalRate marks the rate final so
                // setDiscAmt uses it.
                if (newAmt.indexOf('%') > -1) {
                    this.setFinalRate(PosUtils.scale(PosUtils.doubleValFormatted(newAmt.substring(0,newAmt.length()-1))/100, 8), DiscountType.PERCENTAGE);
                } else if (newAmt.toString().indexOf('P') > -1) {
                    this.setFinalRate(SP.sParams.rnd(PosUtils.doubleValFormatted(newAmt.substring(0, newAmt.length()-1))), DiscountType.PRICE);
                } else {
                    this.setFinalRate(SP.sParams.rnd(PosUtils.doubleValFormatted(newAmt)), DiscountType.AMOUNT);
                }
            }
            
            // beginUpdate and endUpdate bracket the additions, and finally ensures endUpdate runs
            // even if an add throws.
            tblStyles.beginUpdate();
            try {
                for (int i = 0; i < lines.size(); i++) {
                    addDiscLine(lines.elementAt(i), -1);
                }
                // Recomputed once the lines are attached, so the PRICE case can sum quantity over
                // discLines and any override set by setFinalRate takes effect.
                setDiscAmt(gross);
            } finally {
                tblStyles.endUpdate();
            }
        }
    }

    /** Set the final discount rate */
    public void setFinalRate(double rate, DiscountType discType) {
        // Only the field matching discType is written; the other final fields keep earlier values,
        // and discountType decides which one setDiscAmt reads.
        discountType = discType;
        discAmtFinal = true;
        if (discountType == DiscountType.PERCENTAGE) {        // rate is percent
            finalDiscPer = rate;
        } else if (discountType == DiscountType.AMOUNT) {  // rate is Amount
            finalDiscAmt = rate;
        } else if (discountType == DiscountType.PRICE) {   // rate is price
            finalPrice = rate;
        }
    }

    /** Add this discount to the line */
    public boolean addDiscLine(StyleLine style, long pos_vshidx) {
        // can't do discounts on old lines.
        if (style.isNew()) {
        	
        	// These checks apply only to new lines; a line that is not new skips them and goes
        	// straight to building a DiscLine.
        	if (VoucherUtils.isVoucher(style.getSkuidx()))
        		return false;
        	
        	if (CardFeeUtils.isCardFee(style.getSkuidx()))
        		return false;
        	
            // Markdown and clearance stop flags block only manual discounts; loyalty and promotion
            // lines get through this check.
            if (isManualDiscount() && (style.getSkuPrice().stopDiscountsMarkdown() || style.getSkuPrice().stopDiscountsClr())) {
                return false;
            }
            if (this.isLoyalty()) {
                try {
                    // Counts styles matching the loyalty's restriction SQL for this style index; a
                    // count of zero excludes the line. On an SQL error the error is logged and the
                    // line is still added.
                    try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COUNT(*) " + loyaltyDetails.getRestrictSql()
                            + " AND S.STYLEIDX = " + style.getStyleidx())) {
                        if (sql.next() && sql.getInt(1) == 0) {
                            return false;
                        }
                    }
                } catch (SQLException ex) {
                    PosUtils.logError(ex);
                }
            }
        }
        DiscLine disc = new DiscLine(style, this, SP.sParams, pos_vshidx);
        // The DiscLine is attached to the style first and then to the table; it is tracked in
        // discLines only when both calls return true.
        if (style.addDisc(disc) && tblStyles.addDiscLine(disc)) {
            discLines.add(disc);
            return true;
        }
        return false;
    }

    /** Determine the discount amount applied to this style */
    private boolean setDiscAmt(double gross) {

        // amount is under the defined rate control.
        if (!this.isManualDiscount()) {
            // Loyalty and promotion discounts take finalDiscPer as-is, whatever the gross; the
            // return value reports whether currDiscPer changed.
            if (finalDiscPer != currDiscPer) {
                currDiscPer = Math.min(finalDiscPer, 1.0);
                return true;
            }
            return false;
        }

        double newDiscPer = 0.0;        // new disc percentage
        // Reset on every manual evaluation, so any message set by setExtraMessage is replaced
        // here.
        discValid = true;
        extraMsg = "";

        if (discValid) {
            // remaining purch below min purch?
            if (gross < minPur && gross > 0) {
                discValid = false;
                Object[] objs = {SP.sParams.currFormat.format(minPur)};
                extraMsg = MessageFormat.format(StoreParams.res.getString("Min_pur"), objs);
            } else {
                // Fixed rate discount
                if (discAmtFinal) {
                    newDiscPer = finalDiscPer;

                    if (discountType == DiscountType.AMOUNT) {
                        if (gross == 0) {
                            newDiscPer = 0D;
                        } else {
                            // An amount is turned into a fraction of gross: 10 off a gross of 40
                            // gives 0.25.
                            newDiscPer = PosUtils.scale(finalDiscAmt/gross, 8);
                        }
                    } else if (discountType == DiscountType.PRICE) {
                        double nQty = 0;
                        for (DiscLine line : discLines) {
                            nQty += line.getStyleParent().getQty();
                        }
                        // A target price is turned into the fraction that brings the total down to
                        // finalPrice per unit: gross 100, quantity 4 and price 20 give
                        // (100-80)/100 = 0.2.
                        newDiscPer = PosUtils.scale((gross == 0D) ?0:((gross - (finalPrice*nQty))/gross), 8);
                    }
                } else {
                    // find discount rate.
                    int rateIndex = getRateIndex(gross+loyalHist);

                    if (rateIndex > -1) {
                        if (percs.elementAt(rateIndex)) {
                            discountType = DiscountType.PERCENTAGE;
                        }
                        else {
                            discountType = DiscountType.AMOUNT;
                        }

                        if (discountType == DiscountType.PERCENTAGE) {
                            newDiscPer = PosUtils.scale(rates.elementAt(rateIndex).doubleValue()/100, 8);
                        } else if (discountType == DiscountType.AMOUNT) {
                            finalDiscAmt = rates.elementAt(rateIndex).doubleValue();
                            newDiscPer = PosUtils.scale(finalDiscAmt/gross, 8);
                        }
                    }
                }
                // disc too big?
                if (maxDisc > 0 && maxDisc < newDiscPer*100) {       // maxDisc is in %'s
                    discValid = false;
                    extraMsg = SP.sParams.currFormat.format(maxDisc) + "% " + StoreParams.res.getString("Max_disc");
                    newDiscPer = PosUtils.scale(maxDisc/100,8);    // adjust the disc percentage to the max available
                }
            }
        }

        // The cap at 1.0 means an amount larger than gross yields a 100% discount; true tells the
        // caller the applied fraction changed.
        if (newDiscPer != currDiscPer) {
            currDiscPer = Math.min(newDiscPer, 1.0);
            return true;
        }
        return false;
    }

    /** Re-evaluate the discount amount based on Styles */
    public boolean reEvalDiscAmt() {

        // Recomputes from the lines now held in discLines; the boolean says whether currDiscPer
        // changed.
        return setDiscAmt(getStyleGross());

    }

    /** Return the gross amount on this ticket for all styles with this discount applied */
    private double getStyleGross() {
        // Uses the same base selection as the manual constructor, so the discount is measured on
        // the same figures it was first computed from.
        double total = 0;

        // total of the ticket lines
        for (int i = 0; i < discLines.size(); i++) {
        	if( this.isLoyalty() ){
        		total += discLines.elementAt(i).getStyleParent().getNetBeforeLoyalty(2);
        	}
        	else if( this.isPromotion() ){
        		total += discLines.elementAt(i).getStyleParent().getNetBeforePromotion(2, this);
        	}
        	else {
                total += discLines.elementAt(i).getStyleParent().getGross(2);	
        	}
        }
        return total;
    }

    /** Get the applicable discount index based on the purchase total */
    private int getRateIndex(double gross) {
        // Picks the highest threshold not above gross; with equal thresholds the first one is kept
        // because the comparison is strict. Thresholds [0, 100, 50] with gross 75 give index 2; an
        // empty table or all thresholds above gross give -1.
        int rateIndex = -1;

        for (int i = 0; i < thresholds.size(); i++) {
            double threshold = thresholds.elementAt(i).doubleValue();
            
            // relevant threshold, can't have a higher threshold already.
            if (threshold <= gross && (rateIndex == -1 || threshold > thresholds.elementAt(rateIndex).doubleValue())) {
                rateIndex = i;
            }
        }
        return rateIndex;
    }

    /** Get the unit threshold and discount amounts associated with this discount */
    private void setDiscDetails(Discount pDisc) {
        discount = pDisc;
        String discDetails = discount.getBlobText();
        Vector<String> vToks1 = new Vector<>();
        Vector<String> vToks2 = new Vector<>();

        // Promotions
        if (discount.getIdx() == PROMOTION || discount.getIdx() == COUPON) {
            // Uses the promoIdx already in the field, which the first constructor sets before this
            // call.
            loadPromoDetails();
        }

        if (discDetails != null && !discDetails.equals("")) {
            // old style
            boolean oldDiscSetup = (discDetails.indexOf('\003') == -1);
            if (oldDiscSetup) {
                Utils.stringTokenize(discDetails, "@", vToks2);
                finalDiscPer = PosUtils.scale(PosUtils.doubleValInternal(vToks2.elementAt(1))/100,8);
                discAmtFinal = true;
            } else {
                Utils.stringTokenize(discDetails, "\003", vToks1);
                Utils.stringTokenize(vToks1.elementAt(0), "@", vToks2);
            }
            // Field [2] holds maxDisc in both formats.
            maxDisc = PosUtils.doubleValInternal(vToks2.elementAt(2)); // in Percentage, [0]-discVshIdx, [2]-maxDisc

            if (oldDiscSetup) {
                minPur = PosUtils.doubleValInternal(vToks2.elementAt(3));    // [3]-minimum Purchase
                // In the old format the discount is overridable only when its fixed percent is
                // zero.
                overRidable = (finalDiscPer == 0.0) ? true:false;
            } else {
                //in the new multi-line disc, sVS_Coupon_Disc becomes:
                //     [0]-discount voucher index,
                //     [1]-individual DiscAmt values,
                //     [2]-maximum discount (in percentage),
                //     [3]-minimum purchase (discount voucher works only if total purchase >= minimum purchase)
                //     [4]-overridable (Y/N)
                minPur = PosUtils.doubleValInternal(vToks2.elementAt(3));    // [3]-minimum Purchase
                overRidable = PosUtils.booleanVal(vToks2.elementAt(4)); //[4]-overridable (Y/N)
                // Each '@' token in the second section is one tier entry.
                StringTokenizer rateToks = new StringTokenizer(vToks1.elementAt(1), "@");
                while (rateToks.hasMoreTokens()) {
                    String thresholdRate = rateToks.nextToken();
                    // Text before the first comma is the threshold; text after the comma up to two
                    // characters before the end is the rate; the last character is the percentage
                    // flag.
                    thresholds.add(new PosDouble(PosUtils.doubleValInternal(thresholdRate.substring(0,thresholdRate.indexOf(',')))));
                    rates.add(new PosDouble(PosUtils.doubleValInternal(thresholdRate.substring(thresholdRate.indexOf(',')+1,thresholdRate.length()-2))));
                    percs.add(new Boolean(PosUtils.booleanVal(thresholdRate.substring(thresholdRate.length()-1))));
                }
            }
        } else {    // no disc assigned
            // An empty blob leaves the tier tables empty, so getRateIndex returns -1.
            finalDiscPer = 0;
            maxDisc = 0;
            minPur = 0;
        }
    }

    private void setExtraMessage() {
        // NORMAL, BASED_ON_ORIG_PRICE and any other code leave the discount valid with no message;
        // the remaining codes mark it invalid with a resource message, and
        // MINIMUM_PURCHASE_NOT_REACHED includes the parsed minPur.
        switch (messageCode) {
            case NORMAL:
                extraMsg = "";
                discValid = true;
                break;
            case BASED_ON_ORIG_PRICE:
                extraMsg = "";
                discValid = true;
                break;
            case TOTAL_ALREADY_ZERO:
                extraMsg = SP.getRS("Total_is_already_zero");
                discValid = false;
                break;
            case NO_FURTHER_DISCOUNTS:
                extraMsg = SP.getRS("no_further_discounts");
                discValid = false;
                break;
            case OTHER_DISCOUNTS_BETTER_THAN_LOYALTY:
                extraMsg = SP.getRS("Other_discounts_better_than_Loyalty");
                discValid = false;
                break;
            case MINIMUM_PURCHASE_NOT_REACHED:
                extraMsg = MessageFormat.format(StoreParams.res.getString("Min_pur"), PosDouble.valueOf(minPur));
                discValid = false;
                break;
            default:
                extraMsg = "";
                discValid = true;
        }
    }

    /** Return a vector of valid compatible loyalties for the specified loyalty */
    public static Vector<String> getCompatibles(Reference loyalty) {
    	// Builds a temporary LoyaltyDetails from the reference only to read its compatible
    	// loyalties.
    	LoyaltyDetails loyaltyDetailsTemp = new LoyaltyDetails(loyalty);
    	return loyaltyDetailsTemp.getCompatibleLoyalties();
    }

    /** Return true if there is a valid discount specified */
    public static boolean hasDisc(Reference loyalty) {
        // True only when '\003' appears after the first character, so an old-format blob or one
        // that starts with the separator returns false.
        if (loyalty != null && loyalty.getBlobText() != null && loyalty.getBlobText().indexOf('\003') > 0) {
            return true;
        }
        return false;
    }

    private void setLoyaltyDetails(Reference pLoyalty) {
    	// The discount comes from the loyalty details and replaces whatever discount was held
    	// before.
    	loyaltyDetails.setLoyaltyDetails(pLoyalty);
    	discount = loyaltyDetails.getDiscount();
    }

    /** Load Promo in the Discount instance */
    private void loadPromoDetails() {

        promoName = "";
        // promoIdx is joined into the SQL text; on any error it is logged and promoName stays "".
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT NAME FROM PROMO WHERE PROIDX = " + promoIdx)) {
            if (sql.next()) {
                promoName = sql.getString(1);
            }
        } catch (Exception e) { 
            PosUtils.logError(e);
        }
    }

    // getters

    // for multiline loyalty discounts
    public boolean isLoyalty() {
        // Depends on the loyalty held inside loyaltyDetails, not on the discount index.
        return loyaltyDetails != null && loyaltyDetails.getLoyalty() != null;
    }
    public boolean isPromotion() {
        // A non-zero promoIdx is required, so a PROMOTION or COUPON index with promoIdx 0 counts
        // as a manual discount; every coupon is also a promotion.
        return (discount != null && (discount.getIdx() == PROMOTION || discount.getIdx() == COUPON) && promoIdx != 0);
    }
    public boolean isCoupon() {
        return discount != null && discount.getIdx() == COUPON && promoIdx != 0;
    }
    public boolean isRewardsDiscount() {
        return (discount != null && discount.getIdx() == 786L && !isLoyalty());
    }
    public boolean isRewardsLoyalty() {
        // isLoyalty is checked first, so getLoyalty() is non-null when getIdx is called.
        return isLoyalty() && this.getLoyalty().getIdx() == 787L;
    }

    public boolean isManualDiscount(){
    	// A coupon counts as a promotion here, so it is not manual.
    	return !(isLoyalty() || isPromotion());
    }
    public boolean isNew() {
        return newDisc;
    }
    
    public Reference getLoyalty() {
        return loyaltyDetails.getLoyalty();
    }
    public LoyaltyDetails getLoyaltyDetails() {
    	return loyaltyDetails;
    }
    public Discount getDiscount() {
        return discount;
    }
    public Vector<DiscLine> getDiscLines() {
        return discLines;
    }
    public double getCurrDiscPer() {
        // Returned rounded to 8 decimals.
        return PosUtils.scale(currDiscPer,8);
    }
    public boolean isDiscValid() {
        return discValid;
    }
    public String getExtraMsg() {
        return extraMsg;
    }

    // setters
    public void setExtraMsg(String extraMsg) {
        this.extraMsg = extraMsg;
    }

    /** Return the PROMO.PROIDX associated with the Multi-Disc */
    public long getPromotionIdx() { return promoIdx; }
    public void setPromoV(int value) { promoV = value; }
    public int isPromoV() { return promoV; }

    /** Return the PROMO.NAME associated with the Multi-Disc */
    public String getPromotionName() { return promoName; }

    /** Return the discount's minimum purchase amount */
    public double getMinPurchase() {
        return minPur;
    }

    public SalesRep getOverrideSalesRep() {
        return overrideSalesRep;
    }

    public void setOverrideSalesRep(SalesRep overrideSalesRep) {
        this.overrideSalesRep = overrideSalesRep;
    }

    public String getDescription1() {
        return description1;
    }

    public String getDescription2() {
        return description2;
    }
    
    /** For items and EV discount description **/
    public void setDescription(String description1, String description2) {
        this.description1 = description1;
        this.description2 = description2;
    }

    public String getRewardsProgramName() {
        return rewardsProgramName;
    }

    public void setRewardsProgramName(String personRewardsProgName) {
        this.rewardsProgramName = personRewardsProgName;
    }

    public long getCouponIdx() {
        return couponIdx;
    }
    public String getCouponCode() {
        return couponCode;
    }
    public void setCoupon(long couponIdx, String couponCode) {
        this.couponIdx = couponIdx;
        this.couponCode = couponCode;
    }
}
