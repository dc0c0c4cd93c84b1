/*
 * Talks to the online rewards service and keeps the last loaded account and the last error
 * message. Each request sends a comma-separated parameter string that begins with the store index.
 * Success means the response's result element reads "true"; otherwise its message element becomes
 * the last error. Without a connection, account loading and sign-up fall back to local offline
 * data, while redemption, reversal and confirmation fail with the offline message.
 */
package jpos.rewards;

import jpos.SP;
import jpos.XMLUtils;

import org.jdom.Element;

class RetailRewardsApi {
    /**
     * Replaced by each successful online load or sign-up and by every offline attempt. The getters
     * below return 0 while it is null.
     */
    private RewardsAccount rewardsAccount;
    private String lastError;

    protected RetailRewardsApi() {
    }

    protected boolean requestBalance(long peridx) {
        return loadAccount(peridx);
    }

    /**
     * Offline, a fresh account is loaded from local data, and that load's result is returned.
     * Online, store 12 and customer 345 are sent as "12,345", and the whole response is parsed
     * into the account. A failed online load keeps the previous account, and a null response
     * returns false without touching lastError.
     */
    protected boolean loadAccount(long peridx) {
        if (!checkOnlineStatus()) {
            rewardsAccount = new RewardsAccount();
            return rewardsAccount.loadOffline(peridx);
        } else {
            // request that account be loaded
            Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("rewards_account_summary", String.format("%s,%s", SP.sParams.getStoreIdx(), String.valueOf(peridx))).getXML();
            String result;
            if (response != null) {
                result = XMLUtils.getValue(response, "result");
                if (result.equals("true")) {
                    rewardsAccount = new RewardsAccount();
                    rewardsAccount.loadFromXml(peridx, response);
                    return true;
                } else {
                    lastError = XMLUtils.getValue(response, "message");
                }
            }
        }
        return false;
    }

    /**
     * Gift id is sent empty when there is no gift sku or the sku carries no gift, and the sku
     * index is sent empty when there is no gift sku. A plain value redemption of 5.0 therefore
     * ends "...,5.0,staff,,".
     */
    protected boolean requestRedeem(long peridx, long staffId, String requestId, Double amount, GiftSku giftSku) {
        if (!checkOnlineStatus()) return false;
        String result, message, giftIdx, redeemedSkuIdx;
        giftIdx = (giftSku != null && giftSku.getGift() != null ? String.valueOf(giftSku.getGift().getGiftId()) : "");
        redeemedSkuIdx = (giftSku != null ? String.valueOf(giftSku.getSkuidx()) : "");
        Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("rewards_redemption_request", String.format("%s,%s,%s,%s,%s,%s,%s",
                SP.sParams.getStoreIdx(), String.valueOf(peridx), requestId, amount.toString(), String.valueOf(staffId), giftIdx, redeemedSkuIdx)).getXML();
        if (response != null) {
            result = XMLUtils.getValue(response, "result");
            message = XMLUtils.getValue(response, "message");
            if (result.equals("true")) {
                return true;
            } else {
                lastError = message;
            }
        }
        return false;
    }

    /**
     * Reverse and confirm both send store, customer and the request id used at redemption. Both
     * need a connection and report failure through lastError.
     */
    protected boolean requestReverse(long peridx, String requestId) {
        if (!checkOnlineStatus()) return false;
        String result, message;
        Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("rewards_redemption_cancel", String.format("%s,%s,%s", SP.sParams.getStoreIdx(), String.valueOf(peridx), requestId)).getXML();
        if (response != null) {
            result = XMLUtils.getValue(response, "result");
            message = XMLUtils.getValue(response, "message");
            if (result.equals("true")) {
                return true;
            } else {
                lastError = message;
            }
        }
        return false;
    }

    protected boolean requestConfirm(long peridx, String requestId) {
        if (!checkOnlineStatus()) return false;
        String result, message;
        Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("rewards_redemption_confirm", String.format("%s,%s,%s", SP.sParams.getStoreIdx(), String.valueOf(peridx), requestId)).getXML();
        if (response != null) {
            result = XMLUtils.getValue(response, "result");
            message = XMLUtils.getValue(response, "message");
            if (result.equals("true")) {
                return true;
            } else {
                lastError = message;
            }
        }
        return false;
    }

    /**
     * Signs up customer with the given rewards program.
     * @param peridx - customer id to sign up for rewards
     * @param programId - id of program to sign customer up for
     * @param staffId - id of staff who created account
     * @return - boolean for success or failure
     */
    public boolean signUp(long peridx, long programId, long staffId) {
        if (!checkOnlineStatus()) {
            rewardsAccount = new RewardsAccount();
            return rewardsAccount.signUpOffline(peridx, programId, staffId);
        }

        Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("rewards_program_sign_up",
                                    String.format("%s,%s,%s,%s",
                                                    SP.sParams.getStoreIdx(),
                                                    String.valueOf(peridx),
                                                    String.valueOf(programId),
                                                    String.valueOf(staffId))).getXML();
        if (response != null) {
            String result = XMLUtils.getValue(response, "result");
            String message = XMLUtils.getValue(response, "message");
            // Success needs both a true result and a rewards_account child. The account is built
            // from that child rather than the whole response, then marked active locally.
            if (result.equals("true") && response.getChild("rewards_account") != null) {
                rewardsAccount = new RewardsAccount();
                rewardsAccount.loadFromXml(peridx, response.getChild("rewards_account"));
                rewardsAccount.activateAccountLocally();
                return true;
            } else {
                lastError = message;
            }
        }
        return false;
    }

    protected double getBalance() {
        return rewardsAccount != null ? rewardsAccount.getCurrentRewardsBalance(): 0;
    }

    protected double getCurrentTierMinimumSpend() {
        return rewardsAccount != null ? rewardsAccount.getCurrentTierMinimumSpend() : 0;
    }

    protected long getAccountId() {
        return rewardsAccount != null ? rewardsAccount.getAccountId() : 0;
    }

    protected String getLastError() {
        return lastError;
    }

    /**
     * Sets lastError to the offline message, so callers returning false right after this have an
     * error to show.
     */
    private boolean checkOnlineStatus() {
        if (!SP.sParams.checkIConn()) {
            lastError = SP.getRS("Rewards_Offline");
            return false;
        }
        return true;
    }

    public RewardsAccount getAccount() {
        return rewardsAccount;
    }
}
