package jpos;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.table.JTableHeader;

import jpos.basscom.cache.Cacher;
import jpos.basscom.components.ToServ;
import jpos.basscom.swing.BJTable;
import jpos.basscom.swing.BJTableSel;
import jpos.basscom.swing.BJTextField;
import jpos.basscom.utils.Utils;
import jpos.ui.DialogButton;

public class RemPosReport extends JDialog implements KeyEventDispatcher {

	public static final int PRINT = 1;
	public static final int PREVIEW = 0;

	ToServ toserv = null;
	Connection connivDB;
	Cacher cacher;
	String saivInOut[] = new String[9];
	String title;
	long nGenRepIdx;
	long nMemidx;
	int nOpts;
	boolean bShowSelections;
	boolean bShowOptions;
	boolean bFBLocal;
	Frame frParent;
	String sSecWhere;
	private boolean offlineReport = false;

	DialogButton jbPreview = new DialogButton("");
	DialogButton jbPrint = new DialogButton("");
	DialogButton jbCancel = new DialogButton("");
	StringBuffer sComSend;
	{
		sComSend = new StringBuffer("");
	}
	public JPanel selectionsPanel = new JPanel();
	public BorderLayout borderLayout1 = new BorderLayout();
	public PosScrollPane selectionsScroll = new PosScrollPane();
	public JPanel optionsPanel = new JPanel();
	public BorderLayout borderLayout2 = new BorderLayout();
	public PosScrollPane optionsScroll = new PosScrollPane();
	public JPanel buttonsPanel = new JPanel();
	public BJTableSel selectionsTable = new BJTableSel(1);
	public BJTable optionsTable = new BJTable();
	public BJTextField searchField = new BJTextField();
	StoreParams sParams;

