/*
 * Loads rows of the SYSPARAM table into memory and answers typed lookups on them. Each
 * SystemSetting constant ties a name to a paridx, and rows whose paridx matches no constant are
 * dropped while loading. getInstance creates the shared instance on first use, and reload replaces
 * it with a fresh load. getBoolean, getNumber and getText scan the loaded rows for the first one
 * of a setting. A setting with no row reads as 0, false or an empty string.
 */
package jpos;

import java.sql.Connection;
import java.util.ArrayList;

public class SystemSettings {
    public enum SystemSetting {
        /**
         * Each number is the paridx key of that setting's SYSPARAM row, and getSystemSetting
         * returns the first constant with a matching number.
         */
        DEFAULT_COMPANY(27), AUTO_FREIGHT_CALCULATION(245), DEFAULT_SKUS(477), CONSOLIDATE_STOCK_TAKE_LINES(502),
        AUTO_INTER_COMPANY_TRANS(531), LB_SO_POSTING_METHOD(537), EDIT_LOALTY_AT_STORE(562), SALES_PERSON_WORKGROUP(563),
        TRAINING_USERS(566), MADE_TO_MEASURE(592), PROMPT_FOR_CUST_ENTRY_SCREEN(593), MAIL_ORDER_SETUP(598),
        REFERENCES_TO_PROMPT_FOR(613), ENFORCE_FORMATTING_IN_PERSON_MAINT(621), CREDIT_NOTE_AND_GIFT_VOUCHER_SETUP(627),
        MAX_SALES_REPS_IN_LIST(647), PROMPT_FOR_ACCOUNT_PAYMENT(652), USE_EXTENDED_TAX(653), RETAIL_PLANNING_PERIODS(660),
        BUDGETS(662), STOCK_ENQUIRY_SETUP(675), DISPLAY_POS_PERSON_SPENDING(685), TRANS_OUT_CONNOTE_MANDATORY(693),
        DEFAULT_VOUCHER_VALUE_TO_REFUND_AMOUNT(695), FORCE_CUSTOMER_ENTRY_FOR_RETURNS(696), PROMPT_FOR_DIGITAL_RECEIPT(699),
        DEFAULT_STOCK_ADJ_REFERENCES(701), LABEL_PRINTING(702), EMAIL_VALIDATION_FORMULA(703), PROMPT_FOR_PRICE_OVERRIDE_REASON(705),
        PRINT_DOCKET_ON_OPEN_TILL(706), PROMPT_FOR_BANK_BAG_NUMBER(707), ENFORCE_START_OF_DAY_TILL_BALANCE(708),
        ENFORCE_PHONE_NUM_VALIDATION(710), EXTENDED_LOYALTY_PROGRAM(711), POS_PERSON_REFERENCES(712),
        SHIP_FROM_STORE(714), EXTENDED_SIGNATURE_PANEL_ON_RETURN_DOCKETS(716), MANDATORY_PERSON_EMAIL(728),
        SHOW_SOH_IN_CUST_ORDERS(729), SHOW_PERSON_MAINT_ON_LOYALTY_SCAN(733), OMNEO_LOYALTY_SETUP(734),
        AUTO_PROMPT_FOR_LOYALTY_AMOUNT(735), SHOW_SALES_REP_ON_DOCKET(737), SAVE_SPACE_ON_DOCKET(738),
        PREVENT_TRANSFER_OF_INELIGIBLE_PRODUCTS(740), CREATE_FLOOR_TO_DOOR_ORDERS(747),
        AUTO_ROUNDING_FOR_ORDER_PAYMENT_VARIANCE(749), OUTSTANDING_ORDER_DIALOG(753), RETAIL_REWARDS(760),
        RECEIVING_PO_BY_ASN(762), PROMPT_FOR_BAGS(763), STOCK_RECEIPT_BY_CARTON(765), STOCK_RECEIPT_FORCE_SCAN(766),
        AUTO_PRINT_DISPLAY_LABELS_ON_RECEIPT(768), TRANSFER_OUT_FORCE_SCAN(769), PICKLIST_REFERENCE(773),
        PERSON_SEARCH(774), KLEBER_DATA_VERIFICATION(779), TRANSFER_OUT_UNDER_TRANSFER_WARNING(782), AP21_INSIGHT(786),
        UPDATE_TRANSFER_CONNOTE(790), ORDER_REASSIGNMENT_REASON_REQUIRED(800), PROMPT_MANAGER_OVERRIDE_FOR_REWARDS_PROGRAM(801),
        REDEEM_COUPONS_AT_POS(805), CAPILLARY_LOYALTY_SETUP(806), SHOW_SOH_IN_STOCK_RECEIPTS(808),
        RECEIPT_PER_CARTON(809), EMAIL_MANDATORY_WHEN_MARKETING_TICKED(810);

