package jpos;

import java.text.MessageFormat;
import java.util.Vector;

import jpos.basscom.utils.Utils;

public class Discount extends Reference {
	private boolean managerOnly;
	private boolean loyaltyOnly;
	private boolean canBeOverridden;
	private boolean noFurtherDiscounts;
	
	public Discount(long prcidx, long prgidx,
			String pcode, String pname, double plinkidx,
		    String pextend, String pblobText,
		    String pGrpSName, String pGrpLName){
		
		super(prcidx, prgidx, pcode, pname, plinkidx, pextend, pblobText, pGrpSName, pGrpLName);
		
		Vector<String> vToks1 = new Vector<String>();
		Vector<String> vToks2 = new Vector<String>();		
		int nToks = 0;
		
		Utils.stringTokenize(this.getBlobText(), "\u0003", vToks1);
		nToks = Utils.stringTokenize(vToks1.elementAt(0), "@", vToks2);
		
		managerOnly = nToks>0&&vToks2.elementAt(0).equals("1");
		loyaltyOnly = nToks>5&&vToks2.elementAt(5).equals("1");
		noFurtherDiscounts = nToks>6&&vToks2.elementAt(6).equals("1");
		canBeOverridden = nToks>4&&vToks2.elementAt(4).equals("1");
	}	
	
	public Discount(long prcidx, boolean includeInactive) {
		super(prcidx,includeInactive);
	}
	
	public boolean getManagerOnly() { return managerOnly; }
	public boolean getLoyaltyOnly() { return loyaltyOnly; }
	public boolean getNoFurtherDiscounts() { return noFurtherDiscounts; }
	public boolean getCanBeOverridden() { return canBeOverridden; }
	
	public String toString() {
		String name = super.toString();
		
		if (!noFurtherDiscounts) {
			return name;
		}
				
		return MessageFormat.format(SP.getRS("Discount_Type_No_Further_Discounts"), name);
	}
}
