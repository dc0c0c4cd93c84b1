/*
 * Shows a month calendar in which the user picks one day, and on OK writes that day into the date
 * formatter the caller passed in. The constructor takes a private copy of that formatter and a
 * year range around today, and jbInit builds the month and year combos, the day grid and the
 * previous/next labels. Each combo change or previous/next click moves the shown month through
 * popDateFields, which refills the 42 day cells and reselects the kept day. Selecting a cell
 * writes into the copy, and OK copies that time back to the caller's formatter. jbInit registers
 * the dialog as a global key dispatcher, and dispose unregisters it.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

public class PosDateSearch extends JDialog implements KeyEventDispatcher {
	private JPanel panelMain = new JPanel();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JPanel panelNorth = new JPanel();
	private JPanel panelCenter = new JPanel();
	private JPanel panelSouth = new JPanel();
	private JPanel panelButtons = new JPanel();
	private GridLayout gridLayout1 = new GridLayout(7, 7);
	private FlowLayout flowLayout1 = new FlowLayout();
	private PosComboBox<String> comboMonth;
	private PosComboBox<String> comboYear;
	private FlowLayout flowLayout2 = new FlowLayout();
	private FlowLayout flowLayout3 = new FlowLayout();

	/**
	 * Six rows of seven cells, which is enough for any month layout. Unused cells stay blank.
	 */
	private LJButton[] dateLJButton = new LJButton[42];
	private LabelNormal[] days = new LabelNormal[7];
	private LabelNormal labelPrev = new LabelNormal();
	private LabelNormal labelCurr = new LabelNormal();
	private LabelNormal labelNext = new LabelNormal();

	private DialogButton bOk = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");

	/**
	 * The month being shown (month is 1-based) and the selected day. Day cells, the combos and the
	 * navigation labels all update these.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Bounds of the year combo, and the limits for moving with the previous/next labels.
	 */
	private int yearBegin;
	private int yearEnd;
	private LJButton clickedButton;
	/**
	 * The caller's formatter, which is written only by okDialog.
	 */
	private PosDateFormatter dateFormatterReference;
	/**
	 * The working copy that selections write into, so browsing never changes the caller's value
	 * before OK.
	 */
	private PosDateFormatter dateFormatter;

	private Vector<Object> focusManager = new Vector<Object>();

	public PosDateSearch(Window parent, String title, boolean modal,
			PosDateFormatter dateFormatter, int yearsBeforeToday,
			int yearsAfterToday) {
		super(parent, title, modal ? DEFAULT_MODALITY_TYPE
				: Dialog.ModalityType.MODELESS);
		this.dateFormatterReference = dateFormatter;
		// A null formatter or one without a timestamp gives a copy with no time, so OK writes
		// nothing back until a day has been selected.
		if (dateFormatter == null || dateFormatter.getTimestamp() == null) {
			this.dateFormatter = new PosDateFormatter(null, 3, 3, 0);
		} else {
			// The copy gets its own Timestamp built from the millis, so setTime on the copy leaves
			// the caller's timestamp alone.
			this.dateFormatter = new PosDateFormatter(new Timestamp(
					dateFormatter.getTimestamp().getTime()), 3, 3, 0);
		}
		Calendar currDate = new GregorianCalendar(TimeZone.getDefault(),
				Locale.getDefault());
		currDate.setTime(new Date());

		year = currDate.get(Calendar.YEAR);
		// Calendar months are 0-based, and this class keeps them 1-based.
		month = currDate.get(Calendar.MONTH) + 1;
		day = currDate.get(Calendar.DAY_OF_MONTH);
		// A negative count means 50 years. For example, passing -1 and 2 makes the combo run from
		// 50 years before this year to 2 years after.
		if (yearsBeforeToday < 0)
			yearsBeforeToday = 50;
		if (yearsAfterToday < 0)
			yearsAfterToday = 50;
		yearBegin = year - yearsBeforeToday;
		yearEnd = year + yearsAfterToday;
		try {
			jbInit();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	void jbInit() throws Exception {
		panelMain.setLayout(borderLayout1);
		panelNorth.setLayout(flowLayout1);
		panelNorth.setPreferredSize(new Dimension(300, 48));
		panelCenter.setLayout(gridLayout1);
		panelCenter.setPreferredSize(new Dimension(300, 300));
		panelSouth.setLayout(flowLayout2);
		panelSouth.setPreferredSize(new Dimension(300, 30));
		panelButtons.setLayout(flowLayout3);
		panelButtons.setPreferredSize(new Dimension(300, 48));
		labelPrev.setText("<<");
		labelPrev.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				labelPrev_mouseClicked(e);
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});
		labelCurr.setText(SP.getRS("Current"));
		labelNext.setText(">>");
		labelNext.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				labelNext_mouseClicked(e);
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});

		// A date already in the formatter overrides today as the starting month and day.
		if (dateFormatter != null && dateFormatter.getTimestamp() != null) {
			Calendar calendar = new GregorianCalendar(TimeZone.getDefault(),
					Locale.getDefault());
			calendar.setTime(dateFormatter.getTimestamp());
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}
		comboYear = new PosComboBox<String>(getYears());
		if (comboYear.getItemCount() > 0) {
			comboYear.setSelectedItem(String.valueOf(year));
		}
		comboYear.setFieldWidth(100);
		// The listeners are added only after the initial selection, so they cannot call
		// popDateFields before addDateFields has created the day buttons.
		comboYear.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				comboYear_actionValidate();
			}
		});
		comboMonth = new PosComboBox<String>(getMonths());
		if (comboMonth.getItemCount() > 0) {
			// The combo index is 0-based, hence month - 1.
			comboMonth.setSelectedIndex(month - 1);
		}
		comboMonth.setFieldWidth(100);
		comboMonth.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				comboMonth_actionValidate();
			}
		});

		bOk.setText(StoreParams.res.getString("OK"));
		bOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});
		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});
		// Escape cancels and Enter accepts. Through dispatchKeyEvent these keys reach this
		// listener whichever child has focus.
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancelDialog();
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okDialog();
				}
			}
		});
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(this);
		getContentPane().add(panelMain, BorderLayout.CENTER);
		getContentPane().add(panelButtons, BorderLayout.SOUTH);
		panelMain.add(panelNorth, BorderLayout.NORTH);
		panelNorth.add(comboMonth, null);
		panelNorth.add(comboYear, null);
		panelMain.add(panelCenter, BorderLayout.CENTER);
		panelSouth.add(labelPrev, null);
		panelSouth.add(labelCurr, null);
		panelSouth.add(labelNext, null);
		panelButtons.add(bOk, null);
		panelButtons.add(bCancel, null);
		panelMain.add(panelSouth, BorderLayout.SOUTH);
		setFocusCycleRoot(true);

		addDateFields();
		popDateFields(year, month, day);

		pack();
		PosUtils.centreWindow(this);
	}

	/**
	 * Removes the dispatcher added in jbInit so the global focus manager no longer forwards keys
	 * to a closed dialog.
	 */
	public void dispose() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.removeKeyEventDispatcher(this);
		super.dispose();
	}

	private void cancelDialog() {
		dispose();
	}

	private void okDialog() {
		// The caller's formatter is updated only when a day has been selected in the copy.
		// Otherwise OK just closes.
		if (dateFormatter != null && dateFormatter.getTimestamp() != null) {
			dateFormatterReference.setTime(dateFormatter.getTimestamp()
					.getTime());
		}
		dispose();
	}

	private Vector<String> getMonths() {
		Vector<String> months = new Vector<String>();
		months.add(SP.getRS("Jan"));
		months.add(SP.getRS("Feb"));
		months.add(SP.getRS("Mar"));
		months.add(SP.getRS("Apr"));
		months.add(SP.getRS("May"));
		months.add(SP.getRS("Jun"));
		months.add(SP.getRS("Jul"));
		months.add(SP.getRS("Aug"));
		months.add(SP.getRS("Sep"));
		months.add(SP.getRS("Oct"));
		months.add(SP.getRS("Nov"));
		months.add(SP.getRS("Dec"));
		return months;
	}

	private Vector<String> getYears() {
		Vector<String> years = new Vector<String>();
		for (int cnt = yearBegin; cnt <= yearEnd; cnt++) {
			years.add(String.valueOf(cnt));
		}
		return years;
	}

	/**
	 * Fills the 7x7 grid in order: one Sunday-first row of weekday headings, then 42 day buttons
	 * that popDateFields later labels.
	 */
	private void addDateFields() {
		// Add the headings
		for (int cnt = 0; cnt < 7; cnt++) {
			days[cnt] = new LabelNormal();
			days[cnt].setHorizontalAlignment(JLabel.CENTER);
			switch (cnt) {
			case 0:
				days[cnt].setText(SP.getRS("Sun"));
				break;
			case 1:
				days[cnt].setText(SP.getRS("Mon"));
				break;
			case 2:
				days[cnt].setText(SP.getRS("Tue"));
				break;
			case 3:
				days[cnt].setText(SP.getRS("Wed"));
				break;
			case 4:
				days[cnt].setText(SP.getRS("Thu"));
				break;
			case 5:
				days[cnt].setText(SP.getRS("Fri"));
				break;
			case 6:
				days[cnt].setText(SP.getRS("Sat"));
				break;
			}
			panelCenter.add(days[cnt], null);
		}

		for (int cnt = 0; cnt < 42; cnt++) {
			dateLJButton[cnt] = new LJButton(this);
			// The border is chosen from the text of the current look-and-feel's button border:
			// empty when it contains "XP", etched otherwise.
			if (UIManager.getBorder("Button.border").toString().indexOf("XP") > 0) {
				dateLJButton[cnt].setBorder(new EmptyBorder(2, 2, 2, 2));
			} else {
				dateLJButton[cnt].setBorder(BorderFactory.createEtchedBorder());
			}
			panelCenter.add(dateLJButton[cnt], null);
		}
	}

	/**
	 * Lays the given month into the grid. The first of the month lands in the column of its
	 * weekday. For example, a 31-day month starting on a Wednesday (DAY_OF_WEEK 4) gives
	 * beginIndex 3 and endIndex 33, so cells 3..33 show 1..31 and the rest are blank and ignore
	 * clicks.
	 */
	private void popDateFields(int year, int month, int day) {
		Calendar calendar = new GregorianCalendar(TimeZone.getDefault(),
				Locale.getDefault());
		// The day is set to 1 so that DAY_OF_WEEK gives the weekday the month starts on.
		calendar.set(year, month - 1, 1, 0, 0, 0);
		int dayOfW = calendar.get(Calendar.DAY_OF_WEEK);
		int daysInM = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Keeps the day inside the new month. For example, day 31 becomes 30 when moving to a
		// 30-day month.
		if (daysInM < day)
			day = daysInM;
		int beginIndex = dayOfW - 1;
		int endIndex = beginIndex + daysInM - 1;
		focusManager.clear();
		focusManager.add(comboMonth);
		focusManager.add(comboYear);
		for (int cnt = 0; cnt < 42; cnt++) {
			if (cnt >= beginIndex & cnt <= endIndex) {
				dateLJButton[cnt].setText(String.valueOf(cnt - beginIndex + 1));
				dateLJButton[cnt].setEnabled(true);
				focusManager.add(dateLJButton[cnt]);
				if (cnt - beginIndex + 1 == day) {
					// Reselects the kept day, which clears the previous selection and shows the
					// new date in labelCurr.
					dateLJButton[cnt].actionMouseClicked();
				}
			} else {
				dateLJButton[cnt].setText("");
				dateLJButton[cnt].setEnabled(false);
				if (cnt - beginIndex + 1 == day) {
					clickedButton.setClicked(false);
					clickedButton = null;
				}
			}
		}
		// Tab traversal is limited to the OK and Cancel buttons.
		Vector<Component> v = new Vector<Component>();
		v.add(bOk);
		v.add(bCancel);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);
	}

	public boolean actionEdit() {
		return true;
	}

	/**
	 * One day cell. It tracks its own enabled flag and whether it is the selected day, and it
	 * writes the picked date into the enclosing dialog.
	 */
	class LJButton extends JButton {
		private PosDateSearch parent;

		private boolean enabled = false;
		private boolean clicked = false;

		public LJButton() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		public LJButton(PosDateSearch parent) {
			super();
			this.parent = parent;
			setHorizontalAlignment(SwingConstants.CENTER);
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					actionMouseClicked();
					if (e.getClickCount() == 2) {
						actionMouseDoubleClicked();
					}
				}

				public void mouseEntered(MouseEvent e) {
					actionMouseEntered();
				}

				public void mouseExited(MouseEvent e) {
					actionMouseExited();
				}
			});
			addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER
							|| e.getKeyCode() == KeyEvent.VK_SHIFT) {
					} else {
						actionMouseClicked();
					}
				}
			});
		}

		/**
		 * Only records the flag used by the action methods, so a cell set to false ignores clicks
		 * and keys.
		 */
		public void setEnabled(boolean enable) {
			this.enabled = enable;
		}

		/**
		 * Selecting a cell builds the date from the parent's year, month and day, stores it in the
		 * working formatter, and shows it in red. Deselecting shows "None".
		 */
		public void setClicked(boolean clicked) {
			this.setSelected(clicked);
			this.clicked = clicked;
			if (this.clicked) {
				Calendar calendar = new GregorianCalendar(
						TimeZone.getDefault(), Locale.getDefault());
				calendar.set(parent.year, parent.month - 1, parent.day);
				dateFormatter.setTime(calendar.getTimeInMillis());
				parent.labelCurr.setText(dateFormatter.toString());
				this.setForeground(Colours.RED);
			} else {
				parent.labelCurr.setText(SP.getRS("None"));
				this.setForeground(Colours.BLACK);
			}
		}

		/**
		 * The order matters here. The old cell is deselected first, and parent.day is set from
		 * this cell's number before setClicked, because setClicked reads parent.day to build the
		 * date.
		 */
		public void actionMouseClicked() {
			if (!enabled)
				return;
			if (parent != null && parent.clickedButton != null) {
				clickedButton.setClicked(false);
			}
			// Focus is requested after the current event has finished processing.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					LJButton.this.requestFocus();
				}
			});
			if (parent != null)
				parent.day = PosUtils.intVal(getText());
			setClicked(true);
			if (parent != null)
				parent.clickedButton = this;
		}

		/**
		 * Reached on the second click of a double-click, after the first click has already
		 * selected this day, so OK saves it.
		 */
		private void actionMouseDoubleClicked() {
			if (!enabled)
				return;
			parent.okDialog();
		}

		private void actionMouseEntered() {
			if (!enabled)
				return;

		}

		private void actionMouseExited() {
			if (!enabled)
				return;

		}
	}

	/**
	 * In February to December, this selects index month - 2, the previous month (for example May
	 * gives index 3, April). In January it moves to December of the previous year, and does
	 * nothing when the year is already yearBegin.
	 */
	void labelPrev_mouseClicked(MouseEvent e) {
		if (month > 1) {
			comboMonth.setSelectedIndex(month - 2);
			comboMonth_actionValidate();
		} else if (year > yearBegin) {
			month = 12;
			comboMonth.setSelectedIndex(month - 1);
			comboYear.setSelectedItem(String.valueOf(year - 1));
			comboYear_actionValidate();
		}
	}

	/**
	 * In January to November, index month is the next month because the indexes are 0-based (for
	 * example May gives index 5, June). In December it moves to January of the next year, and does
	 * nothing at yearEnd.
	 */
	void labelNext_mouseClicked(MouseEvent e) {
		if (month < 12) {
			comboMonth.setSelectedIndex(month);
			comboMonth_actionValidate();
		} else if (year < yearEnd) {
			month = 1;
			comboMonth.setSelectedIndex(month - 1);
			comboYear.setSelectedItem(String.valueOf(year + 1));
			comboYear_actionValidate();
		}
	}

	/**
	 * Redraws using the stored day, which popDateFields clamps to the new month's length.
	 */
	void comboMonth_actionValidate() {
		month = comboMonth.getSelectedIndex() + 1;
		popDateFields(year, month, day);
	}

	void comboYear_actionValidate() {
		year = PosUtils.intVal(comboYear.getSelectedItem().toString());
		popDateFields(year, month, day);
	}

	/**
	 * Forwards every key event to this dialog's own listeners while it is the active window.
	 * Returning false lets normal dispatch to the focused component carry on as well.
	 */
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (this.isActive())
			this.processKeyEvent(e);
		return false;
	}

}
