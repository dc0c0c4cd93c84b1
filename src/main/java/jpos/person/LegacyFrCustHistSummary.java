/*
 * Builds a white panel with an optional rewards panel above a two-column table of period
 * descriptions and spend totals. Rows are CustSummaryItem objects added by populateSummaryData and
 * removed by reset, and each change fires fireTableDataChanged so the table redraws. The rewards
 * panel is created only when RewardsUtils.usingAp21RetailRewards is true at construction. Every
 * rewards method checks that flag again before using the panel, and returns a neutral value when
 * the flag is false.
 */
package jpos.person;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import jpos.PosDialog;
import jpos.PosScrollPane;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.rewards.LegacyRewardsProgramPanel;
import jpos.rewards.RewardsAccount;
import jpos.rewards.RewardsUtils;
import jpos.ui.Colours;

/**
 * Panel showing a customer's total spend by period and, when AP21 retail rewards are in use, the customer's
 * rewards program details.
 */
public class LegacyFrCustHistSummary extends JPanel {

    /**
     * These column indexes are shared by the model, the renderers and the width setup.
     */
    private static final int Period_COLUMN = 0;
    private static final int Total_Spend_COLUMN = 1;

    private static final String PERIOD = SP.getRS("Period");
    private static final String TOTAL = SP.getRS("Total_Spend");
    private static final int COL_COUNT = 2;
    private static final int MAX_COLUMN_WIDTH = 700;
    private static final int MIN_COLUMN_WIDTH = 130;
    private static final int PREFERRED_COLUMN_WIDTH = 250;

    private PosScrollPane scrollPaneSummary = new PosScrollPane();
    private PosDialog parentDlg;
    private SummaryTblModel summaryModel;
    private PosTable tblSummary;
    private LegacyRewardsProgramPanel rewardsPanel;

    private class SummaryTblModel extends AbstractTableModel {

        /**
         * Two spaces before the period and after the spend keep the text away from the cell edges,
         * matching the left and right alignment set in tblInit.
         */
        private static final String PAD = "  ";
        /**
         * The outer class fills and clears these rows directly.
         */
        Vector<CustSummaryItem> data = new Vector<CustSummaryItem>();

        public int getColumnCount() {
            return COL_COUNT;
        }

        public int getRowCount() {
            return data.size();
        }

        /**
         * The spend is joined as text, so the cell shows whatever getSpend returns followed by
         * padding. Any column other than 0 or 1 gives null.
         */
        public Object getValueAt(int row, int col) {
            switch (col) {
                case Period_COLUMN:
                    return PAD + data.elementAt(row).getDesc();
                case Total_Spend_COLUMN:
                    return data.elementAt(row).getSpend() + PAD;
            }
            return null;
        }

        /**
         * Any column other than Period_COLUMN gets the spend heading.
         */
        public String getColumnName(int col) {
            return col == Period_COLUMN ? PERIOD : TOTAL;
        }
    }

    public LegacyFrCustHistSummary(PosDialog parentDlg) {
        // An Exception thrown while building is logged instead of being passed to the caller.
        try {
            this.parentDlg = parentDlg;
            jbInit();
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    private void jbInit() {

        setBackground(Color.WHITE);
        setLayout(new GridBagLayout());

        summaryModel = new SummaryTblModel();
        tblSummary = new PosTable(parentDlg, summaryModel);
        tblInit();
        scrollPaneSummary.setPreferredSize(new Dimension(380, 400));
        scrollPaneSummary.setBorder(BorderFactory.createLineBorder(Colours.BLACK, 1));
        scrollPaneSummary.getViewport().add(tblSummary);

        // The rewards panel takes row 0 with no vertical weight; when it is absent, the table sits
        // alone in row 1.
        if (RewardsUtils.usingAp21RetailRewards()) {
            rewardsPanel = new LegacyRewardsProgramPanel(parentDlg);
            add(rewardsPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0.0, GridBagConstraints.NORTH,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }

        // The scroll pane takes all the spare space in both directions.
        add(scrollPaneSummary, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * The period column starts at 250 pixels and stays between 130 and 700. The spend column
     * starts at 130 and has no upper limit. Period text is left aligned and spend text is right
     * aligned, in both headers and cells.
     */
    private void tblInit() {
        tblSummary.getColumnModel().getColumn(Period_COLUMN).setHeaderRenderer(tblSummary.headerLeftRen);
        tblSummary.getColumnModel().getColumn(Total_Spend_COLUMN).setHeaderRenderer(tblSummary.headerRightRen);

        tblSummary.getTableHeader().setResizingAllowed(false);
        tblSummary.getColumnModel().getColumn(Period_COLUMN).setPreferredWidth(PREFERRED_COLUMN_WIDTH);
        tblSummary.getColumnModel().getColumn(Period_COLUMN).setMinWidth(MIN_COLUMN_WIDTH);
        tblSummary.getColumnModel().getColumn(Period_COLUMN).setMaxWidth(MAX_COLUMN_WIDTH);

        // No max width on the spend column
        tblSummary.getColumnModel().getColumn(Total_Spend_COLUMN).setPreferredWidth(130);
        tblSummary.getColumnModel().getColumn(Total_Spend_COLUMN).setMinWidth(130);

        tblSummary.renderer.setColumnFormat(Period_COLUMN, null, SwingConstants.LEFT);
        tblSummary.renderer.setColumnFormat(Total_Spend_COLUMN, null, SwingConstants.RIGHT);
        tblSummary.getTableHeader().setResizingAllowed(true);

        tblSummary.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * Remove item data, empty / reset customer rewards panel.
     */
    public void reset() {
        // rewardsPanel exists only if this check was true at construction, so the same check
        // guards every use of it.
        if (RewardsUtils.usingAp21RetailRewards()) {
            rewardsPanel.reset();
        }
        // Clearing here matters because populateSummaryData appends: calling it twice without
        // reset shows each row twice.
        summaryModel.data.removeAllElements();
        summaryModel.fireTableDataChanged();
    }

    public void populateSummaryData(Vector<CustSummaryItem> data) {
        // Rows are added in the given order after any rows already present, and one change event
        // follows the whole batch.
        for (int i = 0; i < data.size(); i++) {
            summaryModel.data.add(data.get(i));
        }
        summaryModel.fireTableDataChanged();
    }

    /**
     * Show the customer's rewards data when AP21 retail rewards are in use. Otherwise ignore.
     */
    public void populateRewards(long peridx, RewardsAccount customerRewardsProgram) {
        if (RewardsUtils.usingAp21RetailRewards()) {
            rewardsPanel.populateRewards(peridx, customerRewardsProgram);
        }
    }

    /**
     * Complete signup based on previous selection, if required.
     * Returns false if signup failed, true otherwise.
     */
    public boolean completeRequestedRewardsSignup(long peridx) {
        // Returns true when rewards are off or no signup was requested, so only a failed signup
        // gives false.
        if (RewardsUtils.usingAp21RetailRewards() && rewardsPanel.isSignupRequested()) {
            return rewardsPanel.completeRequestedSignup(peridx);
        }
        return true;
    }

    /**
     * Is rewards signup requested?
     */
    public boolean isRewardsSignupRequested() {
        // Returns false when rewards are off, without touching rewardsPanel.
        return RewardsUtils.usingAp21RetailRewards() && rewardsPanel.isSignupRequested();
    }

    /**
     * Sign up if required. Returns false if rewards are not in use or the signup fails.
     */
    public boolean rewardsSignUpIfRequired() {
        return RewardsUtils.usingAp21RetailRewards() && rewardsPanel.signUpIfRequired();
    }
}
