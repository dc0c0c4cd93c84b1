/*
 * Voucher gateway failure that also records, through requiresUndo, whether an undo is required. It
 * is built from a message key and arguments, or from a Type.
 */
package jpos.voucher.vii;

import jpos.voucher.VoucherGatewayException;

public class ViiApiException extends VoucherGatewayException
{
    boolean undo;

    public boolean requiresUndo()
    {
        return undo;
    }

    public ViiApiException(boolean undo, String key, Object... args)
    {
        super(key, args);
        this.undo = undo;
    }

    public ViiApiException(boolean undo, Type type)
    {
        super(type);
        this.undo = undo;
    }
}
