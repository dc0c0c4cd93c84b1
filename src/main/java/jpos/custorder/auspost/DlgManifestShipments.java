/*
 * Shows a modal dialog listing shipments not yet manifested, and sends the chosen ones to the
 * carrier through the online query provider, one request per carrier group. For each group it
 * serializes the group to JSON and reads back a manifest ID and a base64 PDF. It writes the PDF to
 * the delivery label directory, sends it to the printer provider, and marks each shipment of the
 * group as manifested in AUSPOST_MANIFEST. The OK button and both handle methods end in
 * manifestSelectedOrders, which stops at the first failing group. Callers read getResult after the
 * dialog closes.
 */
package jpos.custorder.auspost;

import com.google.gson.Gson;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.logging.RollingLog;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Modal dialog whose result becomes true only after OK finishes a run in which every selected
 * carrier group was manifested.
 */
public class DlgManifestShipments extends PosDialog {
    private LabelSubHeading headingLabel;
    private ShipmentTable manifestTable;
    /**
     * Its text comes from the resource bundle in init; the button is disabled while a select-all
     * runs, and myKeyPressed checks that before reacting to F8.
     */
    private DialogButton selectAllButton = new DialogButton("");
    private DialogButton okButton = new DialogButton("");

    /**
     * Set true only by okDialog after a fully successful run and reset by cancelDialog; the two
     * handle methods leave it as it is.
     */
    private boolean result = false;

    public DlgManifestShipments(PosFrame frame) {
        super(frame, SP.getRS("Manifest_Header"), true);
        setAcceptOnEnter(false);
        init();
    }

