/*
 * Shows the store's open reservations (transaction type 614, one row per transaction and SKU with
 * a positive total quantity) in an editable table, with a totals row beneath and five text filters
 * above. ReserveTableModel keeps every loaded SkuReservation in data and the indices of the
 * visible ones in rowNums; populate() fills both, and filter() rebuilds rowNums from the filter
 * fields. Editing the Available column locks the reservation through the parent frame and checks
 * that it is current before changing the quantity. Each table change reruns update(), which
 * enables the footer's save button only while a visible row has a changed available quantity.
 */
package jpos;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import jpos.person.PersonUtils;
import jpos.ui.Colours;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * The nested model and table read frParent and sParams directly, so the constructor sets both
 * before jbInit() creates the table.
 */
public class PaReservations extends JPanel {
  GridBagLayout gridBagLayout = new GridBagLayout();
  ReserveTable tblReserve;
  private TotalsTable tblTotals;    // line item table totals
  LabelSubHeading lCustFilter = new LabelSubHeading();
  StringField tfPerName = new StringField();
  StringField tfPerPhone = new StringField();
  LabelSubHeading lProdFilter = new LabelSubHeading();
  StringField tfStyleCode = new StringField();
  StringField tfClrCode = new StringField();
  StringField tfSize = new StringField();
  LabelNormal lPerName = new LabelNormal();
  LabelNormal lStyleCode = new LabelNormal();
  LabelNormal lPhone = new LabelNormal();
  LabelNormal lClrCode = new LabelNormal();
  LabelNormal lSize = new LabelNormal();
  /**
   * Must be an FrReservations for the double-click handler, and its paFoot must be a PaReserveFoot
   * for update().
   */
  PosFrame frParent;
  StoreParams sParams;

  /**
   * Visible row r maps to data.elementAt(rowNums.elementAt(r)), so every row-based method goes
   * through rowNums; data keeps filtered-out reservations so later filters can show them again.
   */
  public class ReserveTableModel extends AbstractTableModel {
    Vector<Object> data = new Vector<Object>();
    /**
     * Holds ascending data indices, because populate() and filter() append them in data order;
     * removeReservation() depends on that order.
     */
    Vector<Integer> rowNums = new Vector<Integer>();
    /**
     * The order of these names fixes the column indices used in getValueAt(), isCellEditable() (8
     * = Available), the ReserveTable formats and the totals row (9 = Qty, 10 = Net).
     */
    String colNames[] = {StoreParams.res.getString("Customer"),StoreParams.res.getString("Phone_hash"),
      StoreParams.res.getString("Date"),StoreParams.res.getString("Sales_Person"),StoreParams.res.getString("Reservation_"),
      StoreParams.res.getString("Code"),StoreParams.res.getString("Colour"),StoreParams.res.getString("Size"),
      StoreParams.res.getString("Available"),StoreParams.res.getString("Qty"),StoreParams.res.getString("Net")};

