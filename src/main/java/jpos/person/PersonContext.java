/*
 * Holds one person's profile, history and rewards data as a flat object with public fields that
 * browser script can read directly, and fills those fields from parsed XML elements and from a
 * RewardsAccount. Each static update method takes a source and a target context and writes into
 * it. The XML-based updaters catch any exception and log it, so a failure part way leaves every
 * field set before that point in place. updateContextFromPersonXml clears loyalties, references
 * and custom data before refilling them. The history, transaction and redemption updaters only
 * append to their lists. The reward currency helpers fall back to the store currency in SP.sParams
 * until a rewards account has been applied.
 */
package jpos.person;

import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jpos.Currency;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.Reference;
import jpos.SP;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.basscom.utils.Utils;
import jpos.browser.JSMap;
import jpos.browser.ListWrapper;
import jpos.rewards.RewardsAccount;

import org.jdom.Element;

/**
 * Every member is public and the class is script-accessible, so the script side reads fields by
 * name; collections are wrapped in ListWrapper or JSMap rather than exposed as raw Java lists.
 */
@JsAccessible
public class PersonContext {
    /**
     * One period of spend from the history summaries; desc holds the raw "period" attribute text
     * and spend the numeric "spend" value.
     */
    @JsAccessible
    public static class SummaryItem {
        public String desc;
        public double spend;

        public SummaryItem(String desc, double spend) {
            this.desc = desc;
            this.spend = spend;
        }
    }

    /**
     * One row of transaction history; fields whose attribute is missing keep their Java defaults
     * (0 or null).
     */
    @JsAccessible
    public static class Transaction {
        public int transNum;
        public String transDate;
        public String store;
        public String type;
        public double total;
        public String docket;
        public int trType;
        /**
         * Each transaction gets its own empty detail list, which updateContextFromTransactionsXml
         * fills by matching TransDetail.vhidx against transNum.
         */
        public ListWrapper<TransDetail> details = new ListWrapper<>(new ArrayList<>());
    }

    /**
     * One line item of a transaction; vhidx is the key that attaches it to the Transaction whose
     * transNum equals it, and a vhidx of 0 means the line is never attached.
     */
    @JsAccessible
    public static class TransDetail {
        public int vhidx;
        public int vshidx;
        public String sku;
        public String description;
        public int qty;
        public double net;
    }

    /**
     * Used both for a top-level redemption and for each reissue under it; only the top-level
     * entries get a children list.
     */
    @JsAccessible
    public static class RewardsTransaction {
        public String id;
        public String transDate;
        public String store;
        public double amount;
        public String description;
        public String reference;
        /**
         * Left null on reissue entries, so script code must check for null before walking it.
         */
        public ListWrapper<RewardsTransaction> children;
    }

    @JsAccessible
    public static class Loyalty {
        public long loyaltyIdx = 0;                   // Loyalty program idx
        public String loyaltyCode = "";               // Loyalty program code
        public long cardId = 0;                       // Card idx for loyalty cards
        public String programName;                    // FriendlyName of loyalty program
        public String cardNumber = "";                // Stored for loyalty cards
        /**
         * Parses the "expiry" attribute; expiryDateStr holds its rendered text, or an empty string
         * when no expiry was given.
         */
        public PosDateFormatter expiryDate = new PosDateFormatter(null, 3, 3, 0);
        public String expiryDateStr;
        public double balance = 0;
        public double creditStatusBalance = 0;
        public boolean managerOnly = false;           // Only available to managers
        /**
         * widx and pos_idx stay 0 when the matching attribute is absent from the perloyalty
         * element.
         */
        public long widx = 0;
        public long pos_idx = 0;
    }

    /**
     * Starts true, but updateContextFromPersonXml overwrites it: it becomes true only when a
     * non-empty "loaded_offline" value is present, otherwise false.
     */
    public boolean loadedOffline = true;
    public String perIdx;

    // Account Details
    public String custIdx;
    public String accountCode;
    public String title;
    public String firstName;
    public String surname;
    public String dob;
    public String jobTitle;
    /**
     * Read as a number from the "privacy" element.
     */
    public long sendMarketing;

    // CRM Details
    public String sex;

    // TAX Details
    public String taxExemptionReasonIdx;
    public String taxExemptionCertificate;

    // GUEST Details
    public boolean guestAccount;