	public RemPosReport() {
		try {
			jbInit();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	public RemPosReport(Connection connDB, Frame parent, boolean modal, long memidx, long genRepIdx, StoreParams sParams) {
		super(parent, "", modal);
		this.sParams = sParams;
		this.frParent = parent;
		this.connivDB = connDB;
		this.nGenRepIdx = genRepIdx;
		this.nMemidx = memidx;
		try {
			jbInit();
			this.setTitle("Selections for " + title);
			this.pack();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	private void jbInit() throws Exception {

		// determine report source
		try (SqlQuery sqlRepName = new SqlQuery(connivDB, "SELECT REPNAME, COALESCE(BLOBIDX, 0) FROM GENREP WHERE GENREPIDX = " + nGenRepIdx)) {
			if (sqlRepName.next() && StringUtils.isNullOrEmpty(sqlRepName.getString(1)) && sqlRepName.getLong(2) > 0) {
				offlineReport = true;
			}
		} catch (Exception ex) {
			Utils.logError(ex);
		}

		jbPreview.setText(StoreParams.res.getString("Alt_V_Preview"));
		jbPrint.setText(StoreParams.res.getString("Alt_P_Print"));
		jbCancel.setText(StoreParams.res.getString("Cancel"));

		optionsTable.setEditMsgToParent(false);
		selectionsTable.setEditMsgToParent(false);

		optionsTable.setTableHeader(new JTableHeader(optionsTable.getColumnModel()) {
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = 0;
				return d;
			}
		});

		Vector<String> vAddedAlias = new Vector<String>();
		nOpts = 0;
		selectionsPanel.setLayout(borderLayout1);
		selectionsPanel.setPreferredSize(new Dimension(650, 250));
		optionsPanel.setLayout(borderLayout2);
		optionsPanel.setPreferredSize(new Dimension(650, 100));
		searchField.setVisible(false);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					jbCancel_actionPerformed();
				else if (e.getKeyCode() == KeyEvent.VK_P && e.isAltDown())
					jbPrint_actionPerformed();
				else if (e.getKeyCode() == KeyEvent.VK_V && e.isAltDown())
					jbPreview_actionPerformed();
			}
		});
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		jbPrint.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jbPrint_actionPerformed();
			}
		});
		jbPreview.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jbPreview_actionPerformed();
			}
		});
		jbCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jbCancel_actionPerformed();
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				fini();
			}
		});

		try {

			//  REFSEL window
			bShowSelections = false;
			try (SqlQuery sqlSelShow = new SqlQuery(connivDB, "SELECT 1 FROM REFSEL WHERE GENREPIDX = " + nGenRepIdx)) {
				if (sqlSelShow.next()) {
					bShowSelections = true;
				}
			}

			int nHoSearch = 0;

			try (SqlQuery sqlHoSearch = new SqlQuery(connivDB, "SELECT COALESCE(HO_SEARCH_FLAG, 0) FROM GENREP WHERE GENREPIDX = " + nGenRepIdx)) {
				if (sqlHoSearch.next()) {
					nHoSearch = sqlHoSearch.getInt(1);
				}
			}

			//  OPTIONS window
			bShowOptions = false;
			try (SqlQuery sqlOptShow = new SqlQuery(connivDB, "SELECT 1 FROM REFOPT WHERE GENREPIDX = " + nGenRepIdx)) {
				if (sqlOptShow.next()) {
					bShowOptions = true;
				}
			}

			try (SqlQuery sqlTitle = new SqlQuery(connivDB, "SELECT DESCRIP FROM GENREP WHERE GENREPIDX = " + nGenRepIdx)) {
				if (sqlTitle.next()) {
					title = sqlTitle.getString(1);
				}
			}

			optionsScroll.setPreferredSize(new Dimension(260, 100));

			if (!bShowSelections) {
				selectionsPanel.setPreferredSize(new Dimension(260, 100));
				selectionsScroll.setPreferredSize(new Dimension(260, 100));
			}
			optionsTable.setRowSelectionAllowed(true);
			optionsTable.setEditMsgToParent(false);
			selectionsTable.setEditMsgToParent(false);

			getContentPane().add(searchField, BorderLayout.NORTH);
			getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			if (bShowSelections || bShowOptions) {
				getContentPane().add(selectionsPanel, BorderLayout.NORTH);
				selectionsPanel.add(selectionsScroll, BorderLayout.CENTER);
			}

			if (bShowSelections && bShowOptions) {
				getContentPane().add(optionsPanel, BorderLayout.CENTER);
				optionsPanel.add(optionsScroll, BorderLayout.WEST);
			}
			buttonsPanel.add(jbPrint);
			buttonsPanel.add(jbPreview);
			buttonsPanel.add(jbCancel);
			if (bShowSelections) {
				selectionsScroll.getViewport().add(selectionsTable, null);


				if (bShowOptions) {
					optionsScroll.getViewport().add(optionsTable, null);
				} else {
					optionsTable.setVisible(false);
				}

			} else {
				if (bShowOptions) {
					selectionsScroll.getViewport().add(optionsTable, null);
				} else {
					optionsTable.setVisible(false);
				}
				selectionsTable.setVisible(false);
			}
			toserv = new ToServ(connivDB);
			toserv.setSearchProvider(new SearchProvider(sParams));

			if (bShowSelections) {
				if(nHoSearch == 1)
					selectionsTable.setToServ(toserv);
				selectionsTable.setConnection(connivDB);
				selectionsTable.setSearchField(searchField);
				cacher = new Cacher(1, connivDB);
				selectionsTable.setCacher(cacher);
				sSecWhere = "";
				try (SqlQuery sqlSelRows = new SqlQuery(connivDB, "SELECT QTYPE, COALESCE(TBLIDX, 0), COALESCE(QUIDX, 0), COALESCE(RGIDX, 0), DBTABLE, "
						+ "DBCOLUMN, TABLEDESC, EXTABLE, EXWHERE, COALESCE(SECTBLIDX,0) "
						+ "FROM REFSEL WHERE GENREPIDX = " + nGenRepIdx + " ORDER BY XORD ")) {
					while (sqlSelRows.next()) {
						String sSecWhereTmp = "";
						String sQtype = sqlSelRows.getString(1);
						long nTblidx = sqlSelRows.getLong(2);
						long nQuidx = sqlSelRows.getLong(3);
						long nRgidx = sqlSelRows.getLong(4);
						String sDbTable = nvlS(sqlSelRows.getString(5));
						String sDbColumn = nvlS(sqlSelRows.getString(6));
						String sTblDesc = nvlS(sqlSelRows.getString(7));
						String sExTable = nvlS(sqlSelRows.getString(8));
						String sExWhere = nvlS(sqlSelRows.getString(9));
						int nSecTblIdx = sqlSelRows.getInt(10);

						// security
						if (nSecTblIdx > 0) {
							int workgroupType = Utils.getWorkgroupTypeForRefObject(nSecTblIdx);
							if (vAddedAlias.indexOf(sDbTable) < 0) {
								sSecWhereTmp = Utils.GetWhseSecWhereSQL(connivDB, sParams.getStoreIdx(), workgroupType, sDbTable, 1);
								if (sSecWhereTmp != null && sSecWhereTmp.length() > 0) sSecWhere += " AND " + sSecWhereTmp;
								vAddedAlias.add(sDbTable);
							}
						}
						if (sQtype.equals("Cache")) {
							if (sSecWhereTmp != null && sSecWhereTmp.length() > 0) sExWhere += " AND " + sSecWhereTmp;
							selectionsTable.addCache(nQuidx, sDbTable, sTblDesc, sDbColumn, sExTable, sExWhere);
						}

						if (sQtype.equals("Date")) {
							selectionsTable.addDate(sDbTable, sTblDesc, sDbColumn);
						}

						if (sQtype.equals("RefObj")) {
							selectionsTable.addRefObj(nTblidx, sDbTable, sTblDesc, nSecTblIdx, sParams.getStoreIdx());
						}

						if (sQtype.equals("RefGrp")) {
							selectionsTable.addRefGrp(nRgidx, sDbTable, sTblDesc, sDbColumn, nSecTblIdx, sParams.getStoreIdx());
						}
					}
				}
			}

			if (bShowOptions) {

				String[] saNames = new String[2];
				String[] saTitles = new String[2];
				int[] naAlignments = new int[2];
				int[] naWidths = new int[2];
				int[] naColumnTypes = new int[2];
				saNames[0] = "colOption";
				saTitles[0] = "Option";
				naAlignments[0] = 2;
				naWidths[0] = 200;
				naColumnTypes[0] = 0;
				saNames[1] = "colVal";
				saTitles[1] = "Selection";
				naAlignments[1] = 0;
				naWidths[1] = 40;
				naColumnTypes[1] = 4;
				optionsTable.setUp(saNames, saTitles, naAlignments, naWidths, naColumnTypes, 2, false, true, false);

				try (SqlQuery sqlOptRows = new SqlQuery(connivDB, "SELECT QTYPE, DESCRIP FROM REFOPT WHERE GENREPIDX = " + nGenRepIdx + " ORDER BY XORD ")) {
					while (sqlOptRows.next()) {
						nvlS(sqlOptRows.getString(1));
						String sTblDesc = nvlS(sqlOptRows.getString(2));
						optionsTable.addNewRow();
						int nILastRow = optionsTable.getLastRow();
						optionsTable.setRowHdrValueAt(sTblDesc, nILastRow);
						optionsTable.setCellValueAt("false", nILastRow, "colVal");
						nOpts++;
					}
				}
			}
		} catch (Exception ex) {
			showMsg(PosUtils.getStackTrace(ex));
		}

		//  keyboard navigation
		if (selectionsTable.getRowCount() > 0)
			selectionsTable.setRowSelectionInterval(0, 0);
		if (optionsTable.getRowCount() > 0)
			optionsTable.setRowSelectionInterval(0, 0);

		setFocusCycleRoot(true);
		Vector<Component> v = new Vector<Component>();
		v.add(selectionsTable);
		v.add(optionsTable);
		v.add(jbPrint);
		v.add(jbPreview);
		v.add(jbCancel);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);
	}

	void showMsg(String sMsg) {
		DlgMessage.showMessage(this, Utils.stringWrap(sMsg, 100, false), "Msg", 1);
	}

	void jbPrint_actionPerformed() {
		makeReport(PRINT);
	}

	void fini() {
		toserv = null;
		this.dispose();
	}

	void jbPreview_actionPerformed() {
		makeReport(PREVIEW);
	}

	void makeReport(int action) {
		if (!performScreenValidations()) return;
		RemPosReportRun remotePosReportRun = null;
		this.setCursor(StoreParams.waitCursor);
		try {
			sComSend.setLength(0);
			sComSend.append(nMemidx + "\u0003" + nOpts + "\u0003" + nGenRepIdx + "\u0003");

			String sWhere = "";
			String sReadable = "";

			if (bShowSelections) {
				this.selectionsTable.extract(offlineReport ? 1 : 0);
				sReadable = this.selectionsTable.getReadableSelections();
				sWhere = this.selectionsTable.getWhere();
				if (sWhere == null) sWhere = "1=1";
				if (sWhere.equals("")) sWhere = "1=1";
				sWhere = sWhere + this.sSecWhere;
				sComSend.append(sWhere + "\u0003");
			} else {
				sComSend.append("1=1" + "\u0003");
			}

			if (sReadable == null || sReadable.length() == 0) sReadable = " ";
			sComSend.append(sReadable + "\u0003");

			if (bShowOptions) {
				for (int i = 0; i < optionsTable.getRowCount(); i++) {
					if (optionsTable.getCellValueAt(i, "colVal").equals("true")) {
						sComSend.append("1\u0003");
					} else {
						sComSend.append("0\u0003");
					}
				}
			}
			remotePosReportRun = new RemPosReportRun(connivDB, null, true, toserv, title, sComSend, action, nGenRepIdx, nMemidx);
		} finally {
			this.setCursor(StoreParams.normalCursor);
		}

		if (remotePosReportRun != null) {
			if (action == PRINT) {
				remotePosReportRun.doPrint();
				remotePosReportRun.Close();
			} else {
				remotePosReportRun.setVisible(true);
				remotePosReportRun.dispose();
			}
		}
	}

	private boolean performScreenValidations() {
		selectionsTable.doLoseFocus();
		if (selectionsTable.isBusy() || !selectionsTable.isValidationOk()) return false;
		return true;
	}

	void jbCancel_actionPerformed() {
		fini();
	}

	public String nvlS(String sNull) {
		if (sNull == null) return "";
		return sNull;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (this.isActive())
			processKeyEvent(e);
		return false;
	}

	@Override
	public void dispose() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		super.dispose();
	}

}
