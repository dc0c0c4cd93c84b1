// Stand-in for bass.eftpos.TransactionMode (not available here): how an EFTPOS card payment is taken.
// getName() is the resource key of the mode's label (the till's bundle has TransactionMode_<MODE>).
package bass.eftpos;

public enum TransactionMode {
    STANDARD, MOTO, QRPAY, WALLET;

    public String getName() {
        return "TransactionMode_" + name();
    }
}
