/*
 * Records each rewards redemption made at this till as a row in REWARDS_REDEMPTION_REQUEST, keyed
 * by a sequence-generated TRANSIDX, and tracks the row through its lifecycle. saveRedemption
 * inserts the request, and finishRedemption then stamps it with the sale's VHIDX and links the
 * request ID onto the sale header or gift line. Requests that never got a VHIDX are picked up by
 * getAllTransactionsToReverse, reloaded from the database, and marked via reverseRedemption or
 * logFailedReversal. The gift comes either from a live StyleLine or from a gift ID and SKU
 * reloaded from the stored row.
 */
package jpos.rewards;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StyleLine;

public class RetailRewardsDataTransaction {
	
	/**
	 * Rows whose attempt count is above this are no longer selected for reversal, so counts 0
	 * through 14 still qualify.
	 */
	private static int MAX_REVERSAL_ATTEMPTS = 14;
	
	/**
	 * Stays 0 until a row is inserted or loaded; the update methods treat 0 as "no row" and return
	 * false.
	 */
	private long transactionId = 0;
	private long peridx;
	private String requestId;
	private double amount;
	private long overrideSkuIdx;
	private Gift overrideGift;
	private StyleLine giftLine;
	
	protected RetailRewardsDataTransaction() {
		this(0);
	}
	
	/**
	 * Only a positive ID triggers a database load, so the protected no-argument constructor yields
	 * an empty, unsaved transaction.
	 */
	private RetailRewardsDataTransaction(long transactionId) {
		this.transactionId = transactionId;
		if(this.transactionId > 0) {
			loadFromDatabase();
		}
	}
	
