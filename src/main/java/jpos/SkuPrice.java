/*
 * Loads and caches price data for one SKU from SKU_PRICE and related tables, using the shared
 * connection in SP.sParams.conn. Each public getter calls a private loader that queries only when
 * its cached value is missing or was loaded for a different date or period, then returns the
 * field. loadPrice picks the best-ranked price row covering a date; loadPreviousPrice reuses that
 * row's start date to look up the price in force the day before. Values set through setPrice or
 * setOrigPrice survive later reloads. Query errors are logged and swallowed, so getters then
 * return whatever the fields held.
 */
package jpos;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds mutable cache state per SKU; the skuidx is concatenated into every query this class runs.
 */
public class SkuPrice {
    private long skuidx              = 0L;
    private double price             = 0.0;
    /**
     * The queried price for the last loaded date, kept even when price has been overridden by
     * setPrice.
     */
    private double priceBeforeOverride = 0.0;
    private double origPrice         = 0.0;
    private double previousPrice     = 0.0;
    /**
     * Result of the last loadLowestPriceBetween run; 0.0 when no period qualified.
     */
    private double lowestPriceForPeriod = 0.0;
    private boolean stopDiscountsMarkdown = false;
    private boolean stopDiscountsClr = false;
    private long mkdMsgidx           = 0L;
    private String mkdMsg            = "";
    private boolean printOrigPrice   = false;

    /**
     * Together with lastPriceDateLoaded, decides whether loadPrice can skip its query.
     */
    private boolean priceLoaded      = false;
    private boolean previousPriceLoaded = false;
    private boolean origPriceLoaded  = false;
    private boolean stopDiscountsClrLoaded = false;
    /**
     * Once set by setPrice, reloads no longer overwrite price.
     */
    private boolean priceOverridden  = false;
    private boolean origPriceOverridden = false;
    
    /**
     * Formatted lookup date of the last successful loadPrice; a different date forces a reload.
     */
    private String lastPriceDateLoaded = "";
    /**
     * The day before the start of the selected price row, as returned by the query; empty when no
     * row was found.
     */
    private String previousPriceDate   = "";
    /**
     * Cache key built from start date, end date and the exclusion flag, e.g. "<start> to
     * <end>true".
     */
    private String lastLowPricePeriod  = "";
    
    
        public SkuPrice(long skuidx)
    {
        this.skuidx = skuidx;
    }
    
    /**
     * A SKU index of 0 is used when none is given.
     */
    public SkuPrice()
    {
        this(0L);
    }    
    
    /**
     * Loads the price for the current moment.
     */
    private void loadPrice()
    {
        loadPrice(null);
    }
        
