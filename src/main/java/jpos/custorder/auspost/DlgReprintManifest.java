/*
 * Shows a modal dialog listing existing manifests and fetches a fresh copy of each selected one
 * from the carrier through the online query provider. Selected rows are first collected into
 * Manifest objects. Each one is then serialized with Gson and sent as aps_get_manifest, and the
 * returned base64 PDF is written to a timestamped file in the delivery label directory and sent to
 * the printer provider. The run stops at the first manifest that cannot be written or printed.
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
import java.util.Base64;
import java.util.Date;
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
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.logging.RollingLog;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

import org.jdom.Element;

/**
 * Modal dialog whose result becomes true only after every selected manifest was written and
 * printed.
 */
public class DlgReprintManifest extends PosDialog {
    private LabelSubHeading headingLabel;
    private ReprintManifestTable manifestTable;
    private DialogButton selectAllButton = new DialogButton("");
    private DialogButton okButton = new DialogButton("");

    /**
     * True only after a successful run from okDialog; cancelDialog resets it.
     */
    private boolean result = false;

    public DlgReprintManifest(PosFrame frame) {
        super(frame, SP.getRS("Reprint_Manifest_Header"), true);
        setAcceptOnEnter(false);
        init();
    }

    private void init() {
        setLayout(new GridBagLayout());

        headingLabel = new LabelSubHeading(SP.getRS("Reprint_Manifest_Subheader"));

        ReprintManifestTableModel manifestTableModel = new ReprintManifestTableModel();
        manifestTable = new ReprintManifestTable(this, manifestTableModel);
        // The table is filled before pack, so its rows and isFullyManifested are ready when the
        // constructor returns.
        manifestTable.populate();

        manifestTable.getScrollPane().setPreferredSize(new Dimension(600, 402));

        selectAllButton.setText(StoreParams.res.getString("F8_Select_All"));
        selectAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button is disabled during selectAll, so the F8 handler, which checks
                // isEnabled, cannot trigger it again during the call.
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
        // An empty spacer with weight 1.0 in column 2 takes the free width and pushes OK to the
        // right edge.
        panelFooter.add(new JLabel(),
            new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 20), 0, 0));
        panelFooter.add(okButton,
            new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));

        // The table is the only entry in the tab order, so focus cycles within the dialog and
        // stays on it.
        setFocusCycleRoot(true);
        Vector<Component> tabOrder = new Vector<>();
        tabOrder.add(manifestTable);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);


        pack();

        PosUtils.centreWindow(this);
    }

    public boolean getResult() {
        return result;
    }
    /**
     * Delegates to the table; the dialog itself keeps no manifest state.
     */
    public boolean isFullyManifested(){
        return manifestTable.isFullyManifested();
    }

    @Override
    public void cancelDialog() {
        result = false;
        dispose();
    }

    @Override
    public void okDialog() {
      // On failure the dialog stays open with its selection, so the user can retry or cancel.
      if(manifestSelected()){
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
     * Returns true when every selected manifest was fetched, written and printed, which includes
     * the case where nothing is selected. Otherwise it shows a message at the first failing
     * manifest and returns false, with the earlier ones already printed.
     */
    private boolean manifestSelected()
    {
        Vector<Manifest> manifestIds = new Vector<>();
        // Rows are read by column: 0 carrier index, 1 manifest ID, 3 carrier name, 4 selection
        // flag. All selections are gathered before any request is sent.
        for (int i = 0; i<manifestTable.getModel().getRowCount(); i++){
            if ((boolean)manifestTable.getValueAt(i,4)==true){
                String manifestId = (String)manifestTable.getValueAt(i,1);            
                String carrier = (String)manifestTable.getValueAt(i,0);
                String name = (String)manifestTable.getValueAt(i,3);
                manifestIds.add(new Manifest(carrier,manifestId, name));
            }
        }
        for(int i = 0; i < manifestIds.size(); i++){
            Gson gson = new Gson();
            // Gson writes all three Manifest fields, so the request carries carrierIdx, manifestId
            // and carrierName.
            String json = gson.toJson(manifestIds.get(i));
            RollingLog.LogType log = RollingLog.LogType.AUSPOST;
            // Calling equals on the literal keeps a null carrier name on the default log channel.
            if ("StarTrack Express".equals(manifestIds.get(i).carrierName))
                log = RollingLog.LogType.STARTRACK;
            RollingLog.log(log, Level.INFO, "Manifest Request" + System.lineSeparator() + json);
            Element shipmentResult = SP.sParams.OnlineQueryProvider.getOnlineQuery("aps_get_manifest", json).getXML();
            String manifestId = XMLUtils.getValue(shipmentResult, "manifestId");
            String base64Content = XMLUtils.getValue(shipmentResult, "base64Content");
            byte[] data = decodeBase64String(base64Content);
            // The file is named from the ID in the response, not the one that was requested.
            String filename = generateFileName(manifestId);
            // The file is written before the response is logged, so a write failure leaves no
            // Manifest Response entry.
            boolean fileCreated = createPDFFromByteArray(data,filename);
            if (fileCreated==false){
                DlgMessage.showMessage(this, "Unable to create manifest file");
                return false;
                }
            RollingLog.log(log, Level.INFO, "Manifest Response" + System.lineSeparator() + "Manifest ID: " + manifestId);                
            // A print error stops the run, and manifests later in the list are not fetched.
            if (!printManifest(filename)){
                DlgMessage.showMessage(this, "Unable to print manifest file");
                return false;
            }
        }
        return true;                                                                                                
    }
    
    /**
     * Returns true when the printer provider opened the file with no error text; a non-empty error
     * string or any exception gives false.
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
     * Uses the basic decoder, so line breaks or other characters outside the alphabet throw
     * IllegalArgumentException.
     */
    public byte[] decodeBase64String(String base64String) {

        return Base64.getDecoder().decode(base64String);
    }
    
    /**
     * Creates or overwrites the file; any IOException, such as one from a missing directory, gives
     * false without logging.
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
     * For example, ID M1 at epoch millisecond 1700 gives M1_manifest_1700.pdf in the delivery
     * label directory.
     */
    private String generateFileName(String manifestId) {
        return SP.sParams.getDeliveryLabelDirectory() + File.separator + manifestId + "_manifest_" + new Date().getTime() + ".pdf";
    }
    /**
     * Serialized with Gson, this gives {"carrierIdx":...,"manifestId":...}.
     */
    class Payload{
        private String carrierIdx;
        private String manifestId;
        
        public Payload(String carrier, String manifest){
            carrierIdx = carrier;
            manifestId = manifest;
        }
    }
    
    /**
     * Built from one selected row; the constructor takes carrier index, manifest ID and carrier
     * name in that order.
     */
    class Manifest{
        String carrierIdx;
        String manifestId;
        String carrierName;
        
        public Manifest(String carrier, String id, String CarrierName){
            carrierIdx = carrier;
            manifestId = id;
            carrierName = CarrierName;
        }
    }
}
