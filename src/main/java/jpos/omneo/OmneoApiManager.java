/*
 * Runs one loyalty-card redemption through a small state machine, with remote calls going to
 * OmneoAPI and local records to OmneoDataTransaction. A caller sets the card and a positive amount
 * (state becomes REQUESTED). Then redeem deducts remotely, saves the record and sets REDEEMED.
 * After that, commitTransaction links it to a vhidx, or reverseTransaction undoes it. Stored
 * redemptions awaiting reversal are retried at construction and before each balance request. Gifts
 * are rejected, and the account methods return fixed false, 0 or null.
 */
package jpos.omneo;

import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

import jpos.StyleLine;
import jpos.User;
import jpos.logging.RollingLog;
import jpos.rewards.IRewardsApiManager;
import jpos.rewards.RewardsAccount;

public class OmneoApiManager implements IRewardsApiManager {

    private OmneoDataTransaction dataTransaction;
    private OmneoAPI api;
    /**
     * Starts as UNUSED. Only REQUESTED lets redeem call the API, and only REDEEMED allows commit
     * or reverse.
     */
    private RedemptionState state = RedemptionState.UNUSED;
    
    private enum RedemptionState{
    	UNUSED,
    	REQUESTED,
    	REDEEMED,
    	CANCELED,
    	COMPLETED
    }
    
    public OmneoApiManager() {
    	api = new OmneoAPI();
    	dataTransaction = new OmneoDataTransaction();
    	// Leftover redemptions from an earlier run are reversed before this instance takes new
    	// requests.
    	reverseAllIncompleteRedemptions();
    }

    @Override
    public boolean requestBalance(String cardNo, long perIdx) {
    	reverseAllIncompleteRedemptions();
    	return api.requestBalance(cardNo);
    }

    @Override
    public boolean hasUncommittedRedemption() {
        return state==RedemptionState.REDEEMED;
    }

    @Override
    public boolean hasRequestedRedemption() {
        return state==RedemptionState.REQUESTED;
    }

    @Override
    public void setCardNo(String cardNo) {
        dataTransaction.setCardNumber(cardNo);
    }

    @Override
    public void setPerIdx(long perIdx) {
    }

    @Override
    public void setRequestAmount(double amount) {
    	dataTransaction.setAmount(amount);
    	RollingLog.log(RollingLog.LogType.OMNEO, Level.INFO, String.format("Requested redemption of %s from loyalty card %s", amount, dataTransaction.getCardNumber()));
    	// A zero or negative amount sets the state to UNUSED, so redeem refuses it. For example,
    	// setRequestAmount(0) after setRequestAmount(5) withdraws the request. Called after a
    	// redemption, this also drops REDEEMED, so commit and reverse then return false.
    	state = amount > 0 ? RedemptionState.REQUESTED : RedemptionState.UNUSED;
    }

    @Override
    public void setRequestGifts(Vector<StyleLine> gifts) {
    	// A null or empty vector is accepted as a no-op, so callers without gifts need not
    	// special-case this method.
    	if(gifts != null && gifts.size() > 0) throw new UnsupportedOperationException("Omneo has no concept of gifts");
    	
    }

    @Override
    public double getBalance() {
    	return api.getBalance();
    }

    @Override
    public String getLastError() {
    	return api.getLastError();
    }

