/*
 * Shows a store's sales against its budget as three horizontal stacked bar charts: today, week- or
 * month-to-date, and average units per sale. jbInit builds the charts over datasets holding zeros.
 * populateBudget then fetches the store's budget for the current date through an online query and
 * fills the heading, the tax label and the datasets. The datasets are shared between the two
 * steps, so the charts redraw when populateBudget sets their values; populateBudget has to follow
 * construction for real figures to appear.
 */
package jpos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.ui.Colours;
import jpos.ui.Fonts;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

import org.jdom.Element;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class DlgBudget extends PosDialog {
	/**
	 * Both sizes, in pixels, serve as the panel's minimum and preferred size, so pack makes the
	 * content area at least 720 by 540.
	 */
	private int DEFAULT_WIDTH = 720;
	private int DEFAULT_HEIGHT = 540;
	private DecimalFormat dfDet;

	private GridBagLayout gridBagLayout = new GridBagLayout();
	private GridBagLayout gridBagLayoutHeading = new GridBagLayout();
	private JPanel panel = new JPanel();
	private JPanel panelHeading = new JPanel();
	private ChartPanel panelToday;
	private ChartPanel panelWTD;
	private ChartPanel panelAvgSales;
	private DefaultCategoryDataset dataToday;
	private DefaultCategoryDataset dataWTD;
	private DefaultCategoryDataset dataAvgSales;
	private JFreeChart chartToday;
	private JFreeChart chartWTD;
	private JFreeChart chartAvgSales;
	private LabelSubHeading labelHeading;
	private LabelNormal labelTax;
	private String series1;
	private String series2;
	private String series3;
	
	/**
	 * Exceptions while building are logged rather than thrown, which can leave the dialog
	 * incomplete.
	 */
	public DlgBudget( PosFrame frParent, String title, boolean modal ) {
		super( frParent, title, modal );

		try {
			this.frParent = frParent;
			jbInit();
		} catch( Exception ex ) {
			PosUtils.logError( ex );
		}
	}

	private void jbInit() throws Exception {
		series1 = SP.getRS("Store");
		series2 = SP.getRS("Budget");
		series3 = SP.getRS("Web");
		StringBuffer sDet = new StringBuffer(); 
		dfDet = new DecimalFormat( sDet.toString() );

		panel.setMinimumSize( new Dimension( DEFAULT_WIDTH, DEFAULT_HEIGHT ) );
		panel.setPreferredSize( new Dimension( DEFAULT_WIDTH, DEFAULT_HEIGHT ) );
		panel.setLayout( gridBagLayout );
		panelHeading.setLayout(gridBagLayoutHeading);
		labelHeading = new LabelSubHeading( SP.getRS( "Budget" ) );
		labelHeading.setHorizontalAlignment( SwingConstants.CENTER );
		labelTax = new LabelNormal();
		labelTax.setHorizontalAlignment(SwingConstants.CENTER);

		dataToday = new DefaultCategoryDataset();
		dataWTD = new DefaultCategoryDataset();
		dataAvgSales = new DefaultCategoryDataset();
		// Adding the series in the order store, web, budget fixes their row indices at 0, 1 and 2.
		// formatChart maps those rows to blue, green and light grey, so adding them in another
		// order would swap the colours.
		dataToday.addValue( 0, series1, "" );
		dataToday.addValue( 0, series3, "" );
		dataToday.addValue( 0, series2, "" );
		dataWTD.addValue( 0, series1, "" );
		dataWTD.addValue( 0, series3, "" );
		dataWTD.addValue( 0, series2, "" );
		dataAvgSales.addValue( 0, series1, "" );
		dataAvgSales.addValue( 0, series3, "" );
		dataAvgSales.addValue( 0, series2, "" );
		chartToday = ChartFactory.createStackedBarChart("", SP.getRS("Today"), "", dataToday,
				PlotOrientation.HORIZONTAL, false, false, false);
		// Planning period level 0 labels this chart week-to-date and any other level labels it
		// month-to-date, matching the heading choice in populateBudget.
		chartWTD = ChartFactory.createStackedBarChart("", SP.sParams.nPlanningPeriodLevel == 0 ? SP.getRS("WTD") : SP.getRS("MTD"), "", dataWTD,
				PlotOrientation.HORIZONTAL, false, false, false);
		// Only this chart is created with a legend, so a single legend covering all three charts
		// appears at the bottom of the dialog.
		chartAvgSales = ChartFactory.createStackedBarChart("", SP.getRS("Avg_Units_per_Sale"), "",
				dataAvgSales, PlotOrientation.HORIZONTAL, true, false, false);
		formatChart(chartToday);
		formatChart(chartWTD);
		formatChart(chartAvgSales);
		panelToday = new ChartPanel(chartToday);
		panelWTD = new ChartPanel(chartWTD);
		panelAvgSales = new ChartPanel(chartAvgSales);

		this.getContentPane().add(panel);
		panelHeading.add(labelHeading,      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panelHeading.add(labelTax,      new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// The heading row has zero vertical weight, so extra height goes to the three chart rows,
		// which share it equally.
		panel.add(panelHeading,         new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 1));
		panel.add(panelToday,      new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 1));
		panel.add(panelWTD,      new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 1));
		panel.add(panelAvgSales,      new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 1));
		pack();

		PosUtils.centreWindow( this );
	}

	/**
	 * Returns true only when a budget was found and the charts were filled. A missing result or a
	 * zero total budget shows an error message, and a missing budget view shows a warning. Any
	 * exception, such as an absent attribute, is logged. All three of these cases return false.
	 */
	public boolean populateBudget() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		try {
			// The query parameter is the store index and today's date joined by a comma, e.g.
			// store 5 gives "5," followed by the date as yyyy-MM-dd.
			Element storeBudget = sParams.OnlineQueryProvider.getOnlineQuery("storebudget", "" + sParams.getStoreIdx() + "," + dateFormat.format(new Date())).getXML();
			// A total budget of zero is treated the same as having no budget at all.
			if (storeBudget == null || storeBudget.getAttribute("totBudget").getDoubleValue() == 0) {
				DlgMessage.showMessage(this, StoreParams.res.getString("no_current_budget"), StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
				return false;
			} else if (!storeBudget.getAttribute("viewExists").getBooleanValue()) {
				DlgMessage.showMessage(this, StoreParams.res.getString("no_budget_view_exists"), StoreParams.res.getString("Stop"), JOptionPane.WARNING_MESSAGE);
				return false;
			} else {
				double nTodaysActual = storeBudget.getAttribute("todaysActual").getDoubleValue();
				double nTodaysBudget = storeBudget.getAttribute("todaysBudget").getDoubleValue();
				double nTodaysActualWeb = storeBudget.getAttribute("todaysActualWeb").getDoubleValue();

				double nActualToDate = storeBudget.getAttribute("actualToDate").getDoubleValue();
				double nBudgetToDate = storeBudget.getAttribute("budgetToDate").getDoubleValue();
				double nActualToDateWeb = storeBudget.getAttribute("actualToDateWeb").getDoubleValue();

				double nAvgSaleActual = storeBudget.getAttribute("avgSaleActual").getDoubleValue();
				double nAvgSaleBudget = storeBudget.getAttribute("avgSaleBudget").getDoubleValue();
				double nTotBudget = storeBudget.getAttribute("totBudget").getDoubleValue();

				labelTax.setText(storeBudget.getAttribute("excludes_tax").getBooleanValue() ? SP.getRS("excluding_tax") : SP.getRS("including_tax"));
				// The total is scaled to 0 decimals before it fills the heading pattern's single
				// placeholder.
				Object [] objs = {dfDet.format(PosUtils.scale(nTotBudget,0))};
				labelHeading.setText(
						(SP.sParams.nPlanningPeriodLevel == 0 ?
								MessageFormat.format(SP.getRS("This_Weeks_Budget_"), objs) :
									MessageFormat.format(SP.getRS("This_Months_Budget_"), objs)));

				// The money totals are scaled to 0 decimals, while the averages below use the
				// store currency's precision. The average chart has no web figure, so its web
				// value is 0.
				fillDataset(dataToday, PosUtils.scale(nTodaysActual,0), PosUtils.scale(nTodaysBudget,0), PosUtils.scale(nTodaysActualWeb,0));
				fillDataset(dataWTD, PosUtils.scale(nActualToDate,0), PosUtils.scale(nBudgetToDate,0), PosUtils.scale(nActualToDateWeb,0));
				fillDataset(dataAvgSales, PosUtils.scale(nAvgSaleActual, SP.sParams.storeCurrency.getPrecision()), PosUtils.scale(nAvgSaleBudget, SP.sParams.storeCurrency.getPrecision()),
						PosUtils.scale(0.0, SP.sParams.storeCurrency.getPrecision()));

				return true;
			}
		} catch(Exception e) {
			PosUtils.logError(e);
			return false;
		}

	}

	/**
	 * Store values go in the "" category and budget values in " ", a different category. In a
	 * stacked chart the budget is therefore drawn as its own bar beside the store bar rather than
	 * on top of it.
	 */
	private void fillDataset(DefaultCategoryDataset dataset, double series1, double series2) {
		dataset.setValue(series1, DlgBudget.this.series1, "");
		dataset.setValue(series2, DlgBudget.this.series2, " ");		
	}

	private void fillDataset(DefaultCategoryDataset dataset, double series1, double series2, double series3) {
		fillDataset(dataset, series1, series2);
		// Web values share the "" category with store values, so web sales stack onto the store
		// bar, e.g. store 300 and web 50 make one bar reaching 350 next to the budget bar.
		dataset.setValue(series3, DlgBudget.this.series3, "");
	}

	/**
	 * Gives every chart the same look: a white plot, range gridlines only, integer axis ticks,
	 * value labels on the bars, and series colours tied to the row order set up in jbInit.
	 */
	private void formatChart(JFreeChart chart) {
		chart.setBackgroundPaint( getBackground() );
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setBackgroundPaint( Colours.WHITE );
		plot.setDomainGridlinesVisible( false );
		plot.setRangeGridlinesVisible( true );
		NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
		rangeAxis.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );
		// The 15% margin beyond the largest value leaves room for the bold value labels at the
		// ends of the bars.
		rangeAxis.setUpperMargin( 0.15 );
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		renderer.setDrawBarOutline( false );
		renderer.setSeriesPaint(0, Colours.CHART_BLUE);
		renderer.setSeriesPaint(1, Colours.CHART_GREEN);
		renderer.setSeriesPaint(2, Colours.CHART_LIGHT_GREY);
		renderer.setBaseItemLabelsVisible( true );
		renderer.setBaseItemLabelGenerator( new StandardCategoryItemLabelGenerator() );
		// Bars are capped at 30% of the available space, so a chart with few bars does not fill
		// its whole panel.
		renderer.setMaximumBarWidth( 0.3 );
		renderer.setBaseItemLabelFont( Fonts.BoldText );
		CategoryAxis domainAxis = plot.getDomainAxis();
		// Category labels are rotated up by π/6, which is 30 degrees.
		domainAxis.setCategoryLabelPositions( 
				CategoryLabelPositions.createUpRotationLabelPositions( Math.PI / 6.0 ) );
	}

	@Override
	public void cancelDialog() {
		dispose();
	}

	@Override
	public void okDialog() {
		dispose();
	}

	@Override
	public boolean myKeyPressed(KeyEvent e) {
		return false;
	}
}
