/*
 * Runs a modal dialog that turns each scanned barcode into a SkuLabel, queues it and prints it in
 * the background. Labels are built on the event thread by printSku, which offers each one to
 * labelQueue and adds a row to tableModel. The QueueWorker, started by the constructor, takes
 * labels from the queue, writes each to a file and publishes the outcome back to the event thread.
 * There, tableModel marks the matching row with a status icon and trims old rows. cancelDialog
 * stops the worker and disposes the dialog, and nextDialog tells the caller which dialog to open
 * next.
 */
package jpos.labelprinting;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import jpos.DlgMessage;
import jpos.PosComboBox;
import jpos.PosDateField;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.searchfields.ProductClrSizeSearch;
import jpos.searchfields.SearchButton;
import jpos.searchfields.SearchPanel;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;
import jpos.ui.UIConstants;

public class ScanLabelPrintDlg extends PosDialog implements ILabelDialog {

	/**
	 * Used in two places: refreshTable keeps DISPLAY_ROWS - 1 finished rows, and the scroll pane
	 * is sized to DISPLAY_ROWS + 1 row heights plus 2 pixels.
	 */
	private static final int DISPLAY_ROWS = 5;

	/**
	 * Each state carries the icon shown in the "Printed" column; the icons are loaded from
	 * SP.sParams.imagepath when the enum is first used.
	 */
	private enum ResultState {
		NOT_STARTED(new ImageIcon(SP.sParams.imagepath + "unchecked.png")), SUCCESS(new ImageIcon(SP.sParams.imagepath + "tick32x32.png")), FAILURE(new ImageIcon(SP.sParams.imagepath + "abort20x20.png"));

		private ImageIcon icon;

		ResultState(ImageIcon icon) {
			this.icon = icon;
		}

		public ImageIcon getIcon() {
			return icon;
		}
	}

	/**
	 * Pairs a label with its print outcome so the worker thread can publish both to the event
	 * thread in one object.
	 */
	private class SkuLabelResult {
		SkuLabel label;
		ResultState result;

		public SkuLabelResult(SkuLabel label, ResultState result) {
			this.label = label;
			this.result = result;
		}
	}

	/**
	 * labelList and resultList are parallel lists, so one index is one row. removedCount counts
	 * rows trimmed from the front, which keeps the "#" column numbering continuous.
	 */
	private class QueueTableModel extends AbstractTableModel {
		private List<SkuLabel> labelList = new ArrayList<SkuLabel>();
		private List<ResultState> resultList = new ArrayList<ResultState>();
		private int removedCount = 0;
		private PosTable table;

		private void refreshTable() {
			int nextQueued = -1;
			// Walks from newest to oldest. Queued rows are always kept, and nextQueued ends on the
			// oldest of them. Only the DISPLAY_ROWS - 1 newest finished rows survive. Example with
			// DISPLAY_ROWS 5, six finished rows and one queued at index 6: indices 5 to 2 are
			// kept, indices 1 and 0 are removed, removedCount grows by 2, and nextQueued moves
			// from 6 to 4.
			for (int i = resultList.size() - 1, recentCount = DISPLAY_ROWS - 1; i >= 0; i--) {
				if (resultList.get(i) == ResultState.NOT_STARTED) {
					nextQueued = i;
				} else if (recentCount > 0) {
					recentCount--;
				} else {
					labelList.remove(i);
					resultList.remove(i);
					removedCount++;
					// Removing index i shifts every later row down by one. A queued row found
					// earlier in this walk always sits above i, so its index must drop too.
					if (nextQueued > -1) {
						nextQueued--;
					}
				}
			}
			fireTableDataChanged();
			if (table != null) {
				table.selectRow(nextQueued);
			}
		}

		public void add(SkuLabel label) {
			labelList.add(label);
			resultList.add(ResultState.NOT_STARTED);
			refreshTable();
		}

		/**
		 * Rows are matched by object identity (==), so the exact SkuLabel instance published by
		 * the worker finds its own row. A result whose row is not found is ignored.
		 */
		public void update(List<SkuLabelResult> labelResults) {
			for (SkuLabelResult labelResult : labelResults) {
				for (int i = 0; i < labelList.size(); i++) {
					if (labelResult.label == labelList.get(i)) {
						resultList.set(i, labelResult.result);
						break;
					}
				}
			}
			refreshTable();
		}

		public void setTable(PosTable table) {
			this.table = table;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "#";
			case 1:
				return "Code";
			case 2:
				return "Colour";
			case 3:
				return "Size";
			case 4:
				return "Printed";
			default:
				return "";
			}
		}

		@Override
		public Class<?> getColumnClass(int col) {
			if (col == 4) {
				return Icon.class;
			} else {
				return Object.class;
			}
		}

		@Override
		public int getRowCount() {
			return labelList != null ? labelList.size() : 0;
		}

