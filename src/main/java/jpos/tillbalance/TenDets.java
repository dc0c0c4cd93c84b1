package jpos.tillbalance;

import java.util.Vector;

import jpos.PosDouble;
import jpos.SP;
import jpos.pay.PayType;

/**
 * Expected and counted totals of one pay type, with the entries behind the count.
 */
public class TenDets {
	PayType payType;
	double nExpected;
	double nCounted;
	Vector<Object> 	data;
	
	/**
	 * data is a vector of Denomination objects for cash pay types and
	 * a vector of PosDouble objects for non cash pay types.
	 */
	protected TenDets(PayType payType){
		this.payType = payType;
		nExpected = 0;
		nCounted = 0;
		data = new Vector<Object>();
		if (this.payType.isCash){
			
		}
	}
	
	/**
	 * Deep copy, so edits to the copy's entries leave this one unchanged. The element type follows
	 * isCash.
	 */
	protected TenDets copy(){
		TenDets t = new TenDets(payType);
		t.nExpected = nExpected;
		t.nCounted = nCounted;
		for (int i = 0; i<data.size();i++){
			if (payType.isCash)
				t.data.add(((Denomination)data.elementAt(i)).copy());
			else
				t.data.add(new PosDouble(((PosDouble)data.elementAt(i)).doubleValue()));
		}
		return t;
	}
	/**
	 * Counted minus expected, rounded in store currency. For example, counted 100.00 and expected
	 * 102.50 gives -2.50.
	 */
	protected double getVariance(){
		return SP.sParams.storeCurrency.round(nCounted-nExpected);
	}
}