    private void init() {
        setLayout(new GridBagLayout());

        headingLabel = new LabelSubHeading(SP.getRS("Manifest_SubHeader"));

        ShipmentTableModel manifestTableModel = new ShipmentTableModel();
        manifestTable = new ShipmentTable(this, manifestTableModel);
        // The table is filled here, before sizing and packing, so getRowCount already reflects the
        // data when the constructor returns.
        manifestTable.populate();

        // The preferred size is set before pack, so pack sizes the dialog around this table area.
        manifestTable.getScrollPane().setPreferredSize(new Dimension(600, 402));

        selectAllButton.setText(StoreParams.res.getString("F8_Select_All"));
        selectAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button is disabled for the length of selectAll, so the F8 handler, which
                // requires it to be enabled, cannot fire it again during the call.
                selectAllButton.setEnabled(false);
                selectAll();
                selectAllButton.setEnabled(true);
            }
        });

        okButton.setText(StoreParams.res.getString("OK"));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });

        JPanel panelMain = new JPanel(new GridBagLayout());

        JPanel panelHeader = new JPanel(new GridBagLayout());
        JPanel panelBody = new JPanel(new GridBagLayout());
        JPanel panelFooter = new JPanel(new GridBagLayout());
        // Main
        getContentPane().add(panelMain,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelHeader,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelBody,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelFooter,
            new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Header
        panelHeader.add(headingLabel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(7, 10, 0, 10), 0, 0));
        // An empty label with horizontal weight takes up the spare width of the header row.
        panelHeader.add(new JLabel(),
            new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(7, 10, 0, 10), 0, 0));
        // Body
        panelBody.add(manifestTable.getScrollPane(),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(10, 10, 0, 10), 0, 0));
        // Footer
        panelFooter.add(selectAllButton,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 0), 0, 0));
        // An empty spacer in column 2 with weight 1.0 absorbs the free width, which pushes OK to
        // the right edge while Select All stays on the left.
        panelFooter.add(new JLabel(),
            new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 20), 0, 0));
        panelFooter.add(okButton,
            new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));

        // The table is the only entry in the tab order, so keyboard focus cycles within the dialog
        // and lands on it.
        setFocusCycleRoot(true);
        Vector<Component> tabOrder = new Vector<>();
        tabOrder.add(manifestTable);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);


        // Packing must come before centring, because centreWindow needs the final packed size.
        pack();

        PosUtils.centreWindow(this);
    }

    public boolean getResult() {
        return result;
    }

    @Override
    public void cancelDialog() {
        result = false;
        dispose();
    }

    @Override
    public void okDialog() {
      // When any group fails, the dialog stays open with its selection, so the user can retry or
      // cancel.
      if (manifestSelectedOrders())
      {
        result = true;
        dispose();
      }
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        int ksc = e.getKeyCode();
        // Select All action
        if (ksc == KeyEvent.VK_F8 && selectAllButton.isVisible() && selectAllButton.isEnabled()) {
            selectAllButton.doClick();
            return true;
        }
        return false;
    }

    private void selectAll() {
        manifestTable.selectAll();
    }

    public int getRowCount() {
        return manifestTable.getModel().getRowCount();
    }
    
    /**
     * Returns true only when every selected carrier group was finalised, which includes the case
     * of an empty selection. At the first failure it shows a message and returns false; groups
     * processed earlier stay finalised, printed and marked in the database.
     */
    private boolean manifestSelectedOrders()
    {
        // Each element bundles the shipment IDs of one carrier, so one online request is made per
        // element, not per shipment.
        Vector<ShipmentTable.CarrierShipments> shipmentIds = manifestTable.getSelectedShipmentId();
        for(int i = 0; i < shipmentIds.size(); i++){
            Gson gson = new Gson();
            String json = gson.toJson(shipmentIds.elementAt(i));
            RollingLog.LogType log = RollingLog.LogType.AUSPOST;
            // The log channel is chosen from the carrier name in column 5 of the model row that
            // has the same index as the group.
            if (((String)manifestTable.model.getValueAt(i,5)).equals("StarTrack Express"))
                log = RollingLog.LogType.STARTRACK;
            RollingLog.log(log, Level.INFO, "Manifest Request" + System.lineSeparator() + json);
            try {
                RollingLog.log(log, Level.INFO, "Shipment Booking Request" + System.lineSeparator() + "Manifest ID: " + json);
                // The response element must carry manifestId and base64Content values; an
                // exception from this query or any later step is caught below.
                Element shipmentResult = SP.sParams.OnlineQueryProvider.getOnlineQuery("aps_finalise_packing_order", json).getXML();
                String manifestId = XMLUtils.getValue(shipmentResult, "manifestId");
                String base64Content = XMLUtils.getValue(shipmentResult, "base64Content");

                if (StringUtils.isNullOrEmpty(manifestId)) {
                    DlgMessage.showMessage(this, "No manifest ID was returned from Carrier");
                    return false;                
                }
                if (StringUtils.isNullOrEmpty(base64Content)) {
                    DlgMessage.showMessage(this, "No Manifest was returned from Carrier");
                    return false;                
                }

                // Content that is not valid base64 throws IllegalArgumentException, and the catch
                // below turns it into the generic failure message.
                byte[] data = decodeBase64String(base64Content);
                String filename = generateFileName(manifestId);
                RollingLog.log(log, Level.INFO, "Manifest Generated Successfully." +System.lineSeparator() + "Manifest ID: " + manifestId);
                boolean fileCreated = createPDFFromByteArray(data, filename);
                if (fileCreated){
                    printManifest(filename);
                    // Every shipment in the group gets the same manifest ID; each update runs on
                    // its own and logs its own failure without ending the loop.
                    for (int j = 0; j < shipmentIds.get(i).shipments.size(); j++){
                        updateDatabaseEntry(shipmentIds.get(i).shipments.elementAt(j), manifestId);
                    }
                }else{
                    DlgMessage.showMessage(this, "Unable to create manifest file");
                    return false;
                }
            } catch (Exception e) {
                PosUtils.logError(e);
                RollingLog.log(log, Level.SEVERE, "Manifest Failed" + System.lineSeparator() + e);
                DlgMessage.showMessage(this, "Unable to manifest shipments");
                return false;
            }
        }
        return true;
    }

/**
 * Marks one shipment row as manifested, with the given manifest ID and the database's current
 * timestamp. Errors are logged and swallowed, so the caller cannot tell whether the row changed. A
 * shipment ID with no matching row updates nothing.
 */
