/*
 * Holds one cheque's amount and text details; copy builds a field-for-field duplicate.
 */
package jpos.tillbalance;

public class Cheque {
	double nAmount = 0;
	String sDrawer = "";
	String sBank = "";
	String sBSB = "";
	public Cheque copy() {
		Cheque c = new Cheque();
		c.nAmount = nAmount;
		c.sDrawer = sDrawer;
		c.sBank = sBank;
		c.sBSB = sBSB;
		return c;
	}
}
