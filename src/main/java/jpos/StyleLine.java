/*
 * Represents one item line of a transaction: it is built from the product tables by sku index or
 * barcode, priced through SkuPrice, and then edited, totalled, shown in tables and written to the
 * database. The constructors set sParams before calling load, because every database query and
 * online lookup here goes through it. Gross, discounts, net and tax are worked out on each call
 * from the price, a chosen quantity and the discount lines in list order; the one exception is a
 * keyed tax override. getVal and setVal map table columns to fields for each frame type, and
 * setVal's checks report a refused value through getSetValErrorMessage. db_insertline writes the
 * line under the header created just before it, while db_saveStkTake and db_delLine keep a stock
 * take's count for each sku in step with what this line last saved.
 */
package jpos;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import org.jdom.Element;

import jpos.logging.RollingLog;
import jpos.rewards.Gift;
import jpos.voucher.VoucherGatewayException;
import jpos.voucher.VoucherGatewayManager;

/**
 * One item line of a transaction (sale, layby, customer order, transfer, stock take...).
 * The line is a SKU (looked up by index or barcode from SKU / CLR / STYLE / BARCODE),
 * its quantities, its price (SKU_PRICE through SkuPrice), the discount lines applied to it,
 * its tax, notes, return details, voucher details and the other details saved with it in
 * RET_TRAND.
 *
 * Quantity types used by getQty(int) / setQty(int, double):
 * 1 original quantity (as loaded), 2 quantity to save (the change since loading for an
 * adjustment, otherwise the quantity), 3 change since loading, 4 quantity backed up before
 * saving, 5 available quantity (reservations; -1 until set), 6 required quantity (transfers), 7 original
 * packed quantity, 8 packed quantity, 9 pick-up quantity, 10 (and any other) the quantity.
 */
public class StyleLine implements IActionDetailLogWriter
{
    /**
     * Quantity type codes for getQty(int) and setQty(int, double). Code 10 is only named here,
     * because any code without a case of its own already means the current quantity in both
     * methods.
     */
    public static final int QTY_ORIG = 1;
    public static final int QTY_SAVE = 2;
    public static final int QTY_CHANGE = 3;
    public static final int QTY_BACKUP = 4;
    public static final int QTY_AVAIL = 5;
    public static final int QTY_REQ = 6;
    public static final int QTY_ORIG_PACKED = 7;
    public static final int QTY_PACKED = 8;
    public static final int QTY_PICKUP = 9;
    public static final int QTY_CURRENT = 10;

    /**
     * Store settings and the open database connection. Every query, rounding call and online
     * lookup in this class goes through it, so it must be set before load runs.
     */
    private StoreParams sParams;

    // product
    private long skuidx = 0;
    private long clridx = 0;
    private long styleidx = 0;
    public String stylecode = "";
    public String styledesc = "";
    public String clrcode = "";
    public String size = "";
    private String clrname = "";
    private String barcode = "";
    private int stkFlag = 1;
    private boolean valid = false;
    private boolean descripChanged = false;

    // product attributes (STYLE / SKU)
    private boolean giftOnly = false;
    private boolean genProduct = false;
    private boolean genPurchaseOrder = false;
    private boolean genTransferOrder = false;
    private boolean changeCost = false;
    private boolean recallProd = false;
    private int recallLogIdx = 0;
    private double weight = 0.0;
    private String extendedTaxCode = "";

    // quantities
    private double qty = 0.0;
    private double origQty = 0.0;
    private double backupQty = 0.0;
    private double availQty = -1.0;      // -1: not allocated yet
    private double reqQty = 0.0;
    private double origPackedQty = 0.0;
    private double packedQty = 0.0;
    private double pickUpQty = 0.0;
    private double takenQty = 0.0;
    private double qtySoh = 0.0;
    /**
     * Set by setReqQty, which setQty(QTY_REQ, ...) also calls. Once it is true, db_insertline
     * writes origQty into DESCRIP2 in place of the reason notes.
     */
    private boolean reqQtySet = false;
    /**
     * Raised by setQty(QTY_AVAIL, ...) only when the value actually differs. It stays raised until
     * setAvailQtyChanged(false) is called.
     */
    private boolean availQtyChanged = false;
    /**
     * Chosen at construction. When true, load fetches the stock on hand from head office and the
     * quantity cells show it beside the quantity.
     */
    private boolean loadStockOnHand = false;

    // returns
    private double originalQuantity = 0.0;
    private double returnedQuantity = 0.0;
    private Vector<String> overReturns = new Vector<String>();
    private boolean nonReturnable = false;
    private SalesRep returnOverrideSalesRep = null;
    /**
     * Kept as text. db_insertline parses it and writes NULL for the reason index when the value is
     * not above 0, as with the default -1.
     */
    public StringBuffer reasonIdx = new StringBuffer("-1");
    public StringBuffer reasonNotes = new StringBuffer();

    // price and tax
    private SkuPrice skuPrice;
    private double price = 0.0;
    private double origPrice = 0.0;
    /**
     * Captured lazily by getPriceBeforeUserChange. The flag below records whether the capture has
     * happened, so a real price of 0 can still be recorded.
     */
    private double priceBeforeUserChange = 0.0;
    private boolean priceBeforeUserChangeSet = false;
    private double cost = 0.0;
    private double taxPer = 0.0;
    private double extTaxPer = 0.0;
    /**
     * Guards removeTax so that tax is taken out of the prices only once.
     */
    private boolean taxRemoved = false;
    private boolean doNotRefreshTax = false;
    /**
     * getTax returns this amount whenever taxOverrideReason is not empty. setUserTax sets both
     * fields and removeTax clears both.
     */
    private double taxOverrideAmt = 0.0;
    private String taxOverrideReason = "";
    private boolean debtorAccountSale = false;

    // discounts and promotions
    private Vector<DiscLine> discLines = new Vector<DiscLine>();
    /**
     * Written to PROMOIDX; a value of 0 is stored as NULL through setLongOrNull.
     */
    private long attachedPromoIdx = 0;
    private StyleLine splitFromStyleLine = null;
    private boolean useDiscountAdjustment = false;
    private Gift gift = null;

    // saving
    private boolean newLine = true;
    private boolean adjustment = false;
    /**
     * Holds -1 until db_insertline stores the id it allocated. When this line is another line's
     * split source, the value is written as FROM_VSHIDX only if it is above 0.
     */
    private long vshidx = -1;
    private long posVshidx = -1;
    /**
     * A value of -1 means the line has no count in any stock take. Otherwise it holds the take
     * this line last saved to, and stkTakeQty holds the quantity saved there.
     */
    private long stkTakeVhidx = -1;
    private double stkTakeQty = 0;
    private boolean loadFromHO = false;
    private boolean transferRequest = false;
    private long pozdidx = 0;
    private long sozdidx = 0;

    // customer orders / special orders
    private String delTo = "";
    private long delToIdx = 0;
    private String customisation = "";
    private String pickSlipRun = "";

    // gift vouchers
    private String gvNum = null;
    private java.sql.Date gvExpiry = null;
    private String voucherGatewayIdx = null;
    private boolean digitalVoucher = false;
    private String voucherRecipientEmail = "";
    private String voucherRecipientFirstName = "";
    private String voucherRecipientSurname = "";
    private String voucherMessage = "";
    private boolean newGatewayVoucher = false;

