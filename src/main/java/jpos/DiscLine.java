/*
 * Represents one discount applied to a sale line: the base amount comes from a StyleLine, and the
 * rate and discount details come from a MultiLineDisc. getNet multiplies a base, chosen by the
 * kind of discount, by the parent's current rate as a fraction, then rounds the result. getVal
 * feeds that amount and the descriptive texts to table columns. db_insertline writes the amount as
 * a negative row in RET_TRAND. The description methods check the discount kind in a fixed order,
 * and the first match wins.
 */
package jpos;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.MessageFormat;

public class DiscLine
{
	/**
	 * The percent pattern multiplies by 100, so a rate of 0.125 shows as 12.5% and 0.0625 as
	 * 6.25%.
	 */
	private DecimalFormat df = new DecimalFormat("#.####%");
	private MultiLineDisc discParent;
	private StyleLine styleParent;
	private StoreParams sParams;
	private boolean validated = true;
	/**
	 * A value of -1 means there is no originating line index, and ORIG_VSHIDX is then written as
	 * NULL.
	 */
	private long pos_vshidx = -1;


	public DiscLine(StyleLine sParent, MultiLineDisc dParent, StoreParams sParams, long pos_vshidx){
		styleParent = sParent;
		discParent = dParent;
		this.sParams = sParams;
		this.pos_vshidx = pos_vshidx;
	}
	
	/**
	 * The type argument selects a column layout. In layouts 1, 10 and 12, columns 0 to 3 hold the
	 * code, display description, extra message and percentage. The net amount sits in column 10, 6
	 * and 12 respectively. Any other type or column yields null. An exception from either parent
	 * is logged and also returns null instead of propagating.
	 */
	public Object getVal(int colIndex, int type){
		Object val ;
		try{
			switch(type){
				case 1:
					switch(colIndex){
						case 0:
							val = getCode();
							break;
						case 1:
							val = getDisplayDescription();
							break;
						case 2:
							val = discParent.getExtraMsg();
							break;
						case 3:
							val = df.format(discParent.getCurrDiscPer());
							break;
						case 4:
							val = "";
							break;
						case 7:
							val = new PosDouble(0.00);
							break;
						case 10:
							val = new PosDouble(getNet());
							break;
						case 11:
							val = new PosDouble(0.00);
							break;
						default:
							val = null;
							break;
					}
					break;
				case 10:
					switch(colIndex){
					case 0:
						val = getCode();
						break;
					case 1:
						val = getDisplayDescription();
						break;
					case 2:
						val = discParent.getExtraMsg();
						break;
					case 3:
						val = df.format(discParent.getCurrDiscPer());
						break;
					case 4:
						val = "";
						break;
					case 5:
						val = new PosDouble(0.00);
						break;
					case 6:
						val = new PosDouble(getNet());
						break;
					case 7:
						val = new PosDouble(0.00);
						break;
					default:
						val = null;
						break;
					}
					break;
	
					case 12:
						switch(colIndex){
						case 0:
							val = getCode();
							break;
						case 1:
							val = getDisplayDescription();
							break;
						case 2:
							val = discParent.getExtraMsg();
							break;
						case 3:
							val = df.format(discParent.getCurrDiscPer());
							break;
						case 4:
							val = "";
							break;
						case 6:
							val = "";
							break;
						case 7:
							val = "";
							break;
						case 8:
							val = "";
							break;
						case 9:
							val = new PosDouble(0.00);
							break;
						case 12:
							val = new PosDouble(getNet());
							break;
						case 13:
							val = new PosDouble(0.00);
							break;
						default:
							val = null;
							break;
						}
						break;

				default:
					val = null;
					break;
			}
		}
		catch(Exception e){
			val = null;
			PosUtils.logError(e);
		}
		return val;
	}
	
	/**
	 * Without the parent's adjustment flag, the full amount is rounded with rndEven. With the
	 * flag, the result is only the change between two quantity bases.
	 */
	public double getNet() {
		return !this.styleParent.adjustDiscountNet() ? SP.sParams.rndEven(getNetUnrounded()) :
				this.getAdjustmentNet();
	}
	
	/**
	 * Both amounts are rounded before subtracting, and the difference is rounded again. At a 10%
	 * rate, bases of 50.00 for type 1 and 30.00 for type 10 give 5.00 and 3.00, so the method
	 * returns -2.00.
	 */
	public double getAdjustmentNet() {		
		double oldNet = SP.sParams.rnd(this.getNetUnrounded(1));
		double newNet = SP.sParams.rnd(this.getNetUnrounded(10));
		
		// Return difference
		return SP.sParams.rnd(newNet - oldNet);
	}

