package jpos.person;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.StoreParams;
import jpos.kleber.KleberModels;
import jpos.ui.FormButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;

/**
 * Dialog used to present the kleber address match suggestion. <br />
 * In the case where kleber returns a suggested address different to the address entered by the user they can either
 * decide to go with the kleber suggestion or keep the address they entered.
 */
public class DlgPickAddress extends PosDialog {
    /** return result values **/
    public static enum PickAddressResult {
        /**
         * NEW means the suggested address was chosen, OLD means the entered address was kept, and
         * CANCEL means the dialog was closed without either button.
         */
        NEW, OLD, CANCEL
    }

    /** default result is cancel **/
    private PickAddressResult result = PickAddressResult.CANCEL;

    /**
     * The heading is "Did you mean ..?" <br/>
     * We keep a hold of the old address so it can be redisplayed <br/>
     * The new address is the kleber suggested address.
     **/
    private FormButton useNewAddressButton, useOldAddressButton;
    private LabelNormal newAddressLabel, oldAddressLabel;
    private LabelNormal messageLabel = new LabelNormal("We could not locate your entered address of");
    private LabelStrong headingLabel = new LabelStrong("Did you mean...?");
    /**
     * newAddress is the suggestion shown under the heading, and oldAddress is the user's entry
     * shown in italics under the message.
     */
    private KleberModels.DtResponse.Address newAddress, oldAddress;

    /**
     * Constructor
     * 
     * @param frame
     * @param dlgParent
     * @param newAddress
     * @param oldAddress
     */
    public DlgPickAddress(final PosFrame frame, final JDialog dlgParent, final KleberModels.DtResponse.Address newAddress,
                          final KleberModels.DtResponse.Address oldAddress) {
        // The final argument and the parent dialog are passed straight to PosDialog;
        // initialiseScreen ends by showing the dialog, so everything it reads must be assigned
        // before this call returns.
        super(frame, dlgParent, StoreParams.res.getString("Address_Validation"), true);
        // Fill address variables
        this.newAddress = newAddress;
        this.oldAddress = oldAddress;
        // Both addresses must be set first and must be non-null, because initialiseScreen
        // dereferences their fields to build the label text.
        initialiseScreen();
    }

    private void initialiseScreen() {

        // Main Panels
        final JPanel panelMain = new JPanel(new GridBagLayout());
        final JPanel panelBody = new JPanel(new GridBagLayout());
        final JPanel panelNewAddress = new JPanel(new GridBagLayout());
        final JPanel panelOldAddress = new JPanel(new GridBagLayout());
        final JPanel panelFooter = new JPanel(new GridBagLayout());

        final Dimension containerDimension = new Dimension(500, 300);
        // The contents sit 10 px inside the minimum dialog size, giving 490 x 290 for a 500 x 300
        // dialog.
        final Dimension contentsDimension = new Dimension(containerDimension.width - 10, containerDimension.height - 10);

        // Dialog
        setMinimumSize(containerDimension);

        // Contents Panel
        panelMain.setPreferredSize(contentsDimension);

        /** Address Wording **/
        // Heading
        headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD));
        // New Address
        final String newAddressText =
                newAddress.AddressLine1 + ((newAddress.AddressLine2 != null && !newAddress.AddressLine2.isEmpty()) ? ", " + newAddress.AddressLine2 : "")
                        + ", " + newAddress.City + ", " + ((newAddress.State != null && !newAddress.State.isEmpty()) ? (newAddress.State + ", ") : "")
                        + newAddress.Postcode;

        // A null or empty AddressLine2 or State is dropped together with its comma, so "1 Main
        // St", null, "Town", "", "1234" reads "1 Main St, Town, 1234". AddressLine1, City and
        // Postcode are concatenated as they are, so a null one appears as the text null.
        newAddressLabel = new LabelNormal(newAddressText);
        newAddressLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Old Address
        final String oldAddressText =
                oldAddress.AddressLine1 + ((oldAddress.AddressLine2 != null && !oldAddress.AddressLine2.isEmpty()) ? ", " + oldAddress.AddressLine2 : "")
                        + ", " + oldAddress.City + ", " + ((oldAddress.State != null && !oldAddress.State.isEmpty()) ? (oldAddress.State + ", ") : "")
                        + oldAddress.Postcode;

        oldAddressLabel = new LabelNormal(oldAddressText);
        oldAddressLabel.setFont(oldAddressLabel.getFont().deriveFont(Font.ITALIC));
        oldAddressLabel.setHorizontalAlignment(SwingConstants.CENTER);

        /** Buttons for kleber match **/

        // Use new address button
        useNewAddressButton = new FormButton("");
        // The result is set before okDialog hides the dialog, so getResult already holds the
        // choice once the dialog is no longer visible.
        useNewAddressButton.setText("Yes, Use Suggested Address");
        useNewAddressButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Set result
                result = PickAddressResult.NEW;
                okDialog();
            }
        });

        // Use old address button
        useOldAddressButton = new FormButton("");
        // This mirrors the suggested-address button but records OLD, meaning the address the user
        // typed is kept unchanged.
        useOldAddressButton.setText("No, Use Entered Address");
        useOldAddressButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Set result
                result = PickAddressResult.OLD;
                okDialog();
            }
        });

        // Set layouts
        getContentPane().setLayout(new GridBagLayout());
        // Add panels
        getContentPane().add(panelMain);
        // The body and footer both have weighty 1, so any extra height is shared between them
        // rather than given to one.
        panelMain.add(panelBody, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelFooter, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panelBody.add(panelNewAddress,
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0,
                        0), 0, 0));
        panelBody.add(panelOldAddress,
                new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0,
                        0), 0, 0));

        // Add Message And Address label to panel
        panelNewAddress.add(headingLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
        panelNewAddress.add(newAddressLabel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Add Message And Address label to panel
        panelOldAddress.add(messageLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
        panelOldAddress.add(oldAddressLabel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Add buttons to footer
        panelFooter.add(useNewAddressButton, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH, new Insets(10, 5, 10, 10), 5, 5));
        panelFooter.add(useOldAddressButton, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 5), 5, 5));

        // Create Tab Order for controls
        setFocusCycleRoot(true);

        // Build vector for screen tab order
        final Vector<Component> tabOrder = new Vector<Component>();
        // Only the two buttons take part in the tab cycle. The labels can never receive focus.
        tabOrder.add(this.useNewAddressButton);
        tabOrder.add(this.useOldAddressButton);

        // Create tab order
        final PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);
        // Pack dialog
        pack();
        setResizable(false);
        // Centre on screen
        PosUtils.centreWindow(this);
        // Set default field states
        populate();
        // Show dialog
        setVisible(true);
    }

    private void populate() {
    }

    @Override
    public void cancelDialog() {
        // Closing this way always overrides any earlier choice, so a cancelled dialog reports
        // CANCEL.
        this.result = PickAddressResult.CANCEL;
        setVisible(false);
    }

    @Override
    public void okDialog() {
        // The result is left as the button set it.
        setVisible(false);
    }

    @Override
    protected boolean myKeyPressed(final KeyEvent e) {
        return false;
    }

    public PickAddressResult getResult() {
        return result;
    }
}
