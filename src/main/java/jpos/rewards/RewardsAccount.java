package jpos.rewards;

import java.sql.Connection;
import java.util.List;
import java.util.Vector;

import jpos.Currency;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.coupons.Coupon;
import jpos.coupons.CouponManager;

import org.jdom.Element;

/**
 * Class to hold information on a Store Rewards Account
 */
public class RewardsAccount
{

    /** Enumerator for account states */
    public enum AccountState
    {
        /** State for non-existing accounts */
        NO_ACCOUNT,
        /** State for accounts loaded from the rewards provider and ready for use */
        LOADED_ONLINE,
        /** State for accounts loaded from the local rewards table and ready for use */
        LOADED_OFFLINE,
        /** State for accounts that have been signed up to a rewards program, but do not
         * yet exist anywhere except in a posting queue. These accounts do not have an idx! */
        PENDING_OFFLINE
    }

    /** This account's primary key */
    private long accountId;

    /** idx of peridx, if any. This is used for store accounts! */
    private long peridx;

    /** active rewards program */
    private RewardsProgram rewardsProgram;

    /** current tier */
    private RewardsTier currentTier;

    /** current amount of rewards/loyalty currency on the account */
    private double currentRewardsBalance;

    /** current price of a reward **/
    private double pointsValue;

    /** current cap on the rewards spend **/
    private double pointsCap;

    /** next tier */
    private RewardsTier nextTier;

    /** the amount needed to spend to get to the next tier */
    private double nextTierQualifySpend;

    /** the amount a customer still needs to spend to reach the next tier */
    private double spendToNextTier;

    /** the amount a customer needs to spend with a single item to be qualified to
     * redeem a reward on it */
    private double tierMinimumSpend;

    /**
     * amount needed before next reward is available
     */
    private double spendToRewardTotal;
    /**
     * Amount the customer still needs to spend before the next reward becomes available.
     */
    private double spendToNextReward;

    /** the state of this account */
    private AccountState accountState;

    /** gifts available to purchase with this account's balance */
    private Vector<Gift> availableGifts;

    /** coupons associated with peridx, if the account is a store's rewards account */
    private Vector<Coupon> availableCoupons;

    /** fetches the coupons attached to the peridx */
    private CouponManager couponManager = new CouponManager();

    /**
     * Constructs a new empty RewardsAccount.
     */
    public RewardsAccount()
    {
        // Starting from reset() gives every object field a non-null placeholder, so getters never
        // return null.
        reset();
    }

    /**
     * Resets this object to its default state
     */
    private void reset()
    {
        accountId = 0;
        peridx = 0;
        // The placeholders use id 0 and empty names rather than null, so callers can call getId()
        // on any state.
        rewardsProgram = new RewardsProgram(0, "", SP.sParams.storeCurrency, false, false, false);
        currentTier = new RewardsTier(0, "", false, 0.0D);
        currentRewardsBalance = 0.0D;
        pointsValue = 0.0D;
        pointsCap = 0.0D;
        nextTier = new RewardsTier(0, "", false, 0.0D);
        nextTierQualifySpend = 0.0D;
        spendToNextTier = 0.0D;
        tierMinimumSpend = 0.0D;
        spendToRewardTotal = 0.0D;
        spendToNextReward = 0.0D;
        availableGifts = new Vector<Gift>();
        availableCoupons = new Vector<Coupon>();
        // NO_ACCOUNT is the only state a fresh or reset object can have until a load succeeds.
        accountState = RewardsAccount.AccountState.NO_ACCOUNT;
    }

    /**
     * Gets the primary key for this account.
     * @return long
     */
    public long getAccountId()
    {
        return accountId;
    }

    /**
     * Gets the peridx for this account (non-zero if loaded from store rewards table).
     * @return long
     */
    public long getPeridx()
    {
        return peridx;
    }

    /**
     * Gets the current rewards program associated with this account
     * @return RewardsProgram
     */
    public RewardsProgram getRewardsProgram()
    {
        return rewardsProgram;
    }