    // Locations / Phone / EMail
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String postcode;
    public String country;
    public String mainPhone;
    /**
     * Holds a looked-up message instead of a number when the main phone entry carries a non-empty
     * encrypted_state; mainPhone then stays empty.
     */
    public String mainPhoneError;
    public String workPhone;
    public String otherPhone;
    public String email;
    public String emailError;
    /**
     * Set from "email_state" only when the email address itself was readable; otherwise it stays
     * 0.
     */
    public int emailStatus;

    // References
    public JSMap references = new JSMap();

    // Custom Data
    public JSMap customData = new JSMap();

    // Last Year Summary
    public ListWrapper<SummaryItem> summaries = new ListWrapper<>(new ArrayList<>());
    /**
     * Both dates are formatted display strings, not raw timestamps, and stay null unless the
     * history total carries both dateStart and dateEnd.
     */
    public String summaryDateStart;
    public String summaryDateEnd;
    public double summaryTotal;

    // Transactions
    public ListWrapper<Transaction> transactions = new ListWrapper<>(new ArrayList<>());

    // Loyalty Redemption History
    public ListWrapper<RewardsTransaction> rewardRedemptionTransactions = new ListWrapper<>(new ArrayList<>());

    // Membership Details
    public String memIdx;
    public String memName;

    // Loyalty Details
    public ListWrapper<Loyalty> loyalties = new ListWrapper<>(new ArrayList<>());

    // Rewards Details
    public boolean rewardsAccountPending;
    public boolean rewardsAccountOffline;
    public String rewardsProgramIdx;
    public String rewardsProgramName;
    public boolean rewardsProgramImmediatelyIssueRewards;
    public String rewardsAccountIdx;
    public String rewardsTierName;
    public double rewardsBalance;
    /**
     * Null rather than 0 when there are no gifts, so script code can test for presence.
     */
    public Integer rewardsGiftCount;
    /**
     * Null when the coupon list is empty; left unchanged when the account returns no coupon list
     * at all.
     */
    public Integer rewardsCouponCount;
    public double rewardsTierMinimumSpend;
    public String rewardsNextTier;
    /**
     * These spend figures are whole numbers rounded from the account's double values, and two of
     * them are clamped at zero.
     */
    public long rewardsNextTierQualifySpend;
    public long rewardsSpendToNextTier;
    public long rewardsSpendToRewardTotal;
    public long rewardsSpendToNextReward;

    /**
     * Null until updateContextFromRewardsAccount copies the program's currency; the helpers below
     * fall back to the store currency while it is null.
     */
    private Currency rewardsCurrency;

    /**
     * Returns the program currency when one has been set, otherwise the store currency, which can
     * itself be null.
     */
    public Currency getRewardsCurrency() {
        if (rewardsCurrency != null) {
            return rewardsCurrency;
        }

        return SP.sParams.storeCurrency;
    }

    /**
     * Compares currencies by idx. If either side is unknown (null), it reports them as equal. For
     * example, a rewards currency with idx 2 and a store currency with idx 1 gives false, and no
     * rewards currency at all gives true.
     */
    public boolean isRewardsAndStoreCurrencyEqual() {
        if ((getRewardsCurrency() == null) || (SP.sParams.storeCurrency == null)) {
            return true;
        }
        return (getRewardsCurrency().getIdx() == SP.sParams.storeCurrency.getIdx());
    }

    /**
     * Uses the same fallback rule as getRewardsCurrency but dereferences the store currency
     * directly, so it relies on SP.sParams.storeCurrency being set when no reward currency exists.
     */
    public String formatRewardAmount(double amount) {
        if (rewardsCurrency != null) {
            return rewardsCurrency.formatTotal(amount);
        }

        return SP.sParams.storeCurrency.formatTotal(amount);
    }

    /**
     * Adds the reward currency's symbol to already-formatted text, falling back to the store
     * currency's symbol the same way as formatRewardAmount.
     */
    public String prependRewardCurrencySymbol(String value) {
        if (rewardsCurrency != null) {
            return rewardsCurrency.prependSymbol(value);
        }

        return SP.sParams.storeCurrency.prependSymbol(value);
    }

