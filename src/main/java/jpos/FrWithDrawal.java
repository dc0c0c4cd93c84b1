/*
 * Records a cash withdrawal from the till as its own transaction type. The constructor builds the
 * withdrawal body panel and footer, then clears the form. validateTrans checks that trading has
 * started and that the rounded amount is within range. completeTrans(boolean), inside one database
 * transaction, writes a header row and two opposite tenders, then flags the header complete. The
 * no-argument completeTrans wraps the inherited completion with a re-entry guard and clears the
 * form on success. populate shows a stored withdrawal read-only, rebuilt from XML.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;

import jpos.basscom.utils.Utils;
import jpos.tillbalance.TillBalanceUtils;

import org.jdom.Element;

public class FrWithDrawal extends PosFrame {
    /**
     * Set only while the no-argument completeTrans is running, so a second call that arrives
     * during completion does nothing.
     */
    private boolean bCompleting = false;
    public FrWithDrawal(PosMenuController pmenu, StoreParams psParams) {
        super(pmenu,null,7,1043L,psParams,StoreParams.res.getString("Expenses_Withdrawal"));
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * paBody must be assigned before voidTrans runs, because voidTrans casts it to PaWithDrawal
     * and clears its fields.
     */
    private void jbInit() {
        paBody = new PaWithDrawal(this.sParams);
        this.contentPane.add(paBody, BorderLayout.CENTER);
        this.paFoot = new PaPCFoot(this);
        this.contentPane.add(paFoot, BorderLayout.SOUTH);
        // With logout false the guard in voidTrans short-circuits, so the fields are cleared
        // without a login check.
        voidTrans(false);
    }

    public void setFocus(){
        // Focus moves to the amount field only when isLoggedIn(false) reports a logged-in user.
        if (this.isLoggedIn(false))
            ((PaWithDrawal)this.paBody).tfAmt.requestFocus();
    }
    protected void setTransType(){
        // Written as TR_TYPE in the RET_TRANH header insert.
        this.transType=546;
    }

    public boolean validateTrans() {
        // Without a started day the amount is not checked at all.
        if  (!TillBalanceUtils.canTrade())  {
            DlgMessage.showMessage(this, StoreParams.res.getString("start_of_day_required_before_trading"), StoreParams.res.getString("Stop"), 0);
            return false;
        }	
        // Rewriting the field means the range checks below and the tenders in completeTrans all
        // use the rounded amount, so an amount that rounds to zero is rejected.
        double amountRnd = ((PaWithDrawal)this.paBody).payType.roundAmt(((PaWithDrawal)this.paBody).tfAmt.getDouble());
        if (amountRnd != ((PaWithDrawal)this.paBody).tfAmt.getDouble())
            ((PaWithDrawal)this.paBody).tfAmt.setText(amountRnd);
        if (((PaWithDrawal)this.paBody).tfAmt.getDouble() <= 0) {
            DlgMessage.showMessage(this,StoreParams.res.getString("enter_amt"),	StoreParams.res.getString("Stop"),0);
            this.setFocus();
            return false;
        }
        // Amounts above 999999999 are refused with their own message, before any database work.
        if (((PaWithDrawal)this.paBody).tfAmt.getDouble() > 999999999) {
            DlgMessage.showMessage(this,StoreParams.res.getString("value_too_large"),	StoreParams.res.getString("Stop"),0);
            this.setFocus();
            return false;
        }
        return true;
    }

    public boolean completeTrans(boolean pcomplete){
        boolean toReturn=false;
        try{
            // Every step up to endTrans shares one database transaction; any exception releases it
            // and the method returns false.
            PosUtils.startTrans(sParams.conn);
            // vhidx keys the header row and is later passed to the receipt, so it stays set after
            // completion.
            vhidx=sParams.nextVal("XRET_TRANH");
            try (Statement stmt=sParams.conn.createStatement()) {
                // Text values go through StringToSqlString, a missing docket number is written as
                // SQL null, and COMPLETE starts at 0 until both tenders are stored.
                stmt.executeUpdate(" INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND," +
                        "  TILL_NUMBER, STAFF_SALE_FLAG, NOTES1, SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, " +
                        "DOCKET_NUMBER, COMPLETE, SALE_DATE) VALUES( " + this.vhidx + ", " + this.transType + ", 1, " +
                        sParams.getStoreIdx() + ", CURRENT_TIMESTAMP, " + " " +
                        PosUtils.StringToSqlString(sParams.tillnum) + ", 0, " + PosUtils.StringToSqlString(((PaWithDrawal)this.paBody).tpNotes.getText()) + ", " +
                        getUser().getPeridx()+ ", " + this.getUser().getMemidx() +  ", " +   this.getUser().getPeridx()+ ", " + this.getUser().getMemidx()  + ", " +
                        (this.docknum==null ? "null" : PosUtils.StringToSqlString(this.docknum))+	", 0, TRUNC_DATE(current_timestamp))");
            }
            // Passed the store's WHSE row (WIDX = store index) and the new RET_TRANH row (VHIDX =
            // vhidx).
            Utils.CopyLikeReferences(sParams.conn,18L, "WHSE","WIDX",sParams.getStoreIdx(),
                    23L, "RET_TRANH","VHIDX",this.vhidx);
            // Two tenders balance each other: entering 50.00 stores +50.00 under payment type 548
            // and -50.00 under the cash payment type, so till cash drops by the withdrawal.
            Tender withDrawalOffs=new Tender(548L,PosUtils.doubleValFormatted(((PaWithDrawal)this.paBody).tfAmt.getText()),this.sParams);
            withDrawalOffs.db_insert_tender();
            Tender withDrawal=new Tender(SP.getCashPayType(),PosUtils.doubleValFormatted(((PaWithDrawal)this.paBody).tfAmt.getText())*-1.0,this.sParams);
            withDrawal.db_insert_tender();
            try (Statement stmt = sParams.conn.createStatement()) {
                // COMPLETE flips to 1 only after both tender inserts succeeded.
                stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = " + sParams.currVal("XRET_TRANH") + ";");
            }
            sParams.yTabInsert("RET_TRANH", "VHIDX", sParams.currVal("XRET_TRANH") + "");
            PosUtils.endTrans(sParams.conn);
            toReturn=true;
        }catch (Exception e) {
            // On failure the whole transaction is released, so no header or tender stays behind.
            PosUtils.releaseTrans(this.sParams.conn);
            PosUtils.logError(e);
        }
        return toReturn;
    }

    public void delLines() {}

    public void voidTrans(boolean logout){
        // With logout false the form is always cleared; with logout true it is cleared only if
        // isLoggedIn(false) holds.
        if (!logout || this.isLoggedIn(!logout)){
            ((PaWithDrawal)this.paBody).tpNotes.setText("");
            ((PaWithDrawal)this.paBody).tfAmt.setText("");
            ((PaWithDrawal)this.paBody).lFeedBack.setText("");
            ((PaWithDrawal)this.paBody).lFeedBack.setForeground(getDefaultColor());
            // The panel fields are cleared before the inherited reset runs.
            super.voidTrans(logout);
        }
    }

    public void setStatusText(String msg) {
        ((PaPCFoot)this.paFoot).statusBar.setText(msg);
    }

    public void setStatusMsg(String msg) {
        ((PaPCFoot)this.paFoot).statusBar.setMessage(msg);
    }

    public void resetStatus() {
        ((PaPCFoot)this.paFoot).statusBar.reset();
    }

    public void processLogin() {}

    public boolean isVoid() {
        // Counts as empty only when the amount is zero and the notes are empty; either value alone
        // keeps the form non-void.
        if (((PaWithDrawal)this.paBody).tfAmt.getDouble()==0.0 && ((PaWithDrawal)this.paBody).tpNotes.getText().equals("")) return true;
        return false;
    }


    protected void setEditable(boolean peditable) {
        // The notes, amount and Complete button follow this.editable as it stands after the
        // inherited call.
        super.setEditable(peditable);
        ((PaWithDrawal)this.paBody).tpNotes.setEditable(this.editable);
        ((PaWithDrawal)this.paBody).tfAmt.setEditable(this.editable);
        ((PaPCFoot)this.paFoot).bComplete.setEnabled(this.editable);
    }

    public boolean populate(Element trans) {
        try{
            if (super.populate(trans)){
                // Without a widx attribute the store number falls back to "000"; store 012 with
                // docket 345 gives the label "D012345".
                String storeno=(trans.getAttribute("widx")!=null) ? sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo() : "000";
                ((PaWithDrawal)this.paBody).lFeedBack.setText(StoreParams.res.getString("Docket_")+" D"+storeno+this.docknum);
                if (trans.getAttribute("notes1")!=null) ((PaWithDrawal)this.paBody).tpNotes.setText(trans.getAttribute("notes1").getValue());
                // A missing payments element throws here, which the catch below turns into a
                // cleared form and false.
                List<?> payments=trans.getChild("payments").getChildren("tender");
                for (int i=0;i<payments.size();i++){
                    // Only tenders of type 548 fill the amount, so the negative cash tender is
                    // skipped; if several match, the last one wins.
                    if (((Element)payments.get(i)).getAttribute("payment_typeidx").getLongValue()==548L){
                        ((PaWithDrawal)this.paBody).tfAmt.setText(((Element)payments.get(i)).getText());
                    }
                }
                // A populated withdrawal is shown read-only.
                this.setEditable(false);
            }
            // Also returns true when super.populate refuses the element, leaving the form
            // unchanged.
            return true;
        }catch (Exception e){
            PosUtils.logError(e);
            this.voidTrans(false);
            return false;
        }
    }

    public void printReceipt(boolean reprint) {
        // The receipt reads the header by vhidx over the docket connection, so it needs a
        // completed or populated transaction.
        ReceiptPrinter.Receipt receipt = new ReceiptPrinter.Receipt(this,StoreParams.res.getString("Printing_Receipt"),false,this.sParams.getDocketConnection(),vhidx,reprint);
        if (receipt.isValidReceipt()){
            receipt.PrintWithDrawal();
        }else{
            // The single newline fills the message's {0} placeholder.
            Object[] objs = {"\n"};
            DlgMessage.showMessage(this,MessageFormat.format(StoreParams.res.getString("Unable_retrieve"),objs),StoreParams.res.getString("Error"),0);
        }
        // Closed whether or not the receipt could be printed.
        receipt.close();
    }

    protected void setTransnum() {
        this.transnum=null;		
    }

    protected void updateSec(boolean[] formSec) {}

    public boolean keyPressed(KeyEvent e) {
        // Reports every key as handled and does nothing with it.
        return true;
    }

    public void notesSet() {
        for (int i = 0; i < this.notes.size(); i++) {
            Note note = this.notes.elementAt(i);
            // Any note whose type has table index 23 recolours the feedback label.
            if (note.noteType.getTblidx() == 23L){
                ((PaWithDrawal)this.paBody).lFeedBack.setForeground(this.notesColor);
            }
        }
    }

    public boolean checkExit() {
        return true;
    }

    public void refreshImage() {}

    public boolean completeTrans() {
        boolean bResult = false;

        // A call made while completion is under way returns false immediately.
        if (!bCompleting) {
            bCompleting = true;

            bResult = super.completeTrans();
            if (bResult) {
                // The form is cleared only after a successful completion.
                voidTrans(false);
            }

            bCompleting = false;
        }

        return bResult;
    }

}
