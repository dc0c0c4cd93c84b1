/*
 * Tracks the rewards redemptions of one sale and drives them through the online API in stages. One
 * value redemption and a list of gift redemptions each carry a state that moves from UNUSED or
 * REQUESTED to REDEEMED, then to COMPLETED on commit or CANCELED on reversal. Callers set the
 * customer and the requested amount or gifts, call redeem, and later call commitTransaction with
 * the vhidx or reverseTransaction. Locally stored redemptions awaiting reversal are reversed when
 * the manager is built and on each balance request.
 */
package jpos.rewards;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import jpos.StyleLine;
import jpos.User;
import jpos.logging.RollingLog;

public class RetailRewardsApiManager implements IRewardsApiManager {
    private RetailRewardsApi api;
    private long perIdx;
    private TransactionState rewardsTransaction;
    private Vector<TransactionState> giftTransactions;

    private enum RedemptionState {UNUSED, REQUESTED, REDEEMED, CANCELED, COMPLETED}

    private class TransactionState {
        private RetailRewardsDataTransaction transaction;
        private RedemptionState state;

        private TransactionState(RetailRewardsDataTransaction transaction, RedemptionState state) {
            this.transaction = transaction;
            this.state = state;
        }

        /**
         * Uses the gift wording when the transaction has a gift and the amount wording otherwise;
         * every log line below uses it.
         */
        private String getDescription() {
            if (transaction.getGift() != null) {
                return String.format("Rewards redemption of giftId %s (skuIdx = %s) for perIdx %s", transaction.getGift().getGiftId(), transaction.getGiftSkuIdx(), transaction.getPeridx());
            }
            return String.format("Rewards redemption of value %s for perIdx %s", transaction.getAmount(), transaction.getPeridx());
        }
    }

    public RetailRewardsApiManager() {
        api = new RetailRewardsApi();
        rewardsTransaction = new TransactionState(new RetailRewardsDataTransaction(), RedemptionState.UNUSED);
        giftTransactions = new Vector<TransactionState>();
        reverseAllIncompleteRedemptions();
    }

    /**
     * Builds a fresh list on each call, with the value transaction first and the gifts after, so
     * every loop below visits them in that order.
     */
    private List<TransactionState> getAllTransactions() {
        Vector<TransactionState> allTransactions = new Vector<TransactionState>();
        allTransactions.add(rewardsTransaction);
        allTransactions.addAll(giftTransactions);
        return allTransactions;
    }

    /**
     * The card number is not used; only the customer index reaches the API.
     */
    @Override
    public boolean requestBalance(String cardNo, long peridx) {
        // any uncommitted transactions need to be reversed right here and right now, so let's make sure that they get reversed.
        reverseAllIncompleteRedemptions();

        return api.requestBalance(peridx);
    }

