package jpos;

import java.util.HashMap;
import java.util.Vector;

import jpos.omneo.OmneoLoyaltySetup;
import jpos.rewards.RewardsUtils;

import org.jdom.Element;

/**
 * The loyalty cards attached to the sale on the sales screen (FrSales.attachedLoyaltyCards): the
 * cards of the attached person, or the card scanned. The discount engine applies the loyalty
 * discounts of the person; for the programmes where the amount is entered by the user (rewards,
 * loyalty APIs, "prompt for amount" programmes) the amount entered is kept here, passed to the
 * discount engine, checked against what the engine applied, and redeemed with the rewards API
 * before the payment.
 */
public class AttachedLoyaltyManager {

    /**
     * One loyalty card attached to the sale.
     */
    public static class LoyaltyInfo {
        private String cardNo;
        private LoyaltyDetails loyaltyDetails;
        private double newLoyaltyAmount = 0;
        private boolean loyaltyApi;

        public LoyaltyInfo(String cardNo, LoyaltyDetails loyaltyDetails) {
            this.cardNo = cardNo;
            this.loyaltyDetails = loyaltyDetails;
            // Decided once, when the card is attached: RETAIL_REWARDS_LOYALTY follows the rewards
            // settings, and other programmes follow the loyalty setup of their own idx.
            long idx = getLoyaltyIdx();
            if (idx == RewardsUtils.RETAIL_REWARDS_LOYALTY)
                loyaltyApi = RewardsUtils.usingAp21RetailRewards() || RewardsUtils.usingCapillaryRewards();
            else
                loyaltyApi = new OmneoLoyaltySetup().isUsingLoyaltyApi(idx);
        }

        public String getCardNo() {
            return cardNo;
        }

        public LoyaltyDetails getLoyaltyDetails() {
            return loyaltyDetails;
        }

        public long getLoyaltyIdx() {
            // Without a loyalty reference the idx is 0, which never matches a card attached
            // through addCard, because those need an idx above 0.
            return loyaltyDetails.getLoyalty() == null ? 0 : loyaltyDetails.getLoyalty().getIdx();
        }

        /** @return the loyalty amount the user asked to redeem on this sale */
        public double getNewLoyaltyAmount() {
            return newLoyaltyAmount;
        }

        public void setNewLoyaltyAmount(double amount) {
            newLoyaltyAmount = amount;
        }

        /** @return true when the user enters the amount of this card's discount */
        public boolean isPromptForAmount() {
            // Cards redeemed through the API always take an entered amount.
            return loyaltyDetails.getPromptForAmount() || usesLoyaltyApi();
        }

        /** @return true when the amount is redeemed through the rewards / loyalty API */
        public boolean usesLoyaltyApi() {
            return loyaltyApi;
        }

        public String toString() {
            return loyaltyDetails.toString();
        }
    }

    private Vector<LoyaltyInfo> cards = new Vector<LoyaltyInfo>();
    private double rewardsReturnAmount = 0;

    public Vector<LoyaltyInfo> getCards() {
        return cards;
    }

    public void clear() {
        cards.clear();
        rewardsReturnAmount = 0;
    }

    public boolean isEmpty() {
        return cards.isEmpty();
    }

    /**
     * Attaches a card (a perloyalty element of a person: cardno, rcidx) unless a card of the same
     * programme is attached already.
     *
     * @return the card attached, or null
     */
    public LoyaltyInfo addCard(Element perloyalty) {
        long rcidx = XMLUtils.getLongValue(perloyalty, "rcidx");
        // A missing or non-positive rcidx attaches nothing.
        if (rcidx <= 0)
            return null;
        return addCard(XMLUtils.getValue(perloyalty, "cardno"), new Reference(rcidx, true));
    }

    public LoyaltyInfo addCard(String cardNo, Reference loyalty) {
        // One card per programme: a second card of a programme already attached returns null and
        // the first card stays.
        if (loyalty == null || loyalty.getIdx() <= 0 || getCard(loyalty.getIdx()) != null)
            return null;
        LoyaltyInfo info = new LoyaltyInfo(cardNo, new LoyaltyDetails(loyalty));
        cards.add(info);
        return info;
    }

    public LoyaltyInfo getCard(long loyaltyIdx) {
        for (LoyaltyInfo info : cards) {
            if (info.getLoyaltyIdx() == loyaltyIdx)
                return info;
        }
        return null;
    }

    /** @return the attached cards whose amount the user enters */
    public Vector<LoyaltyInfo> getPromptCards() {
        Vector<LoyaltyInfo> prompt = new Vector<LoyaltyInfo>();
        for (LoyaltyInfo info : cards) {
            if (info.isPromptForAmount())
                prompt.add(info);
        }
        return prompt;
    }

