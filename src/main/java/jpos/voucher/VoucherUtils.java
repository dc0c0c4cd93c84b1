package jpos.voucher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.logging.RollingLog;

/**
 * Lookups shared by the gift voucher and credit note code: voucher types (GIFT_VOUCHER_RANGE), issued vouchers
 * (GVCN_MAINT, TYPE 0), the voucher products and the credit notes issued as gift cards (GIFTVOUCHER_STORE_SETUP).
 */
public class VoucherUtils {

    // SKUIDX of the products that sell vouchers, loaded on first use
    private static Set<Long> voucherSkus = null;

    /**
     * Credit notes are issued as gift vouchers of the voucher type set in GIFTVOUCHER_STORE_SETUP.
     */
    public static boolean usingCreditNoteGiftCards() {
        CreditNoteGiftVoucher setup = new CreditNoteGiftVoucher();
        // Both a setup row and a voucher type are needed.
        return setup.isSetup() && !StringUtils.isNullOrEmpty(setup.getGvType());
    }

    /**
     * @return the voucher type (REFCODE.RCIDX of GIFT_VOUCHER_RANGE.RCIDX) credit notes are issued as
     */
    public static String getCreditNoteGiftVoucherType() {
        return StringUtils.nullToEmpty(new CreditNoteGiftVoucher().getGvType());
    }