    private Vector<Note> notes = new Vector<Note>();
    /**
     * Reset at the start of each setVal call and filled only when a check refuses the value.
     */
    private String setValErrorMessage = "";

    /**
     * load reads these columns by position, from 1 (sku index) to 12 (default barcode), so their
     * order must match those reads. Callers append a WHERE clause; the barcode lookup puts a JOIN
     * in front of its WHERE.
     */
    private static final String PRODUCT_SELECT =
            "SELECT K.SKUIDX, C.CLRIDX, S.STYLEIDX, COALESCE(S.STYLECODE, ''), COALESCE(S.NAME, ''), COALESCE(C.CLRCODE, ''), "
            + "COALESCE(C.CLRNAME, ''), K.SIZEVAL, COALESCE(S.TAXPER, 0), COALESCE(S.EXT_TAXRATE, 0), COALESCE(S.STKFLAG, 0), "
            + "COALESCE(DB.CODE, '') "
            + "FROM SKU K JOIN CLR C ON C.CLRIDX = K.CLRIDX JOIN STYLE S ON S.STYLEIDX = C.STYLEIDX "
            + "LEFT JOIN DEFAULT_BARCODE DB ON DB.SKUIDX = K.SKUIDX ";

    /**
     * A line for the sku with its current price.
     */
    public StyleLine(long skuidx, double qty, StoreParams sParams)
    {
        // Delegates with loadStockOnHand set to false, so no head office call is made.
        this(skuidx, qty, sParams, false);
    }

    /**
     * A line for the sku with its current price; the stock on hand is looked up
     * when loadStockOnHand is set.
     */
    public StyleLine(long skuidx, double qty, StoreParams sParams, boolean loadStockOnHand)
    {
        this.sParams = sParams;
        this.loadStockOnHand = loadStockOnHand;
        this.qty = qty;
        // useDefaultBarcode is true here because no barcode was scanned, so the product's default
        // barcode becomes the line's barcode.
        load("WHERE K.SKUIDX = ?", Long.valueOf(skuidx), true);
        // An unknown index is kept on the line so that it still names the requested sku. valid
        // stays false and no price is loaded.
        if (!valid)
            this.skuidx = skuidx;
        // Built after load from this.skuidx, so it uses either the index read from the database or
        // the requested one kept above.
        skuPrice = new SkuPrice(this.skuidx);
        initPrice(true);
    }

    /**
     * A line for the scanned barcode with a quantity of one. The price is looked up
     * when loadPrice is set (not for stock takes).
     */
    public StyleLine(String barcode, boolean loadPrice, StoreParams sParams, boolean loadStockOnHand)
    {
        this.sParams = sParams;
        this.loadStockOnHand = loadStockOnHand;
        this.qty = 1.0;
        // useDefaultBarcode is false: the scanned code is stored on the next line, after load, and
        // stands in place of any default barcode.
        load("JOIN BARCODE B ON B.SKUIDX = K.SKUIDX WHERE B.CODE = ?", barcode, false);
        this.barcode = barcode;
        // An unmatched barcode leaves skuidx at 0 and shows the store's invalid-barcode text as
        // the description.
        if (!valid)
            styledesc = StoreParams.invalidBarcode;
        skuPrice = new SkuPrice(this.skuidx);
        // initPrice does nothing for an invalid line, so price and origPrice stay 0 whatever
        // loadPrice says.
        initPrice(loadPrice);
    }

