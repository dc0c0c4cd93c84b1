// Stand-in for the EFTPOS library's terminal driver type (not available here; the till holds one in
// StoreParams.eftpos). A driver sends an ETran to its terminal and fills in the terminal's answer.
package bass.eftpos;

import java.awt.Component;
import java.util.List;

public abstract class Eftpos {

    /** The name of the EFTPOS provider, shown to the operator. */
    public abstract String getProviderName();

    /** The payment modes the terminal can take. */
    public abstract List<TransactionMode> getSupportedTypes();

    /** True when the terminal takes no refunds (change can then not be given back to the card). */
    public abstract boolean disableRefund();

    /**
     * Sends the request to the terminal and waits for its answer, which is written into the ETran.
     * The terminal's response text is appended to sbRetMsg. Returns true when the terminal approved it.
     */
    public abstract boolean transaction(Component parent, ETran tran, StringBuffer sbRetMsg);
}
