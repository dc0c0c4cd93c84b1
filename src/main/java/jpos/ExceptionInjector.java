package jpos;

import java.util.EnumSet;

/**
 * Test hook: throws the given exception at a marked point of a process, but only when that
 * process was armed through the system property jpos.injectExceptions (a comma separated list
 * of Process names). Otherwise it does nothing.
 */
public class ExceptionInjector
{
    public enum Process
    {
        VII_BALANCE_ENQUIRY,
        VII_REDEEM_VOUCHER,
        VII_LOAD_VOUCHER,
        VII_UNDO,
        VII_VERIFY_STORE,
        VII_NEWORDER_VOUCHER,
        AFTERPAYGATEWAY_GET_REFUND_FAILURE,
        AFTERPAYGATEWAY_GET_REFUND_UNKNOWN,
        AFTERPAYGATEWAY_CREATE_REFUND_FAILURE,
        AFTERPAYGATEWAY_CREATE_REFUND_UNKNOWN_FAILURE,
        AFTERPAYGATEWAY_CREATE_REFUND_UNKNOWN_SUCCESS
    }

    private static EnumSet<Process> armed;

    /**
     * The property is read once, on the first call; later changes to it are not seen. Blank
     * entries and names that are not a Process are skipped.
     */
    private static synchronized EnumSet<Process> getArmed()
    {
        if (armed == null)
        {
            armed = EnumSet.noneOf(Process.class);
            for (String name : System.getProperty("jpos.injectExceptions", "").split(","))
            {
                try
                {
                    if (name.trim().length() > 0)
                        armed.add(Process.valueOf(name.trim()));
                }
                catch (IllegalArgumentException e)
                {
                    // not a process name
                }
            }
        }
        return armed;
    }

    /**
     * The generic E lets a caller throw its own checked exception type without wrapping it. The
     * exception object is built by the caller even when the process is not armed.
     */
    public static <E extends Exception> void Inject(Process process, E exception) throws E
    {
        if (getArmed().contains(process))
        {
            throw exception;
        }
    }
}