	public double getNetUnrounded() {
		return getNetUnrounded(2);
	}
	/**
	 * Loyalty is tested before promotion, so a parent that reports both uses the net before
	 * loyalty. Only plain discounts use the gross. The base is then multiplied by the rate, for
	 * example 0.15 × 40.00 = 6.00.
	 */
	private double getNetUnrounded(int qtyType) {
		double extend ;
		if (this.isLoyalty()) {
			extend = this.styleParent.getNetBeforeLoyalty(qtyType);
		} else if (this.isPromotion()){
			extend = this.styleParent.getNetBeforePromotion(qtyType, this.getDiscParent());
		} else {
			extend = this.styleParent.getGross(qtyType);
		}
		
		return discParent.getCurrDiscPer() * extend;
	}

	/**
	 * A zero net writes nothing. Otherwise the INSERT … SELECT computes the sequence number
	 * itself: the header's highest SEQUENCE_NUMBER plus one, or 0 for the first line, because
	 * COALESCE turns an empty MAX into -1. The statement is closed in finally, but any
	 * SQLException still reaches the caller.
	 */
	public void db_insertline()throws SQLException{
		double net = this.getNet();
		if (net != 0) {
			PreparedStatement pStmt = null;
			
			try {
				String sSQL = "INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", GROSS, NET, PRICE, DISCOUNT, SEQUENCE_NUMBER, LINE_TYPE, STKFLAG, DISCOUNT_PER, DISCOUNT_REASIDX, LINE_CODE, DESCRIP1, DESCRIP2, FROM_VSHIDX, ORIG_VSHIDX, PROMOIDX, OLD_HELD_VALUE, OVERRIDE_SREPIDX, COUPON_IDX, PROMO_V)" +
							" SELECT ?, ?, ?, ?, ?, ?, ?, COALESCE(MAX(SEQUENCE_NUMBER), -1)+1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? FROM RET_TRAND WHERE VHIDX = ?";
				pStmt = SP.sParams.conn.prepareStatement(sSQL);
				pStmt.setLong(1, sParams.nextVal("XRET_TRAND"));
				pStmt.setLong(2, sParams.currVal("XRET_TRANH"));
				pStmt.setInt(3, 1);
				// Gross, net, price and discount all store the negated amount, so a 6.00 discount
				// is written as -6.00 in each column.
				pStmt.setDouble(4, net * -1.0d);
				pStmt.setDouble(5, net * -1.0d);
				pStmt.setDouble(6, net * -1.0d);
				pStmt.setDouble(7, net * -1.0d);
				// Line type 7 marks a loyalty discount and 6 marks any other.
				pStmt.setInt(8, isLoyalty() ? 7 : 6);
				pStmt.setInt(9,0);
				// Stored as a percentage, so a rate of 0.15 is written as 15.0.
				pStmt.setDouble(10, discParent.getCurrDiscPer() * 100.00);
				pStmt.setLong(11, discParent.getDiscount().getIdx());
				if (isLoyalty()) {
					pStmt.setLong(12, this.discParent.getLoyalty().getIdx());
				} else {
					pStmt.setNull(12, Types.NUMERIC);
				}
				pStmt.setString(13, this.getDescription1ToSave());
				pStmt.setString(14, this.getDescription2ToSave());		
				pStmt.setLong(15, this.styleParent.getVshidx());	
				if (pos_vshidx != -1) {
					pStmt.setLong(16, this.pos_vshidx);	
				} else {
					pStmt.setNull(16, Types.NUMERIC);	
				}
				if (isPromotion()) {
					pStmt.setLong(17, discParent.getPromotionIdx());
				} else {
					pStmt.setNull(17, Types.NUMERIC);
				}
				// Writes 0 for a new discount and 1 otherwise.
				pStmt.setInt(18, isNew() ? 0 : 1);	
				if (discParent.getOverrideSalesRep()!=null)
					pStmt.setLong(19, discParent.getOverrideSalesRep().getPeridx());	
				else
					pStmt.setNull(19,Types.INTEGER);
				// A coupon index of 0 is treated as no coupon and stored as NULL.
				if (isCoupon() && discParent.getCouponIdx() != 0) {
					pStmt.setLong(20, discParent.getCouponIdx());
				} else {
					pStmt.setNull(20,Types.INTEGER);
				}
				pStmt.setInt(21, discParent.isPromoV());	
				// The current header index is bound here for the WHERE clause as well as for
				// VHIDX, so the sequence is counted within the same header the row joins.
				pStmt.setLong(22, sParams.currVal("XRET_TRANH"));	

				pStmt.executeUpdate();
			}
			finally {
				PosUtils.closeStatement(pStmt);
			}
		}
	}

	public boolean isLoyalty() {
		return this.discParent.isLoyalty();
	}

	public boolean isPromotion() {
		return this.discParent.isPromotion();
	}

	public boolean isPromVoucher() {
		return this.discParent.isPromoV() == 1;
	}
	
	public boolean isCoupon() {
		return this.discParent.isCoupon();
	}
	
	public boolean isManualDiscount() {
		return this.discParent.isManualDiscount();
	}
	
	public boolean isRewardsDiscount() {
		return this.discParent.isRewardsDiscount();
	}
	
	public boolean isRewardsLoyalty() {
		return this.discParent.isRewardsLoyalty();
	}

	public boolean isNew() {
		return this.discParent.isNew();
	}
	
	public MultiLineDisc getDiscParent() {
		return this.discParent;
	}

	public StyleLine getStyleParent() {
		return this.styleParent;
	}
	
	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	/**
	 * Chooses the first available text: the gift name for a rewards discount, then the rewards
	 * program name for rewards loyalty, then description1, and finally the kind message from
	 * getCode.
	 */
	public String getDescription1ToSave() {
		if (isRewardsDiscount() && this.styleParent.getGift() != null && !StringUtils.isNullOrEmpty(this.styleParent.getGift().getName())) {
			return this.styleParent.getGift().getName();
		}
		
		if (isRewardsLoyalty() && !StringUtils.isNullOrEmpty(this.discParent.getRewardsProgramName())) {
			return this.discParent.getRewardsProgramName();
		}
		
		if (!StringUtils.isNullOrEmpty(this.discParent.getDescription1())) {
			return this.discParent.getDescription1();
		}
		
		return this.getCode();
	}
	
	/**
	 * A coupon always saves its coupon code here, even when empty, and its description2 is never
	 * used.
	 */
	public String getDescription2ToSave() {
		if (isCoupon()) {
			return this.discParent.getCouponCode();
		}
		
		if (!StringUtils.isNullOrEmpty(this.discParent.getDescription2())) {
			return this.discParent.getDescription2();
		}
		
		return "";
	}
	
	/**
	 * The kind is checked in the order loyalty, coupon, promotion, so a parent flagged as more
	 * than one gets the first matching message.
	 */
	public String getCode() {
		if (isLoyalty()) {
			return StoreParams.LOYALTY_MSG.trim();
		} else if (isCoupon()) {
			return StoreParams.COUPON_MSG.trim();
		} else if (isPromotion()) {
			return StoreParams.PROMO_MSG.trim();
		} else {
			return StoreParams.DISC_MSG.trim();
		}
	}
	
	public String getDisplayDescription() {
		if (isRewardsDiscount() && this.styleParent.getGift() != null && !StringUtils.isNullOrEmpty(this.styleParent.getGift().getName())) {
			return this.styleParent.getGift().getName();
		}

		if (isRewardsDiscount() && this.styleParent.getGift() != null && !StringUtils.isNullOrEmpty(this.discParent.getDescription1())) {
			return this.discParent.getDescription1();
		}
		
		// A coupon with a code shows as "code - promotion name". A coupon without a code falls
		// through to the later checks.
		if (isCoupon()  && !StringUtils.isNullOrEmpty(this.discParent.getCouponCode())) {
			return this.discParent.getCouponCode() + " - " + this.discParent.getPromotionName();
		}
		
		if (isPromotion()) {
			return this.discParent.getPromotionName();
		}
		
		if (isManualDiscount()) {
			return this.discParent.getDiscount().toString();
		}
		
		if (isLoyalty()) {
			String description = isRewardsLoyalty() && !StringUtils.isNullOrEmpty(discParent.getRewardsProgramName()) ? discParent.getRewardsProgramName() : this.discParent.getDiscount().toString();
			// For a discount on the original price, the higher of the original and current price
			// is shown. An original of 50.00 against a current 40.00 shows 50.00, while a raised
			// price of 60.00 shows 60.00.
			if (this.discParent.getLoyaltyDetails().isDiscountOnOrigPrice()) {
				PosDouble origPrice;
				if (this.styleParent.getOrigPrice() > this.styleParent.getPrice()) {
					origPrice = PosDouble.valueOf(this.styleParent.getOrigPrice());
				}
				else {
					origPrice = PosDouble.valueOf(this.styleParent.getPrice());
				}
				return description + " - " + MessageFormat.format(SP.getRS("Original_Price_"), origPrice);
			} else {
				return description;
			}
		}
		
		return "";
	}
	
	private String getLoyaltyProgName() {
		if (isRewardsLoyalty()) {
			return this.discParent.getRewardsProgramName();
		}
		
		return "";
	}
}
