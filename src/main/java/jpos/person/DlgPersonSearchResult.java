/*
 * Shows a dialog that lets the user find a person by name, post code, phone or email, or shows a
 * given list of persons, and returns the button that closed it with either the chosen row's person
 * or the details typed in. The static showDialog builds the dialog, fills the fields, then either
 * loads the given ids through showPersons or runs search. search and showPersons both fill the
 * table through loadLocal or addRow, which keep rowPeridxs in step with the table rows. The button
 * handlers end in close, which fills the shared Result and disposes the window.
 */
package jpos.person;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.crypt.PersonCrypt;
import jpos.ui.DialogButton;
import jpos.ui.Fonts;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

import org.jdom.Element;

/**
 * Finds a person (customer) by name, post code, phone or email, or shows the persons given (the
 * persons already on file with the details of a new person), and lets the user pick one (OK), start
 * a new person with the details entered (New), or cancel. The persons are looked up in the store's
 * PERSON table (phone and email through the blind indexes of PersonCrypt); a given list of persons
 * is read from head office (online query "people") when online.
 */
public class DlgPersonSearchResult extends PosDialog {

    /** the button that closed the dialog */
    public enum Button {
        /**
         * NEW and CANCEL both close with row -1, so the result carries the typed details; only OK
         * carries a table row.
         */
        OK, NEW, CANCEL
    }

    /** what the dialog returns: the button, and the person picked or the details entered */
    public static class Result {
        /**
         * These defaults are what the caller gets if the window closes without close being called:
         * CANCEL, id 0 and empty strings.
         */
        private Button buttonPressed = Button.CANCEL;
        private long perIdx = 0;
        private String firstName = "";
        private String surname = "";
        private String postCode = "";
        private String email = "";
        private String phone = "";

        public Button getButtonPressed() {
            return buttonPressed;
        }

        public long getPerIdx() {
            return perIdx;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getSurname() {
            return surname;
        }

        public String getPostCode() {
            return postCode;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }
    }

    /**
     * Caps the local query through SELECT FIRST, so a broad search lists at most 200 persons.
     */
    private static final int MAX_ROWS = 200;

    private Result result = new Result();
    private boolean online;
    /**
     * Never null after construction; when non-empty, local searches are limited to this customer's
     * persons.
     */
    private String custidx;
    /**
     * Holds one id per table row, in the same order, so row n's person id is
     * rowPeridxs.elementAt(n); addRow and the clears in loadLocal and showPersons keep both in
     * step.
     */
    private Vector<Long> rowPeridxs = new Vector<Long>();

    private JPanel paMain = new JPanel(new GridBagLayout());
    private TouchTextField tfFirstName = new TouchTextField();
    private TouchTextField tfSurname = new TouchTextField();
    private TouchTextField tfPhone = new TouchTextField();
    private TouchTextField tfEmail = new TouchTextField();
    private TouchTextField tfPostCode = new TouchTextField();
    private DefaultTableModel model;
    private JTable tblPersons;
    private DialogButton bSearch = new DialogButton("");
    private DialogButton bOk = new DialogButton("");
    private DialogButton bNew = new DialogButton("");
    private DialogButton bCancel = new DialogButton("");

