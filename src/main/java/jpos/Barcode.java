/*
 * Checks a barcode string against the rule for its BarcodeType, which is looked up from an integer
 * flag. Only EAN13 has a rule: the string must be thirteen digits, and the last digit must equal
 * the check digit computed from the first twelve. The static isValid wraps a throwaway instance.
 * validateEAN turns any failure from the check-digit routine into false.
 */
package jpos;

public class Barcode
{
    public enum BarcodeType
    {
        NONE(0),
        EAN13(1);

        private final int databaseFlag;

        private BarcodeType(int databaseFlag)
        {
            this.databaseFlag = databaseFlag;
        }

        /**
         * An unmatched flag falls back to NONE, and isValid accepts every barcode for NONE.
         */
        public static BarcodeType getBarcodeType(int databaseFlag)
        {
            for (BarcodeType barcodeType : values())
            {
                if (barcodeType.databaseFlag == databaseFlag)
                {
                    return barcodeType;
                }
            }
            return NONE;
        }
    }

    private String barcode;
    private Barcode.BarcodeType type;

    public Barcode(String barcode, BarcodeType type)
    {
        this.barcode = StringUtils.nullToEmpty(barcode);
        this.type = type;
    }

    public boolean isValid()
    {
        switch (type)
        {
            case NONE:
                return true;

            case EAN13:
                return (barcode.length() == 13) && validateEAN();

            default:
                return true;
        }
    }

    public static boolean isValid(String barcode, Barcode.BarcodeType type)
    {
        Barcode code = new Barcode(barcode, type);
        return code.isValid();
    }

    private boolean validateEAN()
    {
        if (barcode.isEmpty() || !isAllDigits(barcode))
        {
            return false;
        }

        // The first twelve characters feed the check-digit calculation, and the thirteenth is
        // compared against its result.
        String mainCode = barcode.substring(0, barcode.length() -1);
        int checkDigit = Character.getNumericValue(barcode.charAt(barcode.length() -1));

        try
        {
            if (checkDigit == calcEanCheckDigit(mainCode))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Weights the digits 3, 1, 3, 1 and so on, starting from the rightmost, then returns what tops
     * the sum up to a multiple of ten. For "123456789012" the weighted sum is 92, so the result is
     * 8 and "1234567890128" is valid.
     */
    private int calcEanCheckDigit(final String barcode) throws Exception
    {
        final char[] digits = barcode.toCharArray();
        int sum = 0;

        for (int i = 0; i < digits.length; i++)
        {
            char c = digits[digits.length - i - 1];
            if (!Character.isDigit(c))
            {
                throw new Exception("EAN barcode contains non-numeric characters");
            }
            sum += Character.getNumericValue(c) * ((i % 2 == 0) ? 3 : 1);
        }

        int checkDigit = 10 - (sum % 10);
        // A sum that is already a multiple of ten gives 10 here, which is folded to 0 so the
        // result is always a single digit.
        return (checkDigit < 10) ? checkDigit : 0;
    }

    private static boolean isAllDigits(String string)
    {
        for (char c : string.toCharArray())
        {
            if (!Character.isDigit(c))
            {
                return false;
            }
        }

        return true;
    }
}
