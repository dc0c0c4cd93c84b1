/*
 * Modal-style dialog that lists payment type codes for the cashier to pick one. Callers fill it
 * with setupSaleTenderList or setupRefundTenderList, which load PayType objects through PayTypes
 * using a PayTypeFilter and keep a parallel list of their codes for display. When OK is pressed or
 * a row is double-clicked, okDialog maps the selected row index back to the matching PayType, and
 * getPayType then returns it to the caller.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchList;

//------------------------------------------------------------------------------
public class PayTypeDlg extends PayDialog {
   private JPanel panel1 = new JPanel();
   private LabelSubHeading lPrompt = new LabelSubHeading();
   private TouchList<String> tendersList = new TouchList<>();
   private DialogButton bOk = new DialogButton("", this);
   private DialogButton bCancel = new DialogButton("", this);
   private GridBagLayout gridBagLayout1 = new GridBagLayout();
   private PosScrollPane scrollPane = new PosScrollPane(tendersList);

   private Vector<String> payTypeCodes;
   private Vector<PayType> payTypes;
   private PayType payType;
   private FrSales parent;


   //---------------------------------------------------------------------------
   public PayTypeDlg(FrSales parentFrame, String title) {
      super(parentFrame, title);
      try {
         jbInit();
         pack();
      }
      catch (Exception e) {
         PosUtils.logError(e);
      }
   }

   //---------------------------------------------------------------------------
   private void jbInit() throws Exception {
      // Double-clicking a row acts like pressing OK, so the selection goes through okDialog.
      tendersList.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() > 1) {
               bOk.doClick();
            }
         }
      });

      panel1.setLayout(gridBagLayout1);
      lPrompt.setText(SP.getRS("select_a_payment_type"));
      setOkButton(bOk);
      setCancelButton(bCancel);

      scrollPane.setMinimumSize(new Dimension(200, 300));
      scrollPane.setPreferredSize(new Dimension(200, 300));

      getContentPane().add(panel1);
      panel1.add(lPrompt, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 10, 20), 0, 0));
      panel1.add(scrollPane, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 20, 10, 20), 0, 0));
      panel1.add(bOk, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
      panel1.add(bCancel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));

      // Only the tender list is put in the focus cycle.
      setFocusCycleRoot(true);
      Vector<Component> v = new Vector<>();
      v.add(tendersList);
      PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
      setFocusTraversalPolicy(ftp);
   }

   //---------------------------------------------------------------------------
   public void setupSaleTenderList(PayTypeFilter pPayTypeFilter) throws Exception {
      // Sale types come from PayTypes using the filter built by the caller.
      payTypes = PayTypes.getSalePayTypes(pPayTypeFilter);

      //  Remove the Qantas tender if no membership number entered
      if (frSales.pointsPartners.getMembershipNumber().equals("")) {
         // Without a membership number, QANTAS entries are taken out of payTypes before the codes
         // are built, so row indexes still match payTypes.
         for (int i = 0; i < payTypes.size(); i++) {
            if (payTypes.get(i).idx == PayType.QANTAS) {
               payTypes.remove(i);
            }
         }
      }

      setPayTypeCodes();
      // An empty list only produces a warning; the empty list is still shown and OK does nothing.
      if (payTypeCodes.size() == 0) {
         Object[] objs = { "\n" };
         DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("no_valid_tenders"), objs), SP.getRS("Stop"), JOptionPane.WARNING_MESSAGE);
      }

      tendersList.setListData(payTypeCodes);
      tendersList.setSelectedIndex(0);
      pack();
   }

   //---------------------------------------------------------------------------
   public void setupRefundTenderList(PayTypeFilter pPayTypeFilter) throws Exception {
      payTypes = PayTypes.getRefundPayTypes(pPayTypeFilter);
      setPayTypeCodes();
      if (payTypeCodes.size() == 0) {
         DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("no_valid_tenders"), "\n"), SP.getRS("Stop"), JOptionPane.WARNING_MESSAGE);
      }

      tendersList.setListData(payTypeCodes);
      tendersList.setSelectedIndex(0);
      tendersList.revalidate();
      pack();
   }

   //---------------------------------------------------------------------------
   private void setPayTypeCodes() {
      // Codes are built in the same order as payTypes, so list row i always corresponds to
      // payTypes.get(i), which okDialog relies on.
      payTypeCodes = new Vector<>(payTypes.size());
      for (int i = 0; i < payTypes.size(); i++) {
         payTypeCodes.add((payTypes.get(i)).code);
      }
   }

   //---------------------------------------------------------------------------
   @Override
   public void okDialog() {
      // With no codes, or with a selection outside payTypes (such as -1 when nothing is selected),
      // the method returns without calling super.okDialog.
      if (payTypeCodes.size() > 0) {
         int i = tendersList.getSelectedIndex();

         if (i < 0 || i >= payTypes.size()) {
            return;
         }
         payType = payTypes.get(i);
         super.okDialog();
      }
   }

   //---------------------------------------------------------------------------
   @Override
   public boolean myKeyPressed(KeyEvent k) {
      // Returns false for every key, adding no key handling of its own.
      return false;
   }

   //---------------------------------------------------------------------------
   public PayType getPayType() throws Exception {
      // Null until okDialog has accepted a selection; after that it is the PayType chosen most
      // recently.
      return payType;
   }

}