		@Override
		public int getColumnCount() {
			return 5;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (labelList == null || labelList.size() <= rowIndex) {
				return null;
			}
			switch (columnIndex) {
			case 0:
				// Adds the trimmed rows back into the number; for example, after 2 rows are
				// removed, row 0 shows 3.
				return rowIndex + removedCount + 1;
			case 1:
				return labelList.get(rowIndex).getStyleCode();
			case 2:
				return labelList.get(rowIndex).getColourCode();
			case 3:
				return labelList.get(rowIndex).getSizeValue();
			case 4:
				return resultList.get(rowIndex).getIcon();
			default:
				return null;
			}
		}
	}

	private LabelSubHeading labelHeading;
	private LabelNormal labelFormat;
	private LabelNormal labelPriceDate;
	private PosComboBox<LabelFormat> cmbFormat = new PosComboBox<LabelFormat>(new LabelFormats());
	private PosDateField priceDate;

	/**
	 * Hands labels from the event thread (printSku) to the worker thread (QueueWorker). A
	 * LinkedBlockingQueue built without a capacity only refuses an offer at Integer.MAX_VALUE
	 * entries.
	 */
	private BlockingQueue<SkuLabel> labelQueue = new LinkedBlockingQueue<SkuLabel>();
	private QueueTableModel tableModel = new QueueTableModel();
	private QueueWorker worker = null;

	private PosScrollPane selectionsScroll = new PosScrollPane();
	private PosTable queueTable = new PosTable(this, tableModel);
	private ProductClrSizeSearch barcodeField = new ProductClrSizeSearch(this, TouchTextField.FontSize.LARGE) {
		@Override
		public boolean processSku(long skuidx, String barcode) {
			// Every SKU resolved from a scan is queued for printing straight away.
			printSku(skuidx);
			return true;
		}
	};
	private DialogButton singleButton;
	private DialogButton closeButton;

	// whether the calling class should show the next dialog and what kind (single/bulk)
	private LabelDialogType nextDialog = LabelDialogType.NONE;

	public ScanLabelPrintDlg(PosFrame parentFrame) {
		super(parentFrame, SP.getRS("Label_Print_Scan"), true);
		// Errors while building the screen are logged and swallowed, and the worker below is
		// started either way.
		try {
			initialiseScreen();
			pack();
			setMinimumSize(this.getSize());
			PosUtils.centreWindow(this);
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		worker = new QueueWorker();
		worker.execute();
	}

	private void initialiseScreen() {
		JPanel panelMain = new JPanel(new GridBagLayout());
		JPanel panelContent = new JPanel(new GridBagLayout());
		JPanel panelFooter = new JPanel(new GridBagLayout());

		labelHeading = new LabelSubHeading(this.getTitle());
		labelFormat = new LabelNormal(SP.getRS("Label_Print_Format"));
		if (cmbFormat.getItemCount() > 0) {
			cmbFormat.setSelectedIndex(0);
		}
		// With one format or none there is nothing to choose, so the chooser is hidden. With none,
		// printSku gives labels a null format.
		if (cmbFormat.getItemCount() <= 1) {
			labelFormat.setVisible(false);
			cmbFormat.setVisible(false);
		}
		cmbFormat.setFieldWidth(140);
		labelPriceDate = new LabelNormal(SP.getRS("Label_Print_Price_Date"));
		priceDate = new PosDateField(this);
		priceDate.setFieldWidth(100);
		SearchPanel priceDateSearchPanel = new SearchPanel(priceDate, SearchButton.SearchIcon.CALENDAR);
		// The date defaults to now. printSku reads it at each scan, so a change only affects
		// labels scanned afterwards.
		priceDate.setValue(new Timestamp(new Date().getTime()));

		singleButton = new DialogButton("");
		singleButton.setText(StoreParams.res.getString("Label_Print_Single_Button"));
		singleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Set before closing so that getNextDialogType reports SINGLE to the caller once
				// the dialog is gone.
				nextDialog = LabelDialogType.SINGLE;
				cancelDialog();
			}
		});
		closeButton = new DialogButton("");
		closeButton.setText(StoreParams.res.getString("Close"));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});

		queueTable.setFocusable(false);
		// The table only displays progress; row selection is driven from refreshTable instead.
		queueTable.setEnabled(false);

		tableModel.setTable(queueTable);
		queueTable.getColumnModel().getColumn(0).setMaxWidth(45);
		queueTable.getColumnModel().getColumn(4).setMaxWidth(20 + 40);

		selectionsScroll.getViewport().add(queueTable, null);
		selectionsScroll.setPreferredSize(new Dimension(450, (DISPLAY_ROWS + 1) * UIConstants.TABLE_ROW_HEIGHT + 2));

		panelMain.add(panelContent, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 20, 0, 20), 0, 0));
		panelMain.add(panelFooter, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(10, 20, 10, 20), 0, 0));

		getContentPane().add(panelMain);

		int col = 0, row = 0;
		panelContent.add(labelHeading, new GridBagConstraints(col, row, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(10, 0, 0, 0), 0, 0));
		panelContent.add(singleButton, new GridBagConstraints(col + 4, row++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(10, 10, 0, 0), 0, 0));
		col = 0;
		panelContent.add(new JSeparator(), new GridBagConstraints(col, row++, 5, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(10, 0, 0, 0), 0, 0));
		// select format and input price date
		panelContent.add(labelFormat, new GridBagConstraints(col++, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
				10, 0, 0, 0), 0, 0));
		panelContent.add(cmbFormat, new GridBagConstraints(col++, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 10, 0, 0), 0, 0));
		panelContent.add(new JLabel(), new GridBagConstraints(col++, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(10, 10, 0, 0), 0, 0));
		panelContent.add(labelPriceDate, new GridBagConstraints(col++, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 0, 0, 0), 0, 0));
		panelContent.add(priceDateSearchPanel, new GridBagConstraints(col++, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 10, 0, 0), 0, 0));
		col = 0;
		// barcode box
		panelContent.add(barcodeField.getBarcodeSearchField(), new GridBagConstraints(col++, row++, 5, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
		col = 0;
		// grid
		panelContent.add(selectionsScroll, new GridBagConstraints(col++, row++, 5, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(10, 0, 0, 0), 0, 0));
		col = 0;
		panelFooter.add(closeButton,
				new GridBagConstraints(col++, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));

		setFocusCycleRoot(true);
		Vector<Component> tabOrder = new Vector<Component>();
		tabOrder.add(barcodeField.getBarcodeSearchField());
		tabOrder.add(closeButton);
		tabOrder.add(singleButton);
		tabOrder.add(cmbFormat);
		tabOrder.add(priceDate);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
		setFocusTraversalPolicy(ftp);
	}

	/**
	 * createSkuLabel returns null when the query finds no row or fails, and then nothing is queued
	 * and no message is shown. The format is taken at scan time. The label is offered to the queue
	 * before its row is added. Worker results reach the table through process on the event thread,
	 * which cannot run until this method returns, so the row always exists before its result
	 * arrives.
	 */
	private void printSku(long skuIdx) {
		SkuLabel skuLabel = PrinterLabelFactory.createSkuLabel(skuIdx, priceDate.getValue());
		if (skuLabel != null) {
			skuLabel.setLabelFormat((LabelFormat) cmbFormat.getSelectedItem());
			if (labelQueue.offer(skuLabel)) {
				tableModel.add(skuLabel);
			} else {
				DlgMessage.showMessage(this, SP.getRS("Label_Print_Scan_Error_Queue"), this.getTitle(), 0);
			}
		}
	}

	@Override
	public void cancelDialog() {
		// cancel(false) does not interrupt the worker. The worker notices the cancellation within
		// its one-second poll timeout, after finishing any label it is writing.
		worker.cancel(false);
		dispose();
	}

	@Override
	public void okDialog() {
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}

	@Override
	public LabelDialogType getNextDialogType() {
		return nextDialog;
	}

	@Override
	public void showDialog() {
		setVisible(true);
	}
	
	/**
	 * The background consumer of labelQueue. Labels are printed one at a time, in the order they
	 * were scanned.
	 */
	private class QueueWorker extends SwingWorker<Void, SkuLabelResult> {
		
		private Exception exception = null;
		
		@Override
		protected Void doInBackground() throws Exception {
			// executes in worker thread
			try {
				while (!isCancelled()) {
					// The timed poll lets the loop check isCancelled at least once a second even
					// when nothing is being scanned.
					SkuLabel label = labelQueue.poll(1000, TimeUnit.MILLISECONDS);
					if (label != null) {
						ResultState resultState;
						try {
							// A thrown exception is logged and counted as a failure, so one bad
							// label does not stop the loop.
							resultState = label.writeLabelToFile() ? ResultState.SUCCESS : ResultState.FAILURE;
						} catch (Exception e) {
							PosUtils.logError(e);
							resultState = ResultState.FAILURE;
						}
						SkuLabelResult result = new SkuLabelResult(label, resultState);
						if (resultState == ResultState.FAILURE && !isCancelled()) {
							// invokeAndWait blocks this thread until the message is dismissed, so
							// any labels queued behind it wait. The message is skipped once the
							// dialog is cancelled.
							SwingUtilities.invokeAndWait(()-> DlgMessage.showMessage(ScanLabelPrintDlg.this, SP.getRS("Label_Print_Failed_to_Print"), ScanLabelPrintDlg.this.getTitle(), 0));
						}
						// SwingWorker may combine several published results into one process call,
						// which is why update accepts a list.
						publish(result);
					}
				}
			} catch (Exception e) {
				// Any exception that escapes the loop, such as an interrupt during poll or
				// invokeAndWait, ends the worker. The exception is kept here and logged later in
				// done.
				exception = e;
			}
			return null;
		}

		@Override
		protected void process(List<SkuLabelResult> labelResults) {
			// executes in EDT to refresh the table
			tableModel.update(labelResults);
		}
		
		@Override
        public void done() {
			if(exception != null) {
				PosUtils.logError(exception);
			}
        }
	}
}