    private void load(String where, Object key, boolean useDefaultBarcode)
    {
        // The WHERE text is appended to the shared select, and key is bound as its single
        // parameter. Only the first row is read, so a barcode matching several skus takes
        // whichever row comes first.
        try (SqlQuery sql = new SqlQuery(sParams.conn, PRODUCT_SELECT + where, key))
        {
            if (sql.next())
            {
                skuidx = sql.getLong(1);
                clridx = sql.getLong(2);
                styleidx = sql.getLong(3);
                stylecode = sql.getString(4).trim();
                styledesc = sql.getString(5).trim();
                clrcode = sql.getString(6).trim();
                clrname = sql.getString(7).trim();
                // A NULL size becomes the localised Each text, so the sku code and description
                // still show a size word.
                size = sql.getString(8) == null ? StoreParams.res.getString("Each") : sql.getString(8).trim();
                taxPer = sql.getDouble(9);
                // The extended rate is read only when extended tax is in use. Otherwise it stays
                // 0, so neither taxOf nor the saved EXT_TAXRATE carries an extended rate.
                extTaxPer = sParams.bUsingExtendedTax ? sql.getDouble(10) : 0.0;
                stkFlag = sql.getInt(11);
                if (useDefaultBarcode)
                    barcode = sql.getString(12).trim();
                // valid is set only after every column has been read, so an SQLException part way
                // through leaves the line invalid.
                valid = true;
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
        // Attributes and stock on hand are fetched only for a product that was found. Both look it
        // up again by skuidx.
        if (valid)
        {
            loadAttributes();
            if (loadStockOnHand)
                qtySoh = getStockOnHand();
        }
    }

    // Product flags that only some products carry (gift only, special order types, recalls, weight, tax code)
    private void loadAttributes()
    {
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT COALESCE(S.GIFT_ONLY, 0), COALESCE(S.GEN_PRODUCT, 0), COALESCE(S.GEN_PURCH_ORDER, 0), "
                + "COALESCE(S.GEN_TRANSFER_ORDER, 0), COALESCE(S.CHANGE_COST, 0), COALESCE(S.RECALL_FLAG, 0), "
                + "COALESCE(S.RECALL_LOGIDX, 0), COALESCE(K.WEIGHT, 0), COALESCE(S.EXT_TAX_CODE, '') "
                + "FROM SKU K JOIN CLR C ON C.CLRIDX = K.CLRIDX JOIN STYLE S ON S.STYLEIDX = C.STYLEIDX WHERE K.SKUIDX = ?",
                Long.valueOf(skuidx)))
        {
            // Each flag is stored as an integer and counts as true only when it equals 1. A
            // missing row or an SQLException leaves every attribute at its default.
            if (sql.next())
            {
                giftOnly = sql.getInt(1) == 1;
                genProduct = sql.getInt(2) == 1;
                genPurchaseOrder = sql.getInt(3) == 1;
                genTransferOrder = sql.getInt(4) == 1;
                changeCost = sql.getInt(5) == 1;
                recallProd = sql.getInt(6) == 1;
                recallLogIdx = sql.getInt(7);
                weight = sql.getDouble(8);
                extendedTaxCode = sql.getString(9).trim();
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    private void initPrice(boolean loadPrice)
    {
        if (valid && loadPrice)
        {
            price = skuPrice.getPrice();
            origPrice = skuPrice.getOrigPrice();
        }
    }

    // Stock on hand of this store, from head office
    private double getStockOnHand()
    {
        try
        {
            // Without a head office connection no query is sent, and the stock on hand is taken as
            // 0.
            if (sParams.checkIConn())
            {
                // The query key is the store index and sku index joined by a comma. The reply is
                // searched for sku elements whose skuidx attribute names this sku.
                Element root = sParams.OnlineQueryProvider.getOnlineQuery("stkavail", sParams.getStoreIdx() + "," + skuidx).getXML();
                if (root != null)
                {
                    List<?> skus = root.getChildren("sku");
                    for (int i = 0; i < skus.size(); i++)
                    {
                        Element sku = (Element) skus.get(i);
                        // Only the element for this line's sku counts, and an element without the
                        // attribute is skipped. If none matches, the loop ends and 0 is returned.
                        if (sku.getAttribute("skuidx") != null && sku.getAttribute("skuidx").getLongValue() == skuidx)
                            return PosUtils.doubleValInternal(sku.getText());
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a non-numeric skuidx attribute or a missing reply, is logged,
            // and the stock on hand is taken as 0.
            PosUtils.logError(e);
        }
        return 0.0;
    }

    /**
     * @return the stock quantity of the sku at this store by the head office stock formula
     */
    public double getStockQuantity(int formulaId)
    {
        try
        {
            if (sParams.checkIConn())
            {
                // The key puts the formula id first, then the store and the sku: formula 2 for
                // store 7 and sku 100 sends 2,7,100.
                Element root = sParams.OnlineQueryProvider.getOnlineQuery("stock_qty",
                        formulaId + "," + sParams.getStoreIdx() + "," + skuidx).getXML();
                if (root != null)
                {
                    // The reply may be the sku element itself or may wrap one, so both shapes are
                    // accepted. With neither, the result is 0.
                    Element sku = root.getName().equals("sku") ? root : root.getChild("sku");
                    if (sku != null)
                        return PosUtils.doubleValInternal(sku.getText());
                }
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
        return 0.0;
    }

    // ------------------------------------------------------------------
    // product

    public boolean isValid()
    {
        return valid;
    }

    public long getSkuidx()
    {
        return skuidx;
    }

    public long getClridx()
    {
        return clridx;
    }

    public long getStyleidx()
    {
        return styleidx;
    }

    public int getStkFlag()
    {
        return stkFlag;
    }

    public String getBarcode()
    {
        return barcode;
    }

    /**
     * @return style.colour.size
     */
    public String getSkuCode()
    {
        // An empty part is left out together with its dot: style AB1, colour RED and an empty size
        // give AB1.RED.
        return stylecode + (clrcode.length() > 0 ? "." + clrcode : "") + (size.length() > 0 ? "." + size : "");
    }

    /**
     * @return the description, colour name and size
     */
    public String getSkuDescription()
    {
        String descrip = styledesc.trim();
        // Once the description has been changed by hand, the colour name is no longer added,
        // because the new text replaces the product wording.
        if (!descripChanged && clrname.length() > 0)
            descrip += " " + clrname;
        if (size.length() > 0)
            descrip += " " + size;
        return descrip.trim();
    }

    public String getLongSkuDescription()
    {
        return (getSkuCode() + " " + getSkuDescription()).trim();
    }

    /**
     * @return the code and description with the customisation, if any
     */
    public String getFullSkuDescription()
    {
        if (customisation.length() > 0)
            return getLongSkuDescription() + " - " + customisation;
        return getLongSkuDescription();
    }

    public void changeStyleDescription(String descrip)
    {
        styledesc = descrip;
        // From now on getSkuDescription leaves out the colour name, even when the new text is the
        // same as the old.
        descripChanged = true;
    }

    public boolean isGiftOnly()
    {
        return giftOnly;
    }

    public boolean getGenProduct()
    {
        return genProduct;
    }

    public boolean getGenPurchaseOrder()
    {
        return genPurchaseOrder;
    }

    public boolean getGenTransferOrder()
    {
        return genTransferOrder;
    }

    public boolean getChangeCost()
    {
        return changeCost;
    }

    public boolean isRecallProd()
    {
        return recallProd;
    }

    public int getRecalLogIdx()
    {
        return recallLogIdx;
    }

    public double getWeight()
    {
        return weight;
    }

    public String getExtendedTaxCode()
    {
        return extendedTaxCode;
    }

    // ------------------------------------------------------------------
    // quantities

    public double getQty()
    {
        return qty;
    }

    public double getQty(int type)
    {
        switch (type)
        {
            case QTY_ORIG:
                return origQty;
            case QTY_SAVE:
                // For an adjustment only the change is saved: qty 5 loaded as 3 saves 2. Any other
                // line saves all 5.
                return adjustment ? qty - origQty : qty;
            case QTY_CHANGE:
                return qty - origQty;
            case QTY_BACKUP:
                return backupQty;
            case QTY_AVAIL:
                return availQty;
            case QTY_REQ:
                return reqQty;
            case QTY_ORIG_PACKED:
                return origPackedQty;
            case QTY_PACKED:
                return packedQty;
            case QTY_PICKUP:
                return pickUpQty;
            default:
                // QTY_CURRENT and any unknown code end up here.
                return qty;
        }
    }

    public void setQty(double qty)
    {
        this.qty = qty;
    }

    public void setQty(int type, double value)
    {
        switch (type)
        {
            case QTY_ORIG:
                origQty = value;
                break;
            case QTY_BACKUP:
                backupQty = value;
                break;
            case QTY_AVAIL:
                // The flag is raised only for a different value, so setting the same allocation
                // again does not mark the line as changed.
                if (availQty != value)
                    availQtyChanged = true;
                availQty = value;
                break;
            case QTY_REQ:
                // Goes through setReqQty so that reqQtySet is raised as well.
                setReqQty(value);
                break;
            case QTY_ORIG_PACKED:
                origPackedQty = value;
                break;
            case QTY_PACKED:
                packedQty = value;
                break;
            case QTY_PICKUP:
                pickUpQty = value;
                break;
            // QTY_SAVE, QTY_CHANGE, QTY_CURRENT and unknown codes all set qty itself. None of them
            // touches origQty or checks adjustment.
            default:
                qty = value;
        }
    }

    public void setOrigQty(double origQty)
    {
        this.origQty = origQty;
    }

    /**
     * The quantities as loaded become the original ones (adjustments save the changes).
     */
    public void initOrigQtys()
    {
        // Right after this call QTY_CHANGE is 0, so an adjustment saves nothing until the
        // quantities change.
        origQty = qty;
        origPackedQty = packedQty;
    }

    public void backupQtyBeforeSave()
    {
        // getTaxfForOldLayBy later prorates the net by this held quantity.
        backupQty = qty;
    }

    public double getBackedUpQtyBeforeSave()
    {
        return backupQty;
    }

    public double getReqQty()
    {
        return reqQty;
    }

    public void setReqQty(double reqQty)
    {
        this.reqQty = reqQty;
        // Marks that a required quantity was given, even when it is 0. db_insertline reads this
        // mark.
        reqQtySet = true;
    }

    public boolean isAvailQtyChanged()
    {
        return availQtyChanged;
    }

    public void setAvailQtyChanged(boolean changed)
    {
        availQtyChanged = changed;
    }

    public void setQtySoh(double qtySoh)
    {
        this.qtySoh = qtySoh;
    }

    public double getPackedQty()
    {
        return packedQty;
    }

    public void setPackedQty(double packedQty)
    {
        this.packedQty = packedQty;
    }

    public double getPickUpQty()
    {
        return pickUpQty;
    }

    public void setPickUpQty(double pickUpQty)
    {
        this.pickUpQty = pickUpQty;
    }

    public double getTakenQty()
    {
        return takenQty;
    }

    public void setTakenQty(double takenQty)
    {
        this.takenQty = takenQty;
    }

    /**
     * @return the ordered quantity the customer has not taken yet
     */
    public double getOutstandingQty()
    {
        // qty 5 with 2 taken gives 3. One table layout shows this value, and setVal adds takenQty
        // back when it is edited.
        return qty - takenQty;
    }

    /**
     * @return the packed quantity the customer has not taken yet
     */
    public double getOutstandingPackedQty()
    {
        // This bounds the pick-up quantity in setVal: 4 packed with 1 taken allows a pick-up of at
        // most 3, and it can go negative when more has been taken than packed.
        return packedQty - takenQty;
    }

    // ------------------------------------------------------------------
    // returns

    public double getOriginalQuantity()
    {
        return originalQuantity;
    }

    public void setOriginalQuantity(double originalQuantity)
    {
        this.originalQuantity = originalQuantity;
    }

    public double getReturnedQuantity()
    {
        return returnedQuantity;
    }

    public void setReturnedQuantity(double returnedQuantity)
    {
        this.returnedQuantity = returnedQuantity;
    }

    /**
     * Adds a line of text describing an earlier return of this item.
     */
    public void addReturnData(String returnData)
    {
        overReturns.add(returnData);
    }

    public Vector<String> getOverReturns()
    {
        return overReturns;
    }

    public void setNonReturnable(boolean nonReturnable)
    {
        this.nonReturnable = nonReturnable;
    }

    public void setReturnOverrideSalesRep(SalesRep salesRep)
    {
        returnOverrideSalesRep = salesRep;
    }

    // ------------------------------------------------------------------
    // price

    public SkuPrice getSkuPrice()
    {
        return skuPrice;
    }

    public double getPrice()
    {
        return price;
    }

    public void setPrice(double price)
    {
        this.price = price;
    }

    public double getOrigPrice()
    {
        // Returns the higher of the two: origPrice 0 with price 10 gives 10, and origPrice 15 with
        // price 10 gives 15. An unset original price therefore never shows below the selling
        // price.
        return origPrice > price ? origPrice : price;
    }

    public void setOrigPrice(double origPrice)
    {
        this.origPrice = origPrice;
    }

    /**
     * @return the price the line had before the user first changed it
     */
    public double getPriceBeforeUserChange()
    {
        // The first call freezes whatever price the line has at that moment. setUserPrice calls
        // this before overwriting price, so a hand-keyed price keeps the price it replaced.
        if (!priceBeforeUserChangeSet)
        {
            priceBeforeUserChange = price;
            priceBeforeUserChangeSet = true;
        }
        return priceBeforeUserChange;
    }

    /**
     * @return true if the line sells below its original price
     */
    public boolean hasMarkdown()
    {
        // Since getOrigPrice is never below price, this is true only when origPrice is above
        // price.
        return getOrigPrice() > price;
    }

    public void setCost(double cost)
    {
        this.cost = cost;
    }

    public void setDebtorAccountSale(boolean debtorAccountSale)
    {
        this.debtorAccountSale = debtorAccountSale;
    }

    // ------------------------------------------------------------------
    // discounts

    public Vector<DiscLine> getDiscLines()
    {
        return discLines;
    }

    /**
     * @return true if manual discounts can be given on this line
     */
    public boolean allowDisc()
    {
        // A voucher line (gvNum set) takes no manual discount, and neither does a line that is
        // invalid, has zero or negative quantity, or has a zero or negative price.
        return valid && qty > 0 && price > 0 && gvNum == null;
    }

    /**
     * Adds the discount line unless the line already has a discount of the same discount.
     */
    public boolean addDisc(DiscLine disc)
    {
        // Parents are compared by identity, so while lines are added only through here, each
        // discount appears at most once. getNetBeforePromotion depends on this to stop at a
        // promotion's own line.
        for (DiscLine line : discLines)
        {
            if (line.getDiscParent() == disc.getDiscParent())
                return false;
        }
        discLines.add(disc);
        return true;
    }

    public void removeDisc(DiscLine disc)
    {
        discLines.remove(disc);
    }

    public int getNumDiscs()
    {
        return discLines.size();
    }

    public boolean hasNonLoyaltyDisc()
    {
        for (DiscLine line : discLines)
        {
            if (!line.isLoyalty())
                return true;
        }
        return false;
    }

    public void setAttachedPromoIdx(long promoIdx)
    {
        attachedPromoIdx = promoIdx;
    }

    public StyleLine getSplitFromStyleLine()
    {
        return splitFromStyleLine;
    }

    public void setSplitFromStyleLine(StyleLine line)
    {
        splitFromStyleLine = line;
    }

    public void setUseDiscountAdjustmentFlag(boolean flag)
    {
        useDiscountAdjustment = flag;
    }

    /**
     * @return true if the discount lines save only the change of their amount (adjusting a layby)
     */
    public boolean adjustDiscountNet()
    {
        // Both conditions must hold: the line is an adjustment, and the flag was set through
        // setUseDiscountAdjustmentFlag.
        return adjustment && useDiscountAdjustment;
    }

    public Gift getGift()
    {
        return gift;
    }

    public void setGift(Gift gift)
    {
        this.gift = gift;
    }

    // ------------------------------------------------------------------
    // amounts

    /**
     * @return price times the quantity of the given type
     */
    public double getGross(int qtyType)
    {
        // Uses the quantity of the chosen type, so QTY_SAVE gives the gross that will be written.
        // A price of 20 at qty 3 gives 60 before sParams.rnd.
        return sParams.rnd(price * getQty(qtyType));
    }

    // The amount of one discount line at the quantity type, as DiscLine works it out
    private double getDiscNet(DiscLine disc, int qtyType)
    {
        double extend;
        // The base depends on the kind of discount. A loyalty discount applies to the net after
        // every other discount, a promotion to the net after what comes before it in the list, and
        // a manual discount to the gross.
        if (disc.isLoyalty())
            extend = getNetBeforeLoyalty(qtyType);
        else if (disc.isPromotion())
            extend = getNetBeforePromotion(qtyType, disc.getDiscParent());
        else
            extend = getGross(qtyType);
        // The parent's current rate multiplies the base directly: a rate of 0.1 on a base of 90
        // takes off 9.
        return sParams.rndEven(disc.getDiscParent().getCurrDiscPer() * extend);
    }

    /**
     * @return the gross less all discounts other than loyalty discounts
     */
    public double getNetBeforeLoyalty(int qtyType)
    {
        double net = getGross(qtyType);
        for (DiscLine disc : discLines)
        {
            // Gross 100 with a manual line at 0.1 gives 90. A loyalty line at 0.05 would then take
            // 4.5 from that 90 in getDiscNet.
            if (!disc.isLoyalty())
                net -= getDiscNet(disc, qtyType);
        }
        return net;
    }

    /**
     * @return the gross less the manual discounts and the promotions applied before the given one
     */
    public double getNetBeforePromotion(int qtyType, MultiLineDisc promotion)
    {
        double net = getGross(qtyType);
        for (DiscLine disc : discLines)
        {
            if (disc.isLoyalty())
                continue;
            if (disc.isPromotion())
            {
                // Lines are subtracted in list order. Reaching the given promotion's own line ends
                // the loop, so no line after it is subtracted, manual ones included.
                if (disc.getDiscParent() == promotion)
                    break;
            }
            // Each earlier promotion is itself priced on the net before it, so the recursion only
            // moves toward the front of the list and always ends.
            net -= getDiscNet(disc, qtyType);
        }
        return net;
    }

    /**
     * @return the total of the discounts on the line
     */
    public double getDisc()
    {
        double disc = 0;
        // Every line, loyalty included, is priced at the current quantity, and the sum goes
        // through sParams.rnd once.
        for (DiscLine line : discLines)
            disc += getDiscNet(line, QTY_CURRENT);
        return sParams.rnd(disc);
    }

    /**
     * @return the gross less the discounts
     */
    public double getNet()
    {
        return sParams.rnd(getGross(QTY_CURRENT) - getDisc());
    }

    // Net of a part of the quantity
    private double getNetOf(double partQty)
    {
        // With no quantity the net cannot be shared out, so the part is priced at the plain price
        // without any discount.
        if (qty == 0)
            return sParams.rnd(price * partQty);
        // Otherwise the discounted net is split pro rata: a net of 90 over qty 3 gives 30 for a
        // part of 1.
        return sParams.rnd(getNet() * partQty / qty);
    }

    public double getPickupNet()
    {
        return getNetOf(pickUpQty);
    }

    public double getTakenNet()
    {
        return getNetOf(takenQty);
    }

    // ------------------------------------------------------------------
    // tax

    public double getTaxPer()
    {
        return taxPer;
    }

    public void setTaxPer(double taxPer)
    {
        this.taxPer = taxPer;
    }

    public double getExtTaxPer()
    {
        return extTaxPer;
    }

    public void setExtTaxPer(double extTaxPer)
    {
        this.extTaxPer = extTaxPer;
    }

    public void setDoNotRefreshTax(boolean doNotRefreshTax)
    {
        this.doNotRefreshTax = doNotRefreshTax;
    }

    /**
     * @return true if the tax of the line is to be worked out by the tax lookup service
     */
    public boolean requiresTaxLookup()
    {
        // Invalid lines, voucher lines and lines flagged with setDoNotRefreshTax are never sent
        // for lookup.
        return valid && !doNotRefreshTax && gvNum == null;
    }

    /**
     * @return the reason the tax amount was overridden, or "" if it was not
     */
    public String getTaxOverrideReason()
    {
        return taxOverrideReason;
    }

    private double taxOf(double net)
    {
        // Extended tax is added on top of the net: a net of 100 at a rate of 8 gives 8.
        if (sParams.bUsingExtendedTax)
            return sParams.rnd(net * extTaxPer / 100.0);
        // Otherwise the net includes tax, and the included part is extracted: a net of 115 at 15
        // gives 115 * 15 / 115 = 15.
        return sParams.rnd(net * taxPer / (100.0 + taxPer));
    }

    /**
     * @return the tax of the line: added on top of the net with extended tax,
     *         otherwise the tax included in the net
     */
    public double getTax()
    {
        // A keyed override wins while its reason is set, even if the net has changed since it was
        // keyed.
        if (taxOverrideReason.length() > 0)
            return taxOverrideAmt;
        return taxOf(getNet());
    }

    /**
     * @return the tax of the quantity held before saving (the tax already charged on an old layby)
     */
    public double getTaxfForOldLayBy()
    {
        if (qty == 0)
            return 0.0;
        // Prorates the current net to the backed-up quantity: a net of 90 for qty 3 with 2 backed
        // up is taxed on 60.
        return taxOf(getNet() * backupQty / qty);
    }

    /**
     * Takes the tax off the line (tax exempt sale).
     */
    public void removeTax()
    {
        // Without this guard, a second call would divide the prices by the tax factor again.
        if (taxRemoved)
            return;
        if (sParams.bUsingExtendedTax)
        {
            // Extended tax sits on top of the price, so setting the rate to zero is enough and the
            // prices stay as they are.
            extTaxPer = 0.0;
        }
        else
        {
            // Included tax is stripped from every stored price, so 115 at 15 becomes 100. taxPer
            // is set to zero only afterwards, because each division needs it.
            price = sParams.rnd(price * 100.0 / (100.0 + taxPer));
            origPrice = sParams.rnd(origPrice * 100.0 / (100.0 + taxPer));
            // The before-change price is converted only if it has been captured. Otherwise it will
            // be captured later from the already converted price.
            if (priceBeforeUserChangeSet)
                priceBeforeUserChange = sParams.rnd(priceBeforeUserChange * 100.0 / (100.0 + taxPer));
            taxPer = 0.0;
        }
        // Any keyed tax override is dropped, so getTax falls back to the rate, which is now zero.
        taxOverrideReason = "";
        taxOverrideAmt = 0.0;
        taxRemoved = true;
    }

    // ------------------------------------------------------------------
    // vouchers

    public void setVoucher(String gvNum, java.sql.Date expiry, String voucherGatewayIdx, boolean digital, String recipientEmail)
    {
        this.gvNum = gvNum;
        this.gvExpiry = expiry;
        this.voucherGatewayIdx = voucherGatewayIdx;
        this.digitalVoucher = digital;
        this.voucherRecipientEmail = StringUtils.nullToEmpty(recipientEmail);
    }

    public void setDigitalVoucherDetails(String firstName, String surname, String email, String message)
    {
        // Calling this marks the line as digital even if setVoucher said otherwise.
        digitalVoucher = true;
        voucherRecipientFirstName = StringUtils.nullToEmpty(firstName);
        voucherRecipientSurname = StringUtils.nullToEmpty(surname);
        voucherRecipientEmail = StringUtils.nullToEmpty(email);
        voucherMessage = StringUtils.nullToEmpty(message);
    }

    /**
     * A voucher of the voucher gateway issued on this line.
     */
    public void setNewGatewayVoucherNum(String gvNum) throws SQLException
    {
        this.gvNum = gvNum;
        // The gateway's index is stored as text, the same form setVoucher takes, and is written to
        // VOUCHER_GATEWAY_IDX.
        voucherGatewayIdx = String.valueOf(VoucherGatewayManager.getInstance().getGatewayRcidx());
        newGatewayVoucher = true;
    }

    /**
     * Orders the digital voucher of the line from the voucher gateway for the transaction being written, for the
     * recipient the voucher issue dialog took: the number it is given is the line's.
     */
    public void orderDigitalVoucher(long vhidx) throws VoucherGatewayException
    {
        // Only digital lines order a voucher. The recipient names and email, the price and the qty
        // go to the gateway, and the returned number replaces gvNum. For GVNUM to carry that
        // number, this must run before db_insertline.
        if (digitalVoucher)
            gvNum = VoucherGatewayManager.getInstance().getGateway().orderVoucher(vhidx, 0, "", voucherRecipientSurname,
                    voucherRecipientFirstName, voucherRecipientEmail, price, "", qty, true).getNumber();
    }

    public String getGvNum()
    {
        return gvNum;
    }

    public String getVoucherGatewayIdx()
    {
        return voucherGatewayIdx;
    }

    // ------------------------------------------------------------------
    // other details

    public boolean isNew()
    {
        return newLine;
    }

    public void setNew(boolean newLine)
    {
        this.newLine = newLine;
    }

    public long getVshidx()
    {
        return vshidx;
    }

    public void setVshidx(long vshidx)
    {
        this.vshidx = vshidx;
    }

    public void setPosVshidx(long posVshidx)
    {
        this.posVshidx = posVshidx;
    }

    public void setLoadFromHOFlag(boolean loadFromHO)
    {
        this.loadFromHO = loadFromHO;
    }

    public void setPozdidx(long pozdidx)
    {
        this.pozdidx = pozdidx;
    }

    public void setSozdidx(long sozdidx)
    {
        this.sozdidx = sozdidx;
    }

    public void setTransferRequest(boolean transferRequest)
    {
        this.transferRequest = transferRequest;
    }

    public void setDelTo(String delTo)
    {
        this.delTo = StringUtils.nullToEmpty(delTo);
    }

    public void setDelToIdx(long delToIdx)
    {
        this.delToIdx = delToIdx;
    }

    public String getCustomisation()
    {
        return customisation;
    }

    public void setCustomisation(String customisation)
    {
        this.customisation = StringUtils.nullToEmpty(customisation);
    }

    public String getPickSlipRun()
    {
        return pickSlipRun;
    }

    public void setPickSlipRun(String pickSlipRun)
    {
        this.pickSlipRun = StringUtils.nullToEmpty(pickSlipRun);
    }

    public Vector<Note> getNotes()
    {
        return notes;
    }

    /**
     * Marks the line as an adjustment: the change of the quantities since loading is saved.
     */
    public void setAdjustment()
    {
        adjustment = true;
    }

    public String getSetValErrorMessage()
    {
        return setValErrorMessage;
    }

    // ------------------------------------------------------------------
    // table cells

    private String getDisplayDescription()
    {
        // A voucher line shows its number after the description. setDescription compares edited
        // text against this combined text.
        if (gvNum != null && gvNum.length() > 0)
            return styledesc + " " + gvNum;
        return styledesc;
    }

    private Object qtyVal(double value)
    {
        return PosDouble.valueOf(value, 4);
    }

    // Quantity with the stock on hand, when it is shown
    private Object qtySohVal(double value)
    {
        // With stock on hand loaded, the cell reads like 5 / 12: the given quantity first, then
        // the stock on hand.
        if (loadStockOnHand)
            return StoreParams.qtyFormat.format(value) + " / " + StoreParams.qtyFormat.format(qtySoh);
        return StoreParams.qtyFormat.format(value);
    }

    /**
     * @return the value of the column of the table for the frame type
     */
    public Object getVal(int col, int frameType)
    {
        try
        {
            // The frame type selects the column layout. Unknown frame types and columns give null.
            switch (frameType)
            {
                case 1:
                    switch (col)
                    {
                        case 0: return stylecode;
                        case 1: return getDisplayDescription();
                        case 2: return clrcode;
                        case 3: return size;
                        case 4: return qtyVal(qty);
                        case 5: return qtyVal(originalQuantity);
                        case 6: return qtyVal(returnedQuantity);
                        case 7: return PosDouble.valueOf(price);
                        case 8: return StoreParams.extendedTaxFormat.format(extTaxPer);
                        case 9: return PosDouble.valueOf(getTax());
                        case 10: return "";
                        case 11: return PosDouble.valueOf(getNet());
                        case 12: return delTo;
                        // A zero cost shows as an empty cell rather than as 0.
                        case 13: return cost == 0.0 ? "" : PosDouble.valueOf(cost);
                        default: return null;
                    }
                case 10:
                    switch (col)
                    {
                        case 0: return stylecode;
                        case 1: return getDisplayDescription();
                        case 2: return clrcode;
                        case 3: return size;
                        case 4: return qtyVal(qty);
                        case 5: return PosDouble.valueOf(price);
                        case 6: return "";
                        case 7: return PosDouble.valueOf(getNet());
                        default: return null;
                    }
                case 12:
                    switch (col)
                    {
                        case 0: return stylecode;
                        case 1: return getDisplayDescription();
                        case 2: return clrcode;
                        case 3: return size;
                        // This layout shows what is still outstanding rather than the ordered
                        // quantity. setVal adds takenQty back when the cell is edited.
                        case 4: return qtySohVal(getOutstandingQty());
                        case 5: return qtyVal(returnedQuantity);
                        case 6: return qtyVal(packedQty);
                        case 7: return qtyVal(takenQty);
                        case 8: return qtyVal(pickUpQty);
                        case 9: return PosDouble.valueOf(price);
                        case 10: return StoreParams.extendedTaxFormat.format(extTaxPer);
                        case 11: return PosDouble.valueOf(getTax());
                        case 12: return "";
                        case 13: return PosDouble.valueOf(getNet());
                        default: return null;
                    }
                case 3:
                    switch (col)
                    {
                        case 0: return stylecode;
                        // These layouts show the stored description, without a voucher number.
                        case 1: return styledesc;
                        case 2: return clrcode;
                        case 3: return size;
                        // The required quantity is the cell that carries the stock on hand here.
                        case 4: return qtySohVal(reqQty);
                        case 5: return StoreParams.qtyFormat.format(origQty);
                        // The change column is qty less origQty, the same value as QTY_CHANGE.
                        case 6: return StoreParams.qtyFormat.format(qty - origQty);
                        default: return null;
                    }
                case 2:
                    switch (col)
                    {
                        case 0: return stylecode;
                        case 1: return styledesc;
                        case 2: return clrcode;
                        case 3: return size;
                        case 4: return qtyVal(reqQty);
                        case 5: return qtyVal(qty);
                        default: return null;
                    }
                case 9:
                    switch (col)
                    {
                        case 0: return stylecode;
                        case 1: return styledesc;
                        case 2: return clrcode;
                        case 3: return size;
                        case 4: return qtyVal(qty);
                        default: return null;
                    }
                case 5:
                    switch (col)
                    {
                        case 0: return barcode;
                        case 1: return stylecode;
                        case 2: return styledesc;
                        case 3: return clrcode;
                        case 4: return size;
                        case 5: return qtyVal(qty);
                        default: return null;
                    }
                default:
                    return null;
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and the cell reads null.
            PosUtils.logError(e);
            return null;
        }
    }

    /**
     * Sets the value of the column of the table for the frame type.
     * @return false if the value was refused; getSetValErrorMessage() then says why
     */
    public boolean setVal(int col, Object value, int frameType)
    {
        // Cleared first so that a message from an earlier refused edit is not reported again. A
        // null value then becomes empty text.
        setValErrorMessage = "";
        try
        {
            String text = value == null ? "" : value.toString();
            switch (frameType)
            {
                case 1:
                    switch (col)
                    {
                        case 1: return setDescription(text);
                        // Goes through setSaleQty, which refuses returns of non-returnable items
                        // and voucher quantities other than 1 or -1.
                        case 4: return setSaleQty(PosUtils.doubleValFormatted(text));
                        // The original and returned quantities are taken as typed, with no check.
                        case 5: originalQuantity = PosUtils.doubleValFormatted(text); return true;
                        case 6: returnedQuantity = PosUtils.doubleValFormatted(text); return true;
                        case 7: return setUserPrice(PosUtils.doubleValFormatted(text));
                        case 8: return setUserExtTaxPer(PosUtils.doubleValFormatted(text));
                        // A keyed tax amount becomes an override; setUserTax also derives the
                        // extended rate from it.
                        case 9: return setUserTax(PosUtils.doubleValFormatted(text));
                        // The delivery text and the cost are stored as typed.
                        case 12: delTo = text; return true;
                        case 13: cost = PosUtils.doubleValFormatted(text); return true;
                        default: return false;
                    }
                case 10:
                    switch (col)
                    {
                        case 1: return setDescription(text);
                        case 4: return setSaleQty(PosUtils.doubleValFormatted(text));
                        case 5: return setUserPrice(PosUtils.doubleValFormatted(text));
                        default: return false;
                    }
                case 12:
                    switch (col)
                    {
                        case 1: return setDescription(text);
                        // The cell holds the outstanding quantity, so the taken quantity is added
                        // back: 2 taken and 3 entered give qty 5.
                        case 4: return setSaleQty(takenQty + PosUtils.doubleValFormatted(text));
                        case 5: returnedQuantity = PosUtils.doubleValFormatted(text); return true;
                        case 6:
                        {
                            double packed = PosUtils.doubleValFormatted(text);
                            // Packing more than the ordered qty is refused, and the packed
                            // quantity is left as it was.
                            if (packed > qty)
                            {
                                setValErrorMessage = SP.getRS("Packed_Qty_Too_High");
                                return false;
                            }
                            packedQty = packed;
                            return true;
                        }
                        case 8:
                        {
                            double pickup = PosUtils.doubleValFormatted(text);
                            // The pick-up may not exceed what is packed but not yet taken.
                            if (pickup > getOutstandingPackedQty())
                            {
                                setValErrorMessage = SP.getRS("Pickup_Qty_Too_High");
                                return false;
                            }
                            pickUpQty = pickup;
                            return true;
                        }
                        case 9: return setUserPrice(PosUtils.doubleValFormatted(text));
                        case 10: return setUserExtTaxPer(PosUtils.doubleValFormatted(text));
                        case 11: return setUserTax(PosUtils.doubleValFormatted(text));
                        default: return false;
                    }
                case 3:
                    // the table model turns every value of a receipt into a quantity, so only quantities are taken
                    switch (col)
                    {
                        // Column 6 shows qty less origQty, yet the entered value is stored as qty
                        // itself.
                        case 4: setReqQty(PosUtils.doubleValFormatted(text)); return true;
                        case 5: origQty = PosUtils.doubleValFormatted(text); return true;
                        case 6: qty = PosUtils.doubleValFormatted(text); return true;
                        default: return false;
                    }
                case 2:
                    switch (col)
                    {
                        case 1: return setDescription(text);
                        case 4: setReqQty(PosUtils.doubleValFormatted(text)); return true;
                        // Plain assignments: the return and voucher checks of setSaleQty do not
                        // apply in this layout.
                        case 5: qty = PosUtils.doubleValFormatted(text); return true;
                        default: return false;
                    }
                case 9:
                    switch (col)
                    {
                        case 1: return setDescription(text);
                        case 4: qty = PosUtils.doubleValFormatted(text); return true;
                        default: return false;
                    }
                case 5:
                    switch (col)
                    {
                        // In this layout the description sits one column later, after the barcode.
                        case 2: return setDescription(text);
                        case 5: qty = PosUtils.doubleValFormatted(text); return true;
                        default: return false;
                    }
                default:
                    return false;
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
            // A parse failure or any other exception refuses the value without a message.
            return false;
        }
    }

    private boolean setDescription(String text)
    {
        // Only a real change marks the description as changed. Committing the shown text
        // unchanged, voucher number included, keeps the colour name in getSkuDescription.
        if (!text.equals(getDisplayDescription()))
            changeStyleDescription(text);
        return true;
    }

    private boolean setSaleQty(double newQty)
    {
        // A negative quantity is a return, which a non-returnable item refuses.
        if (newQty < 0 && nonReturnable)
        {
            setValErrorMessage = SP.getRS("Non_Returnable_Item");
            return false;
        }
        // A voucher line must stay at one unit: sold at 1 or returned at -1.
        if (gvNum != null && Math.abs(newQty) != 1.0)
        {
            setValErrorMessage = SP.getRS("Voucher_Qty_One");
            return false;
        }
        qty = newQty;
        return true;
    }

    private boolean setUserPrice(double newPrice)
    {
        // A price of 0 is accepted; only negative prices are refused.
        if (newPrice < 0)
        {
            setValErrorMessage = SP.getRS("Negative_Price");
            return false;
        }
        // Called for its side effect: it freezes the price as it was before this first change.
        getPriceBeforeUserChange();
        price = newPrice;
        // The SkuPrice is kept in step with the hand-keyed price.
        skuPrice.setPrice(newPrice);
        return true;
    }

    private boolean setUserExtTaxPer(double rate)
    {
        // A negative rate is refused without a message, so getSetValErrorMessage stays empty.
        if (rate < 0)
            return false;
        extTaxPer = rate;
        return true;
    }

    // A tax amount keyed over the looked-up one
    private boolean setUserTax(double amount)
    {
        // The net is taken before anything changes; the override does not alter it.
        double net = getNet();
        taxOverrideAmt = sParams.rnd(amount);
        taxOverrideReason = SP.getRS("Tax_Override_Reason");
        // The extended rate is derived from the keyed amount: 12 on a net of 100 gives 12, and -12
        // also gives 12. With no net the rate becomes 0.
        extTaxPer = net != 0 ? Math.abs(taxOverrideAmt / net * 100.0) : 0.0;
        return true;
    }

    // ------------------------------------------------------------------
    // database

    /**
     * Writes the line (RET_TRAND) to the transaction header just created
     * (currVal of XRET_TRANH). An adjustment writes the change of the quantities;
     * lines with nothing to write are skipped.
     */
    public void db_insertline() throws SQLException
    {
        // For an adjustment, both the quantity and the packed quantity are saved as changes since
        // loading: 4 packed, loaded as 1, saves 3.
        double saveQty = getQty(QTY_SAVE);
        double savePacked = adjustment ? packedQty - origPackedQty : packedQty;
        // Skips invalid lines and lines with nothing to record. An unset availQty of -1 counts as
        // nothing.
        if (!valid || (saveQty == 0 && savePacked == 0 && pickUpQty == 0 && availQty <= 0))
            return;

        double gross = getGross(QTY_SAVE);
        double disc = 0;
        // Discount amounts come from each DiscLine itself rather than from getDiscNet. They are
        // summed and then passed through sParams.rnd.
        for (DiscLine line : discLines)
            disc += line.getNet();
        disc = sParams.rnd(disc);
        double net = sParams.rnd(gross - disc);
        // currVal needs the header id allocated earlier on this connection, so the header must be
        // inserted first. nextVal gives this line its own id.
        long vhidx = sParams.currVal("XRET_TRANH");
        long newVshidx = sParams.nextVal("XRET_TRAND");

        // The SELECT over RET_TRAND yields one row even for the header's first line, because an
        // aggregate without GROUP BY always returns a row. MAX over no rows is NULL, so the first
        // line gets sequence 0 and each later one the maximum plus one.
        String sSQL = "INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", SEQUENCE_NUMBER, LINE_TYPE, SKUIDX, QTY, QTY_AVAIL, TAKEN, "
                + "GROSS, NET, PRICE, DISCOUNT, DISCOUNT_PER, DISCOUNT_REASIDX, STKFLAG, DESCRIP1, DESCRIP2, FROM_VSHIDX, "
                + "ORIG_VSHIDX, PROMOIDX, OLD_HELD_VALUE, OVERRIDE_SREPIDX, EXT_TAXRATE, TAXPER, ORIG_PRICE, PACKED, "
                + "COST, DELTO_IDX, CUSTOMISATION, GVNUM, GV_EXPIRY_DATE, VOUCHER_GATEWAY_IDX, GIFT_IDX, SOZDIDX, POZDIDX) "
                + "SELECT ?, ?, 1, COALESCE(MAX(SEQUENCE_NUMBER), -1) + 1, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? FROM RET_TRAND WHERE VHIDX = ?";
        try (PreparedStatement pStmt = sParams.conn.prepareStatement(sSQL))
        {
            // Parameters are bound in the column order of the insert, so a new column needs its
            // binding added at the same position.
            int i = 1;
            pStmt.setLong(i++, newVshidx);
            pStmt.setLong(i++, vhidx);
            pStmt.setLong(i++, skuidx);
            pStmt.setDouble(i++, saveQty);
            // An unset availability of -1 is stored as NULL; 0 and above are stored as they are.
            if (availQty >= 0)
                pStmt.setDouble(i++, availQty);
            else
                pStmt.setNull(i++, Types.DOUBLE);
            // The pick-up quantity fills the TAKEN column.
            pStmt.setDouble(i++, pickUpQty);
            pStmt.setDouble(i++, gross);
            pStmt.setDouble(i++, net);
            pStmt.setDouble(i++, price);
            pStmt.setDouble(i++, disc);
            // Stores the discount as a percentage of the gross: 15 off 60 gives 25. A zero gross
            // stores 0.
            pStmt.setDouble(i++, gross != 0 ? PosUtils.scale(disc / gross * 100.0, 4) : 0.0);
            long reason = PosUtils.longVal(reasonIdx.toString().trim());
            // The default -1, or any reason not above 0, is written as NULL.
            setLongOrNull(pStmt, i++, reason > 0 ? reason : 0);
            pStmt.setInt(i++, stkFlag);
            pStmt.setString(i++, styledesc);
            // DESCRIP2 holds origQty as text on lines with a required quantity, and the reason
            // notes otherwise.
            if (reqQtySet)
                pStmt.setString(i++, String.valueOf(origQty));
            else
                pStmt.setString(i++, reasonNotes.toString());
            setLongOrNull(pStmt, i++, splitFromStyleLine != null && splitFromStyleLine.getVshidx() > 0 ? splitFromStyleLine.getVshidx() : 0);
            setLongOrNull(pStmt, i++, posVshidx > 0 ? posVshidx : 0);
            setLongOrNull(pStmt, i++, attachedPromoIdx);
            // OLD_HELD_VALUE is 0 for a new line and 1 for a line loaded earlier.
            pStmt.setInt(i++, newLine ? 0 : 1);
            setLongOrNull(pStmt, i++, returnOverrideSalesRep != null ? returnOverrideSalesRep.getPeridx() : 0);
            pStmt.setDouble(i++, extTaxPer);
            pStmt.setDouble(i++, taxPer);
            pStmt.setDouble(i++, getOrigPrice());
            pStmt.setDouble(i++, savePacked);
            pStmt.setDouble(i++, cost);
            setLongOrNull(pStmt, i++, delToIdx);
            pStmt.setString(i++, customisation);
            pStmt.setString(i++, gvNum);
            pStmt.setDate(i++, gvExpiry);
            pStmt.setString(i++, voucherGatewayIdx);
            setLongOrNull(pStmt, i++, gift != null ? gift.getGiftId() : 0);
            setLongOrNull(pStmt, i++, sozdidx);
            setLongOrNull(pStmt, i++, pozdidx);
            // The last parameter feeds the WHERE of the SELECT, so the sequence count is limited
            // to this header.
            pStmt.setLong(i++, vhidx);
            pStmt.executeUpdate();
        }
        // vshidx changes only after a successful insert, so a failure keeps the line's previous
        // id.
        vshidx = newVshidx;
    }

    private static void setLongOrNull(PreparedStatement pStmt, int index, long value) throws SQLException
    {
        // 0 and negative values, such as the -1 defaults, are stored as NULL.
        if (value > 0)
            pStmt.setLong(index, value);
        else
            pStmt.setNull(index, Types.NUMERIC);
    }

    /**
     * Saves the counted quantity of the sku in the stock take (RET_STTD): lines of the same sku add up, each
     * adding what it counts more than it had saved. Lines with barcodes not on file are not saved.
     */
    public void db_saveStkTake(long vhidx, long st_vshidx) throws SQLException
    {
        // Lines whose product was not found are never counted.
        if (!valid)
            return;
        // Only what this line saved to the same take is subtracted: saving 5, then counting 7,
        // adds 2. For a different take the count starts from 0.
        double saved = (stkTakeVhidx == vhidx) ? stkTakeQty : 0;
        try (PreparedStatement pStmt = sParams.conn.prepareStatement(
                "UPDATE RET_STTD SET QTY = QTY + ? WHERE VHIDX = ? AND SKUIDX = ?"))
        {
            pStmt.setDouble(1, qty - saved);
            pStmt.setLong(2, vhidx);
            pStmt.setLong(3, skuidx);
            // When no row exists for the sku yet, this line inserts one holding its difference.
            if (pStmt.executeUpdate() == 0)
                SqlQuery.executeUpdate(sParams.conn, "INSERT INTO RET_STTD(VHIDX, SKUIDX, QTY) VALUES (?, ?, ?)", vhidx, skuidx, qty - saved);
        }
        // Remembered so that the next save, or db_delLine, knows what this line already
        // contributes.
        stkTakeVhidx = vhidx;
        stkTakeQty = qty;
        // Once saved to a take, the line is no longer new.
        newLine = false;
    }

    /**
     * Writes the line to the transaction log under the process (an action on the whole sale).
     */
    public void writeActionDetailLog(long processId)
    {
        // The logged values are worked out at call time; the discount and net come from getDisc
        // and getNet.
        RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, "Process " + processId + ": sku " + skuidx + " "
                + getSkuCode() + " " + getSkuDescription() + ", qty " + qty + ", price " + price + ", discount " + getDisc()
                + ", net " + getNet() + (gvNum != null ? ", voucher " + gvNum : ""));
    }

    /**
     * Removes a deleted line from the stock take it was saved in: its count is taken off the sku's.
     */
    public void db_delLine() throws SQLException
    {
        // A line never saved to a take has nothing to remove.
        if (stkTakeVhidx == -1)
            return;
        // The row is reduced by this line's share and deleted only when that leaves it at 0, so
        // other lines' counts for the sku remain.
        SqlQuery.executeUpdate(sParams.conn, "UPDATE RET_STTD SET QTY = QTY - ? WHERE VHIDX = ? AND SKUIDX = ?", stkTakeQty, stkTakeVhidx, skuidx);
        SqlQuery.executeUpdate(sParams.conn, "DELETE FROM RET_STTD WHERE VHIDX = ? AND SKUIDX = ? AND QTY = 0", stkTakeVhidx, skuidx);
        // Reset so that a second call does not subtract the count again.
        stkTakeVhidx = -1;
    }
}