    /** @return the total of the amounts entered */
    public double getTotalLoyaltyAmount() {
        double total = 0;
        for (LoyaltyInfo info : cards)
            total += info.getNewLoyaltyAmount();
        return total;
    }

    /** the rewards (of returned lines) given back to the rewards balance by this sale */
    public void setRewardsReturnAmount(double amount) {
        rewardsReturnAmount = amount;
    }

    public double getRewardsReturnAmount() {
        return rewardsReturnAmount;
    }

    /**
     * @return the properties the discount engine needs for the cards: the card number and the amount
     * entered of each card ("loyalty_card_RCIDX", "loyalty_amount_RCIDX")
     */
    public HashMap<String, String> getPromoEngineProperties() {
        HashMap<String, String> properties = new HashMap<String, String>();
        for (LoyaltyInfo info : cards) {
            // Keys carry the programme idx, for example idx 5 gives "loyalty_card_5" and
            // "loyalty_amount_5". A null card number is sent as empty, and the amount is sent
            // rounded and only for cards that take an entered amount.
            properties.put("loyalty_card_" + info.getLoyaltyIdx(), StringUtils.nullToEmpty(info.getCardNo()));
            if (info.isPromptForAmount())
                properties.put("loyalty_amount_" + info.getLoyaltyIdx(), String.valueOf(SP.sParams.rnd(info.getNewLoyaltyAmount())));
        }
        // The return amount is sent only when it is not 0.
        if (rewardsReturnAmount != 0)
            properties.put("rewards_return_amount", String.valueOf(SP.sParams.rnd(rewardsReturnAmount)));
        return properties;
    }

    /**
     * Makes the amounts entered agree with the loyalty discounts the discount engine applied (the
     * engine applies less when the sale, or the lines the programme allows, total less), and shows
     * the rewards icon of the sales screen when a card takes an amount.
     */
    public void fixUpAmounts(FrSales sales) {
        // Only the sales panel holds the line table; on other panels the amounts stay as entered.
        if (!(sales.paBody instanceof PaSales))
            return;
        PaSales paSales = (PaSales) sales.paBody;
        for (LoyaltyInfo info : cards) {
            if (info.isPromptForAmount() && info.getNewLoyaltyAmount() != 0) {
                double applied = paSales.tblStyles.getLoyaltyTotal(info.getLoyaltyIdx());
                // Compared after rounding, so a rounding difference leaves the amount alone.
                // Otherwise the amount becomes what the engine applied, never below 0.
                if (SP.sParams.rnd(applied) != SP.sParams.rnd(info.getNewLoyaltyAmount()))
                    info.setNewLoyaltyAmount(Math.max(applied, 0.0));
            }
        }
        // The icon shows whenever a card that takes an amount is attached, even with an amount of
        // 0.
        paSales.lRewards.setVisible(getPromptCards().size() > 0);
    }

    /**
     * Redeems the amounts entered through the rewards / loyalty API, before the payment. When the
     * API refuses, the amount is taken off the sale (after a message).
     */
    public void requestRewardsRedemption(FrSales sales) {
        // Nothing happens without a rewards manager, or once a redemption has been requested.
        if (sales.rewardsApiManager == null || sales.rewardsApiManager.hasRequestedRedemption())
            return;
        boolean changed = false;
        for (LoyaltyInfo info : cards) {
            // Only API cards with a positive amount are redeemed.
            if (!info.usesLoyaltyApi() || info.getNewLoyaltyAmount() <= 0)
                continue;
            sales.rewardsApiManager.setCardNo(info.getCardNo());
            sales.rewardsApiManager.setPerIdx(XMLUtils.getLongValue(sales.getPerson(), "peridx"));
            sales.rewardsApiManager.setRequestAmount(info.getNewLoyaltyAmount());
            sales.rewardsApiManager.setRequestGifts(((PaSales) sales.paBody).tblStyles.getGiftLines());
            if (!sales.rewardsApiManager.redeem(sales.getUser())) {
                DlgMessage.showMessage(sales, sales.rewardsApiManager.getLastError(), SP.getRS("Loyalty_Redemption"), 0);
                // A refused amount becomes 0, so it is taken off the sale.
                info.setNewLoyaltyAmount(0);
                changed = true;
            }
        }
        if (changed) {
            PaSales paSales = (PaSales) sales.paBody;
            // Runs once after all cards, and only when an amount was cleared.
            paSales.tblStyles.beginUpdate();
            paSales.tblStyles.endUpdate();
        }
    }
}
