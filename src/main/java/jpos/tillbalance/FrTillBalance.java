/*
 * Runs the till count screen for one kind of till balance (ordinary balance, end of day or start
 * of day), picked by the TillBalanceType given to the constructor. The constructor builds a
 * PaTillBalance body and a PaTillBalanceFoot footer, then resets the screen through voidTrans.
 * Most methods reach those two panels through casts of paBody and paFoot. validateTrans checks the
 * bank bag number and asks the user to confirm any variance. completeTrans(boolean) writes the
 * balance header, the variance line and the variance updates in one database transaction, then
 * deletes stale held sales. The enabled state of the footer buttons doubles as the screen's
 * editable flag.
 */
package jpos.tillbalance;

import ReceiptPrinter.EODReport;
import ReceiptPrinter.OpenCashDrawer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jpos.DlgMessage;
import jpos.Note;
import jpos.PosFrame;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StyleLine;
import jpos.SystemSettings;
import jpos.Tender;
import jpos.basscom.utils.Utils;
import jpos.custorder.auspost.DlgManifestShipments;
import jpos.tillbalance.TillBalanceUtils.TillBalanceType;

import org.jdom.Element;

public class FrTillBalance extends PosFrame {
	
	/**
	 * Set once in the constructor. It gives the frame type and title, chooses which guard canTrade
	 * applies, and supplies the TILL_BALANCE_TYPE value written to RET_TRANH.
	 */
	private TillBalanceType tillBalanceType = null;
	
	/**
	 * When true, updateSec skips the trading guard and does not open the cash drawer.
	 */
	private boolean history = false;
	
