/*
 * Runs point redemptions for a rewards account as a small state machine over one
 * CapillaryTransaction. The amount and points setters move the state to REQUESTED. redeem calls
 * the API, saves the returned id and moves to REDEEMED. From there, commitTransaction moves to
 * COMPLETED and reverseTransaction to CANCELED. Building a manager logs the server and user, then
 * reverses any stored redemptions left incomplete. Interface methods this service does not support
 * return fixed defaults.
 */
package jpos.capillary;

import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

import jpos.StyleLine;
import jpos.User;
import jpos.logging.RollingLog;
import jpos.rewards.IRewardsApiManager;
import jpos.rewards.RewardsAccount;

public class CapillaryApiManager implements IRewardsApiManager {

    /**
     * Holds the card number, amount, points and redemption id, and persists redemption steps
     * through its save, finish and reverse methods.
     */
    private CapillaryTransaction dataTransaction;
    private CapillaryAPI api;

    private enum RedemptionState
    {
        UNUSED,
        REQUESTED,
        REDEEMED,
        CANCELED,
        COMPLETED
    }

    /**
     * Starts as UNUSED. The setters, redeem, reverseTransaction and commitTransaction are the only
     * code that changes it.
     */
    private RedemptionState state = RedemptionState.UNUSED;

    /**
     * The API must exist before logServerInfo and the leftover reversal run, because both use it.
     * The reversal happens each time a manager is built.
     */
    public CapillaryApiManager() {
        this.api = new CapillaryAPI();
        logServerInfo();
        this.dataTransaction = new CapillaryTransaction();
        this.reverseAllIncompleteRedemptions();
    }

