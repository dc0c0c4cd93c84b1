/*
 * Shows one customer's rewards status inside a person dialog and lets staff sign that customer up
 * or change program. Its state is the customer index, the loaded account and a pending sign-up
 * request. populateRewards and reset replace that state, and updateDisplay redraws every label
 * from it. While the customer index is 0, a chosen program is only remembered, and
 * completeRequestedSignup must later be called with the saved index to send it. signUpIfRequired
 * lets the caller prompt for a sign-up, or perform it automatically, before saving.
 */
package jpos.rewards;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.DlgList;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PaSales;
import jpos.PosDialog;
import jpos.SP;
import jpos.person.LegacyPersonDlg;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

public class LegacyRewardsProgramPanel extends JPanel {

    private LabelSubHeading labelProgram = new LabelSubHeading("");
    private LabelNormal labelTier = new LabelNormal("");
    private LabelNormal labelRewardsBalance = new LabelNormal("");
    private LabelNormal labelGifts = new LabelNormal("");
    private DialogButton btnSignUp = new DialogButton("");
    private RewardsProgressBar progressBar = new RewardsProgressBar(RewardsProgressBar.DisplayType.NEAREST_MILESTONE);
    private LabelNormal labelImage = new LabelNormal();
    private JPanel panelImage = new JPanel(new GridBagLayout());
    private PosDialog parentDlg;

    /**
     * Customer index. A value of 0 means the customer is not saved yet, which makes sign-up a
     * deferred request and selects the add-person rather than the edit-person permission check.
     */
    private long peridx;
    private RewardsAccount customerRewardsProgram;

    /**
     * Set together with requestedProgram when a program is picked for a customer whose index is 0.
     * Both are cleared by a successful signUp(long, RewardsProgram) or by reset.
     */
    private boolean signupRequested;
    private RewardsProgram requestedProgram;


    public LegacyRewardsProgramPanel(PosDialog parentDlg) {
        super(new GridBagLayout());
        this.parentDlg = parentDlg;
        init();
    }