	//Static fields
	protected static final boolean promptForBankBagNumber = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_FOR_BANK_BAG_NUMBER);
	
	//Notes
	StringBuffer 		oldNotes = new StringBuffer();
	StringBuffer 		dummy = new StringBuffer();
	
	Vector<Tender> vNonCountedTenders = new Vector<>();
	
	public FrTillBalance(PosMenuController pmenu, StoreParams psParams, TillBalanceType pTillBalanceType) {
		super(pmenu,null, pTillBalanceType.getFrameType(), 11123L,psParams, pTillBalanceType.getDisplayValue());
		tillBalanceType = pTillBalanceType;
		paBody = new PaTillBalance(psParams, this);
		contentPane.add(paBody, BorderLayout.CENTER);
		paFoot = new PaTillBalanceFoot(this);
		contentPane.add(paFoot, BorderLayout.SOUTH);
		// Both panels must exist before this call, because voidTrans casts paFoot and paBody. It
		// does its reset only while Recount is enabled.
		voidTrans(false);
		
		if(Settings.isUsingAusPostIntegration())
		{
			if(tillBalanceType != TillBalanceType.START_OF_DAY)
			{
				// Each manifest step has its own try block, so a failed forced manifest still
				// leads to the optional offer. A failure in either step is only logged and does
				// not stop the frame from opening.
				try
				{
					//Force a manifest when eod is run.
					DlgManifestShipments manifest = new DlgManifestShipments(this);
					manifest.handleForceManifesting();
				}
				catch(Exception e)
				{
					PosUtils.logError(e);
				}
				
				try
				{
					//Offer an optional manifest.
					DlgManifestShipments manifest = new DlgManifestShipments(this);
					manifest.handleOptionalManifesting();
				}
				catch(Exception e)
				{
					PosUtils.logError(e);
				}
				
			}
		}
	}
	
	public TillBalanceType getBalanceType()
	{
		return tillBalanceType;
	}
	
	public boolean validateTrans() {
		// Complete is disabled whenever setEditable(false) has run, for example after a failed
		// trading guard or a loaded history record, so nothing is posted.
		if (!((PaTillBalanceFoot)paFoot).bComplete.isEnabled())
			return false;
		// The bag number is required only when the setting is on, the field is blank and either
		// the banked amount or the counted cheques are above zero.
		if( promptForBankBagNumber
			&& ((PaTillBalance)paBody).tfBankBagNumber.getText().trim().length() == 0
			&& (((PaTillBalance)paBody).tfBank.getDouble() > 0 
				|| ((PaTillBalance)paBody).getTotalCountedCheque() > 0)) {
			DlgMessage.showMessage(this, SP.getRS("Bank_Bag_Number_Must_Be_Entered"), 
					SP.getRS("Bank_Bag_Number"),0);
			((PaTillBalance)paBody).tfBankBagNumber.requestFocus();
			return false;
		}
		// With a non-zero variance and security 11116, the user sees the formatted variance
		// amount. Otherwise a generic cash-up prompt is shown. Any answer other than 0 aborts.
		double nTotalVariance = ((PaTillBalance)paBody).getTotalValiance();
		if(nTotalVariance != 0.0 && hasSecurity(11116L, 0))
		{
			Object[] objs = new Object[1];
			objs[0] = sParams.currFormat.format(nTotalVariance);
			String msg = MessageFormat.format(StoreParams.res.getString("You_have_a_variance_of"), objs) + "\n" + StoreParams.res.getString("Do_you_wish_to");
			if (DlgMessage.showMessage(this, msg, StoreParams.res.getString("Till_Variance"), 0, 2) != 0)
				return false;
		}
		else
		{
			if (DlgMessage.showMessage(this, StoreParams.res.getString("cash_up"), StoreParams.res.getString("Continue_"), 0, 3) != 0)
				return false;
		}
		// A variance SKU that is not valid only produces a warning the user may accept.
		// completeTrans then skips the variance line but still records the variances.
		StyleLine varStyle = new StyleLine(sParams.getVarianceSku(), 1.0, sParams);
		if(!varStyle.isValid())
		{
			Object[] objs = new Object[2];
			objs[0] = "\n";
            objs[1] = "\n";
			if (DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("There_is_no_valid_sku"), objs), StoreParams.res.getString("Unable_to_post"), 0, 3) != 0)
				return false;
		}
		return true;
	}

	public boolean completeTrans(boolean pcomplete){
		try{
			StyleLine varStyle = new StyleLine(sParams.getVarianceSku(), 1.0, sParams);
			varStyle.setPrice(((PaTillBalance)paBody).getTotalValiance());
			String bankBagNumber = ((PaTillBalance)paBody).tfBankBagNumber.getText();
			// Caps the stored bag number at 30 characters, so a 35-character entry keeps only its
			// first 30.
			if(bankBagNumber.length() > 30) {
				bankBagNumber = bankBagNumber.substring(0, 30);
			}
			// Every write up to endTrans belongs to one database transaction. Any exception calls
			// releaseTrans, logs the error and returns false before removeHeldSales runs.
			PosUtils.startTrans(sParams.conn);
			vhidx = sParams.nextVal("XRET_TRANH");
			try(Statement stmt = sParams.conn.createStatement()) {
				// The header is inserted with COMPLETE 0 and is raised to 2 only after the
				// variance line and the variance updates succeed in the same transaction.
				stmt.executeUpdate("INSERT INTO RET_TRANH("
						+"VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND, TILL_NUMBER, SREPIDX, MEMBER_GENERATEDIDX, "
						+"TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE, LAYBY_CANCEL, NOTES1, NOTES2, SALE_DATE, BANK_BAG_NUM, TILL_BALANCE_TYPE) "
						+"VALUES("
						+vhidx+", "
						+transType+","
						+" 1, "
						+sParams.getStoreIdx()+", "
						+"CURRENT_TIMESTAMP, "
						+PosUtils.StringToSqlString(sParams.tillnum)+", "
						+getUser().getPeridx()+","
						+getUser().getMemidx()+","
						+" "+getUser().getPeridx()+", "
						+getUser().getMemidx()+", "
						+PosUtils.StringToSqlString(docknum)+","
						+" 0, 2, "
						+PosUtils.StringToSqlString(oldNotes.toString())+", "
						+PosUtils.StringToSqlString(StoreParams.VERSION)+", "
						+"TRUNC_DATE(current_timestamp), "
						+PosUtils.StringToSqlString(bankBagNumber)+", "
						+tillBalanceType.getDatabaseValue()+")");
			}
			Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", vhidx);
			// A zero variance writes no line. The SKU validity is checked again here because
			// validateTrans lets the user continue without a valid SKU.
			if (varStyle.getPrice() != 0 && varStyle.isValid())
				varStyle.db_insertline();
			((PaTillBalance)paBody).db_updateVariances(varStyle.isValid());
			try(Statement stmt = sParams.conn.createStatement()) {
				// TILL_NUMBER is matched as well as VHIDX, so only this till's header is marked
				// complete.
				stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 2 WHERE VHIDX = "+vhidx+" AND TILL_NUMBER = "+PosUtils.StringToSqlString(sParams.tillnum));
				sParams.yTabInsert("RET_TRANH", "VHIDX", vhidx+"");
				//Mark previous heldsales docket number as current till balance docket
				stmt.executeUpdate(
						"UPDATE RET_TRANH "
						+ "SET COMPLETE = 2, EOD_DOCKET = "+PosUtils.StringToSqlString(docknum)+" "
						+"WHERE COMPLETE = 4 AND TILL_NUMBER = "+PosUtils.StringToSqlString(sParams.tillnum));
			}
			PosUtils.endTrans(sParams.conn);
		}
		catch (Exception e){
			PosUtils.releaseTrans(sParams.conn);
			PosUtils.logError(e);
			return false;
		}
		
		// This runs after the commit and outside the transaction. Its errors are only logged, so
		// they never turn a posted balance into a failure.
		removeHeldSales();
		
		return true;
	}
	
	/**
	 * Deletes incomplete, unpaid held transactions of this till, or of any
	 * till when older than a day.
	 */
	private void removeHeldSales(){
		// Ids are collected first and deleted only after the query is closed, so deleteTrans never
		// runs while the result set is open.
		List<Long> idxs = new ArrayList<>();
		try(SqlQuery query = new SqlQuery(sParams.conn, 
				"SELECT H.VHIDX FROM RET_TRANH H "
				+"WHERE H.COMPLETE = 0 "
				+"AND H.DOCKET_NUMBER IS NULL "
				+"AND H.\"ACTIVE\" = 1 "
				+"AND H.TR_TYPE <> 247 "
				+"AND NOT EXISTS (SELECT 1 FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX) "
				+"AND (H.TILL_NUMBER = ? OR H.TRAND < CURRENT_TIMESTAMP - 1)", sParams.tillnum)) {
			while(query.next()){
				idxs.add(query.getLong("VHIDX"));
			}
		}
		catch(Exception e){
			PosUtils.logError(e);
		}
		
		for(Long idx : idxs) {
			deleteTrans(idx);
		}
	}

	protected void setTransType() {
		transType = 564;
	}

	@Override
	public void setFocus() {
		// When no row is selected, the search for a countable tender starts from -1, before the
		// first row.
		if (isLoggedIn(false)) {
			((PaTillBalance)paBody).tblTenders.requestFocus();
			if (((PaTillBalance)paBody).tblTenders.getRowCount() > 0 && ((PaTillBalance)paBody).tblTenders.getSelectedRow() < 0) {
				((PaTillBalance)paBody).selectNextCountableTender(-1);
			}
		} else
			paHead.setFocus();
	}

	public void voidTrans(boolean logout) {
		// Logging out requires a confirmed login through isLoggedIn(true). With logout false, the
		// short-circuit skips that check. In both cases nothing happens while Recount is disabled.
		if (((PaTillBalanceFoot)paFoot).bRecount.isEnabled()
			&& (!logout || isLoggedIn(!logout))) {
			((PaTillBalance)paBody).tfBankBagNumber.setText("");
			((PaTillBalance)paBody).load();
			oldNotes.replace(0, oldNotes.length(), "");
			((PaTillBalance)paBody).lFeedBack.setForeground(getDefaultColor());
			super.voidTrans(logout);
		}
	}

	private boolean canTrade() {
		// TILL_BALANCE and END_OF_DAY each have their own guard and show the start-of-day-required
		// message. START_OF_DAY shows the end-of-day-required message. Returning false leads
		// updateSec to make the screen read-only.
		switch(tillBalanceType){
		case TILL_BALANCE:
			if (!TillBalanceUtils.canTrade()) {
				DlgMessage.showMessage(this, StoreParams.res.getString("start_of_day_required_before_continuing"), StoreParams.res.getString("Stop"), 0);
				return false;
			}
			break;
		case END_OF_DAY:
			if (!TillBalanceUtils.canDoEndOfDay()) {
				DlgMessage.showMessage(this, StoreParams.res.getString("start_of_day_required_before_continuing"), StoreParams.res.getString("Stop"), 0);
				return false;
			}
			break;
		case START_OF_DAY:
			if (!TillBalanceUtils.canDoStartOfDay()) {
				DlgMessage.showMessage(this, StoreParams.res.getString("end_of_day_required_before_continuing"), StoreParams.res.getString("Stop"), 0);
				return false;
			}
			break;
		}
		return true;
	}
	
	public void delLines() {
	}

	protected void updateSec(boolean[] formSec) {
		((PaTillBalance)paBody).updateSec(hasSecurity(11116L, 0));
		// A history view never checks the guard or opens the drawer. A live session that passes
		// the guard opens the drawer unless the user is a training user.
		if (isLoggedIn(false) && !history){
			if (!canTrade())
				setEditable(false);
			else if (!getUser().isTraningUser()){
				OpenCashDrawer o = new OpenCashDrawer(sParams.printerPort, "");
				o.start();
			}
		}
	}

	public void setStatusText(String msg) {
		((PaTillBalanceFoot)paFoot).statusBar.setText(msg);
	}

	public void setStatusMsg(String msg) {
		((PaTillBalanceFoot)paFoot).statusBar.setMessage(msg);
	}
	public void resetStatus() {
		((PaTillBalanceFoot)paFoot).statusBar.reset();
	}
    
    public boolean keyPressed(KeyEvent e){
		// Returns true only when a key was handled. Each shortcut works only while its button is
		// enabled, so a read-only screen ignores F5 and F3.
		if (e.getKeyCode() == KeyEvent.VK_F5 && ((PaTillBalance)paBody).bChangeFloat.isEnabled()) {
			((PaTillBalance)paBody).bChangeFloat.doClick();
			return true;
		}
		if (e.getKeyCode() == KeyEvent.VK_F3 && ((PaTillBalanceFoot)paFoot).bRecount.isEnabled()) {
			((PaTillBalanceFoot)paFoot).bRecount.doClick();
			return true;
		}
		return false;
	}

	public boolean isVoid() {
		return !isLoggedIn(false);
	}

	protected void setEditable(boolean peditable) {
		// Keeps Complete and Recount enabled exactly when the frame is editable. validateTrans,
		// voidTrans and search read that state from the buttons.
		super.setEditable(peditable);
		((PaTillBalance)paBody).setEditable(editable);
		((PaTillBalanceFoot)paFoot).bComplete.setEnabled(editable);
		((PaTillBalanceFoot)paFoot).bRecount.setEnabled(editable);
	}

	public boolean populate(Element trans) {
		// A loaded transaction stays read-only even when populate succeeds. notes1 is copied into
		// oldNotes only when the attribute is present.
		setEditable(false);
		if (super.populate(trans)) {
			if (((PaTillBalance)paBody).populate(trans)) {
				if (trans.getAttribute("notes1") != null)
					oldNotes.replace(0, oldNotes.length(), trans.getAttribute("notes1").getValue());
				return true;
			} else {
				Object[] objs = new Object[1];
				objs[0] = "\n";
				DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), objs), StoreParams.res.getString("Error"), 0);
			}
		}
		return false;
	}

	public void printReceipt(boolean reprint) {
		EODReport r = new EODReport(this, StoreParams.res.getString("Print_End_of_Day"), false, sParams.getDocketConnection(), docknum, reprint);
		r.PrintEODReport();
		r.close();
	}
	
	public boolean completeTrans(){
		// On success, the screen is reset, the default frame is opened for the same user, and this
		// window is closed through a WINDOW_CLOSING event.
		if (super.completeTrans()){
			voidTrans(false);
			menu.openFrame(menu.defaultFrame, true, getUser());
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			return true;
		}
		return false;
	}
	                                      
	protected void setTransnum() {
		transnum = null;
	}

	protected void search(boolean allStores){
		// Searching is allowed only while the screen is not editable, so an unfinished count
		// cannot be replaced by a loaded record.
		if (!((PaTillBalanceFoot)paFoot).bRecount.isEnabled())
			super.search(allStores);
	}
	public void menuFile_actionPerformed(ActionEvent e) {
		// Command "-1" passes straight to the superclass. Any other command asks for confirmation
		// while the screen is editable and then disposes the frame.
		if (!e.getActionCommand().equals(String.valueOf(-1))) {
			if (editable && DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("close_eod"), "\n", "\n"), StoreParams.res.getString("Continue_"), 0, 3) != 0)
				return;
			super.menuFile_actionPerformed(e);
			dispose(false);
		}
		else
			super.menuFile_actionPerformed(e);
	}

	public void notesSet() {
		for (int i = 0; i < getNotes().size(); i++) {
			Note note = getNotes().elementAt(i);
			// Only notes whose type table index is 23, the index paired with RET_TRANH in
			// completeTrans, recolour the feedback label.
			if (note.getNoteType().getTblidx() == 23L)
				((PaTillBalance)paBody).lFeedBack.setForeground(notesColor);
		}
	}
	
	public boolean checkExit(){
		// The exit prompt appears only when the screen is editable and something above zero has
		// been counted. Otherwise the frame closes without asking.
		if (((PaTillBalance)paBody).isEditable() && ((PaTillBalance)paBody).getTotalCounted() > 0)
			return super.checkExit();
		else
			return true;
	}
	
	public void processLogin(){
		
	}
	
	public void refreshImage(){}

	public void setHistory(boolean history) {
		this.history = history;
	}
}
