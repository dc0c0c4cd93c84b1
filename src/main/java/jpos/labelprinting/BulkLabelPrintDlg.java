/*
 * Provides a modal dialog for printing labels in bulk. The user chooses a label format and a price
 * basis, which is a markdown's start or end, a custom date, or the current time. The user also
 * builds style and colour criteria in a selection table and sets a quantity per unit, plus an
 * over-print percentage at stock unit level. Print validates every field through border verifiers,
 * resolves the price date, and runs the bulk label report with a WHERE clause built from the table
 * and the chosen markdown. After the user confirms the counted total, a SwingWorker writes the
 * labels to file and drives the progress panel. Combo listeners keep the dependent controls in
 * step.
 */
package jpos.labelprinting;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import jpos.DlgMessage;
import jpos.PosComboBox;
import jpos.PosDateField;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.SearchProvider;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.basscom.cache.Cacher;
import jpos.basscom.components.ToServ;
import jpos.basscom.swing.BJTableSel;
import jpos.basscom.swing.BJTextField;
import jpos.searchfields.SearchButton;
import jpos.searchfields.SearchPanel;
import jpos.ui.BorderVerifier;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.ProgressPanel;
import jpos.ui.TouchTextField;
import jpos.ui.UIConstants;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Implements ILabelDialog so a caller can show the dialog and, once it closes, ask
 * getNextDialogType which label dialog to open next.
 */
public class BulkLabelPrintDlg extends PosDialog implements ILabelDialog {



    /**
     * Stays NONE unless the single-label button is pressed, which sets SINGLE just before
     * disposing.
     */
    private LabelDialogType nextDialog = LabelDialogType.NONE;      //next dialog to open when this one closes

    /**
     * The search provider connection, shared by the markdown search field and the selection table;
     * both are wired to it in initialiseScreen.
     */
    private ToServ toserv = null;
    /**
     * One cache instance, shared by the markdown search field and the selection table.
     */
    private Cacher cacher;
    /**
     * Built once in initialiseScreen; configurePriceByExtraFields reapplies it to the markdown
     * field, appending an end-date filter for MARKDOWN_END.
     */
    private String baseMarkdownWhere;
    private ProgressPanel progressPanel = new ProgressPanel(true);  //for verbose output and feedback

    private LabelSubHeading labelHeading;
    private LabelNormal labelPriceDate;
    private LabelNormal labelFormat;
    private LabelNormal labelPriceBy;
    private LabelNormal labelMarkdown;
    private LabelNormal labelQty;
    private LabelNormal labelExtra;

    private PosComboBox<LabelFormat> cmbFormat = new PosComboBox<LabelFormat>(new LabelFormats());      //list of format options
    private PosComboBox<LabelEnums.PriceBy> cmbPriceBy = new PosComboBox<LabelEnums.PriceBy>(LabelEnums.PriceBy.values());    //list of price by options
    /**
     * Starts empty and is refilled by populatePrintLevels from the selected format's print levels
     * whenever the format changes.
     */
    private PosComboBox<LabelEnums.PrintLevel> cmbPrintLevel = new PosComboBox<LabelEnums.PrintLevel>();
    private PosScrollPane scrlSelection = new PosScrollPane();  //scroller for bulk selection grid
    private BJTableSel selectionsTable = new BJTableSel(0);     //Bass table for building SKU selection criteria
    /**
     * Never shown; it exists only to be handed to the selection table as its search field.
     */
    private BJTextField searchField = new BJTextField();
    private BJTextField markdownSearchField = new BJTextField();
    private PosDateField priceDate;
    private TouchTextField quantityField;
    private TouchTextField extraField;

    
    /**
     * Each verifier checks one field. The markdown, date and extra verifiers only enforce their
     * rule when the matching combo option is selected, and verifyAll runs all four together.
     */
    private BorderVerifier verifierMarkdown;
    private BorderVerifier verifierDate;
    private BorderVerifier verifierQty;
    private BorderVerifier verifierExtra;

    private DialogButton singleButton;
    private DialogButton printButton;
    private DialogButton closeButton;



    /**
     * Builds the dialog with the localised bulk title and passes true to PosDialog.
     */
    public BulkLabelPrintDlg(PosFrame parent) {
        super(parent, StoreParams.res.getString("Label_Print_Bulk"), true);

        try {

            // Any exception while building the screen is only logged; pack and centring are then
            // skipped because they follow in the same try block.
            initialiseScreen();
            pack();
            PosUtils.centreWindow(this);
        }
        catch (Exception e) {
            PosUtils.logError(e);
        }
    }