    private void init() {
        setBackground(Color.WHITE);
        progressBar.setBackground(Color.WHITE);
        panelImage.setBackground(Color.WHITE);
        progressBar.setPreferredSize(new Dimension(132,132));
        panelImage.setPreferredSize(new Dimension(132,132));
        labelProgram.setMaxWidth(230);
        labelTier.setMaxWidth(230);
        labelImage.setIcon(new ImageIcon(SP.sParams.imagepath + "RewardsIcon.png"));
        labelImage.setHorizontalAlignment(SwingConstants.CENTER);
        // Training users get a disabled button, so the checks below never run for them.
        btnSignUp.setEnabled(!parentDlg.frParent.getUser().isTraningUser());
        btnSignUp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Checks run in order: add permission for a new customer, edit permission for an
                // existing one, then guest accounts are refused. Each refusal shows a message and
                // leaves all state unchanged.
                if (peridx == 0 && !parentDlg.frParent.hasSecurity(11160, 1)) {
                    DlgMessage.showMessage(parentDlg, SP.getRS("No_Add_Person_Security"), SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
                } else if (peridx != 0 && !parentDlg.frParent.hasSecurity(11160, 2)) {
                    DlgMessage.showMessage(parentDlg, SP.getRS("No_Edit_Person_Security"), SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
                } else if (parentDlg instanceof LegacyPersonDlg && ((LegacyPersonDlg)parentDlg).isGuestAccount()){
                    DlgMessage.showMessage(parentDlg, SP.getRS("No_Edit_Guest_Person"), SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
                } else {
                    signUp();
                }
            }
        });
        // image
        panelImage.add(labelImage, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The progress bar and the icon panel share one cell spanning all five rows, and
        // showProgress keeps exactly one of them visible.
        add(progressBar, new GridBagConstraints(0, 0, 1, 5, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
        add(panelImage, new GridBagConstraints(0, 0, 1, 5, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
        add(labelProgram, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
        add(labelTier, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        add(labelRewardsBalance, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        add(labelGifts, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        add(btnSignUp, new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 5), 0, 0));
        reset();
    }

    /**
     * No configured programs gives false, a single program is used without asking, and several are
     * offered in a list with the first preselected; a null choice gives false. For an index of 0
     * the choice is only stored and shown as pending (true). Otherwise it is sent at once.
     */
    private boolean signUp() {
        Vector<RewardsProgram> programs = RewardsProgram.getAllPrograms();
        if (programs.size() > 0) {
            RewardsProgram program;
            if (programs.size() == 1) {
                program = programs.elementAt(0);
            } else {
                Object[] programsArray = programs.toArray();
                program = (RewardsProgram)DlgList.showDialog(parentDlg.frParent, SP.getRS("Select_Rewards_Program"), SP.getRS("Rewards_Program"), programsArray, programsArray[0], true);
            }
            if (program != null) {
                if (peridx == 0) {
                    signupRequested = true;
                    requestedProgram = program;
                    updateDisplay();
                    return true;
                } else {
                    return signUp(peridx, program);
                }
            }
        }
        return false;
    }

    /**
     * On success the pending request is cleared and the account the manager now holds is shown. On
     * failure the manager's last error is displayed, and any pending request stays in place.
     */
    private boolean signUp(long peridx, RewardsProgram program) {
        IRewardsApiManager apiManager = RewardsApiFactory.getApiManager();
        if (apiManager.signUp(peridx, program.getId(), parentDlg.frParent.getUser())) {
            signupRequested = false;
            requestedProgram = null;
            // result is an account object, get it and populate it into the panel
            populateRewards(peridx, apiManager.getAccount());
            return true;
        }
        DlgMessage.showMessage(parentDlg, apiManager.getLastError(), SP.getRS("Rewards_Sign_up"));
        return false;
    }

    /**
     * Called once the new customer has its real index; returns false without doing anything when
     * no program was requested.
     */
    public boolean completeRequestedSignup(long peridx) {
        if (signupRequested && requestedProgram != null) {
            return signUp(peridx, requestedProgram);
        }
        return false;
    }

    /**
     * A pending sign-up request is not cleared here, and updateDisplay shows it ahead of this
     * account.
     */
    public void populateRewards(long peridx, RewardsAccount customerRewardsProgram) {
        this.peridx = peridx;
        this.customerRewardsProgram = customerRewardsProgram;
        updateDisplay();
    }

    public void reset() {
        peridx = 0;
        customerRewardsProgram = null;
        signupRequested = false;
        requestedProgram = null;
        updateDisplay();
    }

    /**
     * Picks one of four views, in this precedence: pending request, account pending offline,
     * active account, or no account (which shows the sign-up caption). Only the active-account
     * view can show the progress bar.
     */
    private void updateDisplay() {
        if (signupRequested && requestedProgram != null) {
            labelProgram.setText(requestedProgram.toString());
            labelTier.setText(SP.getRS("Rewards_Sign_Up_On_Save"));
            labelRewardsBalance.setText("");
            labelGifts.setText("");
            showProgress(false);
            btnSignUp.setText(SP.getRS("Rewards_Program_Change_Button"));
        } else if (customerRewardsProgram != null && customerRewardsProgram.getAccountState() != RewardsAccount.AccountState.NO_ACCOUNT) {
            if (customerRewardsProgram.getAccountState() == RewardsAccount.AccountState.PENDING_OFFLINE) {
                labelProgram.setText(customerRewardsProgram.getRewardsProgram().toString());
                labelTier.setText(SP.getRS("Rewards_Pending_Not_Available"));
                labelRewardsBalance.setText("");
                labelGifts.setText("");
                showProgress(false);
                btnSignUp.setText(SP.getRS("Rewards_Program_Change_Button"));
            } else {
                labelProgram.setText(customerRewardsProgram.getRewardsProgram().toString());
                labelTier.setText(MessageFormat.format(SP.getRS("Rewards_Tier"), customerRewardsProgram.getCurrentTier().toString()));
                // Balance and gift count need a live connection; when checkIConn is false, both
                // labels show the offline text instead.
                labelRewardsBalance.setText(MessageFormat.format(SP.getRS("Rewards_Balance"), SP.sParams.checkIConn() ? SP.sParams.storeCurrency.prependSymbol(SP.sParams.storeCurrency.formatDetail(customerRewardsProgram.getCurrentRewardsBalance())) : SP.getRS("Offline")));
                labelGifts.setText(MessageFormat.format(SP.getRS("Available_Gifts"), (SP.sParams.checkIConn() ? (Math.max(customerRewardsProgram.getAvailableGifts().size(), 0)) : SP.getRS("Offline"))));
                updateProgressBar();
                btnSignUp.setText(SP.getRS("Rewards_Program_Change_Button"));
            }
        } else {
            labelProgram.setText(SP.getRS("Rewards_Program"));
            labelTier.setText("");
            labelRewardsBalance.setText("");
            labelGifts.setText("");
            showProgress(false);
            btnSignUp.setText(SP.getRS("Rewards_Sign_Up_Button"));
        }
    }

    /**
     * Only a sales screen contributes an amount, namely the part of the current sale due that
     * counts toward accrual; any other parent frame leaves it at 0.
     */
    private void updateProgressBar() {
        double saleTotal = 0;
        if (parentDlg.frParent instanceof FrSales) {
            FrSales frSales = (FrSales) parentDlg.frParent;
            PaSales paSales = (PaSales) frSales.paBody;
            saleTotal = paSales.tblStyles.getDueApplicableForRewardsAccrual();
        }

        // update the progress bar with current tier information and next milestone if any, and the amount of the sale that counts towards rewards accrual;
        // only display it if it is valid to do so.
        showProgress(progressBar.updateProgressBar(customerRewardsProgram, saleTotal, false));
    }

    private void showProgress(boolean show) {
        progressBar.setVisible(show);
        panelImage.setVisible(!show);
    }

    public boolean isSignupRequested() {
        return signupRequested;
    }

    /**
     * Returns true at once when a request is already pending or an account exists. Otherwise
     * sign-up runs directly under auto sign-up, or after a yes answer to the prompt, and its
     * result is returned.
     */
    public boolean signUpIfRequired() {
        // check if customer is already signed up
        if (!signupRequested && (customerRewardsProgram == null || customerRewardsProgram.getAccountState() == RewardsAccount.AccountState.NO_ACCOUNT)) {
            if (RewardsUtils.isAutoSignup() || DlgMessage.showMessage(parentDlg, SP.getRS("Rewards_Sign_Up_Prompt_Message"), SP.getRS("Rewards_Sign_Up_Prompt_Title"),
                    0, 3) == JOptionPane.YES_OPTION) {
                return signUp();
            }
            // Reached when the prompt was declined. It returns the negation of a fresh
            // isAutoSignup() call, so the result is true whenever that setting reads false.
            return !RewardsUtils.isAutoSignup();
        }
        return true;
    }
}