    private DlgPersonSearchResult(PosFrame frame, PosDialog parent, String title, boolean modal, boolean ponline,
            String pcustidx) {
        super(frame, parent, title, modal);
        online = ponline;
        custidx = StringUtils.nullToEmpty(pcustidx);
        // If building the UI fails, the error is only logged and the dialog is still returned and
        // shown.
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public static Result showDialog(PosFrame frame, PosDialog parent, String title, boolean modal, boolean online,
            String custidx) {
        return showDialog(frame, parent, title, modal, online, custidx, "", "", "", "", "", null);
    }

    public static Result showDialog(PosFrame frame, PosDialog parent, String title, boolean modal, boolean online,
            String custidx, String firstName, String surname, String phone, String email, String postCode) {
        return showDialog(frame, parent, title, modal, online, custidx, firstName, surname, phone, email, postCode, null);
    }

    /**
     * @param peridxs the persons to show (the search is not run), or null
     */
    public static Result showDialog(PosFrame frame, PosDialog parent, String title, boolean modal, boolean online,
            String custidx, String firstName, String surname, String phone, String email, String postCode,
            List<String> peridxs) {
        // Fields are set before any search, because search and hasCriteria read the text fields.
        DlgPersonSearchResult dlg = new DlgPersonSearchResult(frame, parent, title, modal, online, custidx);
        dlg.tfFirstName.setText(StringUtils.nullToEmpty(firstName));
        dlg.tfSurname.setText(StringUtils.nullToEmpty(surname));
        dlg.tfPhone.setText(StringUtils.nullToEmpty(phone));
        dlg.tfEmail.setText(StringUtils.nullToEmpty(email));
        dlg.tfPostCode.setText(StringUtils.nullToEmpty(postCode));
        // A given list takes priority: the search is not run even when details were passed in.
        if (peridxs != null && peridxs.size() > 0) {
            dlg.showPersons(peridxs);
        } else if (dlg.hasCriteria()) {
            dlg.search();
        }
        // For a modal dialog setVisible blocks until close disposes it, so result then holds the
        // user's choice.
        dlg.setVisible(true);
        return dlg.result;
    }

    private void jbInit() throws Exception {
        model = new DefaultTableModel(new Object[] { StoreParams.res.getString("First_Name"),
                StoreParams.res.getString("Surname"), StoreParams.res.getString("Post_Code"),
                StoreParams.res.getString("Phone"), StoreParams.res.getString("Email") }, 0) {
            // Rows are read only, so close can cast each cell back to the String that addRow put
            // there.
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tblPersons = new JTable(model);
        tblPersons.setFont(Fonts.PlainText);
        tblPersons.setRowHeight(28);
        tblPersons.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblPersons.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click acts like OK on the row that the first click selected.
                if (e.getClickCount() == 2) {
                    bOk.doClick();
                }
            }
        });
        PosScrollPane spPersons = new PosScrollPane(tblPersons);
        spPersons.setPreferredSize(new Dimension(700, 300));