    /**
     * Rows are appended to whatever data already holds; clear() is what empties it. The extraWhere
     * argument is not used by this query.
     */
    public void populate(String extraWhere) {
      try {
        // Comma-delimited client index list that starts with a comma, so every entry is wrapped in
        // commas and can be found exactly: after clients 12 and 34 it is ",12,34,".
        String peridxs = ",";
        Vector<String> invalids = new Vector<String>();

        // Groups detail lines by transaction number and SKU, keeps only groups whose summed
        // quantity is above zero, and orders them by their earliest transaction date. Column 2 is
        // the client index used for the person lookup.
        try (SqlQuery sql = new SqlQuery(sParams.conn,"SELECT H.TRANS_NUMBER, MAX(H.CLIENTIDX), D.SKUIDX "
                                                 + "FROM RET_TRANH H, RET_TRAND D "
                                                 + "WHERE H.VHIDX = D.VHIDX AND H.TR_TYPE = 614 AND H.WIDX = ? "
                                                 + "GROUP BY H.TRANS_NUMBER, D.SKUIDX "
                                                 + "HAVING SUM(D.QTY) > 0 ORDER BY MIN(H.TRAND)", sParams.getStoreIdx())) {
          while (sql.next()) {
            SkuReservation reservation = new SkuReservation(sql.getString(1),sql.getLong(3),sParams,false);
            // A reservation with an invalid style line is still loaded, so it is listed but not
            // editable; its number is saved to report after the query is closed.
            if (!reservation.getStyleLine().isValid()) {
              invalids.add(sql.getString(1));
            }
            data.add(reservation);
            // Each newly loaded row is visible at once; PaReservations.populate() applies the
            // current filter afterwards.
            rowNums.add(new Integer(data.size()-1));
            // Searching for ",12," instead of "12" stops client 12 from matching inside an entry
            // such as 112, and keeps each client index in the list once.
            if (peridxs.indexOf("," + sql.getString(2) + ",") == -1) {
              peridxs += sql.getString(2) + ",";
            }
          }
        }
        // One error dialog per invalid reservation, shown only after the result set has been
        // closed.
        for (String invalid : invalids) {
          DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("reservation_unaccessible"), "\n", "\n"),
                                StoreParams.res.getString("Reservation_") + " " + invalid, JOptionPane.ERROR_MESSAGE);
        }
        // The person XML is stored in the shared sParams.root, replacing whatever that field held
        // before.
        sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("people",peridxs).getXML();
        if (sParams.root != null) {
          List<?> persons = sParams.root.getChildren("person");
          // JDOM's getChildren() returns a live list, and detach() removes the element from it;
          // walking from the end keeps the indices of the elements not yet visited valid.
          for (int i = persons.size() - 1; i >= 0; i--) {
            Element person = (Element)((Element)persons.get(i)).detach();
            if (person.getAttribute("peridx") != null) {
              // One person element is attached to every reservation with the same peridx, so
              // several rows can share the same Element.
              for (int j = 0; j < data.size(); j++) {
                try {
                  if (((SkuReservation) data.elementAt(j)).getPeridx() == person.getAttribute("peridx").getLongValue()) {
                    ((SkuReservation) data.elementAt(j)).setPerson(person);

                  }
                }
                catch (DataConversionException e) {
                  // A peridx that is not a number is logged, and only that comparison is skipped;
                  // the other people are still matched.
                  PosUtils.logError(e);
                }
              }
            }
          }
        }
        fireTableDataChanged();
      }
      catch (SQLException e) {
        // When the query fails, rows added before the failure stay in data, but listeners are not
        // notified here.
        PosUtils.logError(e);
      }
    }

    public int getRowCount() {
      return rowNums.size();
    }

    public int getColumnCount() {
      return colNames.length;
    }

    public String getColumnName(int columnIndex) {
      return colNames[columnIndex];
    }

    /**
     * Only Available can be edited, and only for reservations whose style line is valid.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return (columnIndex == 8 && ((SkuReservation)data.elementAt(rowNums.elementAt(rowIndex))).getStyleLine().isValid());
    }

    /**
     * Removes the reservation shown at visible row row. Example: with rowNums [0, 2, 5], removing
     * row 1 takes data[2] out, so data index 5 becomes 4 and rowNums becomes [0, 4].
     */
    public SkuReservation removeReservation(int row) {
      int actualRow = rowNums.elementAt(row);
      SkuReservation res = (SkuReservation) data.remove(actualRow);

      rowNums.remove(row);
      // Only entries after row need to shift, because rowNums is ascending and every later entry
      // pointed past the removed element.
      for (int i = row; i < rowNums.size(); i++) {
        rowNums.set(i,new Integer(rowNums.elementAt(i) - 1));
      }
      fireTableRowsDeleted(row,row);
      return res;
    }

    /**
     * Returns null for an index outside the visible rows, such as the -1 that getSelectedRow()
     * gives when nothing is selected.
     */
    public SkuReservation getReservation(int row) {
      if (row >= 0 && row < rowNums.size()) {
        return (SkuReservation) data.elementAt(rowNums.elementAt(row));
      }
      return null;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      rowIndex = rowNums.elementAt(rowIndex);
      SkuReservation reservation = (SkuReservation) data.elementAt(rowIndex);
      switch (columnIndex) {
        case 0:
          return PersonUtils.getPerName(reservation.getPerson());
        case 1:
          return PersonUtils.getPhoneNum(reservation.getPerson(), PersonUtils.PhoneType.MAIN);
        case 2:
          return reservation.getDateFormatter();
        case 3:
          return reservation.getSalesRep().getName();
        case 4:
          return reservation.getTransnum();
        case 5:
          return reservation.getStyleLine().stylecode;
        case 6:
          return reservation.getStyleLine().clrcode;
        case 7:
          return reservation.getStyleLine().size;
        case 8:
          return new PosDouble(reservation.getStyleLine().getQty(StyleLine.QTY_AVAIL));
        case 9:
          return new PosDouble(reservation.getStyleLine().getQty());
        case 10:
          return new PosDouble(reservation.getStyleLine().getNet());
      }
      return "";
    }

    /**
     * Clamps the entered value to the range 0 to the reserved quantity: with 3 reserved, an entry
     * of 5 becomes 3 and -2 becomes 0. A rowIndex past the visible rows is ignored.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      double availQty;
      double originalAvailQty;
      SkuReservation res;

      if (rowIndex < rowNums.size()) {
        availQty = PosUtils.doubleValFormatted(aValue.toString());
        res = (SkuReservation) data.elementAt(rowNums.elementAt(rowIndex));
        originalAvailQty = res.getStyleLine().getQty(StyleLine.QTY_AVAIL);
        if (availQty > res.getStyleLine().getQty()) {
          availQty = res.getStyleLine().getQty();
        }
        if (availQty < 0) {
          availQty = 0;
        }
        // Locking and the freshness check happen only when the clamped value differs from the
        // current one.
        if (availQty != originalAvailQty) {
          // If the lock fails, the edit is dropped and the row keeps its old value.
          if (!frParent.lockTransaction(res.getTransnum(), res.getTransnum(), 614)) {
            return;
          }
          // A reservation that has changed since it was loaded is rejected with a message and left
          // unchanged.
          if (!res.isUpToDate(true)) {
            DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("reservation_modified"), "\n"),
                                  StoreParams.res.getString("Reservation_") + " " + res.getTransnum(),
                                   JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
        res.getStyleLine().setQty(StyleLine.QTY_AVAIL, availQty);
        // This update reaches the listener set in jbInit(), so update() rechecks the save button
        // after every accepted edit.
        fireTableRowsUpdated(rowIndex,rowIndex);
      }
    }

    public void clear() {
      data.clear();
      rowNums.clear();
      fireTableDataChanged();
    }

    /**
     * Both totals sum only the visible rows, so the totals row follows the current filter.
     */
    public double getTotValue() {
      double value = 0;

      for (int i = 0; i < rowNums.size(); i++) {
        value += ((SkuReservation) data.elementAt(rowNums.elementAt(i))).getStyleLine().getNet();
      }
      return value;
    }

    public double getTotQty() {
      double qty = 0;

      for (int i = 0; i < rowNums.size(); i++) {
        qty += ((SkuReservation) data.elementAt(rowNums.elementAt(i))).getStyleLine().getQty();
      }
      return qty;
    }

    /**
     * The five arguments must be non-null. Matching is a case-insensitive substring test, and an
     * empty filter matches every value because indexOf("") is 0.
     */
    public void filter(String PName, String Phone, String SCode, String CCode, String Size) {
      int i;
      SkuReservation res;
      String perName, phonenum, styleCode, clrCode, size;

      // Rebuilt from all of data, so a filter can show rows that an earlier filter hid.
      rowNums.clear();
      for (i = 0; i < data.size(); i++) {
        res = (SkuReservation) data.elementAt(i);
        perName = PersonUtils.getPerName(res.getPerson()).toUpperCase();
        phonenum = PersonUtils.getPhoneNum(res.getPerson(), PersonUtils.PhoneType.MAIN).toUpperCase();
        styleCode = res.getStyleLine().stylecode.toUpperCase();
        clrCode = res.getStyleLine().clrcode.toUpperCase();
        size = res.getStyleLine().size.toUpperCase();
        PName = PName.toUpperCase();
        Phone = Phone.toUpperCase();
        SCode = SCode.toUpperCase();
        CCode = CCode.toUpperCase();
        Size = Size.toUpperCase();
        // All three product filters must match. The customer part passes when both name and phone
        // contain their filters, or when the reservation has no name and no phone: with the name
        // filter "SMI", a row for "Smith" and a row with no customer both stay.
        if ((styleCode.indexOf(SCode) > -1) &&
            (clrCode.indexOf(CCode) > -1) &&
            (size.indexOf(Size) > -1) &&
            ((perName.indexOf(PName) > -1 &&
              phonenum.indexOf(Phone) > -1
             )
             ||
             (perName.equals("") && phonenum.equals(""))
            )) {
          rowNums.add(new Integer(i));
        }
      }
      fireTableDataChanged();
    }
  }

  /**
   * Table view over ReserveTableModel. The forwarding methods let the panel work through the table
   * without reaching the model.
   */
  public class ReserveTable extends PosTable {
    ReserveTableModel model;

    public ReserveTable(PosFrame pfrParent, ReserveTableModel pmodel) {
      super(pfrParent, pmodel);
      model = pmodel;
      setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Passes the selected reservation's vhidx to the frame (-1 when nothing is selected) and
      // refreshes the product image.
      this.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          SkuReservation res = getReservation(getSelectedRow());

          frParent.setVhidx((res == null) ? -1 : res.getVhidx());
          RefreshImage();
        }
      });
      // Left-aligns the headers of columns 0 to 6, except column 2 (Date), whose cells are centred
      // below.
      for (int i = 0; i < 7; i++) {
        if (i != 2) {
          getColumnModel().getColumn(i).setHeaderRenderer(headerLeftRen);
        }
      }
      getColumnModel().getColumn(0).setPreferredWidth(150);
      getColumnModel().getColumn(1).setPreferredWidth(90);
      getColumnModel().getColumn(2).setPreferredWidth(100);
      renderer.setColumnFormat(2, null, SwingConstants.CENTER);
      getColumnModel().getColumn(3).setPreferredWidth(100);
      getColumnModel().getColumn(4).setPreferredWidth(105);
      getColumnModel().getColumn(5).setPreferredWidth(80);
      // Column 8 (Available) uses the quantity editor; its values go through setValueAt() and its
      // clamping.
      getColumnModel().getColumn(8).setCellEditor(qtyEd);
      renderer.setColumnFormat(7, null, SwingConstants.CENTER);
      renderer.setColumnFormat(8, StoreParams.qtyFormat, SwingConstants.CENTER);
      renderer.setColumnFormat(9, StoreParams.qtyFormat, SwingConstants.CENTER);
      getColumnModel().getColumn(6).setPreferredWidth(80);
      getColumnModel().getColumn(7).setPreferredWidth(80);
      // Available, Qty and Net get fixed widths, so AUTO_RESIZE_OFF cannot narrow them.
      getColumnModel().getColumn(8).setMaxWidth(80);
      getColumnModel().getColumn(8).setMinWidth(80);
      getColumnModel().getColumn(8).setPreferredWidth(80);
      getColumnModel().getColumn(9).setMaxWidth(80);
      getColumnModel().getColumn(9).setMinWidth(80);
      getColumnModel().getColumn(9).setPreferredWidth(80);

      renderer.setColumnFormat(10, sParams.currFormat, SwingConstants.RIGHT);
      getColumnModel().getColumn(10).setHeaderRenderer(headerLeftRen);
      getColumnModel().getColumn(10).setMaxWidth(90);
      getColumnModel().getColumn(10).setMinWidth(90);
      getColumnModel().getColumn(10).setPreferredWidth(90);
      // A double-click on a row asks the frame to sell the item, which needs frParent to be an
      // FrReservations.
      this.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          if (e.getClickCount() > 1) {
            ((FrReservations)frParent).sellItem();
          }
        }
      });
    }

    /**
     * Shows the customer name in red when the person XML has note children, and the reservation
     * number in red when the reservation has notes; every other cell uses the default colour.
     */
    public Color getDisplayForegroundAt(Object value, int row, int column) {
      if (row >= 0) {
        if (column == 0) {
          if (getReservation(row).getPerson().getChildren("note").size() > 0) {
            return Colours.RED;
          }
        } else if (column == 4) {
          if (getReservation(row).getNotesXML().size() > 0) {
            return Colours.RED;
          }
        }
      }
      return renderer.defaultColour;
    }

    public void populate(String extraWhere) {
      model.populate(extraWhere);
    }

    public void clear() {
      model.clear();
    }

    public double getTotValue() {
      return model.getTotValue();
    }

    public double getTotQty() {
      return model.getTotQty();
    }

    public SkuReservation removeReservation(int row) {
      return model.removeReservation(row);
    }

    public SkuReservation getReservation(int row) {
      return model.getReservation(row);
    }

    public void filter(String PName, String Phone, String SCode, String CCode, String Size) {
      model.filter(PName, Phone, SCode, CCode, Size);
    }

    /**
     * Shows the selected row's style image and description, or clears the image when no row is
     * selected or the row has no style line.
     */
    public void RefreshImage() {
      if (getSelectedRow() > -1 && model.getReservation(getSelectedRow()).getStyleLine() != null) {
        frParent.ChangeImage(model.getReservation(getSelectedRow()).getStyleLine().stylecode,model.getReservation(getSelectedRow()).getStyleLine().styledesc);
      }else{
        frParent.ChangeImage("","");
      }
    }
  }

  /**
   * Any exception from jbInit() is logged, and the panel keeps only what was built before it.
   */
  public PaReservations(PosFrame pparent) {
    try {
      frParent = pparent;
      sParams = frParent.sParams;
      jbInit();
    }
    catch (Exception ex) {
      PosUtils.logError(ex);
    }
  }

  private void jbInit() throws Exception {
    tblReserve = new ReserveTable(frParent, new ReserveTableModel());
    // Every change the table reports (populate, filter, clear, edit, removal) reruns update().
    tblReserve.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        update();
      }
    });
    // Only row 0 has content: the total label under Customer, the quantity total under Qty (9) and
    // the net total under Net (10), so the totals line up with the reservation columns.
    TotalsTableModel totalsTableModel = new TotalsTableModel(tblReserve.getModel()) {
      public Object getValueAt(int row, int col) {
        if (row != 0) return "";
        switch (col) {
          case 0 : return StoreParams.totalText;
          case 9 : return new PosDouble(tblReserve.getTotQty());
          case 10: return new PosDouble(tblReserve.getTotValue());
          default: return "";
        }
      }
    };
    tblTotals = new TotalsTable(frParent, tblReserve, totalsTableModel);

    this.setLayout(gridBagLayout);
    lCustFilter.setText(StoreParams.res.getString("Customer_Filter"));
    tfPerPhone.setFieldWidth(100);
    // Each of the five filter fields refilters on Enter and on focus loss, always passing all five
    // current values, so the order in which they are edited does not matter.
    tfPerPhone.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
      }
    });
    tfPerPhone.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
      }
    });
    tfPerName.setFieldWidth(100);
    tfPerName.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
      }
    });
    tfPerName.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
      }
    });
    lProdFilter.setText(StoreParams.res.getString("Product_Filter"));
    tfStyleCode.setFieldWidth(100);
    tfStyleCode.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
      }
    });
    tfStyleCode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
      }
    });
    tfClrCode.setFieldWidth(100);
    tfClrCode.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
      }
    });
    tfClrCode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
      }
    });
    tfSize.setFieldWidth(100);
    tfSize.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
      }
    });
    tfSize.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
      }
    });
    lPerName.setText(StoreParams.res.getString("Name"));
    lStyleCode.setText(StoreParams.res.getString("Product"));
    lPhone.setText(StoreParams.res.getString("Phone_Number"));
    lClrCode.setText(StoreParams.res.getString("Colour"));
    lSize.setText(StoreParams.res.getString("Size"));

    // Grid rows: 0 holds the filter headings, 1 the labels, 2 the fields, 3 the reservation table
    // (the only part with vertical weight, so it takes extra height) and 4 the totals table.
    this.add(tblReserve.getScrollPane(),
             new GridBagConstraints(0, 3, 7, 1, 1.0, 1.0
                                    , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 397, 297));
    this.add(tblTotals.getScrollPane(),
             new GridBagConstraints(0, 4, 7, 1, 1.0, 0.0
                                    ,GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
    this.add(lCustFilter, new GridBagConstraints(0, 0, 8, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
    this.add(tfPerName, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));
    this.add(tfPerPhone, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 40), 0, 0));
    this.add(lProdFilter, new GridBagConstraints(2, 0, 5, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    this.add(tfStyleCode, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
    this.add(tfClrCode, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
    this.add(tfSize, new GridBagConstraints(4, 2, 3, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
    this.add(lPerName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
    this.add(lStyleCode, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    this.add(lPhone, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    this.add(lClrCode, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    this.add(lSize, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
  }

  /**
   * Filters right after loading, because the model's populate() makes every new row visible.
   */
  public void populate(String extraWhere) {
    tblReserve.populate(extraWhere);
    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(), tfSize.getText());
  }

  public void clear() {
    tblReserve.clear();
  }

  /**
   * Only visible rows are checked, so an available quantity changed in a row that the filter hides
   * does not enable save.
   */
  protected void update() {
    ((PaReserveFoot)frParent.paFoot).bSave.setEnabled(false);
    for (int i = 0; i < tblReserve.getRowCount(); i++) {
      if (tblReserve.getReservation(i).getStyleLine().isAvailQtyChanged()) {
        ((PaReserveFoot)frParent.paFoot).bSave.setEnabled(true);
      }
    }
  }
}