    /**
     * Finds the next voucher number of a voucher type not yet issued: one past the highest number issued in the
     * first of its ranges that still has numbers left. Ranges that use a check digit hold the numbers without it;
     * the check digit is appended to the number returned.
     *
     * @param voucherType REFCODE.RCIDX of the voucher type
     * @return the voucher number, 0 when none is left
     */
    public static Long getNextVoucherNumber(String voucherType) {
        // Ranges are tried from the lowest FROM_NUM; a range with no numbers left falls through to
        // the next.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                "SELECT G.FROM_NUM, G.TO_NUM, COALESCE(G.USE_CHECK_DIGIT, 0) FROM GIFT_VOUCHER_RANGE G WHERE G.RCIDX = ? ORDER BY G.FROM_NUM",
                PosUtils.longVal(voucherType))) {
            while (sql.next()) {
                long fromNum = sql.getLong(1);
                long toNum = sql.getLong(2);
                boolean checkDigit = sql.getBoolean(3);
                int divisor = checkDigit ? 10 : 1;

                long next = fromNum;
                // Stored numbers that are not 1 to 18 digits become NULL and are ignored; dividing
                // by 10 takes the check digit off. Only the number is matched, so issued vouchers
                // of any type inside the range count.
                try (SqlQuery last = new SqlQuery(SP.sParams.conn,
                        "SELECT MAX(N) FROM (SELECT CAST(CASE WHEN G.NUM SIMILAR TO '[0-9]{1,18}' THEN G.NUM END AS BIGINT) / " + divisor + " AS N "
                                + "FROM GVCN_MAINT G WHERE G.\"TYPE\" = 0) WHERE N BETWEEN ? AND ?",
                        fromNum, toNum)) {
                    // MAX gives one NULL row when nothing in the range is issued, so the range
                    // starts at FROM_NUM.
                    if (last.next() && last.getString(1) != null)
                        next = last.getLong(1) + 1;
                }

                // For example, with a check digit, a range of 1000 to 1999 and 10125 the highest
                // issued: next is 1013, and 10132 is returned.
                if (next <= toNum)
                    return checkDigit ? next * 10 + calcCheckDigit(String.valueOf(next)) : next;
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }

        return 0L;
    }

    /**
     * Finds the voucher type whose range holds the voucher number (without its check digit when the range uses one).
     *
     * @return the voucher type, null when the number is in no range
     */
    public static VoucherType getVoucherType(String voucherNumber) {
        // At most 18 digits, so parseLong cannot overflow.
        if (voucherNumber == null || !voucherNumber.matches("^[0-9]{1,18}$"))
            return null;

        long num = Long.parseLong(voucherNumber);

        // The number as it is typed is matched against ranges without a check digit, and the
        // number less its last digit against ranges with one; the lowest GVRIDX wins when several
        // match.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                "SELECT G.GVRIDX FROM GIFT_VOUCHER_RANGE G WHERE (COALESCE(G.USE_CHECK_DIGIT, 0) = 0 AND ? BETWEEN G.FROM_NUM AND G.TO_NUM) "
                        + "OR (G.USE_CHECK_DIGIT = 1 AND ? BETWEEN G.FROM_NUM AND G.TO_NUM) ORDER BY G.GVRIDX",
                num, num / 10)) {
            if (sql.next())
                return new VoucherType(sql.getLong(1));
        } catch (SQLException e) {
            PosUtils.logError(e);
        }

        return null;
    }

    /**
     * Checks the last digit of the voucher number (Luhn, modulus 10).
     */
    public static boolean verifyCheckDigit(String voucherNumber) {
        // At least one digit is needed besides the check digit.
        if (voucherNumber == null || !voucherNumber.matches("^[0-9]{2,}$"))
            return false;

        String number = voucherNumber.substring(0, voucherNumber.length() - 1);
        return Character.getNumericValue(voucherNumber.charAt(voucherNumber.length() - 1)) == calcCheckDigit(number);
    }

    /**
     * Luhn from the right, doubling the rightmost digit: "12" sums 4 + 1 = 5, so the check digit
     * is 5 and "125" verifies.
     */
    private static int calcCheckDigit(String number) {
        int sum = 0;
        boolean doubleIt = true;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = Character.getNumericValue(number.charAt(i));
            if (doubleIt) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return (10 - sum % 10) % 10;
    }

    /**
     * Decodes a voucher PIN (GVCN_MAINT.PIN), which is stored encoded like the passwords (basscom Utils.encrypt):
     * ten hex bytes, byte i = character (9 - i) + 40 - i, positions past the end of the PIN filled with 'H' - i.
     *
     * @return the PIN, "" when there is none
     */
    public static String decryptPin(String encryptPin) {
        // Anything but exactly 20 hex digits gives "".
        if (encryptPin == null || !encryptPin.matches("^[0-9A-Fa-f]{20}$"))
            return "";

        final int LENGTH = 10;
        char[] pin = new char[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            int value = Integer.parseInt(encryptPin.substring(i * 2, i * 2 + 2), 16);
            // Byte i fills position 9 - i, so the bytes are read in reverse order.
            pin[LENGTH - 1 - i] = (char) (value - 40 + i);
        }

        // the filler decodes to spaces
        return new String(pin).replaceAll("\\s+$", "");
    }

    /**
     * Finds the internal voucher number of a number printed on (or scanned from) a voucher (GVCN_MAINT.EXTERNAL_NUM).
     *
     * @return the internal number, null when there is none
     */
    public static String getInternalNum(String voucherNumber) {
        if (StringUtils.isNullOrEmpty(voucherNumber))
            return null;

        try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                "SELECT G.NUM FROM GVCN_MAINT G WHERE G.\"TYPE\" = 0 AND G.\"ACTIVE\" = 1 AND G.EXTERNAL_NUM = ?", voucherNumber)) {
            // Only active type 0 vouchers; the first row is used when several share the external
            // number.
            if (sql.next())
                return sql.getString(1);
        } catch (SQLException e) {
            PosUtils.logError(e);
        }

        return null;
    }

    /**
     * @return true when a gift voucher with this number (leading zeros ignored) has been issued
     */
    public static boolean isVoucherNumberExists(String voucherNumber) {
        // "007" and "7" match the same voucher. A query error reads as not issued.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                "SELECT 1 FROM GVCN_MAINT G WHERE G.\"TYPE\" = 0 AND TRIM(LEADING '0' FROM G.NUM) = TRIM(LEADING '0' FROM CAST(? AS VARCHAR(50)))", voucherNumber)) {
            return sql.next();
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Removes the spaces typed or scanned with a voucher number.
     */
    public static String cleanVoucherNumber(String voucherNumber) {
        // Takes out every kind of whitespace, not only spaces; null gives "".
        return voucherNumber == null ? "" : voucherNumber.replaceAll("\\s", "");
    }

    /**
     * A product sells vouchers when it is the store's gift voucher product (GIFTVOUCHER_STORE_SETUP.GV_SKUIDX) or the
     * product scanned for a voucher gateway range (VOUCHER_GATEWAY_RANGE.SCAN_SKUIDX).
     */
    public static boolean isVoucher(long skuidx) {
        // Loaded once and never reloaded; after a query error the set keeps whatever was read
        // before it.
        if (voucherSkus == null) {
            Set<Long> skus = new HashSet<>();
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                    "SELECT S.GV_SKUIDX FROM GIFTVOUCHER_STORE_SETUP S WHERE S.GV_SKUIDX IS NOT NULL "
                            + "UNION SELECT R.SCAN_SKUIDX FROM VOUCHER_GATEWAY_RANGE R WHERE R.SCAN_SKUIDX IS NOT NULL")) {
                while (sql.next())
                    skus.add(sql.getLong(1));
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
            voucherSkus = skus;
        }

        // A SKUIDX of zero or below is never a voucher.
        return skuidx > 0 && voucherSkus.contains(skuidx);
    }

    /**
     * Changes the expiry date of an issued voucher or credit note.
     *
     * @param memidx the user who changed it (logged)
     */
    public static void changeExpiryDate(Connection conn, long gvcnidx, java.sql.Date expiryDate, long memidx) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("UPDATE GVCN_MAINT SET EXPIRY_DATE = ? WHERE GVCNIDX = ?")) {
            stmt.setDate(1, expiryDate);
            stmt.setLong(2, gvcnidx);
            stmt.executeUpdate();
        }

        // Logged only when the update ran without an exception, whether or not a row matched.
        RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO,
                "Voucher/credit note GVCNIDX " + gvcnidx + " expiry date changed to " + expiryDate + " by MEMIDX " + memidx);
    }
}