    private void initialiseScreen() {

        //Panels
        JPanel panelMain = new JPanel(new GridBagLayout());
        JPanel panelContent = new JPanel(new GridBagLayout());      //panel for all dialog content
        JPanel panelQty = new JPanel(new GridBagLayout());          //subpanel for qty fields and labels to appear under grid
        JPanel panelPriceByExtra = new JPanel(new GridBagLayout()); //subpanel for to display dynamic controls related to "price by" selection
        JPanel panelExtra = new JPanel(new GridBagLayout());        //subpanel for extra fields and labels to appear under grid
        JPanel panelFooter = new JPanel(new GridBagLayout());       //panel for buttons and progress panel



        //Fields / Labels

        //Title label
        labelHeading = new LabelSubHeading(getTitle());

        labelPriceDate = new LabelNormal(SP.getRS("Label_Print_Price_Date"));
        labelPriceDate.setVisible(false);
        labelPriceBy = new LabelNormal(SP.getRS("Label_Print_Bulk_Price_By"));
        labelFormat = new LabelNormal(SP.getRS("Label_Print_Format"));
        labelQty = new LabelNormal(SP.getRS("Label_Printing_Quantity"));
        labelExtra = new LabelNormal(SP.getRS("Label_Print_Bulk_Over_Print"));
        labelMarkdown = new LabelNormal(SP.getRS("Label_Print_Bulk_Markdown"));


        //Set default format
        if (cmbFormat.getItemCount() > 0) {
            // The format is selected before its listener is attached, so populatePrintLevels
            // doesn't run here, before verifierExtra exists.
            cmbFormat.setSelectedIndex(0);
        }

        //Hide the "Format" label and combo if only one format is available
        if (cmbFormat.getItemCount() <= 1) {
            // With zero formats there is no selected format, and populatePrintLevels then falls
            // back to a single SKU print level.
            labelFormat.setVisible(false);
            cmbFormat.setVisible(false);
        }

        cmbFormat.setFieldWidth(140);
        cmbFormat.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                // Changing the format rebuilds the print level list, which in turn refreshes the
                // over-print field.
                populatePrintLevels();
            }
        });


        //Set default price by
        cmbPriceBy.setSelectedItem(LabelEnums.PriceBy.MARKDOWN_START);
        cmbPriceBy.setFieldWidth(140);
        cmbPriceBy.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                // Switches between the date and markdown pickers, clearing the markdown and
                // resetting the date each time.
                configurePriceByExtraFields((LabelEnums.PriceBy)cmbPriceBy.getSelectedItem());
            }
        });

        //Print level
        cmbPrintLevel.setFieldWidth(140);
        cmbPrintLevel.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                // Shows or hides the over-print field to match the chosen print level.
                controlExtraFieldDisplay();
            }
        });

        //Price date
        priceDate = new PosDateField(this);
        priceDate.setFieldWidth(100);
        SearchPanel priceDateSearchPanel = new SearchPanel(priceDate, SearchButton.SearchIcon.CALENDAR);
        // Defaults to the current time; the field stays hidden unless the price basis is CUSTOM.
        priceDate.setValue(new Timestamp(new Date().getTime()));
        priceDate.setVisible(false);


        //Quantity field - must be a numeric field
        quantityField = new TouchTextField("");
        quantityField.setFieldWidth(100);
        // The integer-only document is installed before the default text is set, because text set
        // earlier would belong to the replaced document.
        quantityField.setDocument(PosUtils.createIntegerValidationDocument(false));
        quantityField.setHorizontalAlignment(SwingConstants.RIGHT);
        quantityField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent fe) {
                quantityField.selectAll();
            }
        });

        // Default of one label per unit, inside the 1 to 100 range that verifierQty accepts.
        quantityField.setText("1");

        //Over Print field - must be a numeric field
        extraField = new TouchTextField("");
        extraField.setFieldWidth(100);
        // Accepts integers only; verifierExtra bounds the value to 0 through 100 when it applies.
        extraField.setDocument(PosUtils.createIntegerValidationDocument(false));
        extraField.setHorizontalAlignment(SwingConstants.RIGHT);
        extraField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent fe) {
                extraField.selectAll();
            }
        });



        //Select by field (markdown/pick cases)
        toserv = new ToServ(sParams.conn);
        toserv.setSearchProvider(new SearchProvider(sParams));
        cacher = new Cacher(1, sParams.conn);

        //Applicable markdown where clause which will have sub-option filters appended
        StringBuilder sb = new StringBuilder ();
        // Markdown filter: rows for this store, still before 30 days past the end date (or the
        // start date when there is no end), and linked to the store's price scheme through
        // RET_MKD_NEGSELLS. For example, a markdown whose EFF_DATE_TO is ten days ago still
        // qualifies, and one forty days past does not.
        sb.append("STORE1.WIDX = "); sb.append(sParams.getStoreIdx());
        sb.append(" AND SYSDATE < COALESCE(M.EFF_DATE_TO, M.EFF_DATE_FROM) + 30");
        sb.append(" AND EXISTS (SELECT 1 FROM RET_MKD_NEGSELLS WHERE MKDIDX = M.MKDIDX AND PRSCIDX = STORE1.PRICESCHEME)");
        baseMarkdownWhere = sb.toString();

        // The extra table list names WHSE as STORE1, which is the alias that the base where clause
        // refers to.
        markdownSearchField.setCache(cacher, toserv, 3, "", "WHSE STORE1", baseMarkdownWhere);
        // Keeps edit messages from this field away from the parent dialog.
        markdownSearchField.setEditMsgToParent(false);     //Suppress edit messages to the parent
        markdownSearchField.setShowSearchForOneResult(true);
        markdownSearchField.setFieldWidth(100);
        SearchPanel markdownSearchPanel = new SearchPanel(markdownSearchField);

        //Selection criteria table for building where CLAUSE
        scrlSelection.getViewport().add(selectionsTable, null);
        selectionsTable.setEditMsgToParent(false);
        selectionsTable.setToServ(toserv);
        selectionsTable.setConnection(sParams.conn);
        selectionsTable.setSearchField(searchField);
        searchField.setVisible(false);
        selectionsTable.setCacher(cacher);
        selectionsTable.setUsingLongName(true);
        // Style lookups keep only styles whose USAGE has bit 32 set, minus the store's default-SKU
        // exclusion; colour lookups keep rows whose TUNIDX is null.
        selectionsTable.addCache(775, "STYLE", "", "STYLEIDX", "", "BITAND(S.USAGE,32)=32 " + SP.sParams.sExcludeDefSkusWhere);
        selectionsTable.addCache(681, "C", "", "COLOURIDX", "", "C.TUNIDX IS NULL");

        //Populate rows based on configured label print groups
        String[] refParamGrps = StringUtils.nullToEmpty(SystemSettings.getInstance().getText(SystemSettings.SystemSetting.LABEL_PRINTING)).split(",");

        //Add a style or colour reference group row for each configured group found in REFTBL
        try (PreparedStatement stmt = sParams.conn.prepareStatement("SELECT R.RG_ORD, R.TBLIDX FROM REFTBL R WHERE R.TBLIDX IN (99,21) AND R.RGIDX = ? ORDER BY R.TBLIDX DESC")) {

            for (String rgIdxString : refParamGrps) {

                long rgIdx = PosUtils.longVal(rgIdxString);

                // Only entries that PosUtils.longVal parses to a positive id are looked up.
                if (rgIdx > 0) {
                    stmt.setLong(1, rgIdx);
                    try (ResultSet result = stmt.executeQuery()) {
                        if (result.next()) {
                            if (result.getInt("TBLIDX") == 99) {
                                // The column name is REF followed by the group order; for example,
                                // RG_ORD 3 gives REF3.
                                selectionsTable.addRefGrp(rgIdx, "STYLE", "Style", "REF" + result.getString("RG_ORD"), result.getInt("TBLIDX"), sParams.getStoreIdx());
                            }
                            else if (result.getInt("TBLIDX") == 21) {
                                selectionsTable.addRefGrp(rgIdx, "C", "Colour", "REF" + result.getString("RG_ORD"), result.getInt("TBLIDX"), sParams.getStoreIdx());
                            }
                        }
                    }
                }
            }

        }
        catch (SQLException e) {
            // A SQL failure is logged and ends the loop; rows already added stay in the table.
            PosUtils.logError(e);
        }

        selectionsTable.setRowSelectionInterval(0, 0);              //select first row

        // The height fits up to five rows plus one extra row height and two pixels. Three rows
        // give 4 row heights + 2; eight rows are capped at 6 row heights + 2.
        scrlSelection.setPreferredSize(new Dimension(650, (UIConstants.TABLE_ROW_HEIGHT * (Math.min(selectionsTable.getRowCount(), 5) + 1) + 2)));
        // Only the value columns stay visible; range and null-handling columns are hidden.
        selectionsTable.hideColumn(BJTableSel.TableColumn.FROM);
        selectionsTable.hideColumn(BJTableSel.TableColumn.TO);
        selectionsTable.hideColumn(BJTableSel.TableColumn.NULLS);


        //Verifiers
        verifierDate = new BorderVerifier(priceDate) {
            @Override
            public boolean isValid(JComponent comp) {
                // The date is only checked under the CUSTOM price basis, the only case where print
                // reads it from the field.
                if (cmbPriceBy.getSelectedItem() == LabelEnums.PriceBy.CUSTOM) {
                    return super.isValid(comp);
                }
                //If cmb selected is not Custom, then price date is not relevant
                return true;
            }
        };

        verifierQty = new BorderVerifier(quantityField) {
            @Override
            public boolean isValid(JComponent comp) {
                long qty = PosUtils.longVal(((JTextField) comp).getText());
                // Accepts 1 through 100, so "0", an empty field and "150" all fail; verifyAll then
                // picks the message by testing whether the value is over 100.
                return qty > 0 && qty <= 100;
            }
        };

        verifierMarkdown = new BorderVerifier(markdownSearchField) {
            @Override
            public boolean isValid(JComponent comp) {
                if ((cmbPriceBy.getSelectedItem() == LabelEnums.PriceBy.MARKDOWN_START) || (cmbPriceBy.getSelectedItem() == LabelEnums.PriceBy.MARKDOWN_END)) {
                    // Under either markdown basis, a markdown must be picked, which means the
                    // field's index is positive.
                    return ((BJTextField) comp).getidx() > 0;
                }
                //If cmb selected is not a markdown, then field not relevant
                return true;
            }
        };

        verifierExtra = new BorderVerifier(extraField) {
            @Override
            public boolean isValid(JComponent comp) {
                // Only at stock unit level is the over-print percentage used, and it must fall
                // between 0 and 100 inclusive.
                if (cmbPrintLevel.getSelectedItem() == LabelEnums.PrintLevel.STOCK_UNIT) {
                    long percent = PosUtils.longVal(((JTextField) comp).getText());
                    return percent >= 0 && percent <= 100;
                }
                //If level is NOT stock unit xtra isn't used
                return true;
            }
        };


        //Buttons
        singleButton = new DialogButton("");
        singleButton.setText(StoreParams.res.getString("Label_Print_Single_Button"));
        singleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // nextDialog is set before cancelDialog disposes the dialog, so a caller reading
                // getNextDialogType afterwards sees SINGLE.
                nextDialog = LabelDialogType.SINGLE;
                cancelDialog();
            }
        });

        printButton = new DialogButton("");
        printButton.setText(StoreParams.res.getString("Alt+P_Print"));
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                print();
            }
        });

        closeButton = new DialogButton("");
        closeButton.setText(StoreParams.res.getString("Close"));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Closes without changing nextDialog.
                cancelDialog();
            }
        });


        //Add remaining components

        //Main Panel contains the content panel, and below it, the footer panel
        panelMain.add(panelContent, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 20, 0, 20), 0, 0));
        panelMain.add(panelFooter, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 10, 20), 0, 0));
        getContentPane().add(panelMain);


        panelContent.add(labelHeading, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
        // The single-label button sits in column 4, to the right of the heading, which spans
        // columns 0 through 3.
        panelContent.add(singleButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));

        panelContent.add(new JSeparator(), new GridBagConstraints(0, 1, 5, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        panelContent.add(labelFormat, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
        panelContent.add(cmbFormat, new GridBagConstraints(1, 2, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        panelContent.add(labelPriceBy, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
        panelContent.add(cmbPriceBy, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));

        // This empty label carries the horizontal weight for row 3, pushing the price-basis
        // subpanel to the right edge.
        panelContent.add(new JLabel(), new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));

        // The date controls and the markdown controls share the same grid cells;
        // configurePriceByExtraFields keeps at most one pair visible, and neither pair shows for
        // the default basis.
        panelPriceByExtra.add(labelPriceDate, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelPriceByExtra.add(priceDateSearchPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        panelPriceByExtra.add(labelMarkdown, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelPriceByExtra.add(markdownSearchPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        panelContent.add(panelPriceByExtra, new GridBagConstraints(3, 3, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 20, 0, 0), 0, 0));

        // The hidden search field shares grid row 4 with the selection grid, so it takes no
        // visible space.
        panelContent.add(searchField, new GridBagConstraints(0, 4, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
        panelContent.add(scrlSelection, new GridBagConstraints(0, 4, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
        panelContent.add(labelQty, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 0, 0, 0), 0, 0));
        panelQty.add(quantityField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelQty.add(cmbPrintLevel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        panelContent.add(panelQty, new GridBagConstraints(1, 5, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 10, 0, 0), 0, 0));
        // Grid row 5 here is relative to panelExtra only, and its only row holds the label and the
        // field.
        panelExtra.add(labelExtra, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelExtra.add(extraField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        panelContent.add(panelExtra, new GridBagConstraints(3, 5, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 20, 0, 0), 0, 0));

        panelFooter.add(printButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 5), 0, 0));
        panelFooter.add(closeButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));


        //Add nice line for sprucing up the look!
        panelContent.add(new JSeparator(), new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
        // The progress panel spans both button columns, below the buttons.
        panelFooter.add(progressPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));


        //Configure form with defaults
        configurePriceByExtraFields((LabelEnums.PriceBy)cmbPriceBy.getSelectedItem());
        populatePrintLevels();


        //Explicit tab order, independent of the grid layout order
        setFocusCycleRoot(true);

        Vector<Component> tabOrder = new Vector<Component>();
        tabOrder.add(cmbFormat);
        tabOrder.add(cmbPriceBy);
        tabOrder.add(markdownSearchField);
        tabOrder.add(priceDate);
        tabOrder.add(selectionsTable);
        tabOrder.add(quantityField);
        tabOrder.add(cmbPrintLevel);
        tabOrder.add(extraField);
        tabOrder.add(printButton);
        tabOrder.add(closeButton);
        // The progress panel's abort button is included so it can be reached from the keyboard
        // while a write runs.
        tabOrder.add(progressPanel.getAbortButton());
        tabOrder.add(singleButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);
    }



    /**
     * Determines which of the "extra" fields for controlling "price by" options need to be displayed
     * @param priceBy the selected price by option
     */
    private void configurePriceByExtraFields(LabelEnums.PriceBy priceBy) {

        switch (priceBy) {
            case MARKDOWN_START:
            case MARKDOWN_END:
                labelPriceDate.setVisible(false);
                priceDate.setVisible(false);
                labelMarkdown.setVisible(true);
                markdownSearchField.setVisible(true);
                // For MARKDOWN_END the search is narrowed to markdowns that have an end date.
                markdownSearchField.setWhere(baseMarkdownWhere + (priceBy == LabelEnums.PriceBy.MARKDOWN_END ? " AND M.EFF_DATE_TO IS NOT NULL" : ""));
                break;
            case CUSTOM:
                labelPriceDate.setVisible(true);
                priceDate.setVisible(true);
                labelMarkdown.setVisible(false);
                markdownSearchField.setVisible(false);
                break;
            default:
                labelPriceDate.setVisible(false);
                priceDate.setVisible(false);
                labelMarkdown.setVisible(false);
                markdownSearchField.setVisible(false);
                break;
        }

        // Runs on every price-basis change, and also from the constructor. A markdown chosen under
        // MARKDOWN_START has to be picked again after switching to MARKDOWN_END, and the date
        // returns to now.
        markdownSearchField.clear();
        verifierMarkdown.resetBorder();

        priceDate.setValue(new Timestamp(new Date().getTime()));
        verifierDate.resetBorder();


    }



    /**
     * Executes the report into a new vector of printer labels.
     *
     * @param format            The selected format
     * @param qtyPerUnit        The quantity printed per level unit (ie. 2 per sku, or 5 per colour or 1 per style)
     * @param extraFactor       The percentage (as a factor) extra to add to each stock unit
     * @param priceDate         The selected price date
     * @return a vector of report output objects.
     * @throws PrinterLabelFactory.ReportException  If the report can't be executed
     */
    private Vector<PrinterLabel> executeReport(LabelFormat format, int qtyPerUnit, float extraFactor, Timestamp priceDate) throws PrinterLabelFactory.ReportException {

        //generate and extract where clause
        selectionsTable.extract(0);
        // Calling extract first makes the table produce its where clause; a null result becomes an
        // empty string.
        String sqlWhere = StringUtils.nullToEmpty(selectionsTable.getWhere());

        Long mkdIdx = markdownSearchField.getidx();
        // Only a picked markdown narrows the SKUs. For markdown 42 at store 7 this appends
        // "P.SKUIDX IN (SELECT COLUMN_VALUE FROM TABLE(MarkDown.GetAffectedSkuIdxs(42, 7)))",
        // prefixed with " AND " when the table produced criteria.
        if (mkdIdx > 0) {
            sqlWhere +=  (!StringUtils.isNullOrEmpty(sqlWhere) ? " AND " : "") + "P.SKUIDX IN (SELECT COLUMN_VALUE FROM TABLE(MarkDown.GetAffectedSkuIdxs(" + mkdIdx + ", " + sParams.getStoreIdx() + ")))";
        }

        //Default to SKU level when no print level is selected
        LabelEnums.PrintLevel level = (cmbPrintLevel.getSelectedItem() != null ? (LabelEnums.PrintLevel)cmbPrintLevel.getSelectedItem() : LabelEnums.PrintLevel.SKU);

        // The current user's member index is passed along with the format, date, quantity, level,
        // factor and where clause.
        return PrinterLabelFactory.executeBulkLabelReport(format, priceDate, qtyPerUnit, level, extraFactor, sqlWhere, frParent.getUser().getMemidx());
    }



    /**
     * Writes the labels to file in a background task, updating the progress panel
     */
    private void writeToDisk(final Vector<PrinterLabel> labels, final long labelCount) {

        // All three buttons are disabled for the length of the write, so no second print, close or
        // switch can start; done re-enables them.
        printButton.setEnabled(false);
        closeButton.setEnabled(false);
        singleButton.setEnabled(false);

        progressPanel.executeTask(new SwingWorker<Long, Void>() {

            // Counts only labels flagged as counted, the same way print computed labelCount, so
            // progress reaches 100 once every counted label is written.
            private LabelCount printCount = new LabelCount();
            private boolean showErrorMsg = false;
            private Exception exception = null;

            @Override
            public Long doInBackground() {

                setProgress(0);

                for (PrinterLabel label : labels) {
                    // Cancellation is checked between labels, so a label already being written
                    // always finishes.
                    if (isCancelled()){
                        break;
                    }
                    try {
                        // A false return stops the loop and flags a user message, while an
                        // exception stops it and is only logged; labels written before the failure
                        // stay written.
                        if (!label.writeLabelToFile()) {
                            showErrorMsg = true;
                            break;
                        }
                    }
                    catch (Exception e) {
                        exception = e;
                        break;
                    }

                    //only counted labels contribute to the total
                    if (label.isCounted()) {
                        printCount.addToCount(label.getPrintQuantity());
                    }

                    //Update the progress based on labels in queue
                    setProgress((int) (((double) printCount.getCount() / labelCount) * 100));
                }

                return printCount.getCount();

            }

            @Override
            public void done() {

                boolean success = true;
                // A run counts as unsuccessful after an exception, a failed write or a cancel;
                // only the failed write shows an error dialog.
                if (exception != null || showErrorMsg || isCancelled()) {
                    success = false;

                    if (exception != null) {
                        PosUtils.logError(exception);
                    }
                    if (showErrorMsg) {
                        DlgMessage.showMessage(BulkLabelPrintDlg.this, SP.getRS("Label_Print_Failed_to_Print"), SP.getRS("Error"), 0);
                    }
                }
                progressPanel.markAsFinished(success);

                StringBuilder printedMessage = new StringBuilder();
                // The singular message is used for exactly one label and the plural for more. A
                // partial run that failed still reports how many labels went out, and nothing is
                // shown for zero.
                if (printCount.getCount() == 1) {
                    printedMessage.append(MessageFormat.format(StoreParams.res.getString("Label_Print_X_label_sent_to_printer"), printCount.getCount()));
                }
                else if (printCount.getCount() > 0) {
                    printedMessage.append(MessageFormat.format(StoreParams.res.getString("Label_Print_X_labels_sent_to_printer"), printCount.getCount()));
                }

                if (printedMessage.length() > 0) {
                    DlgMessage.showMessage(BulkLabelPrintDlg.this, printedMessage.toString(), BulkLabelPrintDlg.this.getTitle(), 1);
                }

                printButton.setEnabled(true);
                closeButton.setEnabled(true);
                singleButton.setEnabled(true);
            }
        });

    }


    /**
     * Validates the form, builds the labels and sends them to the printer
     */
    private void print() {

        // Clears any previous run's progress before validating.
        progressPanel.reset();
        if (!verifyAll()) {
            return;
        }

        //generate price date first
        Timestamp date = null;      //this is the date passed to label creation class/

        switch ((LabelEnums.PriceBy)cmbPriceBy.getSelectedItem()) {
            case MARKDOWN_START:
            case MARKDOWN_END:
                // The markdown is fetched through the online query provider. MARKDOWN_START reads
                // its date_from attribute and MARKDOWN_END its date_after attribute, and the value
                // is parsed through the price date field's formatter into a Timestamp.
                Element markdown = sParams.OnlineQueryProvider.getOnlineQuery("markdown", markdownSearchField.getidxStr()).getXML();
                if (markdown != null) {
                    Attribute dateAttr = markdown.getAttribute((cmbPriceBy.getSelectedItem() == LabelEnums.PriceBy.MARKDOWN_START ? "date_from" : "date_after"));
                    if (dateAttr != null) {
                        priceDate.getDateFormatter().setTimestampInternal(dateAttr.getValue());
                        date = priceDate.getDateFormatter().getTimestamp();
                    }
                }
                // A missing markdown or attribute shows the markdown error and stops.
                if (date == null) {
                    DlgMessage.showMessage(this, SP.getRS("Label_Print_Bulk_Error_Markdown"), SP.getRS("Error"), 0);
                    return;
                }
                break;
            case CUSTOM:
                date = priceDate.getValue();
                break;
            default:
                // Any other price basis prices at the current moment.
                date = new Timestamp(new Date().getTime());
                break;
        }

        // Reached with null only when CUSTOM is chosen and the date field holds no value.
        if (date == null) {
            DlgMessage.showMessage(this, SP.getRS("Label_Print_Bulk_Error_Date"), SP.getRS("Error"), 0);
            return;
        }

        //create report and return vector of printer labels
        int qty = PosUtils.intVal(quantityField.getText());

        //Extra percentage is only for use when printing at stock unit level, not used otherwise.
        float extraPercent = (cmbPrintLevel.getSelectedItem() == LabelEnums.PrintLevel.STOCK_UNIT ? ((float) PosUtils.longVal(extraField.getText()) / 100) : 0);

        Vector<PrinterLabel> labels;
        try {
            labels = executeReport((LabelFormat)cmbFormat.getSelectedItem(), qty, 1.0f + extraPercent, date);
        }
        catch (PrinterLabelFactory.ReportException e) {
            // The underlying cause, when present, is logged, and the exception's own message is
            // shown to the user.
            if (e.getCause() != null) {
                PosUtils.logError(e.getCause());
            }
            DlgMessage.showMessage(this, e.getMessage(), SP.getRS("Error"), 0);
            return;
        }


        // Sums print quantities over counted labels only; a total of zero means nothing would
        // print, so the user is told and no write starts.
        LabelCount labelCount = new LabelCount(labels);
        if (labelCount.getCount() == 0) {
            DlgMessage.showMessage(this, SP.getRS("Label_Print_Bulk_No_Labels", getTitle()));
            return;
        }

        //ask if they want them all printed
        if (DlgMessage.showMessage(this, SP.getRS("Label_Print_Bulk_Confirm", labelCount.getCount()), SP.getRS("Confirm"), 0, 3) != 0) {
            return;
        }


        //write to file
        writeToDisk(labels, labelCount.getCount());


    }



    /**
     * Verify entire form. Returns false and displays appropriate error if not valid.
     *
     * @return true if all verifications are ok
     */
    private boolean verifyAll() {

        // All four verifiers run without stopping early, so every invalid field gets its border
        // and every message is collected, one per line. For example, a missing date plus a
        // quantity of 150 gives two lines.
        boolean valid = true;
        StringBuilder error = new StringBuilder();

        if (!verifierDate.verify()) {
            error.append(SP.getRS("Label_Print_Bulk_Enter_Date"));
            valid = false;
        }

        if (!verifierMarkdown.verify()) {
            if (!valid) {
                error.append('\n');
            }
            error.append(SP.getRS("Label_Print_Bulk_Enter_Markdown"));
            valid = false;
        }

        if (!verifierQty.verify()) {
            if (!valid) {
                error.append('\n');
            }
            // Over 100 gets the maximum message; zero, negative or empty input gets the
            // enter-quantity message.
            if (PosUtils.longVal(quantityField.getText()) > 100) {
                error.append(SP.getRS("Label_Print_Max_Quantity"));
            }
            else {
                error.append(SP.getRS("Label_Print_Enter_Quantity"));
            }
            valid = false;
        }

        if (!verifierExtra.verify()) {
            if (!valid) {
                error.append('\n');
            }
            error.append(SP.getRS("Label_Print_Bulk_Invalid_Percent"));
            valid = false;
        }

        if (!valid) {
            DlgMessage.showMessage(this, error.toString(), SP.getRS("Error"), 0);
        }

        return valid;

    }



    //Implement ILabelDialog interface

    @Override
    public void cancelDialog() {

        // The running task is cancelled before disposing, so a write in progress stops at its next
        // label check.
        progressPanel.cancelTask();
        dispose();
    }

    @Override
    public void okDialog() {
    }



    /**
     * Handle alt+p bulk print shortcut
     *
     * @param e key event that occurred
     * @return true if event was consumed
     */
    @Override
    protected boolean myKeyPressed(KeyEvent e) {

        // Alt+P only clicks print while the button is enabled, so it does nothing during a write.
        // Returning false lets other handlers see the key.
        if (e.getKeyCode() == KeyEvent.VK_P && e.isAltDown()) {
            if (printButton.isEnabled()) {
                printButton.doClick();
                return true;
            }
        }

        return false;

    }





    /**
     * For counting up total of labels involved, but don't count labels that are not flagged as counted
     */
    private static class LabelCount {

        long count = 0;

        private LabelCount() {}

        private LabelCount(Vector<PrinterLabel> labels) {
            for (PrinterLabel label : labels) {
                if (label.isCounted()) {
                    addToCount(label.getPrintQuantity());
                }
            }
        }

        private void addToCount(long count) {
            this.count += count;
        }

        private long getCount() {
            return count;
        }
    }



    /**
     * Rebuilds the level list from the selected format. The SKU fallback guarantees at least one
     * entry, which makes setSelectedIndex(0) valid, and the over-print field is then refreshed for
     * the new selection.
     */
    private void populatePrintLevels() {

        cmbPrintLevel.removeAllItems();
        if (cmbFormat.getSelectedItem() != null) {

            LabelFormat format = (LabelFormat)cmbFormat.getSelectedItem();

            for (LabelEnums.PrintLevel level : format.getPrintLevels()) {
                cmbPrintLevel.addItem(level);
            }
        }

        //If no items are populated at all, add SKU entry
        if (cmbPrintLevel.getItemCount() == 0) {
            cmbPrintLevel.addItem(LabelEnums.PrintLevel.SKU);
        }

        //set to top entry
        cmbPrintLevel.setSelectedIndex(0);

        controlExtraFieldDisplay();
    }



    /**
     * If user selects STOCK UNIT as the print level, the over print feature is shown.
     * Option must be hidden at all other print levels
     */
    private void controlExtraFieldDisplay() {

        // Leaving stock unit level hides the over-print field, clears its text and resets its
        // border, so it is empty when it appears again and no stale error border remains.
        if (cmbPrintLevel.getSelectedItem() != null) {

            LabelEnums.PrintLevel level = (LabelEnums.PrintLevel) cmbPrintLevel.getSelectedItem();

            if (level == LabelEnums.PrintLevel.STOCK_UNIT) {
                labelExtra.setVisible(true);
                extraField.setVisible(true);
            }

            else {
                labelExtra.setVisible(false);
                extraField.setText("");
                extraField.setVisible(false);
                verifierExtra.resetBorder();
            }
        }
    }


    @Override
    public LabelDialogType getNextDialogType() {
        // The value is read by the caller once the dialog has closed.
        return nextDialog;
    }

    @Override
    public void showDialog() {
        setVisible(true);
    }
}