        private long paridx;

        SystemSetting(long paridx) {
            this.paridx = paridx;
        }

        public long getParidx() {
            return paridx;
        }

        /**
         * Scans every constant and returns null rather than failing for an unknown paridx, which
         * loadSystemSettings uses to skip rows.
         */
        public static SystemSetting getSystemSetting(long paridx) throws Exception {
            for (SystemSetting s : SystemSetting.values()) {
                if (s.getParidx() == paridx) {
                    return s;
                }
            }
            return null;
        }
    }

    private ArrayList<SystemParameter> systemParameters = new ArrayList<>();

    /**
     * Shared instance, null until getInstance or reload first runs.
     */
    private static SystemSettings instance;

    private SystemSettings() {
        loadSystemSettings();
    }

    /**
     * loadSystemSettings catches and logs its own exceptions, so a failed load still yields an
     * instance whose lookups return the defaults.
     */
    public static SystemSettings getInstance() {
        if (instance == null) {
            try {
                instance = new SystemSettings();
            } catch (Exception e) {
            }
        }
        return instance;
    }

    /**
     * Swaps in a newly loaded instance; code holding the old reference keeps seeing the old
     * values.
     */
    public static void reload() {
        try {
            instance = new SystemSettings();
        } catch (Exception e) {
        }
    }

    private void loadSystemSettings() {
        // Opens a dedicated connection, and try-with-resources closes both the query and that
        // connection when loading ends.
        try (Connection con = StoreParams.createNewConnection();
             SqlQuery sql = new SqlQuery(con, "SELECT paridx, parlnkidx, parstr FROM SYSPARAM")) {
            while (sql.next()) {
                SystemSetting systemSetting = SystemSetting.getSystemSetting(sql.getLong(1));
                if (systemSetting != null) {
                    systemParameters.add(new SystemParameter(systemSetting, sql.getLong(2), sql.getString(3)));
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * One kept row: parlnkidx is the numeric value and parstr the text value.
     */
    private class SystemParameter {
        private SystemSetting systemSetting;
        private long parlnkidx;
        private String parstr;

        public SystemParameter(SystemSetting systemSetting, long parlnkidx, String parstr) {
            this.systemSetting = systemSetting;
            this.parlnkidx = parlnkidx;
            this.parstr = parstr;
        }
    }

    public boolean getBoolean(SystemSetting setting) {
        // True only when the stored number is exactly 1, so 2 or a missing row gives false.
        return getNumber(setting) == 1;
    }

    public long getNumber(SystemSetting setting) {
        // The first matching row wins, and later rows for the same setting are ignored.
        for (SystemParameter s : systemParameters) {
            if (s.systemSetting == setting) {
                return s.parlnkidx;
            }
        }
        return 0L;
    }

    public String getText(SystemSetting setting) {
        for (SystemParameter s : systemParameters) {
            if (s.systemSetting == setting) {
                // A null parstr and a missing row both come back as an empty string.
                return s.parstr == null ? "" : s.parstr;
            }
        }
        return "";
    }
}