    /**
     * Selects the price row in force on the given date and fills price, markdown message,
     * stop-discount and print flags from it. Returns early when the same formatted date was
     * already loaded.
     */
    private void loadPrice(Timestamp priceLookupDate)
    {
        try
        {
            // A null date means now, so getPrice(null) behaves like getPrice().
            if (priceLookupDate == null) priceLookupDate = new java.sql.Timestamp(new Date().getTime());

            PosDateFormatter dtf = new PosDateFormatter(priceLookupDate, 3, 3, 0);
        
            if (priceLoaded && lastPriceDateLoaded.equals(dtf.toStringInternal())) return;
            
            String dt = "CAST('" + dtf.toStringInternal() + "' AS DATE)";
            
            // Fields are reset first so a SKU with no matching row reports 0.0 and empty values
            // rather than data from an earlier date; an overridden price is left alone.
            if (!priceOverridden) price = 0.0;
            stopDiscountsMarkdown = false;
            mkdMsgidx = 0L;
            mkdMsg = "";
            printOrigPrice = false;
            previousPriceDate = "";
            // Forces loadPreviousPrice to recompute for the newly loaded date.
            previousPriceLoaded = false;
            
            // Null DFROM or DTO counts as an open bound. Rows sort by LEVEL ascending, then latest
            // DFROM first (null as earliest), then soonest DTO (null as latest); only the first
            // row is used.
            try (SqlQuery pr = new SqlQuery(SP.sParams.conn, 
                "SELECT P.PRICE, P.POS_STOPDISC_FLAG, P.POS_MKDMSGIDX, M.MSG, M.ORIG_FLAG, CAST(DFROM - 1 AS DATE) AS PREV_PRICE_DATE FROM SKU K, CLR C, SKU_PRICE P LEFT JOIN POS_MKDMSG M ON P.POS_MKDMSGIDX = M.MKDIDX " 
                + "WHERE K.SKUIDX = P.SKUIDX AND K.SKUIDX = " + this.skuidx + " "
                + "AND K.CLRIDX = C.CLRIDX "
                + "AND COALESCE(CAST(P.DFROM AS DATE), " + dt + ") <= " + dt + " "
                + "AND COALESCE(CAST(P.DTO AS DATE), " + dt + ") >= " + dt + " "
                + "ORDER BY \"LEVEL\", COALESCE(DFROM, CAST('1000-01-01 00:00:00' AS TIMESTAMP)) DESC, COALESCE(DTO, CAST('9999-01-01 00:00:00' AS TIMESTAMP))")) {
                if (pr.next()) 
                {
                    if (!priceOverridden) price = pr.getDouble(1);
                    // Stored whether or not price is overridden, so getPriceBeforeAnyOverride
                    // still reflects the table.
                    priceBeforeOverride = pr.getDouble(1);
                    stopDiscountsMarkdown = pr.getBoolean(2);
                    mkdMsgidx = pr.getLong(3);
                    mkdMsg = pr.getString(4);
                    printOrigPrice = pr.getBoolean(5);
                    // DFROM minus one day; the day before the selected row started.
                    previousPriceDate = pr.getString("PREV_PRICE_DATE");
                }
            }
            
            priceLoaded = true;
            lastPriceDateLoaded = dtf.toStringInternal();
        } 
        catch (Exception e) {
            PosUtils.logError(e);
        }
    }
    
    /**
     * Loads the base price, the row with neither a DFROM nor a DTO. It does not depend on a date,
     * so it runs at most once, and never after setOrigPrice. With no such row the value is 0.0.
     */
    private void loadOrigPrice()
    {
        try
        {
            if (!origPriceLoaded && !origPriceOverridden) 
            {
                origPrice = 0.0;

                try (SqlQuery pro = new SqlQuery(SP.sParams.conn, 
                        "SELECT P.PRICE FROM SKU_PRICE P WHERE P.SKUIDX = " + this.skuidx + " AND P.DFROM IS NULL AND P.DTO IS NULL")) {
                    if (pro.next()) 
                    {
                        origPrice = pro.getDouble(1);
                    }
                }

                origPriceLoaded = true;
            }
        } 
        catch (Exception e) {
            PosUtils.logError(e);
        }
    }
    