    @Override
    public boolean redeem(User user) { 	
    	// Calling again after success returns true without contacting the API, so the card is not
    	// charged twice.
    	if(state == RedemptionState.REDEEMED) return true;
    	if(dataTransaction == null || state != RedemptionState.REQUESTED) return false;
    	
    	if(api.requestRedeem(dataTransaction.getCardNumber(), user.getMemidx(), dataTransaction.getAmount())){
    		String omneoTransactionId = api.getRedemptionId();
    		// If the local save fails, the remote redemption is reversed straight away so no
    		// deduction goes unrecorded. The state stays REQUESTED, so redeem may be tried again.
    		if(!dataTransaction.saveRedeption(omneoTransactionId,user.getMemidx())){
    			api.requestReverse(dataTransaction.getCardNumber(), omneoTransactionId);
    			return false;
    		}
    		state = RedemptionState.REDEEMED;
    		RollingLog.log(RollingLog.LogType.OMNEO, Level.INFO, String.format("successfully redeemed %s from card %s", dataTransaction.getAmount(),dataTransaction.getCardNumber()));
    		return true;
    	}else{
    		RollingLog.log(RollingLog.LogType.OMNEO, Level.INFO, String.format("Failed to redeem %s from card %s\nError: %s", dataTransaction.getAmount(),dataTransaction.getCardNumber(),api.getLastError()));
    		return false;
    	}
    	
    }

    @Override
    public boolean reverseTransaction() {
        if(dataTransaction == null || state != RedemptionState.REDEEMED) return false;
    	
    	// On failure the record is marked as a failed reversal and the state stays REDEEMED, so
    	// the caller can retry. Records that later come back from getAllTransactionsToReverse are
    	// also retried at the next balance request.
    	if(api.requestReverse(dataTransaction.getCardNumber(), dataTransaction.getOmneoTransactionId())){
    		dataTransaction.reverseRedeption();
    		state = RedemptionState.CANCELED;
    		RollingLog.log(RollingLog.LogType.OMNEO, Level.INFO, String.format("successfully reversed %s from card %s", dataTransaction.getAmount(),dataTransaction.getCardNumber()));
    		return true;
    	}else{
    		dataTransaction.logFailedReversal();
    		RollingLog.log(RollingLog.LogType.OMNEO, Level.INFO, String.format("Failed to reverse %s from card %s\nError: %s", dataTransaction.getAmount(),dataTransaction.getCardNumber(),api.getLastError()));
    		return false;
    	}
    }

    @Override
    public boolean commitTransaction(long vhidx) {
    	if(dataTransaction == null || state != RedemptionState.REDEEMED) return false;
    	// If finishRedeption fails, the state stays REDEEMED and the redemption can still be
    	// reversed or committed again.
    	if(dataTransaction.finishRedeption(vhidx)){
    		state = RedemptionState.COMPLETED;
        	RollingLog.log(RollingLog.LogType.OMNEO, Level.INFO, String.format("Completed transaction vhidx %s ", vhidx));
    		return true;
    	}
    	return false;
    }

    @Override
    public void reverseAllIncompleteRedemptions(){
    	// Each fetched record gets one reversal attempt per call. Failures are only logged and
    	// marked, so they can be fetched again on a later pass.
    	ArrayList<OmneoDataTransaction> list =  OmneoDataTransaction.getAllTransactionsToReverse();
    	for(OmneoDataTransaction o : list){
    		if(api.requestReverse(o.getCardNumber(), o.getOmneoTransactionId())){
    			o.reverseRedeption();
    			RollingLog.log(RollingLog.LogType.OMNEO, Level.INFO, String.format("successfully reversed %s from card %s", o.getAmount(), o.getCardNumber()));
    		}else{
    			o.logFailedReversal();
    			RollingLog.log(RollingLog.LogType.OMNEO, Level.INFO, String.format("Failed to reverse %s from card %s\nError: %s",  o.getAmount(), o.getCardNumber(),api.getLastError()));
    		}
    	}
    }
        
    //   <-----------   Unimplemented methods ----------------->
    
    @Override
    public boolean loadAccount(long peridx) {
    	return false;
    }

    @Override
    public long getAccountId() {
        return 0;
    }

    @Override
    public boolean signUp(long peridx, long programID, User user) {
        return false;
    }

    @Override
    public RewardsAccount getAccount() {
        return null;
    }

    @Override
    public double getTierMinimumSpend() {
        return 0;
    }

	
}