    /**
     * Gets the current tier associated with this account
     * @return RewardsTier
     */
    public RewardsTier getCurrentTier()
    {
        return currentTier;
    }

    /**
     * Gets the current balance of points or money on this account
     * @return double
     */
    public double getCurrentRewardsBalance()
    {
        return currentRewardsBalance;
    }

    /**
     * Gets the state of this account
     * @return RewardsAccount.AccountState
     */
    public AccountState getAccountState()
    {
        return accountState;
    }

    /**
     * Gets the amount of money a person needs to spend to qualify for the next tier
     * @return double
     */
    public double getNextTierQualifySpend()
    {
        return nextTierQualifySpend;
    }

    /**
     * Gets the amount of money a customer still needs to spend to reach the next tier
     * @return double
     */
    public double getSpendToNextTier()
    {
        return spendToNextTier;
    }

    /**
     * Gets the next tier for this program, if any
     * @return RewardsTier
     */
    public RewardsTier getNextTier()
    {
        return nextTier;
    }

    /**
     * Gets the total amount needed to spend to obtain the next reward
     * @return double
     */
    public double getSpendToRewardTotal()
    {
        return spendToRewardTotal;
    }

    /**
     * Gets the amount a customer still needs to spend to reach the next reward
     * @return double
     */
    public double getSpendToNextReward()
    {
        return spendToNextReward;
    }

    /**
     * Gets the list of gifts this account can be redeemed for
     * @return Vector
     */
    public Vector<Gift> getAvailableGifts()
    {
        return availableGifts;
    }

    /**
     * Gets the list of coupons that are associated with this store rewards account.
     * @return Vector
     */
    public Vector<Coupon> getAvailableCoupons()
    {
        return availableCoupons;
    }
   
    /**
     * amount a customer needs to spend on a single item, to qualify
     * for a discount on that item 
     * @return double
     */
    public double getCurrentTierMinimumSpend()
    {
        return tierMinimumSpend;
    }

    /**
     * Gets the per point (rewards unit?) reward value 
     * @return double
     */
    public double getPointsValue()
    {
        return pointsValue;
    }

    /**
     * Gets the cap (maximum reward value) 
     * @return double
     */
    public double getPointsCap()
    {
        return pointsCap;
    }
    
    
    /**
     * Initializes this rewards account from an XML block.
     *
     * @param accountPeridx
     * @param rewards XML block containing one item with the tag <code>rewards</code>
     */
    public void loadFromXml(long accountPeridx, Element rewards)
    {
        // Uses the shared store connection when no connection is supplied.
        loadFromXml(accountPeridx, rewards, SP.sParams.conn);
    }

