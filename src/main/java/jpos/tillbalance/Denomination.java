/*
 * Holds one counted denomination: an index, a code, a name, a face value and a count. getAmount
 * multiplies count by value, toString shows only the code, and copy rebuilds an identical
 * instance.
 */
package jpos.tillbalance;

public class Denomination {
		protected long nRcIdx;
		protected String sCode;
		protected String sName;
		protected double nValue;
		protected int nCount;
		protected Denomination (long npRcIdx, String spCode, String spName, double npValue, int npCount) {
			this.nRcIdx = npRcIdx;
			this.sCode = spCode;
			this.sName = spName;
			this.nValue = npValue;
			this.nCount = npCount;
		}
		/**
		 * Example: a count of 3 at value 20.0 gives 60.0.
		 */
		protected double getAmount() {
			return nCount * nValue;
		}
		@Override
		public String toString() {
				return sCode;
		}
		protected Denomination copy() {
			return new Denomination(nRcIdx, sCode, sName, nValue, nCount);
		}
	}