    /**
     * True while any redemption has gone through remotely but has been neither committed nor
     * reversed.
     */
    @Override
    public boolean hasUncommittedRedemption() {
        for (TransactionState transaction : getAllTransactions()) {
            if (transaction.state == RedemptionState.REDEEMED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasRequestedRedemption() {
        for (TransactionState transaction : getAllTransactions()) {
            if (transaction.state == RedemptionState.REQUESTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setCardNo(String cardNo) {
        // not used, ignore the call
    }

    /**
     * Also stamps the index on every existing transaction. Gifts added later by setRequestGifts
     * take whatever index is current at that time.
     */
    @Override
    public void setPerIdx(long perIdx) {
        this.perIdx = perIdx;
        rewardsTransaction.transaction.setPeridx(perIdx);
        for (TransactionState transaction : giftTransactions) {
            transaction.transaction.setPeridx(perIdx);
        }
    }

    /**
     * A positive amount marks the value transaction REQUESTED, and zero or less marks it UNUSED.
     * The previous state is overwritten whatever it was.
     */
    @Override
    public void setRequestAmount(double amount) {
        rewardsTransaction.transaction.setAmount(amount);
        rewardsTransaction.state = (amount > 0 ? RedemptionState.REQUESTED : RedemptionState.UNUSED);
        RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format("Requested %s", rewardsTransaction.getDescription()));
    }

    /**
     * Replaces every gift transaction, including any already redeemed, with new REQUESTED ones for
     * the given lines.
     */
    @Override
    public void setRequestGifts(Vector<StyleLine> gifts) {
        giftTransactions.clear();
        for (StyleLine line : gifts) {
            RetailRewardsDataTransaction transaction = new RetailRewardsDataTransaction();
            transaction.setPeridx(perIdx);
            transaction.setGiftLine(line);
            giftTransactions.add(new TransactionState(transaction, RedemptionState.REQUESTED));
        }
    }

    @Override
    public double getBalance() {
        return api.getBalance();
    }

    @Override
    public String getLastError() {
        return api.getLastError();
    }

    /**
     * REDEEMED entries count as success, UNUSED ones are skipped, and REQUESTED ones are sent with
     * a new random request id. The first remote failure, local save failure, or CANCELED or
     * COMPLETED entry returns false at once, leaving earlier ones REDEEMED. For example, an unused
     * value plus two gifts that both succeed gives true, while all UNUSED gives false.
     */
    @Override
    public boolean redeem(User user) {
        boolean result = false;
        for (TransactionState transState : getAllTransactions()) {
            if (transState.state == RedemptionState.REDEEMED) {
                result = true;
                continue;
                // it has already been redeemed, we will skip it. This is a convenience for pumping through previously redeemed bits (e.g. if you go from the gift selection dialog back to the rewards dialog and save again
            } else if (transState.state == RedemptionState.REQUESTED) {
                String requestId = UUID.randomUUID().toString();
                GiftSku giftSku = null;
                if (transState.transaction.getGift() != null) {
                    giftSku = new GiftSku(transState.transaction.getGift(), transState.transaction.getGiftSkuIdx());
                }
                if (api.requestRedeem(transState.transaction.getPeridx(), user.getMemidx(), requestId, transState.transaction.getAmount(), giftSku)) {
                    // If the local record fails, the remote redemption is reversed and the state
                    // stays REQUESTED, so a later call retries with a fresh request id.
                    if (!transState.transaction.saveRedemption(requestId, user.getMemidx())) {
                        // the redemption could not be recorded locally, so undo it remotely
                        api.requestReverse(transState.transaction.getPeridx(), requestId);
                        RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format("Failed to record %s, redemption reversed", transState.getDescription()));
                        return false;
                    }
                    transState.state = RedemptionState.REDEEMED;
                    RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format("Successfully redeemed %s", transState.getDescription()));
                    result = true;
                } else {
                    RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format("Failed to redeem %s\nError: %s", transState.getDescription(), api.getLastError()));
                    return false;
                }
            } else if (transState.state != RedemptionState.UNUSED) {
                // canceled or completed transactions cannot be redeemed again, so stop trying to redeem
                return false;
            }
        }
        return result;
    }

    /**
     * Each failure is logged, leaves that entry REDEEMED and sets the result to false, but the
     * loop carries on. The result is true when nothing failed, including when nothing was
     * redeemed.
     */
    @Override
    public boolean reverseTransaction() {
        boolean result = true;
        for (TransactionState transState : getAllTransactions()) {
            if (transState.transaction != null && transState.state == RedemptionState.REDEEMED) {
                if (api.requestReverse(transState.transaction.getPeridx(), transState.transaction.getRequestId())) {
                    transState.transaction.reverseRedemption();
                    transState.state = RedemptionState.CANCELED;
                    RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format("Successfully reversed %s", transState.getDescription()));
                } else {
                    transState.transaction.logFailedReversal();
                    RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format("Failed to reverse %s\nError: %s", transState.getDescription(), api.getLastError()));
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public boolean commitTransaction(long vhidx) {
        boolean result = true;
        for (TransactionState transState : getAllTransactions()) {
            if (transState != null && transState.state == RedemptionState.REDEEMED) {
                // The local finish runs only after the remote confirm succeeds. Either failure
                // leaves the entry REDEEMED and the result false, while the remaining entries are
                // still tried.
                if (api.requestConfirm(transState.transaction.getPeridx(), transState.transaction.getRequestId()) && transState.transaction.finishRedemption(vhidx)) {
                    transState.state = RedemptionState.COMPLETED;
                    RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format("Confirmed %s, vhidx %s ", transState.getDescription(), vhidx));
                } else {
                    RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format("Failed to confirm %s\nError: %s", transState.getDescription(), api.getLastError()));
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public void reverseAllIncompleteRedemptions() {
        // get the transactions that were not reversed properly and reverse them all immediately.
        // this is really just a safety measure, but generally there shouldn't be any transactions in this category
        ArrayList<RetailRewardsDataTransaction> transactions = RetailRewardsDataTransaction.getAllTransactionsToReverse();
        // Failures are only logged and the loop moves on; nothing is returned, so callers see no
        // outcome.
        for (RetailRewardsDataTransaction transaction : transactions) {
            if (api.requestReverse(transaction.getPeridx(), transaction.getRequestId())) {
                transaction.reverseRedemption();
                RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format("Successfully reversed %s rewards for peridx %s", transaction.getAmount(), transaction.getPeridx()));
            } else {
                transaction.logFailedReversal();
                RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format("Failed to reverse %s rewards for peridx %s\nError: %s", transaction.getAmount(), transaction.getPeridx(), api.getLastError()));
            }
        }
    }

    @Override
    public boolean loadAccount(long peridx) {
        return api.loadAccount(peridx);
    }

    @Override
    public long getAccountId() {
        return api.getAccountId();
    }

    /**
     * The user's member index is passed as the staff id recorded on the new account.
     */
    @Override
    public boolean signUp(long peridx, long programId, User user) {
        return api.signUp(peridx, programId, user.getMemidx());
    }

    @Override
    public RewardsAccount getAccount() {
        return api.getAccount();
    }

    @Override
    public double getTierMinimumSpend() {
        return api.getCurrentTierMinimumSpend();
    }
}
