/*
 * Holds one row of a customer spending summary: a description, given directly or built as a
 * start-to-end date range, and a spend amount formatted on demand.
 */
package jpos.person;

import jpos.PosDateFormatter;
import jpos.PosDouble;
import jpos.PosUtils;

public class CustSummaryItem
{
	private String desc;
	private String spend;
	
	public CustSummaryItem(String desc, String spend)
	{
		this.desc = desc;
		this.spend = spend;	
	}
	
	public CustSummaryItem(String date_start, String date_end, String spend)
	{
		PosDateFormatter dStart = new PosDateFormatter(null, 3, 3, 0);
		PosDateFormatter dEnd = new PosDateFormatter(null, 3, 3, 0);
		
		// If parsing fails the error is logged and the description uses whatever the formatters
		// hold.
		try {
			dStart.setTimestampInternal(date_start);
			dEnd.setTimestampInternal(date_end);
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		
		desc = dStart.toString() + " - " + dEnd.toString();
		this.spend = spend;
	}

	public String getDesc()
	{
		return desc;
	}

	public String getSpend()
	{
		if (spend.equals(""))
			return spend;
		return new PosDouble(PosUtils.doubleValInternal(spend)).toString();
	}
	
}