    /**
     * Copies a person element into the context. It reads the account, contact, membership and
     * loyalty data, then the reference and custom-data values described by attributes. The
     * field-level loops run in that order, so an exception in the loyalty section stops references
     * and custom data from being refreshed.
     */
    public static void updateContextFromPersonXml(Element person, PersonContext context, PersonAttributes attributes) {
        try {
            context.perIdx = XMLUtils.getValue(person, "peridx");
            // Any non-empty value counts as loaded offline; a missing or empty element counts as
            // online.
            context.loadedOffline = !StringUtils.isNullOrEmpty(XMLUtils.getValue(person, "loaded_offline"));
            context.custIdx = XMLUtils.getValue(person, "custidx");
            // A customer counts as an account customer only when custIdx is non-empty and does not
            // appear in the mail-order list. For example, a custIdx of "12" that is listed in
            // vMailOrderCustidxs leaves accountCode as "".
            boolean isAccountCust = false;
            if (!StringUtils.isNullOrEmpty(context.custIdx)) {
                isAccountCust = true;
                for (int i = 0; i < SP.sParams.vMailOrderCustidxs.size(); i++) {
                    if (context.custIdx.equals(SP.sParams.vMailOrderCustidxs.elementAt(i))) {
                        isAccountCust = false;
                        break;
                    }
                }
            }
            context.accountCode = isAccountCust ? XMLUtils.getValue(person, "custcode") : "";
            context.title = XMLUtils.getValue(person, "title");
            context.firstName = XMLUtils.getValue(person, "firstname");
            context.surname = XMLUtils.getValue(person, "surname");
            context.dob = XMLUtils.getValue(person, "dob");
            context.jobTitle = XMLUtils.getValue(person, "jobtitle");
            context.sendMarketing = XMLUtils.getLongValue(person, "privacy");
            context.sex = XMLUtils.getValue(person, "sex");
            context.taxExemptionReasonIdx = XMLUtils.getValue(person, "tax_exemptidx");
            context.taxExemptionCertificate = XMLUtils.getValue(person, "tax_exempt_certificate");
            context.guestAccount = XMLUtils.getLongValue(person, "guest_account") == 1;
            // Reset before reading locn so a person without a location, or without some phone
            // types, does not keep values left over from a previous person in the same context.
            context.address1 = "";
            context.address2 = "";
            context.city = "";
            context.state = "";
            context.postcode = "";
            context.country = "";
            context.mainPhone = "";
            context.mainPhoneError = "";
            context.workPhone = "";
            context.otherPhone = "";
            context.email = "";
            context.emailError = "";
            context.emailStatus = 0;

            Element locn = person.getChild("locn");
            if (locn != null) {
                context.address1 = XMLUtils.getValue(locn, "adrs1");
                context.address2 = XMLUtils.getValue(locn, "adrs2");
                context.city = XMLUtils.getValue(locn, "city");
                context.state = XMLUtils.getValue(locn, "state");
                context.postcode = XMLUtils.getValue(locn, "postcode");
                context.country = XMLUtils.getValue(locn, "country");
                // Each phonenum child is routed by its numeric type. A later entry of the same
                // type overwrites an earlier one, and types not listed in the switch are ignored.
                List<?> phonenums = locn.getChildren("phonenum");
                for (Object child : phonenums) {
                    Element phonenum = (Element) child;
                    int phoneTypeIdx = (int) XMLUtils.getLongValue(phonenum, "phonetyidx");
                    switch (phoneTypeIdx) {
                        // When encrypted_state is empty, the element text is the value; otherwise
                        // that state string is resolved through SP.getRS into a display message
                        // and the value is left empty.
                        case 154: {
                            String error = XMLUtils.getValue(phonenum, "encrypted_state");
                            if (error.isEmpty()) {
                                context.mainPhone = phonenum.getText();
                            } else {
                                context.mainPhoneError = SP.getRS(error);
                            }
                            break;
                        }
                        case 159: {
                            String error = XMLUtils.getValue(phonenum, "encrypted_state");
                            if (error.isEmpty()) {
                                context.email = phonenum.getText();
                                // The email status is only meaningful alongside a readable
                                // address, so it is read only in this branch.
                                context.emailStatus = (int) XMLUtils.getLongValue(phonenum, "email_state");
                            } else {
                                context.emailError = SP.getRS(error);
                            }
                            break;
                        }
                        case 536:
                            context.workPhone = phonenum.getText();
                            break;
                        case 631:
                            context.otherPhone = phonenum.getText();
                            break;
                    }
                }
            }
            // Cleared first so a person with no member element shows no membership; the member
            // name is stored upper-cased.
            context.memIdx = "";
            context.memName = "";
            Element member = person.getChild("member");
            if (member != null) {
                context.memIdx = XMLUtils.getValue(member, "memidx");
                context.memName = XMLUtils.getValue(member, "memname").toUpperCase();
            }

            // Loyalty Card - May be multiple of them...
            context.loyalties.getList().clear();
            List<?> loyals = person.getChildren("perloyalty");
            for (int i = 0; i < loyals.size(); i++) {
                Loyalty loyalty = new Loyalty();
                // The program reference is built from the required rcidx attribute. A missing or
                // non-numeric rcidx throws, which ends the whole update through the outer catch.
                Reference loyaltyReference = new Reference(((Element) loyals.get(i)).getAttribute("rcidx").getLongValue());
                Vector<String> toks = new Vector<>();
                // The reference's blob text is split on the "\3" character; the seventh token,
                // when present, is the manager-only flag.
                Utils.stringTokenize(loyaltyReference.getBlobText(), "\3", toks);
                loyalty.loyaltyIdx = loyaltyReference.getIdx();
                loyalty.loyaltyCode = loyaltyReference.getCode();
                // Entries whose reference resolves to idx 0 are skipped entirely and never added
                // to loyalties.
                if (loyalty.loyaltyIdx != 0) {
                    loyalty.cardId = PosUtils.longVal(((Element) loyals.get(i)).getAttribute("loyalidx").getValue());
                    loyalty.programName = loyaltyReference.getName();
                    // With fewer than seven tokens, for example a blob of four fields, managerOnly
                    // stays false.
                    loyalty.managerOnly = (toks.size() > 6) ? PosUtils.booleanVal(toks.get(6)) : false;
                    if (((Element) loyals.get(i)).getAttribute("widx") != null) {
                        loyalty.widx = PosUtils.longVal(((Element) loyals.get(i)).getAttribute("widx").getValue());
                    }
                    if (((Element) loyals.get(i)).getAttribute("pos_idx") != null) {
                        loyalty.pos_idx = PosUtils.longVal(((Element) loyals.get(i)).getAttribute("pos_idx").getValue());
                    }
                    // Both a missing and an empty expiry attribute produce an empty expiryDateStr;
                    // only a non-empty value is parsed and formatted.
                    if (((Element) loyals.get(i)).getAttribute("expiry") != null && !((Element) loyals.get(i)).getAttribute("expiry").getValue().equals("")) {
                        loyalty.expiryDate.setTimestampInternal(((Element) loyals.get(i)).getAttribute("expiry").getValue());
                        loyalty.expiryDateStr = loyalty.expiryDate.toString();
                    } else {
                        loyalty.expiryDateStr = "";
                    }
                    if (((Element) loyals.get(i)).getAttribute("cardno") != null) {
                        loyalty.cardNumber = ((Element) loyals.get(i)).getAttribute("cardno").getValue();
                    }
                    if (((Element) loyals.get(i)).getAttribute("ltot") != null) {
                        // Balance and credit status are parsed from attribute text with
                        // PosUtils.doubleValInternal and stay 0 when absent.
                        loyalty.balance = PosUtils.doubleValInternal(((Element) loyals.get(i)).getAttribute("ltot").getValue());
                    }
                    if (((Element) loyals.get(i)).getAttribute("credit_status") != null) {
                        loyalty.creditStatusBalance = PosUtils.doubleValInternal(((Element) loyals.get(i)).getAttribute("credit_status").getValue());
                    }
                    context.loyalties.getList().add(loyalty);
                }
            }

            // Only group numbers 1 through 10 are checked; each defined group stores the text of
            // the matching refN child.
            context.references.clear();
            Element referencesElement = person.getChild("references");
            for (int i = 1; i <= 10; i++) {
                PersonAttributes.ReferenceGroup group = attributes.getReferenceGroup(String.valueOf(i));
                if (group != null) {
                    context.references.set(String.valueOf(i), XMLUtils.getValue(referencesElement, "ref" + i));
                }
            }

            // For every template and field defined in attributes, the matching data is located by
            // template_idx and then by field_idx, so the keys follow the attribute definitions
            // rather than whatever the XML contains.
            context.customData.clear();
            Element customDataElement = person.getChild("custom_data");
            for (PersonAttributes.CustomDataTemplate template : attributes.getCustomDataTemplates().getList()) {
                Element templateElement = XMLUtils.getFirstMatchingChild(customDataElement, "template_idx", template.getId());
                for (PersonAttributes.CustomDataField field : template.getFields().getList()) {
                    Element fieldElement = XMLUtils.getFirstMatchingChild(templateElement, "field_idx", field.getId());
                    // TagList fields are first set to an empty list so the key exists even with no
                    // tags; each child that has a non-empty idx is then appended.
                    if ("TagList".equals(field.getType())) {
                        context.customData.setEmpty(field.getId());
                        if (fieldElement != null) {
                            List tags = fieldElement.getChildren();
                            for (Object tag : tags) {
                                String idx = XMLUtils.getValue((Element) tag, "idx");
                                if (!StringUtils.isNullOrEmpty(idx)) {
                                    context.customData.add(field.getId(), idx);
                                }
                            }
                        }
                    } else {
                        // Any other field type stores the single "value" text found under the
                        // matched field element.
                        context.customData.set(field.getId(), XMLUtils.getValue(fieldElement, "value"));
                    }
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Appends one SummaryItem for each child of "summaries" that has both period and spend
     * attributes. It reads the "total" element only when "summaries" exists.
     */
    public static void updateContextFromHistoryXml(Element root, PersonContext context) {
        try {
            if (root.getChild("summaries") != null) {
                List<?> summaryItems = root.getChild("summaries").getChildren();
                for (int i = 0; i < summaryItems.size(); i++) {
                    Element summary = (Element) summaryItems.get(i);
                    if ((summary.getAttribute("period") != null) && (summary.getAttribute("spend") != null)) {
                        context.summaries.getList().add(new PersonContext.SummaryItem(summary.getAttributeValue("period"),
                                XMLUtils.getDoubleValue(summary, "spend")));
                    }
                }
                if (root.getChild("total") != null) {
                    Element total = root.getChild("total");
                    // The date range and total are taken only when both dateStart and dateEnd are
                    // present; a total with just one date leaves all three fields unchanged.
                    if ((total.getAttribute("dateStart") != null) && (total.getAttribute("dateEnd") != null)) {
                        // One formatter is reused for start and end; each setTimestampInternal
                        // call replaces the previous value before toString renders it.
                        PosDateFormatter formatter = new PosDateFormatter(null, 3, 3, 0);
                        formatter.setTimestampInternal(total.getAttributeValue("dateStart"));
                        context.summaryDateStart = formatter.toString();
                        formatter.setTimestampInternal(total.getAttributeValue("dateEnd"));
                        context.summaryDateEnd = formatter.toString();
                        context.summaryTotal = XMLUtils.getDoubleValue(total, "total");
                    }
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    /**
     * Reads the "trans" list into Transaction rows first and the "details" list second. Details
     * are processed only after all transactions exist, so the lookup by vhidx can find any of
     * them. Nothing is read when "trans" is missing, even if "details" exists.
     */
    public static void updateContextFromTransactionsXml(Element root, PersonContext context) {
        try {
            Element trans = root.getChild("trans");
            Element transaction;
            if (trans != null) {
                List<?> transactions = trans.getChildren();
                // A single formatter is reused for every row, and each date is set before it is
                // rendered.
                PosDateFormatter dateFormatter = new PosDateFormatter(null);
                if (transactions.size() > 0) {
                    for (int i = 0; i < transactions.size(); i++) {
                        transaction = (Element) transactions.get(i);
                        PersonContext.Transaction tran = new PersonContext.Transaction();
                        if (transaction.getAttribute("trans_number") != null) {
                            // Numeric attributes use JDOM's typed getters, which throw on
                            // non-numeric text and abort the remaining rows via the outer catch.
                            tran.transNum = transaction.getAttribute("trans_number").getIntValue();
                        }
                        if (transaction.getAttribute("trans_date") != null) {
                            dateFormatter.setTimestampInternal(transaction.getAttribute("trans_date").getValue());
                            tran.transDate = dateFormatter.toString();
                        }
                        if (transaction.getAttribute("trans_store") != null) {
                            tran.store = transaction.getAttribute("trans_store").getValue();
                        }
                        if (transaction.getAttribute("trans_name") != null) {
                            tran.type = transaction.getAttribute("trans_name").getValue();
                        }
                        if (transaction.getAttribute("trans_total") != null) {
                            tran.total = transaction.getAttribute("trans_total").getDoubleValue();
                        }
                        if (transaction.getAttribute("trans_docket") != null) {
                            tran.docket = transaction.getAttribute("trans_docket").getValue();
                        }
                        if (transaction.getAttribute("tr_type") != null) {
                            tran.trType = transaction.getAttribute("tr_type").getIntValue();
                        }
                        context.transactions.getList().add(tran);
                    }
                }

                if (root.getChild("details") != null) {
                    List<?> details = root.getChild("details").getChildren();
                    if (details.size() > 0) {
                        for (int i = 0; i < details.size(); i++) {
                            Element detail = (Element) details.get(i);
                            PersonContext.TransDetail det = new PersonContext.TransDetail();
                            if (detail.getAttribute("vhidx") != null) {
                                det.vhidx = detail.getAttribute("vhidx").getIntValue();
                            }
                            if (detail.getAttribute("vshidx") != null) {
                                det.vshidx = detail.getAttribute("vshidx").getIntValue();
                            }
                            if (detail.getAttribute("sku") != null) {
                                det.sku = detail.getAttribute("sku").getValue();
                            }
                            if (detail.getAttribute("description") != null) {
                                det.description = detail.getAttribute("description").getValue();
                            }
                            if (detail.getAttribute("qty") != null) {
                                det.qty = detail.getAttribute("qty").getIntValue();
                            }
                            if (detail.getAttribute("net") != null) {
                                det.net = detail.getAttribute("net").getDoubleValue();
                            }
                            // A detail is attached only when its vhidx is non-zero and matches a
                            // loaded transNum. For example, a detail with vhidx 5 goes into the
                            // transaction at the index whose transNum is 5, and a vhidx of 9 with
                            // no such transaction is dropped.
                            int index = getTransactionIndex(det.vhidx, context);
                            if ((det.vhidx != 0) && (index != -1)) {
                                context.transactions.get(index).details.getList().add(det);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    /**
     * Copies summary values from a loaded rewards account. Unlike the XML updaters it has no
     * try/catch, so any exception from the account reaches the caller.
     */
    public static void updateContextFromRewardsAccount(RewardsAccount rewardsAccount, PersonContext context) {
        context.rewardsAccountPending = (rewardsAccount.getAccountState() == RewardsAccount.AccountState.PENDING_OFFLINE);
        context.rewardsAccountOffline = (rewardsAccount.getAccountState() == RewardsAccount.AccountState.LOADED_OFFLINE);
        // A program id of 0 becomes an empty string rather than "0".
        context.rewardsProgramIdx = (rewardsAccount.getRewardsProgram().getId() != 0) ? String.valueOf(rewardsAccount.getRewardsProgram().getId()) : "";
        context.rewardsProgramName = rewardsAccount.getRewardsProgram().toString();
        context.rewardsProgramImmediatelyIssueRewards = rewardsAccount.getRewardsProgram().getImmediatelyIssueRewards();
        context.rewardsAccountIdx = String.valueOf(rewardsAccount.getAccountId());
        context.rewardsTierName = rewardsAccount.getCurrentTier().toString();
        context.rewardsNextTier = rewardsAccount.getNextTier().toString();
        context.rewardsBalance = rewardsAccount.getCurrentRewardsBalance();
        // Gift count is null when the gift list is empty, matching the coupon count below.
        context.rewardsGiftCount = (rewardsAccount.getAvailableGifts().size() > 0) ? rewardsAccount.getAvailableGifts().size() : null;
        if (rewardsAccount.getAvailableCoupons() != null) {
            context.rewardsCouponCount = (rewardsAccount.getAvailableCoupons().size() > 0) ? rewardsAccount.getAvailableCoupons().size() : null;
        }
        context.rewardsTierMinimumSpend = rewardsAccount.getCurrentTierMinimumSpend();
        // Values are rounded to whole numbers, and the two spend-to figures are clamped at zero.
        // For example, a spend-to-next-tier of -12.4 rounds to -12 and is stored as 0, while 37.5
        // becomes 38.
        context.rewardsNextTierQualifySpend = Math.round(rewardsAccount.getNextTierQualifySpend());
        context.rewardsSpendToNextTier = Math.max(0, Math.round(rewardsAccount.getSpendToNextTier()));
        context.rewardsSpendToRewardTotal = Math.round(rewardsAccount.getSpendToRewardTotal());
        context.rewardsSpendToNextReward = Math.max(0, Math.round(rewardsAccount.getSpendToNextReward()));
        // Setting this switches getRewardsCurrency, formatRewardAmount and
        // prependRewardCurrencySymbol from the store currency to the program's currency.
        context.rewardsCurrency = rewardsAccount.getRewardsProgram().getCurrency();
        context.rewardsProgramImmediatelyIssueRewards = rewardsAccount.getRewardsProgram().getImmediatelyIssueRewards();
    }

    /**
     * Appends one RewardsTransaction for each "redemption" child of root, with any "reissue"
     * children of that redemption as its children. A null root adds nothing.
     */
    public static void updateContextFromRedemptionHistoryXml(Element root, PersonContext context) {
        try {
            if (root != null) {
                List<?> redemptionElementsList = root.getChildren("redemption");
                PosDateFormatter dateFormatter = new PosDateFormatter(null);

                if (redemptionElementsList.size() > 0) {
                    for (int i = 0; i < redemptionElementsList.size(); i++) {
                        Element redemptionElement = (Element) redemptionElementsList.get(i);

                        //Build up the top-level redemption object here
                        PersonContext.RewardsTransaction redemptionTransaction = new PersonContext.RewardsTransaction();
                        // Only top-level redemptions get a children list; the reissue objects
                        // built below keep children as null.
                        redemptionTransaction.children = new ListWrapper<>(new ArrayList<>());

                        redemptionTransaction.id = XMLUtils.getValue(redemptionElement, "id");
                        // The date attribute is optional; without it transDate stays null for this
                        // entry.
                        if (redemptionElement.getAttribute("date") != null)
                        {
                            dateFormatter.setTimestampInternal(redemptionElement.getAttribute("date").getValue());
                            redemptionTransaction.transDate = dateFormatter.toString();
                        }
                        redemptionTransaction.store = XMLUtils.getValue(redemptionElement, "store");
                        redemptionTransaction.amount = XMLUtils.getDoubleValue(redemptionElement, "amount");
                        redemptionTransaction.description = XMLUtils.getValue(redemptionElement, "description");
                        redemptionTransaction.reference = XMLUtils.getValue(redemptionElement, "reference");

                        //Handle any re-issues of this redemption here
                        List<?> reissueElements = redemptionElement.getChildren("reissue");
                        if (reissueElements.size() > 0) {
                            for (int k = 0; k < reissueElements.size(); k++)
                            {
                                Element reissueElement = (Element) reissueElements.get(k);

                                //Build up a child (i.e. the reissue) for the replacement
                                PersonContext.RewardsTransaction reissueTransaction = new PersonContext.RewardsTransaction();
                                reissueTransaction.id = XMLUtils.getValue(reissueElement, "id");

                                if (reissueElement.getAttribute("date") != null) {
                                    dateFormatter.setTimestampInternal(reissueElement.getAttribute("date").getValue());
                                    reissueTransaction.transDate = dateFormatter.toString();
                                }
                                reissueTransaction.store = XMLUtils.getValue(reissueElement, "store");
                                reissueTransaction.amount = XMLUtils.getDoubleValue(reissueElement, "amount");
                                reissueTransaction.description = XMLUtils.getValue(reissueElement, "description");
                                reissueTransaction.reference = XMLUtils.getValue(reissueElement, "reference");

                                redemptionTransaction.children.getList().add(reissueTransaction);
                            }
                        }
                        context.rewardRedemptionTransactions.getList().add(redemptionTransaction);
                    }
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    /**
     * Linear scan that returns the first transaction whose transNum equals vhidx, or -1 when none
     * matches; with duplicate transaction numbers, details all go to the earliest one.
     */
    private static int getTransactionIndex(int vhidx, PersonContext context) {
        for (int i = 0; i < context.transactions.size(); i++) {
            if (context.transactions.get(i).transNum == vhidx) {
                return i;
            }
        }
        return -1;
    }
}