    /**
     * Initializes this rewards account from an XML block.
     *
     * @param accountPeridx
     * @param rewards XML block containing one item with the tag <code>rewards</code>
     */
    public void loadFromXml(long accountPeridx, Element rewards, Connection conn)
    {
        // Clearing first ensures no values from a previous load survive. Every field not set below
        // keeps its reset default.
        reset();
        accountId = XMLUtils.getLongValue(rewards, "account_id");
        // A missing or non-positive account_id means the provider has no account. No online fields
        // are read in that case.
        if (accountId > 0)
        {
            // This is a valid account
            peridx = accountPeridx;
            // The store currency is the default. Another currency is loaded through conn only when
            // the program names a non-empty, different currency idx.
            Currency currency = SP.sParams.storeCurrency;
            String programCurrencyIdx = XMLUtils.getValue(rewards, "program_currency_id");
            if (!StringUtils.isNullOrEmpty(programCurrencyIdx) &&
                !programCurrencyIdx.equals(currency.getIdx()))
            {
                // The rewards program has a different base currency, get it
                currency = new Currency(conn, programCurrencyIdx);
            }
            // Program flags default to whatever XMLUtils returns for a missing tag. No explicit
            // fallback is applied here.
            rewardsProgram = new RewardsProgram(XMLUtils.getLongValue(rewards, "program_id"),
                                               XMLUtils.getValue(rewards, "program_name"),
                                               currency,
                                               XMLUtils.getBooleanValue(rewards, "program_prevent_prepop_amt_pos_flag"),
                                               XMLUtils.getBooleanValue(rewards, "program_reissue_rewards_on_return"),
                                               XMLUtils.getBooleanValue(rewards, "immediate_rewards"));
            currentTier = new RewardsTier(XMLUtils.getLongValue(rewards, "tier_id"),
                                          XMLUtils.getValue(rewards, "tier_name"),
                                          XMLUtils.getBooleanValue(rewards, "tier_accrual_on_full_price_only"),
                                          XMLUtils.getDoubleValue(rewards, "tier_min_spend_to_redeem"));
            currentRewardsBalance = XMLUtils.getDoubleValue(rewards, "rewards_balance");
            // Per-point value and cap come straight from the provider. No local calculation
            // adjusts them.
            pointsValue = XMLUtils.getDoubleValue(rewards, "points_value");
            pointsCap = XMLUtils.getDoubleValue(rewards, "points_cap");
            nextTier = new RewardsTier(XMLUtils.getLongValue(rewards, "next_tier_id"),
                                          XMLUtils.getValue(rewards, "next_tier_name"),
                                          XMLUtils.getBooleanValue(rewards, "next_tier_accrual_on_full_price_only"),
                                          XMLUtils.getDoubleValue(rewards, "next_tier_minimum_spend"));
            spendToNextTier = XMLUtils.getDoubleValue(rewards, "spend_to_next_tier");
            nextTierQualifySpend = XMLUtils.getDoubleValue(rewards, "next_tier_qualify_spend");
            // This reads the same tag as the current tier's minimum spend above, so both values
            // always match after an online load.
            tierMinimumSpend = XMLUtils.getDoubleValue(rewards, "tier_min_spend_to_redeem");
            spendToRewardTotal = XMLUtils.getDoubleValue(rewards, "spend_to_reward_total");
            spendToNextReward = XMLUtils.getDoubleValue(rewards, "spend_to_next_reward");
            // The gift list is rebuilt from XML on each load and never merged with earlier gifts.
            availableGifts = loadGiftsFromXml(rewards.getChild("gifts"));
            // Coupons are replaced only when the request succeeds. On failure the empty vector
            // from reset() remains.
            if (couponManager.requestGetCoupons(accountPeridx))
            {
                availableCoupons = couponManager.getCoupons();
            }
            // The state is set last, so LOADED_ONLINE is reached only after all fields and gifts
            // were read.
            accountState = AccountState.LOADED_ONLINE;
        }
        else if (accountPeridx != 0)
        {
            // No account exists, check for a pending sign-up
            loadPendingOfflineSignUp(accountPeridx);
        }
    }

