package jpos.custorder;

/**
* Holds the data of a single current order entry.
*/
public class CurrentOrder
{
	/**
	 * Fields are public and start null; nothing in this class sets or checks them.
	 */
	public String Vhidx;
	public String Timestamp;
	public String Error;
}
