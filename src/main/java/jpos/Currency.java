/*
 * Loads one currency by index from the database and builds two DecimalFormat instances from its
 * stored patterns, one for line detail and one for totals, along with its precision and symbol.
 * The formatting methods first round the amount to the precision through PosUtils.scale. They then
 * format while holding a lock on the shared DecimalFormat, because DecimalFormat is not safe for
 * concurrent use. If no row is found or the query fails, the constructor falls back to fixed
 * defaults, so callers still get a working formatter.
 */
package jpos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

public class Currency {
	private String idx;
	private String code;
	/**
	 * Filled from the reference code's EXTEND column only when the row is found, so on the
	 * fallback path it stays null and getDenominations returns null.
	 */
	private String denominations;
	private String detailFormatPattern;
	private DecimalFormat detailFormat;
	private String totalFormatPattern;
	private DecimalFormat totalFormat;
	private int precision;
	private String symbol;
	
	public String getIdx() { return idx; }
	public String getCode() { return code; }
	public String getDenominations() { return denominations; }
	
	public synchronized String formatDetail(double amount) {
		return formatDetailNoScale(PosUtils.scale(amount, precision));
	}
	
	public synchronized String formatDetailNoScale(double amount) {
		synchronized (detailFormat) {
			return detailFormat.format(amount);
		}
	}
	
	public Number parseDetail(String value) throws ParseException {
		synchronized (detailFormat) {
			return detailFormat.parse(value);
		}
	}
	
	public DecimalFormatSymbols getDetailDecimalFormatSymbols() {
		synchronized (detailFormat) {
			return detailFormat.getDecimalFormatSymbols();
		}
	}
	
	/**
	 * Each call returns a new instance from the stored pattern that the caller owns. The caller
	 * can use it without taking the lock on the shared detailFormat.
	 */
	public DecimalFormat generateDetailFormat() {
		return new DecimalFormat(detailFormatPattern);
	}
			
	public synchronized String formatTotal(double amount) {
		synchronized (totalFormat) {
			return totalFormat.format(PosUtils.scale(amount, precision));
		}
	}
	
	public DecimalFormat generateTotalFormat() {
		return new DecimalFormat(totalFormatPattern);
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public double round(double amount) {
		return PosUtils.scale(amount, precision);
	}

    /**
     * Adds a tiny correction away from zero before shifting the decimals. For 2.675, whose double
     * value lies just below the half, adding the correction and multiplying by 100 gives about
     * 267.500000000001. Math.round then gives 268, and dividing by 100 yields 2.68. For negatives
     * the correction is subtracted, so a tie is also pushed away from zero. The final setScale
     * only fixes the scale of the already rounded value.
     */
    public double roundEven(double num) {
        BigDecimal correction = new BigDecimal("0.00000000000001");
        BigDecimal bdNum = num >= 0 ?
                new BigDecimal(num).add(correction)         :
                new BigDecimal(num).subtract(correction);

        // get a BigDec in which the decimals are shifted : "2.675" => 267.5f
        bdNum = bdNum.multiply( BigDecimal.valueOf(Math.pow(10.0, precision)) );
        // round mathematically using the builtin round function.
        bdNum = new BigDecimal( Math.round(bdNum.doubleValue()) );

        // return the number with the decimals back in place, while casting back into double.
        bdNum = bdNum.divide(BigDecimal.valueOf(Math.pow(10.0, precision)));
        bdNum = bdNum.setScale(precision, RoundingMode.HALF_UP);
        return bdNum.doubleValue();
    }

    /**
     * Rounds in stages, half up each time, starting from the exact binary value: first to four
     * places, then to three, then to the precision. So 2.67499999… becomes 2.6750, then 2.675,
     * then 2.68. A value such as 2.6745 likewise ends at 2.68.
     */
    public double roundEvenRecall(double num) {
        BigDecimal bdNum = new BigDecimal(num);
        bdNum = bdNum.setScale(4, RoundingMode.HALF_UP);
        bdNum = bdNum.setScale(3, RoundingMode.HALF_UP);
        bdNum = bdNum.setScale(precision, RoundingMode.HALF_UP);
        return bdNum.doubleValue();
    }
	
	public String prependSymbol(String value) {
		if (value != null && symbol != null && !value.contains(symbol)) {
			return SP.getRS("Currency_Value_With_Symbol", symbol, value);
		}
		
		return value;
	}
	
	/**
	 * A matching row fills every field and returns early. Reaching the code after the try means
	 * either no row matched or the query threw. The SQLException is logged and not passed on.
	 */
	public Currency(Connection conn, String idx) {
		try {
			try (SqlQuery qry = new SqlQuery(
							conn,
							"SELECT A.RCIDX, R.CODE, R.EXTEND, A.PRECN, A.FMT, A.POSDETFMT, A.POSTOTFMT, A.SYMBOL FROM AXCUR A " +
							"LEFT JOIN REFCODE R ON A.RCIDX = R.RCIDX WHERE A.RCIDX = ?",
							idx)) {
				if (qry.next()) {
					this.idx = qry.getString("RCIDX");
					this.code = StringUtils.nullToEmpty(qry.getString("CODE"));
					this.denominations = StringUtils.nullToEmpty(qry.getString("EXTEND"));
					this.precision = qry.getInt("PRECN");
					String format = qry.getString("POSDETFMT");
					// When the POS-specific pattern is empty, the general FMT column, cleaned by
					// getDefaultCurrFormat, is used instead. The detail and total patterns fall
					// back independently.
					if (StringUtils.isNullOrEmpty(format)) {
						format = getDefaultCurrFormat(qry.getString("FMT"));
					}
					this.detailFormatPattern = format;
					this.detailFormat = new DecimalFormat(this.detailFormatPattern);
					format = qry.getString("POSTOTFMT");
					if (StringUtils.isNullOrEmpty(format)) {
						format = getDefaultCurrFormat(qry.getString("FMT"));
					}
					this.totalFormatPattern = format;
					this.totalFormat = new DecimalFormat(this.totalFormatPattern);
					this.symbol = StringUtils.nullToEmpty(qry.getString("SYMBOL"));
					
					return;
				}
			}
		}
	
		catch (SQLException e) {
			PosUtils.logError(e);
		}
		
		// create empty object
		this.idx = "-1";
		this.code = "<Unknown>";
		this.precision = 2;
		this.detailFormatPattern = "#0.00";
		this.detailFormat = new DecimalFormat(this.detailFormatPattern);
		this.totalFormatPattern = "#0.00";
		this.totalFormat = new DecimalFormat(this.totalFormatPattern);
		this.symbol = "";
	}
	
	/**
	 * Removes each quoted section together with its quotes, then trims. For example, "'$'
	 * #,##0.00" becomes "#,##0.00". A lone unmatched quote is dropped on its own and the text
	 * after it is kept. A null pattern returns "".
	 */
	public static String getDefaultCurrFormat(String pformat)
	{
		String oformat=pformat;
		if(oformat!=null)
		{
			boolean fini = false;
			// Each pass removes one quoted pair, and the loop ends only through the break once no
			// quote remains.
			while (!fini)
			{
				// strip quoted sections
				if(oformat.indexOf("'")!=-1)
				{
					String temp=oformat.substring(oformat.indexOf( "'")+1);
					temp=temp.substring(temp.indexOf( "'")+1);
					oformat=oformat.substring(0,oformat.indexOf("'"));
					oformat=oformat+temp;
				}
				else
					break;
			}
			oformat=oformat.trim();
		}
		else
		{
			oformat="";
		}
		return oformat;
	}
}