    /**
     * Loads a list of gifts from an XML block.
     * @param giftsXml - xml block containing a list of gifts
     * @return Vector containing all the gifts loaded
     */
    private Vector<Gift> loadGiftsFromXml(Element giftsXml) {
        // A null gifts element yields an empty vector, never null.
        Vector<Gift> data = new Vector<Gift>();
        if (giftsXml != null)
        {
            List<?> giftList = giftsXml.getChildren("gift");
            for (int i = 0; i < giftList.size(); i++) {
                Element giftElement = (Element)giftList.get(i);
                Gift gift = new Gift();

                gift.setGiftId(XMLUtils.getLongValue(giftElement, "gift_id"));
                gift.setGiftIssueId(XMLUtils.getLongValue(giftElement, "gift_issue_id"));
                gift.setName(XMLUtils.getValue(giftElement, "gift_name"));
                gift.setDescription(XMLUtils.getValue(giftElement, "gift_description"));

                PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 0);
                dateFormatter.setTimestampInternal(XMLUtils.getValue(giftElement, "expiry_date"));
                gift.setExpiryDate(dateFormatter.getTimestamp());

                List<?> stylesList = giftElement.getChild("styles").getChildren("style");
                for (int y = 0; y < stylesList.size(); y++) {
                    gift.getValidStyles().add(XMLUtils.getValue((Element)stylesList.get(y), "style_id"));
                }
                // Gifts keep the order of the gift elements in the XML.
                data.add(gift);
            }
        }
        return data;
    }

    /**
     * Loads an account from the rewards table, preferring a pending sign-up.
     * @param peridx
     * @return <code>boolean</code> whether the load was successful
     */
    public boolean loadOffline(long peridx) {
        this.reset();

        // A pending sign-up takes precedence over an active account row for the same peridx. The
        // active table is only queried when no pending row exists.
        if (loadPendingOfflineSignUp(peridx)) {
            return true;
        }

        // The query is closed by try-with-resources on both the success and failure paths.
        try (SqlQuery query = new SqlQuery(SP.sParams.conn,
                "SELECT A.ACCOUNT_IDX, P.PROGRAM_IDX, P.PROGRAM_NAME, P.REISSUE_REWARDS_ON_RETURN, " +
                "T.TIER_IDX, T.TIER_NAME, T.MINIMUM_SPEND_TO_REDEEM " +
                "FROM REWARDS_ACCOUNT A " +
                "JOIN REWARDS_PROGRAM P ON A.PROGRAM_IDX = P.PROGRAM_IDX " +
                "JOIN REWARDS_PROGRAM_TIER T ON A.TIER_IDX = T.TIER_IDX " +
                "WHERE A.\"ACTIVE\" = 1 AND A.PERIDX = ? " +
                "ORDER BY A.ACCOUNT_IDX",
                peridx)) {

            // Only the first row is used. If a peridx has several active accounts, the one with
            // the lowest ACCOUNT_IDX wins.
            if (query.next()) {
                // This account is loaded from an active offline rewards account
                this.peridx = peridx;
                accountId = query.getLong("ACCOUNT_IDX");
                // Offline loads always use the store currency and pass false for the first and
                // last program flags. Balance, points, next tier and gifts keep their reset
                // defaults.
                rewardsProgram = new RewardsProgram(query.getLong("PROGRAM_IDX"),
                        query.getString("PROGRAM_NAME"),
                        SP.sParams.storeCurrency,
                        false,
                        query.getBoolean("REISSUE_REWARDS_ON_RETURN"),
                        false);
                currentTier = new RewardsTier(query.getLong("TIER_IDX"),
                        query.getString("TIER_NAME"),
                        false,
                        query.getDouble("MINIMUM_SPEND_TO_REDEEM"));
                accountState = AccountState.LOADED_OFFLINE;
                return true;
            }
        }
        catch (Exception ex)
        {
            // Any database error is logged and reported as a failed load. Fields already assigned
            // before the error keep their values.
            PosUtils.logError(ex);
        }
        return false;

    }

    /**
     * Loads a pending sign-up for the given store peridx
     * @param peridx the idx of the person to load the sign-up for
     * @return true if the load succeeded
     */
    private boolean loadPendingOfflineSignUp(long peridx)
    {
        // See if this account is pending a sign-up
        try (SqlQuery queryPending = new SqlQuery(SP.sParams.conn,
                "SELECT P.PROGRAM_IDX, P.PROGRAM_NAME, P.REISSUE_REWARDS_ON_RETURN " +
                "FROM REWARDS_PENDING_SIGN_UP A " +
                "JOIN REWARDS_PROGRAM P ON A.PROGRAM_IDX = P.PROGRAM_IDX " +
                "WHERE A.PERIDX = ? ",
                peridx)) {

            if (queryPending.next()) {

                // Pending sign-ups carry no tier, so currentTier stays at its reset placeholder.
                this.peridx = peridx;
                // Pending accounts always have accountId 0. activateAccountLocally relies on this
                // to skip them.
                accountId = 0;
                rewardsProgram = new RewardsProgram(queryPending.getLong("PROGRAM_IDX"),
                        queryPending.getString("PROGRAM_NAME"),
                        SP.sParams.storeCurrency,
                        false,
                        queryPending.getBoolean("REISSUE_REWARDS_ON_RETURN"),
                        false);
                // PENDING_OFFLINE marks an account that exists only in the pending table until it
                // is posted.
                accountState = AccountState.PENDING_OFFLINE;
                return true;
            }
        }
        catch (Exception ex)
        {
            // A lookup error is treated the same as no pending sign-up, so callers fall through to
            // the next source.
            PosUtils.logError(ex);
        }
        return false;
    }

    /**
     * Signs up the given person for the given program in offline mode
     * @param peridx
     * @param programId
     * @param staffId
     * @return true if the sign-up was successful
     */
    public boolean signUpOffline(long peridx, long programId, long staffId)
    {
        // Resetting first means a failed sign-up leaves this object in NO_ACCOUNT rather than
        // holding a previous account.
        this.reset();
        try {

            // The update-then-insert keeps a single pending row per PERIDX. A repeated sign-up
            // replaces the program, store and staff of the earlier one.
            int result = SqlQuery.executeUpdate(SP.sParams.conn,
                    "UPDATE REWARDS_PENDING_SIGN_UP SET PROGRAM_IDX = ?, WIDX = ?, MEMIDX = ? WHERE PERIDX = ?",
                    programId, SP.sParams.getStoreIdx(), staffId, peridx);

            if (result == 0) {
                SqlQuery.executeUpdate(SP.sParams.conn,
                        "INSERT INTO REWARDS_PENDING_SIGN_UP(PROGRAM_IDX, WIDX, MEMIDX, PERIDX) " +
                                "VALUES(?, ?, ?, ?)",
                        programId, SP.sParams.getStoreIdx(), staffId, peridx);
            }

            SP.sParams.yTabInsert("REWARDS_PENDING_SIGN_UP", "PERIDX", String.valueOf(peridx));
            // State is re-read from the table rather than set directly. The result is
            // PENDING_OFFLINE only if the row can be loaded back, and NO_ACCOUNT otherwise.
            return loadPendingOfflineSignUp(peridx);
        }
        catch (Exception ex)
        {
            // Errors from either statement are logged and reported as a failed sign-up.
            PosUtils.logError(ex);
        }
        return false;
    }

    /**
     * See if we already have an account for this client, if yes, update
     * if no, create a new one, and in both cases set the default values
     */
    public void activateAccountLocally()
    {
        // Both ids must be non-zero. Pending sign-ups (accountId 0) and accounts without a peridx
        // are never written to the local table.
        if (accountId != 0 && peridx != 0)
        {
            // an account needs to exist and a store needs to be loaded for any of this to
            // be valid.
            try (SqlQuery query = new SqlQuery(SP.sParams.conn,
                    "SELECT 1 FROM REWARDS_ACCOUNT WHERE ACCOUNT_IDX = ?",
                    accountId)) {

                // An existing row is reassigned to this peridx, tier and program and reactivated.
                // Otherwise a new active row is inserted under the same ACCOUNT_IDX.
                if (query.next()) {

                    // Setting ACTIVE to 1 lets loadOffline find this account again, since it only
                    // reads active rows.
                    SqlQuery.executeUpdate(SP.sParams.conn,
                            "UPDATE REWARDS_ACCOUNT SET PERIDX = ?, TIER_IDX = ?, PROGRAM_IDX = ?, \"ACTIVE\" = 1 " +
                                    "WHERE ACCOUNT_IDX = ?",
                            peridx, currentTier.getId(), rewardsProgram.getId(), accountId);
                }
                else {
                    SqlQuery.executeUpdate(SP.sParams.conn,
                            "INSERT INTO REWARDS_ACCOUNT(ACCOUNT_IDX, PERIDX, TIER_IDX, PROGRAM_IDX, \"ACTIVE\") " +
                                    "VALUES(?, ?, ?, ?, 1)",
                            accountId, peridx, currentTier.getId(), rewardsProgram.getId());
                }
            }
            catch (Exception ex)
            {
                // Failures are only logged. The caller gets no signal that the local table was
                // left unchanged.
                PosUtils.logError(ex);
            }
        }
    }
}
