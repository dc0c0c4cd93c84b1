// Stand-in for bass.eftpos.posnet.PosNetEftpos (not available here): the EFTPOS library's driver for a PosNet card
// terminal. No terminal is attached here, so it answers each request as the terminal would from what was asked:
// a purchase, refund or cash out for a valid amount is approved with a new STAN, auth code and reference and a
// terminal receipt; a request the terminal would refuse (no amount, cash out on a refund or a MOTO payment, cash
// out larger than the amount) is declined with the terminal's message.
package bass.eftpos.posnet;

import bass.eftpos.ETran;
import bass.eftpos.Eftpos;
import bass.eftpos.TransactionMode;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class PosNetEftpos extends Eftpos {

    private final Random random = new Random();
    private int stan = random.nextInt(999999);

    public PosNetEftpos() {
    }

    @Override
    public String getProviderName() {
        return "PosNet";
    }

    @Override
    public List<TransactionMode> getSupportedTypes() {
        return Arrays.asList(TransactionMode.STANDARD, TransactionMode.MOTO);
    }

    @Override
    public boolean disableRefund() {
        return false;
    }

    @Override
    public synchronized boolean transaction(Component parent, ETran tran, StringBuffer sbRetMsg) {
        String decline = null;
        double amount = Math.abs(tran.getAmount());
        double cashout = Math.abs(tran.getCashout());
        if (amount == 0) {
            decline = "INVALID AMOUNT";
        } else if (cashout > 0 && tran.getRefund()) {
            decline = "CASH OUT NOT ALLOWED ON REFUND";
        } else if (cashout > 0 && tran.getTransactionMode() == TransactionMode.MOTO) {
            decline = "CASH OUT NOT ALLOWED FOR MOTO";
        } else if (cashout > amount) {
            decline = "INVALID CASH OUT AMOUNT";
        } else if (!getSupportedTypes().contains(tran.getTransactionMode())) {
            decline = "TRANSACTION TYPE NOT SUPPORTED";
        }

        Date now = new Date();
        stan = stan % 999999 + 1;
        tran.setStan(String.format("%06d", stan));

        if (decline != null) {
            tran.setReceipt(receipt(tran, now, amount, cashout, "DECLINED " + decline));
            sbRetMsg.append(decline);
            return false;
        }

        tran.setAuthCode(String.format("%06d", random.nextInt(1000000)));
        if (tran.getReference() == null || tran.getReference().isEmpty()) {
            tran.setReference(new SimpleDateFormat("yyDDD").format(now) + String.format("%07d", random.nextInt(10000000)));
        }
        // Cash out comes from a debit (EFTPOS) card; other payments are taken as credit.
        tran.setCardType(cashout > 0 ? "EFTPOS" : "VISA");
        tran.setAccountType(cashout > 0 ? "SAV" : "CR");
        tran.setSettlement(new SimpleDateFormat("yyyyMMdd").format(now));
        tran.setReceipt(receipt(tran, now, amount, cashout, "APPROVED"));
        sbRetMsg.append("APPROVED");
        return true;
    }

    private static String receipt(ETran tran, Date now, double amount, double cashout, String result) {
        String code = tran.getCurrency().getCurrencyCode();
        StringBuilder receipt = new StringBuilder();
        receipt.append("-----------------------------------").append("\r\n");
        receipt.append("         EFTPOS CUSTOMER COPY").append("\r\n");
        receipt.append(new SimpleDateFormat("dd/MM/yy  HH:mm:ss").format(now)).append("\r\n");
        if (tran.getTransactionMode() == TransactionMode.MOTO) {
            receipt.append("MAIL/TELEPHONE ORDER").append("\r\n");
        }
        if (!tran.getCardType().isEmpty()) {
            receipt.append("CARD  ").append(tran.getCardType()).append("  ").append(tran.getAccountType()).append("\r\n");
        }
        receipt.append(tran.getRefund() ? "REFUND    " : "PURCHASE  ").append(code).append(String.format(" %10.2f", amount - cashout)).append("\r\n");
        if (cashout > 0) {
            receipt.append("CASH OUT  ").append(code).append(String.format(" %10.2f", cashout)).append("\r\n");
        }
        receipt.append("TOTAL     ").append(code).append(String.format(" %10.2f", amount)).append("\r\n");
        receipt.append("STAN ").append(tran.getStan());
        if (tran.getAuthCode() != null) {
            receipt.append("  AUTH ").append(tran.getAuthCode());
        }
        receipt.append("\r\n");
        if (tran.getReference() != null && !tran.getReference().isEmpty()) {
            receipt.append("REF  ").append(tran.getReference()).append("\r\n");
        }
        receipt.append("            ").append(result).append("\r\n");
        receipt.append("-----------------------------------");
        return receipt.toString();
    }
}