    private void logServerInfo(){
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, String.format("Capillary Connecting Server %s", this.api.getBaseURL()));
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, String.format("Capillary Connecting User %s", this.api.getUsername()));
    }

    /**
     * Always returns false without contacting the service.
     */
    @Override
    public boolean requestBalance(String cardNo, long peridx) {
        return false;
    }

    /**
     * True only after a successful redeem that has been neither committed nor reversed.
     */
    @Override
    public boolean hasUncommittedRedemption() {
        return (state == RedemptionState.REDEEMED);
    }

    @Override
    public boolean hasRequestedRedemption() {
        return (state == RedemptionState.REQUESTED);
    }

    @Override
    public void setCardNo(String cardNo) {
        this.dataTransaction.setCardNumber(cardNo);
    }

    // not used by capillary
    @Override
    public void setPerIdx(long perIdx) {

    }

    @Override
    public void setRequestAmount(double amount)
    {
        this.dataTransaction.setAmount(amount);
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, String.format("Requested redemption of %s from loyalty card %s", amount, this.dataTransaction.getCardNumber()));
        // Any positive amount requests a redemption, and zero or less clears it. For example, 12.5
        // gives REQUESTED and 0 gives UNUSED. The last setter called decides the state.
        state = (amount > 0) ? RedemptionState.REQUESTED : RedemptionState.UNUSED;
    }

    public void setRequestPoints(double points)
    {
        this.dataTransaction.setPoints(points);
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, String.format("Requested redemption amount equals %s points", points));
        // Same state rule as the amount. These points are the value redeem actually sends.
        state = (points > 0) ? RedemptionState.REQUESTED : RedemptionState.UNUSED;
    }

    public void setRequestPointsBalance(double points)
    {
        this.dataTransaction.setPointsBalance(points);
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, String.format("Requested redemption amount equals %s points", points));
        // Stores the balance but drives the state by the same positive-value rule.
        state = (points > 0) ? RedemptionState.REQUESTED : RedemptionState.UNUSED;
    }

    // not used by capillary
    // this method is to set the items requested be redeemed, we are only concerned by amount/money
    @Override
    public void setRequestGifts(Vector<StyleLine> gifts) {
        return;
    }

    // not used by capillary
    @Override
    public double getBalance() {
        return 0;
    }

    @Override
    public String getLastError() {
        return this.api.getLastError();
    }

    /**
     * Succeeds only from REQUESTED, or returns true at once if already REDEEMED. Any other state
     * returns false without a call.
     */
    @Override
    public boolean redeem(User user) {
        // if aleady redeemed, return true
        if(state == RedemptionState.REDEEMED)
            return true;

        if(this.dataTransaction != null && state == RedemptionState.REQUESTED)
        {
            // The user's memidx is sent as the staff id, and the points sent come from
            // setRequestPoints. The amount is used only in log lines.
            if(this.api.requestRedeem(this.dataTransaction.getCardNumber(), user.getMemidx(), this.dataTransaction.getPoints())) {
                String capillaryTransactionId = this.api.getRedemptionId();
                // If the local save fails, the remote redemption is reversed and the state stays
                // REQUESTED, so redeem can be tried again.
                if (!this.dataTransaction.saveRedemption(capillaryTransactionId, user.getMemidx())) {
                    this.api.requestReverse(this.dataTransaction.getCardNumber(), capillaryTransactionId);
                    return false;
                }
                state = RedemptionState.REDEEMED;
                RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, String.format("successfully redeemed %s (%s points) from card %s",
                        this.dataTransaction.getAmount(), this.dataTransaction.getPoints(), this.dataTransaction.getCardNumber()));
                return true;
            }

            RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, String.format("Failed to redeem %s (%s points) from card %s\nError: %s",
                    this.dataTransaction.getAmount(), this.dataTransaction.getPoints(), this.dataTransaction.getCardNumber(), this.api.getLastError()));
        }

        return false;
    }

    @Override
    public boolean reverseTransaction()
    {
        // Only a redemption in REDEEMED state can be reversed. On success the stored record is
        // marked reversed and the state becomes CANCELED.
        if(this.dataTransaction != null && state == RedemptionState.REDEEMED)
        {
            if(this.api.requestReverse(this.dataTransaction.getCardNumber(), this.dataTransaction.getCapillaryRedeemId())) {
                this.dataTransaction.reverseRedemption();
                state = RedemptionState.CANCELED;

                RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, String.format("successfully reversed %s (%s points) from card %s, redemption id %s",
                        this.dataTransaction.getAmount(), this.dataTransaction.getPoints(), this.dataTransaction.getCardNumber(), this.dataTransaction.getCapillaryRedeemId()));

                return true;
            }

            // On failure the state stays REDEEMED, and the failed attempt is recorded on the
            // transaction.
            this.dataTransaction.logFailedReversal();

            RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, String.format("Failed to reverse %s (%s points) from card %s , redemption id %s\nError: %s",
                    this.dataTransaction.getAmount(), this.dataTransaction.getPoints(), this.dataTransaction.getCardNumber(), this.dataTransaction.getCapillaryRedeemId(),  this.api.getLastError()));
        }

        return false;
    }

    @Override
    public boolean commitTransaction(long vhidx) {
        // Commits only from REDEEMED. If finishRedemption fails the state stays REDEEMED, so a
        // reversal is still possible.
        if (this.dataTransaction != null && state == RedemptionState.REDEEMED )
        {
            if (this.dataTransaction.finishRedemption(vhidx)) {
                state = RedemptionState.COMPLETED;

                RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, String.format("Completed transaction vhidx %s ", vhidx));
                return true;
            }
            else {
                return false;
            }
        }

        return false;
    }

    // Reverses every stored redemption that was made but never completed
    @Override
    public void reverseAllIncompleteRedemptions()
    {
        // Each stored transaction is tried on its own. A failed reversal is recorded and the loop
        // goes on to the next one.
        ArrayList<CapillaryTransaction> list = CapillaryTransaction.getAllTransactionsToReverse();
        for(CapillaryTransaction cap : list)
        {
            if(this.api.requestReverse(cap.getCardNumber(), cap.getCapillaryRedeemId())) {

                cap.reverseRedemption();

                RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, String.format("successfully reversed %s (%s points) from card %s, redemption id %s",
                        cap.getAmount(), cap.getPoints(), cap.getCardNumber(), cap.getCapillaryRedeemId()));

            }
            else{

                cap.logFailedReversal();
                // lastError here comes from the requestReverse call just made for this
                // transaction.
                RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, String.format("Failed to reverse %s (%s points) from card %s, redemption id %s\nError: %s",
                        cap.getAmount(), cap.getPoints(), cap.getCardNumber(), cap.getCapillaryRedeemId(), this.api.getLastError()));

            }
        }
    }

    /**
     * Account, sign-up and tier methods return fixed values here and never contact the service.
     */
    @Override
    public boolean loadAccount(long peridx) {
        return false;
    }

    @Override
    public long getAccountId() {
        return 0;
    }

    @Override
    public boolean signUp(long peridx, long programId, User user) {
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