	private void loadFromDatabase() {
		try(SqlQuery query = new SqlQuery(SP.sParams.conn,
				"SELECT PERIDX, AMOUNT, GIFT_IDX, GIFT_SKUIDX, REQUEST_ID FROM REWARDS_REDEMPTION_REQUEST WHERE TRANSIDX = " 
				+transactionId)) {
			if(query.next()) {
				peridx = query.getLong("PERIDX");
				amount = query.getDouble("AMOUNT");
				requestId = query.getString("REQUEST_ID");
				
				// A gift is rebuilt only when GIFT_IDX is positive; otherwise overrideGift stays
				// null and the row is treated as a points redemption.
				long giftIdx = query.getLong("GIFT_IDX"); 
				if(giftIdx > 0) {
					overrideGift = new Gift();
					overrideGift.setGiftId(giftIdx);
					
					overrideSkuIdx = query.getLong("GIFT_SKUIDX");
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}
	
	protected boolean saveRedemption(String requestId, long memidx) {
		Timestamp requestDate = new Timestamp(new Date().getTime());
		
		try(PreparedStatement stmt = SP.sParams.conn.prepareStatement(
				"INSERT INTO REWARDS_REDEMPTION_REQUEST "
						+ "(TRANSIDX, PERIDX, AMOUNT, TILL_NAME, MEMIDX, REQUEST_DATE, REQUEST_ID, GIFT_IDX, GIFT_SKUIDX) "
						+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			// The ID is drawn from the sequence before the insert and reused as the key by every
			// later update.
			transactionId = SP.sParams.nextVal("XREWARDS_REDEMPTION_REQUEST");
			stmt.setLong(1, transactionId);
			stmt.setLong(2, peridx);
			stmt.setDouble(3, amount);
			stmt.setString(4, SP.sParams.tillnum);
			stmt.setDouble(5, memidx);
			stmt.setTimestamp(6, requestDate);
			stmt.setString(7, requestId);
			
			// The gift ID and SKU are written together or both left NULL, matching how
			// loadFromDatabase reads them back.
			if(getGift() !=null) {
				stmt.setLong(8, getGift().getGiftId());
				stmt.setLong(9, getGiftSkuIdx());
			} else {
				stmt.setNull(8, java.sql.Types.INTEGER);
				stmt.setNull(9, java.sql.Types.INTEGER);
			}
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
			PosUtils.logError(e);
			return false;
		}
		// The request ID is kept only after a successful insert, since finishRedemption writes it
		// onto the sale.
		this.requestId = requestId;
		return true;
	}
	
	/**
	 * The request row is marked committed first; the sale is then linked, either the gift's line
	 * when a gift is present or the header with the redeemed amount.
	 */
	protected boolean finishRedemption(long vhidx) {
		if(transactionId == 0) return false;
		
		Timestamp committedDate = new Timestamp(new Date().getTime());
		try(PreparedStatement stmt = SP.sParams.conn.prepareStatement(
				"UPDATE REWARDS_REDEMPTION_REQUEST SET VHIDX = ?, COMMITTED_DATE = ? WHERE TRANSIDX = ?")) {
			stmt.setLong(1, vhidx);
			stmt.setTimestamp(2, committedDate);
			stmt.setLong(3, transactionId);
			stmt.executeUpdate();
			
		} catch (Exception e) {
			PosUtils.logError(e);
			return false;
		}
		
		if(getGift() !=null) {
			try(PreparedStatement stmt = SP.sParams.conn.prepareStatement(
					"UPDATE RET_TRAND SET GIFT_REQUEST_ID = ? WHERE VHIDX = ? AND VSHIDX = ?")){
				stmt.setString(1, requestId);
				stmt.setLong(2, vhidx);
				
				if(giftLine != null) {
					stmt.setLong(3, giftLine.getVshidx());
				} else {
					stmt.setNull(3, java.sql.Types.INTEGER);
				}
				
				stmt.executeUpdate();
				
			} catch (Exception e) {
				PosUtils.logError(e);
				return false;
			}
		} else {
			try(PreparedStatement stmt = SP.sParams.conn.prepareStatement(
					"UPDATE RET_TRANH SET REWARDS_REQUEST_ID = ?, REWARDS_REDEMPTION_VALUE = ? WHERE VHIDX = ?")) {
				stmt.setString(1, requestId);
				stmt.setDouble(2, amount);
				stmt.setLong(3, vhidx);
					
				stmt.executeUpdate();
				
			} catch (Exception e) {
				PosUtils.logError(e);
				return false;
			}
		}	
		
		return true;
	}
	
	protected boolean reverseRedemption() {
		if(transactionId == 0) return false;
		
		Timestamp reversalDate = new Timestamp(new Date().getTime());
		// Sets the reversal date and bumps the attempt count in one statement; COALESCE makes a
		// NULL count start at 1.
		try(PreparedStatement stmt = SP.sParams.conn.prepareStatement(
				"UPDATE REWARDS_REDEMPTION_REQUEST SET REVERSAL_DATE = ?, REVERSAL_ATTEMPT_COUNT = COALESCE(REVERSAL_ATTEMPT_COUNT,0) + 1 WHERE TRANSIDX = ?")) {
			stmt.setTimestamp(1, reversalDate);
			stmt.setLong(2, transactionId);
			stmt.executeUpdate();
			
		} catch (Exception e) {
			PosUtils.logError(e);
			return false;
		}
		
		return false;
	}
	
	protected boolean logFailedReversal() {
		if(transactionId == 0) return false;
		
		try(PreparedStatement stmt = SP.sParams.conn.prepareStatement(
				"UPDATE REWARDS_REDEMPTION_REQUEST SET REVERSAL_ATTEMPT_COUNT = COALESCE(REVERSAL_ATTEMPT_COUNT,0) + 1 WHERE TRANSIDX = ?")) {
			stmt.setLong(1, transactionId);
			stmt.executeUpdate();
			
		} catch (Exception e) {
			PosUtils.logError(e);
			return false;
		}
		
		return false;
	}
	
	/**
	 * Selects this till's uncommitted, unreversed rows under the attempt limit, then keeps those
	 * whose back-off has elapsed. Each kept row is reloaded through its own query.
	 */
	protected static ArrayList<RetailRewardsDataTransaction> getAllTransactionsToReverse() {
		ArrayList<RetailRewardsDataTransaction> list = new ArrayList<>();
		try(SqlQuery query = new SqlQuery(SP.sParams.conn,
				"SELECT TRANSIDX, REQUEST_DATE, REVERSAL_ATTEMPT_COUNT FROM REWARDS_REDEMPTION_REQUEST WHERE "
						+ "VHIDX IS NULL AND REVERSAL_DATE IS NULL "
						+ " AND COALESCE(REVERSAL_ATTEMPT_COUNT,0) <= "+MAX_REVERSAL_ATTEMPTS
						+ " AND TILL_NAME = " +PosUtils.StringToSqlString(SP.sParams.tillnum))) {
			while(query.next()) {
				Timestamp requestDate = query.getTimestamp("REQUEST_DATE");
				int retryCount = query.getInt("REVERSAL_ATTEMPT_COUNT");
				
				if(canRetryReversal(requestDate, retryCount)) {
					list.add(new RetailRewardsDataTransaction(query.getLong("TRANSIDX")));
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
			
		}
		return list;
	}
	
	protected void setPeridx(long peridx) {
		this.peridx = peridx;
	}
	
	protected long getPeridx() {
		return peridx;
	}
	
	protected String getRequestId() {
		return requestId;
	}
	
	protected double getAmount() {
		return amount;
	}
	
	protected void setAmount(double amount) {
		this.amount = amount;
	}
	
	protected long getGiftSkuIdx() {
		// A live gift line takes precedence over the gift and SKU reloaded from the database.
		return giftLine != null ? giftLine.getSkuidx() : overrideSkuIdx;
	}
	
	protected Gift getGift() {
		return giftLine != null ? giftLine.getGift() : overrideGift;
	}
	
	protected void setGiftLine(StyleLine giftLine) {
		this.giftLine = giftLine;
	}
	
	protected static boolean canRetryReversal(Timestamp requestTime, int retryCount) {
		long retryMiliSeconds = calculateRetryMiliSeconds(retryCount);
		Date now = new Date();
		// The wait is measured from the original request time, not the last attempt, and must be
		// strictly exceeded.
		if(requestTime.getTime()+retryMiliSeconds < now.getTime()) {
			return true;
		}
		
		return false;
	}
	
	// Exponential back-off: 2^(0.74 * retryCount) minutes, none before the first attempt
	protected static long calculateRetryMiliSeconds(int retryCount) {
		if(retryCount == 0) return 0;
		
		// The power is cast to long before scaling, so minutes are truncated. For example, count 1
		// gives 2^0.74 ≈ 1.67, which becomes 1 minute (60000 ms), and count 14 gives 2^10.36 ≈
		// 1314.2, which becomes 1314 minutes.
		return (long)Math.pow(2, retryCount*0.74)*60*1000;
	}
}