        bSearch.setText(StoreParams.res.getString("Search"));
        bOk.setText(StoreParams.res.getString("OK"));
        bNew.setText(StoreParams.res.getString("New"));
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                search();
            }
        });
        bOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bOk_actionPerformed();
            }
        });
        bNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(Button.NEW, -1);
            }
        });
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(Button.CANCEL, -1);
            }
        });

        // addField returns the next row, so passing row - 1 puts a second field on the same row in
        // columns 2 and 3. Trace: First_Name at row 0 returns 1, Surname back at row 0, Phone at
        // row 1 returns 2, Email at row 1, Post_Code at row 2 returns 3; Search then sits at
        // column 3, row 2, the table at row 3 and the buttons at row 4.
        int row = 0;
        row = addField(row, "First_Name", tfFirstName, 0);
        row = addField(row - 1, "Surname", tfSurname, 2);
        row = addField(row, "Phone", tfPhone, 0);
        row = addField(row - 1, "Email", tfEmail, 2);
        row = addField(row, "Post_Code", tfPostCode, 0);
        paMain.add(bSearch, new GridBagConstraints(3, row - 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));
        paMain.add(spPersons, new GridBagConstraints(0, row, 4, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
        JPanel paButtons = new JPanel(new GridBagLayout());
        paButtons.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        paButtons.add(bNew, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        paButtons.add(bCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        paMain.add(paButtons, new GridBagConstraints(0, row + 1, 4, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 0, 0));
        getContentPane().add(paMain);

        // Focus order follows the screen: the fields, Search, the table, then the three buttons.
        Vector<Component> v = new Vector<Component>();
        v.add(tfFirstName);
        v.add(tfSurname);
        v.add(tfPhone);
        v.add(tfEmail);
        v.add(tfPostCode);
        v.add(bSearch);
        v.add(tblPersons);
        v.add(bOk);
        v.add(bNew);
        v.add(bCancel);
        setFocusCycleRoot(true);
        setFocusTraversalPolicy(new PosFocusTraversalPolicy(v));

        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * Each field runs search from its action event, so the search starts without pressing Search.
     */
    private int addField(int row, String key, TouchTextField field, int col) {
        LabelNormal label = new LabelNormal();
        label.setText(StoreParams.res.getString(key));
        field.setFieldWidth(200);
        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                search();
            }
        });
        paMain.add(label, new GridBagConstraints(col, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
        paMain.add(field, new GridBagConstraints(col + 1, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));
        return row + 1;
    }

    /**
     * Whitespace alone does not count as a criterion.
     */
    private boolean hasCriteria() {
        return tfFirstName.getText().trim().length() > 0 || tfSurname.getText().trim().length() > 0
                || tfPhone.getText().trim().length() > 0 || tfEmail.getText().trim().length() > 0
                || tfPostCode.getText().trim().length() > 0;
    }

    /**
     * Builds a quoted prefix pattern for a case-insensitive match: " o'brien" becomes 'O''BRIEN%',
     * with the quote doubled and a trailing wildcard.
     */
    private static String like(String text) {
        return "'" + text.trim().toUpperCase().replace("'", "''") + "%'";
    }

    /**
     * Finds the persons at the store matching the details entered.
     */
    private void search() {
        // With no criteria nothing happens; the table and its contents stay as they are.
        if (!hasCriteria()) {
            return;
        }
        setCursor(StoreParams.waitCursor);
        try {
            // Each clause is added with AND, so only active persons matching every filled field
            // are found.
            StringBuilder where = new StringBuilder("P.\"ACTIVE\" = 1");
            if (tfFirstName.getText().trim().length() > 0) {
                where.append(" AND UPPER(P.FIRSTNAME) LIKE ").append(like(tfFirstName.getText()));
            }
            if (tfSurname.getText().trim().length() > 0) {
                where.append(" AND UPPER(P.SURNAME) LIKE ").append(like(tfSurname.getText()));
            }
            if (tfPostCode.getText().trim().length() > 0) {
                where.append(" AND UPPER(P.POSTCODE) LIKE ").append(like(tfPostCode.getText()));
            }
            if (custidx.length() > 0) {
                where.append(" AND P.CUSTIDX = ").append(PosUtils.longVal(custidx));
            }
            // phone and email are encrypted: found through their blind indexes
            PersonCrypt crypt = PersonCrypt.getInstance();
            // The key is acquired only when phone or email is entered; if acquiring it fails,
            // those two criteria are dropped and the search runs on the other fields.
            if (tfPhone.getText().trim().length() > 0 || tfEmail.getText().trim().length() > 0) {
                if (!crypt.keyExists()) {
                    crypt.acquireKey(frParent, this);
                }
                if (crypt.keyExists()) {
                    where.append(crypt.getContactWhere("P", tfPhone.getText().trim(), sParams.conn));
                    where.append(crypt.getContactWhere("P", tfEmail.getText().trim(), sParams.conn));
                }
            }
            // loadLocal replaces the table contents even when nothing matches, so an empty search
            // clears old rows before the message is shown.
            loadLocal(where.toString());
            if (model.getRowCount() > 0) {
                // The first row is selected and focused so OK or a double click picks it at once.
                tblPersons.setRowSelectionInterval(0, 0);
                tblPersons.requestFocus();
            } else {
                DlgMessage.showMessage(this, StoreParams.res.getString("No_person_found"),
                        StoreParams.res.getString("Search"), 1);
            }
        } finally {
            // The finally block restores the cursor even if the search throws.
            setCursor(StoreParams.normalCursor);
        }
    }

    private void loadLocal(String where) {
        // Both lists are cleared together so that row indexes keep matching person ids.
        model.setRowCount(0);
        rowPeridxs.clear();
        PersonCrypt crypt = PersonCrypt.getInstance();
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT FIRST " + MAX_ROWS + " P.PERIDX, P.FIRSTNAME, P.SURNAME, "
                + "P.POSTCODE, P.PHONE, P.EMAIL FROM PERSON P WHERE " + where + " ORDER BY P.SURNAME, P.FIRSTNAME")) {
            while (sql.next()) {
                String phone = "";
                String email = "";
                // Phone and email are stored encrypted and shown only when the key is loaded;
                // otherwise those columns stay empty.
                if (crypt.keyExists()) {
                    // A failed decrypt is logged and the row is still added, with whatever was
                    // decrypted before the failure.
                    try {
                        phone = sql.getBytes(5) == null ? "" : crypt.decryptValue(sql.getBytes(5));
                        email = sql.getBytes(6) == null ? "" : crypt.decryptValue(sql.getBytes(6));
                    } catch (Exception e) {
                        PosUtils.logError(e);
                    }
                }
                // Columns are 1-based in select order: id, first name, surname, post code; phone
                // and email come from the decrypted bytes.
                addRow(sql.getLong(1), sql.getString(2), sql.getString(3), sql.getString(4), phone, email);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Shows the given persons: from head office when online, else from the store's persons.
     */
    private void showPersons(List<String> peridxs) {
        // Ids that parse to 0 are skipped: the list "12", "0", "34" gives 12,34. If none remain,
        // the table is left empty.
        StringBuilder list = new StringBuilder();
        for (String peridx : peridxs) {
            long idx = PosUtils.longVal(peridx);
            if (idx != 0) {
                list.append(list.length() > 0 ? "," : "").append(idx);
            }
        }
        if (list.length() == 0) {
            return;
        }
        Element root = null;
        // Head office is queried only when the dialog was opened online and the connection check
        // passes.
        if (online && SP.sParams.checkIConn()) {
            root = SP.sParams.OnlineQueryProvider.getOnlineQuery("people", list.toString()).getXML();
        }
        // A null reply falls back to the store's own records, where phone and email show only if
        // the key is already loaded, because no key is acquired here.
        if (root != null) {
            model.setRowCount(0);
            rowPeridxs.clear();
            for (Object o : root.getChildren("person")) {
                Element person = (Element) o;
                addRow(XMLUtils.getLongValue(person, "peridx"), XMLUtils.getValue(person, "firstname"),
                        XMLUtils.getValue(person, "surname"), XMLUtils.getValue(person, "postcode"),
                        XMLUtils.getValue(person, "phone"), XMLUtils.getValue(person, "email"));
            }
        } else {
            loadLocal("P.PERIDX IN (" + list + ")");
        }
        // The first row is selected but not focused; the focus stays where the dialog puts it.
        if (model.getRowCount() > 0) {
            tblPersons.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Nulls become empty strings so close always reads Strings, and the id is stored first to keep
     * rowPeridxs in step with the rows.
     */
    private void addRow(long peridx, String firstName, String surname, String postCode, String phone, String email) {
        rowPeridxs.add(peridx);
        model.addRow(new Object[] { StringUtils.nullToEmpty(firstName), StringUtils.nullToEmpty(surname),
                StringUtils.nullToEmpty(postCode), StringUtils.nullToEmpty(phone), StringUtils.nullToEmpty(email) });
    }

    private void bOk_actionPerformed() {
        // With no row selected, OK searches only when the table is empty (and search itself needs
        // criteria); with rows but none selected it does nothing.
        int row = tblPersons.getSelectedRow();
        if (row < 0) {
            if (model.getRowCount() == 0) {
                search();
            }
            return;
        }
        close(Button.OK, row);
    }

    /**
     * Closes the dialog with the person of the row, or (row -1) the details entered.
     */
    private void close(Button button, int row) {
        // A row of 0 or more copies the table values, so OK returns the person as listed; -1
        // returns the trimmed field text with id 0.
        result.buttonPressed = button;
        if (row >= 0) {
            result.perIdx = rowPeridxs.elementAt(row);
            result.firstName = (String) model.getValueAt(row, 0);
            result.surname = (String) model.getValueAt(row, 1);
            result.postCode = (String) model.getValueAt(row, 2);
            result.phone = (String) model.getValueAt(row, 3);
            result.email = (String) model.getValueAt(row, 4);
        } else {
            result.perIdx = 0;
            result.firstName = tfFirstName.getText().trim();
            result.surname = tfSurname.getText().trim();
            result.postCode = tfPostCode.getText().trim();
            result.phone = tfPhone.getText().trim();
            result.email = tfEmail.getText().trim();
        }
        // dispose ends the modal wait in showDialog, which then returns result.
        dispose();
    }

    /**
     * Only F5 is handled here, as New; other keys return false.
     */
    protected boolean myKeyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F5) {
            bNew.doClick();
            return true;
        }
        return false;
    }

    public void okDialog() {
        // OK fires only when a row is selected and no text field has focus, so while typing in a
        // field this does not pick a row.
        if (tblPersons.getSelectedRow() >= 0 && !tfFirstName.hasFocus() && !tfSurname.hasFocus() && !tfPhone.hasFocus()
                && !tfEmail.hasFocus() && !tfPostCode.hasFocus()) {
            bOk.doClick();
        }
    }

    public void cancelDialog() {
        bCancel.doClick();
    }
}
