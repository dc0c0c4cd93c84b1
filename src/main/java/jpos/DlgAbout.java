/*
 * Builds and shows an about box: a centred logo above a one-column footer of resource-bundle
 * texts, a version line with a build number read from a properties file, and a line giving this
 * machine's host name and default locale. The constructor runs jbInit once, which fills the
 * labels, lays them out, packs the window and centres it. OK and Cancel both just dispose the
 * dialog.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;
import jpos.ui.LabelSubHeading;

public class DlgAbout extends PosDialog {
    private JPanel paMain = new JPanel();
    private BorderLayout borderLayout = new BorderLayout();
    private JLabel lLogo = new JLabel();
    private ImageIcon iLogo;
    private JPanel paFoot = new JPanel();
    private GridBagLayout gridBagLayout = new GridBagLayout();
    private LabelNormal lCountry = new LabelNormal();
    private LabelNormal lAdrs1 = new LabelNormal();
    private LabelNormal lAdrs2 = new LabelNormal();
    private LabelNormal lWWW = new LabelNormal();
    private LabelSubHeading lVersion = new LabelSubHeading();
    private LabelNormal lPhone = new LabelNormal();
    private LabelStrong lApparel21 = new LabelStrong();
    private LabelNormal lMachine = new LabelNormal();

    /**
     * An exception while building is logged, not thrown, so the caller still gets a dialog, though
     * parts of its content may be missing.
     */
    public DlgAbout(PosFrame frame, String title, boolean modal) {
        super(frame, title, modal);
        try {
            jbInit();
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    private void jbInit() throws Exception {
        // The file name is appended straight onto the configured image folder with no separator
        // added between them.
        iLogo = new ImageIcon(sParams.imagepath + "basslogo.jpg");
        lLogo.setHorizontalAlignment(SwingConstants.CENTER);
        lLogo.setIcon(iLogo);

        paMain.setLayout(borderLayout);
        paFoot.setLayout(gridBagLayout);

        lCountry.setHorizontalAlignment(SwingConstants.CENTER);
        lCountry.setText(StoreParams.res.getString("Australia"));
        lAdrs1.setHorizontalAlignment(SwingConstants.CENTER);
        lAdrs1.setText(StoreParams.res.getString("badrs1"));
        lAdrs2.setHorizontalAlignment(SwingConstants.CENTER);
        lAdrs2.setText(StoreParams.res.getString("badrs2"));
        lWWW.setHorizontalAlignment(SwingConstants.CENTER);
        lWWW.setText(StoreParams.res.getString("www_BassSoftware_com"));
        lVersion.setHorizontalAlignment(SwingConstants.CENTER);
        // The bundle pattern's first placeholder gets StoreParams.VERSION and its second gets
        // getBuildNumber(), which is "0" when no build number is found.
        lVersion.setText(MessageFormat.format(StoreParams.res.getString("AP21POS_version_build"),StoreParams.VERSION, getBuildNumber()));
        lPhone.setText(StoreParams.res.getString("BassPhoneFax"));
        lApparel21.setText(StoreParams.res.getString("Bass_Software_Pty_Ltd"));
        lMachine.setHorizontalAlignment(SwingConstants.CENTER);

        // Initialize String that contains the Tillname and the locale
        String tillName = "";
        try {
            // A failed host-name lookup is swallowed and leaves tillName empty, so the machine
            // label then starts with ", " followed by the locale text.
            tillName = MessageFormat.format(StoreParams.res.getString("Till_Name"), InetAddress.getLocalHost().getHostName());
        } catch (Exception pe) {
        };
        // Locale.toString joins language and country with an underscore, e.g. "en_US".
        String locale = MessageFormat.format(StoreParams.res.getString("Locale"), Locale.getDefault().toString());
        lMachine.setText(tillName + ", " + locale);

        this.getContentPane().add(paMain);
        paMain.add(lLogo, BorderLayout.CENTER);
        paMain.add(paFoot,  BorderLayout.SOUTH);


        // Rows 0 to 7 of one column stack the footer. HORIZONTAL rows stretch to the footer width
        // so their centred text stays centred, while NONE rows keep their preferred size and rely
        // on the CENTER anchor. The version and machine rows get 5 pixels of padding above and
        // below.
        paFoot.add(lVersion,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
        paFoot.add(lApparel21, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        paFoot.add(lWWW, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        paFoot.add(lPhone, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        paFoot.add(lAdrs1, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        paFoot.add(lAdrs2, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        paFoot.add(lCountry, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        paFoot.add(lMachine, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

        // pack sizes the window to its laid-out content before centring, so the centring uses the
        // final size.
        pack();
        PosUtils.centreWindow(this);
    }

    private String getBuildNumber() {
        // The file name is relative, so it is resolved against the process's working directory;
        // try-with-resources closes the stream on every path.
        try (FileInputStream buildNumbersFile = new FileInputStream("BuildNumbers.properties")) {
            Properties properties = new Properties();
            properties.load(buildNumbersFile);

            String buildNumber = properties.getProperty("PosClientBuildNumber");
            // A file without the PosClientBuildNumber key gives "0", the same as a missing or
            // unreadable file in the catch below.
            return buildNumber == null ? "0" : buildNumber;
        } catch (Exception e) {
            // no build number file, no build number
            return "0";
        }
    }

    @Override
    public void cancelDialog() {
        this.dispose();
    }

    @Override
    public void okDialog() {
        this.dispose();
    }

    @Override
    public boolean myKeyPressed(KeyEvent e) {
        return false;
    }

}