private void updateDatabaseEntry(String shipmentId, String manifestId){  
    try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("UPDATE AUSPOST_MANIFEST SET MANIFEST_ID = ?, MANIFEST_DATE = CURRENT_TIMESTAMP(2), MANIFESTED = 1 WHERE SHIPMENT_ID = ?")) {
        stmt.setString(1,manifestId);
        stmt.setString(2,shipmentId);
        stmt.executeUpdate();
    } catch (Exception e) {
        PosUtils.logError(e);
    }
}
    
    /**
     * Selects every table row whose freight option the carrier reports as automanifest, announces
     * how many were selected, and manifests them. Nothing happens when no option qualifies or no
     * row matches; the outcome is not returned.
     */
    public void handleForceManifesting() {
        Vector<String> freightOptions = getFreightOptionsToForceManifesting();

        if (freightOptions.size() > 0) {
            for (String option : freightOptions) {
                selectByFreightOption(option);
            }

            int selected = getSelectedCount();
            if (selected > 0) {
                DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("Manifesting_Orders"), selected));
                manifestSelectedOrders();
            }
        }
    }

    /**
     * When rows exist, asks the user with a message dialog; a reply of 0 selects every row and
     * manifests them all.
     */
    public void handleOptionalManifesting() {
        if (getRowCount() > 0) {
            int result = DlgMessage.showMessage(this,
                    MessageFormat.format(SP.getRS("Unmanifested_Orders"), manifestTable.model.getRowCount()),
                    SP.getRS("Unmanifested_Orders_Title"), 0, 2);
            if (result == 0) {
                selectAll();
                manifestSelectedOrders();
            }
        }
    }

    private int getSelectedCount() {
        return manifestTable.getSelectedCount();
    }

    private Vector<String> getFreightOptionsToForceManifesting() {
        Vector<String> options = new Vector<>();

        // One online query is made per distinct unmanifested freight option, so the number of
        // requests grows with the number of options, not rows.
        try (SqlQuery qry = new SqlQuery(SP.sParams.conn, "SELECT DISTINCT FREIGHT_OPTION FROM AUSPOST_MANIFEST WHERE MANIFESTED = 0")) {
            while (qry.next()) {
                String option = qry.getString("FREIGHT_OPTION");

                Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("aps_get_automanifest", option).getXML();
                // getBooleanValue throws DataConversionException for text that is not boolean; the
                // catch below then returns only the options gathered before it.
                boolean manifest = response.getAttribute("automanifest").getBooleanValue();

                if (manifest)
                    options.add(qry.getString("FREIGHT_OPTION"));
            }
        } catch (SQLException | DataConversionException e) {
            PosUtils.logError(e);
        }
        return options;
    }
        /**
         * Returns true when the printer provider opened the file with no error text; a non-empty
         * error string or any exception gives false.
         */
        public boolean printManifest(String fileToPrint)
    {
        String printError = null;
        try {
            String labelError = SP.sParams.PrinterProvider.openDocument(fileToPrint);
            if (!StringUtils.isNullOrEmpty(labelError))
                printError = labelError;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (StringUtils.isNullOrEmpty(printError))
            return true;
        else
            return false;
    }

    /**
     * Uses the basic decoder, so line breaks or other characters outside the base64 alphabet throw
     * IllegalArgumentException.
     */
    public byte[] decodeBase64String(String base64String) {

        return Base64.getDecoder().decode(base64String);
    }
    
    /**
     * Creates or overwrites the file at outputFilePath; any IOException, such as one from a
     * missing directory, gives false without logging.
     */
    public boolean createPDFFromByteArray(byte[] data, String outputFilePath) {
        try (FileOutputStream fos = new FileOutputStream(outputFilePath)) {
            fos.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Builds directory, separator, ID, "_manifest_", epoch milliseconds and ".pdf"; for example,
     * ID M1 at millisecond 1700 gives M1_manifest_1700.pdf, so a later run for the same ID
     * normally writes a new file rather than overwriting.
     */
    private String generateFileName(String manifestId) {
        return SP.sParams.getDeliveryLabelDirectory() + File.separator + manifestId + "_manifest_" + new Date().getTime() + ".pdf";
    }

    /**
     * Returns true as soon as one unmanifested row exists; on a SQL error it logs and returns
     * false.
     */
    public boolean hasUnmanifestedOrders() {
        try (SqlQuery qry = new SqlQuery(SP.sParams.conn, "SELECT * FROM AUSPOST_MANIFEST WHERE MANIFESTED = 0")) {
            return qry.next();
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        return false;
    }

    /**
     * Compares column 2 of each model row with the option by exact, case-sensitive string
     * equality.
     */
    private void selectByFreightOption(String freightoption) {
        int rowcount = manifestTable.model.getRowCount();
        for (int i=0; i < rowcount; i++) {
            String rowFreightOption = (String) manifestTable.model.getValueAt(i, 2);

            // Column 7 holds the row's selection flag
            if (rowFreightOption.equals(freightoption))
                manifestTable.model.setValueAt(true, i, 7);
        }
    }
    /**
     * Serialized with Gson, the nesting gives {"shipments":{"shipments":[{"shipment_id":...}]}}.
     */
    class Payload{
        Shipments shipments;
        public Payload(){
            shipments = new Shipments();
        }
    }
    class Shipments{
        private List<Shipment> shipments;
        public Shipments() {
            shipments = new Vector<>();
        }
        public void add(Shipment shipment){
            shipments.add(shipment);
        }
    }    
    class Shipment {
        private String shipment_id;
        public Shipment(String shipmentid){            
            shipment_id = shipmentid;
        }
    }
}
