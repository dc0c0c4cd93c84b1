/*
 * Builds the AvaTax menu, which can disable or re-enable tax lookup for the current session and
 * test the remote connection. The listener checks the login before every action. Refreshing the
 * menu shows only the enable or the disable item, depending on the frame's current state, and the
 * connection test is allowed only while lookup is enabled.
 */
package jpos.taxlookup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.SP;
import jpos.menu.PosMenuItem;

public class AvaTaxMenu extends TaxMenu
    {
    private PosFrame parent;
    private PosMenuItem testRemoteConnection = new PosMenuItem();
    private PosMenuItem disableAvaTax = new PosMenuItem();
    private PosMenuItem enableAvaTax = new PosMenuItem();

    public AvaTaxMenu(PosFrame parent)
        {
        this.parent = parent;
        setupMenu();
        }

    @Override
    public void refreshMenu()
        {
        // Only one of the enable and disable items is visible at a time. The test item is greyed
        // out while lookup is disabled.
        if (parent.isTaxLookupDisabled())
            {
            disableAvaTax.setVisible(false);
            enableAvaTax.setVisible(true);
            testRemoteConnection.setEnabled(false);
            }
        else
            {
            disableAvaTax.setVisible(true);
            enableAvaTax.setVisible(false);
            testRemoteConnection.setEnabled(true);
            }
        }

    private void setupMenu()
        {
        setText("AvaTax");

        ActionListener menuListener = new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent e)
                {
                // Every action requires a logged-in user first.
                if (!parent.isLoggedIn(true)) return;

                if (e.getActionCommand().equals("TEST_REMOTE"))
                    {
                    AvaTaxLookup taxLookup = new AvaTaxLookup();
                    // Uses a fresh lookup with logging allowed. On failure, its last error message
                    // is shown.
                    if(taxLookup.testConnection(true))
                        {
                        AvaTaxSettings settings = new AvaTaxSettings();
                        DlgMessage.showMessage(parent, MessageFormat.format(SP.getRS("AvaTax_Remote_Test_Success"), "\n", settings.getRemoteUrl()), SP.getRS("AvaTax"), 1);
                        }
                    else
                        {
                        DlgMessage.showMessage(parent, taxLookup.getLastErrorMessage(), SP.getRS("AvaTax"), 0);
                        }
                    }
                else if (e.getActionCommand().equals("DISABLE_AVATAX"))
                    {
                    // Disabling asks for confirmation first, and only a response of 0 turns lookup
                    // off.
                    DlgMessage dlgMessage = new DlgMessage(parent, SP.getRS("Warning"), SP.getRS("Disable_AvaTax_Confirmation"),
                                                            0, 3);
                    int response = dlgMessage.showMessage();
                    if(response == 0)
                        parent.setTaxLookupDisabledForSession(true);
                    }
                else if (e.getActionCommand().equals("ENABLE_AVATAX"))
                    {
                    parent.setTaxLookupDisabledForSession(false);
                    // Re-enabling refreshes the transaction straight away.
                    parent.refreshTransaction();
                    }
                }
            };

        disableAvaTax.setText(SP.getRS("AvaTax_Disable"));
        disableAvaTax.setActionCommand("DISABLE_AVATAX");
        disableAvaTax.addActionListener(menuListener);
        add(disableAvaTax);

        enableAvaTax.setText(SP.getRS("AvaTax_Enable"));
        enableAvaTax.setActionCommand("ENABLE_AVATAX");
        enableAvaTax.addActionListener(menuListener);
        add(enableAvaTax);

        testRemoteConnection.setText(SP.getRS("AvaTax_Remote_Test"));
        testRemoteConnection.setActionCommand("TEST_REMOTE");
        testRemoteConnection.addActionListener(menuListener);
        add(testRemoteConnection);
        }
    }
