package ReceiptPrinter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.sql.Connection;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.User;
import jpos.ui.LabelSubHeading;

import org.jdom.Element;

/**
 * Receipt.<br>
 * dialog shown while a docket is printed on a background thread
 */
public class Receipt extends JDialog implements java.lang.AutoCloseable
{
	private JPanel panel = new JPanel();

	/**
	 * Pinned to 400x100 so that changing the text never resizes the dialog.
	 */
	private LabelSubHeading lText = new LabelSubHeading()
	{
		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(400, 100);
		}
		
		@Override
		public Dimension getMaximumSize()
		{
			return new Dimension(400, 100);
		}
		
		@Override
		public Dimension getMinimumSize()
		{
			return new Dimension(400, 100);
		}
	};
	private long nTransIdx = 0;
	private Connection con;
	private String sDocNum = null;
	private String sTitle = null;
	private BorderLayout borderLayout = new BorderLayout();
	private long nOwnerWidx = 0;
	/**
	 * Timeout in seconds, taken from the store "timeout" value. A value of 0 makes join below wait
	 * with no limit.
	 */
	private long nPrinterTimeout;
	private boolean reprint;
	private boolean printCustAddr = false;
	private User printedByUser = null;

	/**
	 * @param parent
	 * @param title
	 * @param modal
	 * @param con
	 * @param nTrIdx
	 * @param reprint
	 */
	public Receipt(final JDialog parent, final String title, final boolean modal, final Connection con, final long nTrIdx, final boolean reprint)
	{
		super(parent, title, modal);
		commonConstruct(title, con, nTrIdx, 0, reprint);
	}

	public Receipt(final Frame parent, final String title, final boolean modal, final Connection con,
			final long nTrIdx, final boolean reprint)
	{
		super(parent, title, modal);
		commonConstruct(title, con, nTrIdx, 0, reprint);
	}

	/**
	 * just show the receipt background dialog with no docket num.
	 * 
	 * @param parent
	 * @param title
	 * @param modal
	 */
	public Receipt(final Frame parent, final String title, final boolean modal)
	{
		// No docket is loaded here: con is null, sDocNum stays null, nTransIdx stays 0 and
		// isValidReceipt returns false.
		super(parent, title, modal);

		sTitle = title;
		nPrinterTimeout = PosUtils.longVal(StoreDetails.getString("timeout"));
		try
		{
			jbInit();
			validate();
			pack();
		}
		catch (Exception ex)
		{
			PosUtils.logError(ex);
		}
	}

	public Receipt(final Frame parent, final String title, final boolean modal, final Connection con, final long nTrIdx,
			final long ownerWidx, final boolean reprint)
	{
		super(parent, title, modal);
		commonConstruct(title, con, nTrIdx, ownerWidx, reprint);
	}

	public Receipt(final JDialog parent, final String title, final boolean modal, final Connection con,
			final long nTrIdx, final long ownerWidx, final boolean reprint)
	{
		super(parent, title, modal);
		commonConstruct(title, con, nTrIdx, ownerWidx, reprint);
	}

	public void setPrintCustAddr(final boolean printCustAddr)
	{
		this.printCustAddr = printCustAddr;
	}

	/**
	 * if the user printing something should be DIFFERENT that the currentuser
	 * set this as their user.
	 * 
	 * @param printedByUser user who's name should be printed on the docket
	 */
	public void setPrintedByUser(final User printedByUser)
	{
		this.printedByUser = printedByUser;
	}

	/**
	 * Fields must be set before getDetails, because it reads con and nTransIdx.
	 */
	private void commonConstruct(final String title, final Connection con, final long nTrIdx, final long nOwnerWidx, final boolean reprint)
	{
		sTitle = title;
		this.con = con;
		nTransIdx = nTrIdx;
		this.reprint = reprint;
		this.nOwnerWidx = nOwnerWidx;
		nPrinterTimeout = PosUtils.longVal(StoreDetails.getString("timeout"));
		try
		{
			getDetails();
			jbInit();
			validate();
			pack();
		}
		catch (Exception ex)
		{
			PosUtils.logError(ex);
		}
	}

	@Override
	public void close()
	{
		dispose();
	}

	private void jbInit() throws Exception
	{
		panel.setLayout(borderLayout);
		panel.setMinimumSize(new Dimension(400, 100));

		lText.setHorizontalTextPosition(SwingConstants.CENTER);
		lText.setHorizontalAlignment(SwingConstants.CENTER);
		getContentPane().add(panel);
		panel.add(lText, BorderLayout.WEST);

		setSize(400, 100);
		PosUtils.centreWindow(this);
	}

	/**
	 * The docket number is "D" + store number + docket number. For example, store 12 and docket
	 * 3456 give "D123456". If no active row is found, nTransIdx is cleared to 0. If the query
	 * fails, sDocNum stays null.
	 */
	private void getDetails()
	{
		try (SqlQuery sql = new SqlQuery(con,
				"SELECT W.STORENO, H.DOCKET_NUMBER, H.TR_TYPE " +
					"FROM RET_TRANH H, WHSE W " +
					"WHERE W.WIDX = H.WIDX AND H.\"ACTIVE\" = 1 AND " +
					"H.VHIDX = " + nTransIdx);)
		{
			if (sql.next())
			{
				sDocNum = "D" + sql.getString(1) + sql.getString(2);
			}
			else
			{
				sDocNum = "";
				nTransIdx = 0;
			}
		}
		catch (Exception ex)
		{
			PosUtils.logError(ex);
		}
	}

	/**
	 * Shows the dialog if it is hidden and prints on a daemon thread. It waits up to
	 * nPrinterTimeout seconds, then restores the dialog's visibility. Returns false on a timeout
	 * or a reported error.
	 */
	private boolean callThread(final Gen.DocketType receiptType, final String sTitle, final Element element, 
            final long vshidx, final String sText)
	{
		boolean wasVisible = isVisible();
		if (!wasVisible)
			setVisible(true);
		
		// Painted directly because the join below blocks this thread, so a queued repaint might
		// not run until printing is over.
		paint(this.getGraphics());
		lText.setText(sTitle);
		lText.paint(lText.getGraphics());

		IOErrorHandler errorHandler = new IOErrorHandler();
		boolean bResult = true;

		// print on a separate thread and wait up to the printer timeout
		ThreadReceipt r = new ThreadReceipt(con, nTransIdx, nOwnerWidx, reprint, errorHandler);
		r.setParams(receiptType, element, vshidx, sText, printCustAddr, printedByUser);
		// A daemon thread, so a hung printer thread cannot keep the JVM from exiting.
		r.setDaemon(true);
		r.start();

		try
		{
			// Seconds to milliseconds, so 30 becomes 30000.
			r.join(nPrinterTimeout * 1000);
		}
		catch (InterruptedException ex)
		{
			PosUtils.logError(ex);
		}

		// On a timeout the thread is left running and the print is reported as failed.
		if (r.isAlive())
		{
			DlgMessage.showMessage(this, StoreParams.res.getString("Error_printing_message"),
					StoreParams.res.getString("Error_printing"), 0);
			bResult = false;
		}
		else if (errorHandler.isError())
		{
			DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("error_creating_receipt_new"),
					"\n", errorHandler.getErrorMessage()), StoreParams.res.getString("Error"), 0);
			bResult = false;
		}
		if (!wasVisible)
			setVisible(false);
		return bResult;
	}

	/**
	 * Print reservation docket
	 * 
	 * @return boolean true if sucessfull print complete.
	 */
	public boolean PrintReservation(final Element cust, final boolean custCopy)
	{
		return callThread(custCopy ? Gen.DocketType.CUSTRES : Gen.DocketType.STORERES, sTitle + " " + sDocNum, cust, 
				0, null);
	}

	/**
	 * print sale docket
	 * 
	 * @return boolean true if sucessfull print complete.
	 */
	public boolean PrintSale(final Element cust)
	{
		return callThread(Gen.DocketType.SALE, sTitle + " " + sDocNum, cust, 0, null);
	}

	public boolean PrintGiftPurchDoc(final Element cust)
	{
		return callThread(Gen.DocketType.GIFT_PURCHASE_DOCKET, sTitle + " " + sDocNum, cust, 0, null);
	}

	/**
	 * print lay-by docket
	 * 
	 * @return boolean true if sucessfull print complete.
	 */
	public boolean PrintLayBy(final Element root)
	{
		return callThread(Gen.DocketType.LAYBY, sTitle + " " + sDocNum, root, 0, null);
	}

	public boolean PrintSpecialOrder(final Element root)
	{
		return callThread(Gen.DocketType.SPECIAL_ORDER, sTitle + " " + sDocNum, root, 0, null);
	}
	
	public boolean PrintCustOrder(final Element root)
	{
		return callThread(Gen.DocketType.CUST_ORDER, sTitle + " " + sDocNum, root, 0, null);
	}

	public boolean PrintTransferIn()
	{
		return callThread(Gen.DocketType.TRANSFER_IN, sTitle + " " + sDocNum, null, 0, null);
	}

	public boolean PrintTransferOut()
	{
		return callThread(Gen.DocketType.TRANSFER_OUT, sTitle + " " + sDocNum, null, 0, null);
	}

	/**
	 * Print stocktake docket/report
	 * 
	 * @return boolean true if sucessfull print complete.
	 */
	public boolean PrintStkTakeLocn(final long vshidx)
	{
		// Stocktake, picklist, open-till and text titles carry no docket number.
		return callThread(Gen.DocketType.STOCKTAKE, sTitle, null, vshidx, null);
	}

	public boolean PrintWithDrawal()
	{
		return callThread(Gen.DocketType.WITHDRAWAL, sTitle + " " + sDocNum, null, 0, null);
	}

	public boolean PrintExpense()
	{
		return callThread(Gen.DocketType.EXPENSE, sTitle + " " + sDocNum, null, 0, null);
	}

	/**
	 * print a transfer checklist
	 */
	public boolean printTransferChecklist(final Element root)
	{
		return callThread(Gen.DocketType.TRANSFER_CHECKLIST, sTitle + " " + sDocNum, root, 0, null);
	}

	public boolean printCustOrderPicklist(final Element root)
	{
		return callThread(Gen.DocketType.CUST_ORDER_PICKLIST, sTitle, root, 0, null);
	}

	/**
	 * print open till docket
	 * 
	 * @return boolean true if sucessfull print complete.
	 */
	public boolean PrintOpenTillDocket()
	{
		return callThread(Gen.DocketType.OPEN_TILL_DOCKET, sTitle, null, 0, null);
	}

	/**
	 * Prints the text lines
	 * 
	 * @param sText
	 *            text to print in ESC mode
	 * @return true if sucessfull print complete.
	 */
	public boolean printText(final String sText)
	{
		return callThread(Gen.DocketType.PRINT_TEXT, sTitle, null, 0, sText);
	}

	public boolean PrintStockReceiptUnexpected()
	{
		return callThread(Gen.DocketType.STOCK_RECEIPT_UNEXPECTED, sTitle + " " + sDocNum, null, 0, null);
	}

	/**
	 * bean accessor, is a valid receipt ie has a valid transidx
	 * 
	 * @return true if is a valid transidx
	 */
	public boolean isValidReceipt()
	{
		// Zero when no active transaction was found, or none was loaded.
		return (nTransIdx != 0);
	}
}