    /**
     * Finds the price in force on the day before the current price row began.
     */
    private void loadPreviousPrice(Timestamp priceLookupDate)
    {
        try
        {
            // Must run first: it supplies previousPriceDate and clears previousPriceLoaded when
            // the lookup date changed.
            loadPrice(priceLookupDate);
            
            if (previousPriceLoaded) return;
            
            // Fallback when there is no earlier date or no row on it; if setPrice was called, this
            // is the overridden price.
            previousPrice = price;
            
            if (!StringUtils.isNullOrEmpty(previousPriceDate)) {
                // Uses the same ranking as loadPrice, but without the CLR join.
                String dt = "CAST('" + previousPriceDate + "' AS DATE)";
                
                try (SqlQuery ppr = new SqlQuery(SP.sParams.conn, 
                    "SELECT P.PRICE FROM SKU_PRICE P "
                    + "WHERE P.SKUIDX = " + this.skuidx + " "
                    + "AND COALESCE(CAST(P.DFROM AS DATE), " + dt + ") <= " + dt + " AND COALESCE(CAST(P.DTO AS DATE), " + dt + ") >= " + dt + " "
                    + "ORDER BY P.\"LEVEL\", COALESCE(P.DFROM, CAST('1000-01-01 00:00:00' AS TIMESTAMP)) DESC, COALESCE(P.DTO, CAST('9999-01-01 00:00:00' AS TIMESTAMP))")) {
                    if (ppr.next()) 
                    {
                        previousPrice = ppr.getDouble("PRICE");
                    }
                }
            }
            
            previousPriceLoaded = true;
        } 
        catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Reads the colour's MAX_POS_DISC, treating null as 100; only a value of exactly 0 stops
     * discounts. The loaded flag is set even when the query fails, so a failure is not retried.
     */
    private void loadStopDiscountsClr() 
    {
        if (!stopDiscountsClrLoaded) 
        {
            stopDiscountsClr = false;
            try
            {
                try (SqlQuery stp = new SqlQuery(SP.sParams.conn, "SELECT COALESCE(C.MAX_POS_DISC, 100) FROM SKU K, CLR C WHERE K.SKUIDX = " + this.skuidx + " AND K.CLRIDX = C.CLRIDX ")) {
                    if (stp.next()) 
                    {
                        if (stp.getDouble(1) == 0) stopDiscountsClr = true;
                    }
                }
            } 
            catch (Exception e) {
                PosUtils.logError(e);
            }
            stopDiscountsClrLoaded = true;
        }
    }

    /**
     * A price in force from fromDate through toDate, both days included.
     */
    private class PricePeriod {
        private Date fromDate;
        private Date toDate;
        private double price;

        public PricePeriod(Date fromDate, Date toDate, double price) {
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.price = price;
        }
    }


    /**
     * Computes the lowest price within a date window. It works at the price level active on the
     * end date, builds open-ended markdown periods and dated sale periods, and removes the sale
     * days from the markdowns. It can optionally ignore prices at or below the price in force on
     * the end date, then keeps the minimum.
     */
    private void loadLowestPriceBetween(Timestamp startDate, Timestamp endDate, boolean excludePricesLowerThanEndPrice)
    {
        try
        {
            // Null bounds mean now; with both null the window is today only.
            if (startDate == null) startDate = new java.sql.Timestamp(new Date().getTime());
            if (endDate == null) endDate = new java.sql.Timestamp(new Date().getTime());

            PosDateFormatter dtf = new PosDateFormatter(null, 3, 3, 0);
            dtf.setTimestamp(startDate);
            String period = dtf.toStringInternal();
            String startDt = "CAST('" + dtf.toStringInternal() + "' AS DATE)";
            // The formatted date is parsed back into a midnight Date so period bounds can be
            // compared by day.
            Date startDateDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(dtf.toStringInternal());
            dtf.setTimestamp(endDate);
            period += " to " + dtf.toStringInternal() + excludePricesLowerThanEndPrice;
            String endDt = "CAST('" + dtf.toStringInternal() + "' AS DATE)";
            Date endDateDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(dtf.toStringInternal());
            
            
            // A repeated call with the same window and flag returns the previous result without
            // querying.
            if (lastLowPricePeriod.equals(period)) return;
            
            // Getting the current price level for the end date
            int level = 0;

            // Same ranking as loadPrice, so the level matches the row that would price the SKU on
            // the end date; 0 when nothing matches.
            try (SqlQuery lr = new SqlQuery(SP.sParams.conn, 
                    "SELECT \"LEVEL\" FROM SKU K, CLR C, SKU_PRICE P WHERE K.SKUIDX = P.SKUIDX AND K.SKUIDX = " + this.skuidx + " AND K.CLRIDX = C.CLRIDX "
                    + "AND COALESCE(CAST(P.DFROM AS DATE)," + endDt + ") <= " + endDt + " AND COALESCE(CAST(P.DTO AS DATE), " + endDt + ") >= " + endDt + " "
                    + "ORDER BY \"LEVEL\", COALESCE(DFROM, CAST('1000-01-01' AS TIMESTAMP)) DESC, COALESCE(DTO, CAST('9999-01-01' AS TIMESTAMP))")) {
                if (lr.next()) 
                {
                    level = lr.getInt("LEVEL");
                }
            }
            
            // Loading the markdown price periods
            ArrayList<PricePeriod> mkd = new ArrayList<>();

            // Each open-ended row at that level becomes a period from its DFROM (or minDate when
            // null) up to the day before the next open-ended row that starts later, or end+1 when
            // none does. minDate is the earlier of 1000-01-01 and the day before the SKU's
            // earliest DFROM. Only periods overlapping the window are kept.
            try (SqlQuery pd = new SqlQuery(SP.sParams.conn, 
                    "WITH M AS ("
                    + "\tSELECT MINVALUE(CAST('1000-01-01' AS DATE), COALESCE( CAST(MIN(sp2.DFROM) -1 AS DATE), CAST('1000-01-01' AS DATE))) AS minDate "
                    + " FROM SKU_PRICE sp2 "
                    + "WHERE sp2.skuidx = " + this.skuidx + " GROUP BY sp2.skuidx),"
                    + "A AS ( "
                    + "\tSELECT P.PRICE, COALESCE(CAST(P.DFROM AS DATE), M.MinDate) AS FROM_DATE, "
                    + "\tCOALESCE( "
                    + "\t\t(SELECT MIN(COALESCE(CAST(sP.DFROM -1 AS DATE), M.MinDate)) FROM SKU_PRICE sp "
                    + "\t\t WHERE skuidx = " + this.skuidx + " AND sp.DFROM > COALESCE(P.DFROM, CAST(M.MinDate AS TIMESTAMP)) "
                    + "\t\t AND sp.DTO IS NULL), " + endDt + " + 1) AS TO_DATE "
                    + "\tFROM SKU K, CLR C, SKU_PRICE P, M "
                    + "\tWHERE K.SKUIDX = P.SKUIDX AND K.SKUIDX = " + this.skuidx + " AND K.CLRIDX = C.CLRIDX "
                    + "\tAND P.\"LEVEL\" = " + level + " AND P.DTO IS NULL) "
                    + "SELECT * FROM A "
                    + "WHERE (A.FROM_DATE BETWEEN " + startDt + " AND " + endDt + "\tOR A.TO_DATE BETWEEN " + startDt + " AND " + endDt + "\tOR (A.FROM_DATE < + " + startDt + " AND A.TO_DATE > " + endDt + ") "
                    + ") "
                    + "ORDER BY A.FROM_DATE")) {
                while (pd.next())
                {
                    Date fromDate = pd.getDate("FROM_DATE");
                    Date toDate = pd.getDate("TO_DATE");
                    
                    // Clips markdown periods to the window, so an end+1 bound becomes the end
                    // date.
                    if (fromDate.before(startDateDate)) fromDate = new Date(startDateDate.getTime());
                    if (toDate.after(endDateDate)) toDate = new Date(endDateDate.getTime());
                    mkd.add(new PricePeriod(fromDate, toDate, pd.getDouble("PRICE")));
                }
            }

            // Loading the sale price periods
            ArrayList<PricePeriod> sale = new ArrayList<>();
            try (SqlQuery sp = new SqlQuery(SP.sParams.conn, 
                    "SELECT P.PRICE, CAST(P.DFROM AS DATE) AS FROM_DATE, CAST(P.DTO AS DATE) AS TO_DATE FROM SKU K, CLR C, SKU_PRICE P WHERE K.SKUIDX = P.SKUIDX AND K.SKUIDX = " + this.skuidx + " AND K.CLRIDX = C.CLRIDX "
                    + "AND P.\"LEVEL\" = " + level + " AND P.DFROM IS NOT NULL AND P.DTO IS NOT NULL "
                    + "AND ( "
                    + " P.DFROM BETWEEN " + startDt + " AND " + endDt
                    + " OR P.DTO BETWEEN " + startDt + " AND " + endDt
                    + "\tOR (P.DFROM < + " + startDt + " AND P.DTO > " + endDt + ") "
                    + ") "
                    + "ORDER BY P.DFROM")) {
                while (sp.next())
                {
                        // Sale periods are stored unclipped and ordered by start date.
                        sale.add(new PricePeriod(sp.getDate("FROM_DATE"), sp.getDate("TO_DATE"), sp.getDouble("PRICE")));
                }
            }
            
            // Cutting the sale periods out of the markdown periods
            if (mkd.size() > 0) 
            {
                for (PricePeriod s: sale) 
                {
                    for (int i = 0; i < mkd.size(); ) 
                    {
                        PricePeriod m = mkd.remove(i);
                        ArrayList<PricePeriod> newPeriods = removeSalePeriodFromMarkdownPeriod(s, m);
                        mkd.addAll(i, newPeriods);
                        i += newPeriods.size();
                    }
                }
            }

            // Determining if prices smaller than the end price should be discarded
            Double endPrice = null;
            // The end price comes from the latest-starting sale if it covers the end date
            // (inclusive). Otherwise it comes from the last markdown piece, if that piece covers
            // the end date.
            if (excludePricesLowerThanEndPrice) {
                if (sale.size() > 0) {
                    PricePeriod latestPeriod = sale.get(sale.size() - 1);
                    if (latestPeriod.fromDate.equals(endDateDate) || latestPeriod.toDate.equals(endDateDate) ||
                            latestPeriod.fromDate.before(endDateDate) && latestPeriod.toDate.after(endDateDate) ) { 
                        endPrice = latestPeriod.price;
                    }
                }

                if (endPrice == null && mkd.size() > 0) {
                    PricePeriod latestPeriod = mkd.get(mkd.size() - 1);
                    if (latestPeriod.fromDate.equals(endDateDate) || latestPeriod.toDate.equals(endDateDate) ||
                            latestPeriod.fromDate.before(endDateDate) && latestPeriod.toDate.after(endDateDate) ) { 
                        endPrice = latestPeriod.price;
                    }
                }
            }

            // Finding the lowest price
            Double lowestPrice = null;
            // Only prices strictly above the end price count. With an end price of 8 and periods
            // at 10, 8 and 6 the result is 10; without exclusion it is 6.
            for (PricePeriod p: mkd) {
                if (endPrice == null || p.price > endPrice) {
                    lowestPrice = (lowestPrice == null) ? p.price : Math.min(lowestPrice, p.price);
                }
            }
            for (PricePeriod p: sale) {
                if (endPrice == null || p.price > endPrice) {
                    lowestPrice = (lowestPrice == null) ? p.price : Math.min(lowestPrice, p.price);
                }
            }

            // 0.0 when no period qualified.
            lowestPriceForPeriod = (lowestPrice == null) ? 0.0 : lowestPrice;
            
            // The key is stored only after success, so a failed run is retried on the next call.
            lastLowPricePeriod = period;
        } 
        catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Returns what remains of a markdown period after removing the days of a sale period, keeping
     * the markdown price.
     */
    private ArrayList<PricePeriod> removeSalePeriodFromMarkdownPeriod(
            PricePeriod salePeriod, PricePeriod markdownPeriod) 
    {
        ArrayList<PricePeriod> updatedMarkdownPeriods = new ArrayList<PricePeriod>();

        // If periods do not overlap
        if (salePeriod.fromDate.after(markdownPeriod.toDate) || 
                salePeriod.toDate.before(markdownPeriod.fromDate)) 
        {
            updatedMarkdownPeriods.add(markdownPeriod);
        } 
        else {
            // If sale and markdown periods overlap
            if (leq(salePeriod.fromDate, markdownPeriod.fromDate) && geq(salePeriod.toDate, markdownPeriod.toDate)) {
                // Sale period covers all of markdown period -> markdown period is not kept
            } else {
                // The sale covers the start, so only the part after the sale's last day remains.
                if (leq(salePeriod.fromDate, markdownPeriod.fromDate)) {
                    // Add remaining markdown period
                    updatedMarkdownPeriods.add(new PricePeriod(
                            AddDays(salePeriod.toDate, 1), markdownPeriod.toDate, 
                            markdownPeriod.price));
                } else if (geq(salePeriod.toDate, markdownPeriod.toDate)) {
                    // Add remaining markdown period
                    updatedMarkdownPeriods.add(new PricePeriod(
                            markdownPeriod.fromDate, AddDays(salePeriod.fromDate, -1), 
                            markdownPeriod.price));
                } else {
                    // Add remaining markdown period
                    updatedMarkdownPeriods.add(new PricePeriod(
                            markdownPeriod.fromDate, AddDays(salePeriod.fromDate, -1), 
                            markdownPeriod.price));
                    // Add remaining markdown period
                    updatedMarkdownPeriods.add(new PricePeriod(
                            AddDays(salePeriod.toDate, 1), markdownPeriod.toDate, 
                            markdownPeriod.price));
                }
            }
        }
        
        return updatedMarkdownPeriods;
    }
    
    /**
     * Inclusive comparisons: same instant counts as both before-or-equal and after-or-equal.
     */
    private boolean geq(Date d1, Date d2) {
        return d1.after(d2) || d1.equals(d2);
    }

    private boolean leq(Date d1, Date d2) {
        return d1.before(d2) || d1.equals(d2);
    }

    /**
     * Shifts by whole 24-hour spans in milliseconds, e.g. -1 gives the previous day's midnight for
     * a midnight input.
     */
    private Date AddDays(Date d1, long days) {
        long millisecondsPerDay = 24L * 60 * 60 * 1000;
        return new Date(d1.getTime() + days * millisecondsPerDay);
    }

    public long getSkuidx() {
        return skuidx;
    }
    
    /**
     * Uses the current date; an overridden price is returned as set.
     */
    public double getPrice() 
    {
        loadPrice();
        return price;
    }
    
    /**
     * A null date means now; querying a new date refreshes the cached row data.
     */
    public double getPrice(Timestamp priceDate) 
    {
        loadPrice(priceDate);
        return price;
    }
    
    /**
     * Uses the current date and ignores setPrice.
     */
    public double getPriceBeforeAnyOverride() 
    {
        loadPrice();
        return priceBeforeOverride;
    }
    
    /**
     * Previous price relative to the price row in force now.
     */
    public double getPreviousPrice() 
    {
        loadPreviousPrice(null);
        return previousPrice;
    }
    
    public double getPreviousPrice(Timestamp priceDate) 
    {
        loadPreviousPrice(priceDate);
        return previousPrice;
    }

    public double getOrigPrice() 
    {
        loadOrigPrice();
        return origPrice;
    }

    /**
     * The result is cached per window and flag; see loadLowestPriceBetween.
     */
    public double getLowestPriceBetween(Timestamp startDate, Timestamp endDate, boolean excludePricesLowerThanEndPrice) 
    {
        loadLowestPriceBetween(startDate, endDate,excludePricesLowerThanEndPrice);
        return lowestPriceForPeriod;
    }
    
    /**
     * Reflects the POS_STOPDISC_FLAG of the row in force now.
     */
    public boolean stopDiscountsMarkdown() 
    {
        loadPrice();
        return stopDiscountsMarkdown;
    }
    
    /**
     * Not date-dependent; loaded once per instance.
     */
    public boolean stopDiscountsClr() 
    {
        loadStopDiscountsClr();
        return stopDiscountsClr;
    }
    
    /**
     * Message from POS_MKDMSG joined on the selected row; may be null when that row has no
     * matching message.
     */
    public String getMkdMsg() 
    {
        loadPrice();
        return mkdMsg;
    }

    public long getMkdMsgidx() 
    {
        loadPrice();
        return mkdMsgidx;
    }

    public boolean getPrintOrigPrice() 
    {
        loadPrice();
        return printOrigPrice;
    }

    /**
     * Sticky override: later loads keep this value while still refreshing priceBeforeOverride and
     * the other fields.
     */
    public void setPrice(double price) 
    {
        priceOverridden = true;
        this.price = price;
    }
    
    /**
     * Prevents loadOrigPrice from ever querying for this instance.
     */
    public void setOrigPrice(double origPrice) 
    {
        this.origPriceOverridden = true;
        this.origPrice = origPrice;
    }
}
