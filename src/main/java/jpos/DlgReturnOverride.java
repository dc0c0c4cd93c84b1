/*
 * Shows a modal warning built from a map of item keys to lists of text lines and asks whether to
 * proceed, with Yes and No buttons. The constructor calls Init, which fills four panels in turn
 * (header, returns list, proceed prompt, buttons), stacks them in one column, limits focus to the
 * two buttons and centres the window. Yes succeeds only when Security.hasSecurity grants the
 * override permission to the logged-in user; No always fails. Callers read the outcome through
 * getResult after the modal dialog closes.
 */
package jpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import jpos.ui.DialogButton;

public final class DlgReturnOverride extends PosDialog implements KeyEventDispatcher {

  /**
   * Security id checked in okDialog before the override is allowed.
   */
  private final long OVERRETURN_SECURITY = 12652L;

  /**
   * Outcome read by getResult; it stays false unless Yes passes the security check.
   */
  private boolean result = false;

  private JPanel mainPanel = new JPanel(new GridBagLayout());
  private JPanel headerPanel = new JPanel(new GridBagLayout());
  private JPanel returnsPanel = new JPanel(new GridBagLayout());
  private JPanel proceedPanel = new JPanel(new GridBagLayout());
  private JPanel buttonPanel = new JPanel(new GridBagLayout());
  private DialogButton bYes = new DialogButton("");
  private DialogButton bNo = new DialogButton("");
  /**
   * Item key mapped to the lines shown under it; an empty vector gets the over-returned heading,
   * while a non-empty one gets the already-returned heading followed by its lines.
   */
  private Map<String, Vector<String>> returns;

  public DlgReturnOverride(PosFrame parent, Map<String, Vector<String>> returns) {
    super(parent, "Error", true);
    this.returns = returns;

    try {
      // Any failure while building the window is logged, and the dialog keeps whatever was built
      // up to that point.
      Init();
    } catch (Exception e) {
      PosUtils.logError(e);
    }
  }

  private void Init() throws Exception {
    this.setAcceptOnEnter(false);
    setResizable(false);

    SetupHeadingPanel();
    SetupReturnPanel();
    SetupProceedPanel();
    SetupButtonPanel();

    this.getContentPane().add(mainPanel);
    // The panels are stacked in rows 1 to 4 of a single column; only the returns and proceed
    // panels stretch to fill extra space.
    mainPanel.add(headerPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                                                        GridBagConstraints.CENTER,
                                                        GridBagConstraints.NONE,
                                                        new Insets(10, 10, 0, 0),
                                                        0, 0));
    mainPanel.add(returnsPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.BOTH,
                                                         new Insets(10, 10, 0, 10),
                                                         1, 1));
    mainPanel.add(proceedPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.BOTH,
                                                         new Insets(10, 10, 0, 10),
                                                         1, 1));
    mainPanel.add(buttonPanel, new GridBagConstraints(0, 4, 2, 1, 0, 1.0,
                                                        GridBagConstraints.CENTER,
                                                        GridBagConstraints.NONE,
                                                        new Insets(0, 0, 0, 0),
                                                        1, 1));

    // Tab moves only between Yes and No.
    this.setFocusCycleRoot(true);
    Vector<Component> v = new Vector<Component>();
    v.add(bYes);
    v.add(bNo);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    this.setFocusTraversalPolicy(ftp);

    pack();

    PosUtils.centreWindow(this);
  }

  private void SetupHeadingPanel(){
    JLabel lImage = new JLabel();
    lImage.setIcon(new ImageIcon("images/Warn.gif"));
    lImage.paint(lImage.getGraphics());

    // Error Title
    JLabel heading = new JLabel(SP.getRS("Return_Header"));
    heading.setBackground(UIManager.getColor("Panel.background"));

    headerPanel.add(lImage, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0), 0, 0));
    headerPanel.add(heading, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(10, 10, 0, 10), 1, 1));
  }

  /**
   * Places each label on its own row in map iteration order, with rowCounter as the next free row.
   * For example, key A (empty) and key B (two lines) give row 0 to A's heading, row 1 to B's
   * heading, rows 2 and 3 to B's lines and row 4 to an empty spacer.
   */
  private void SetupReturnPanel(){
    Iterator<Map.Entry<String, Vector<String>>> iterator = returns.entrySet().iterator();

    int rowCounter = 0;
    while(iterator.hasNext()){
      Map.Entry<String, Vector<String>> entry = iterator.next();
      String key = entry.getKey();
      Vector<String> values = entry.getValue();

      if (values.isEmpty()) {
        // The key is passed to the resource lookup so the heading names the item.
        JLabel subheading = new JLabel(SP.getRS("Item_Over_Returned_Header", key));
        returnsPanel.add(subheading, new GridBagConstraints(0, rowCounter, 1, 1, 0, 0,
                                                              GridBagConstraints.CENTER,
                                                              GridBagConstraints.NONE,
                                                              new Insets(10, 10, 0, 0), 0, 0));
        rowCounter++;
      } else {
        JLabel subheading = new JLabel(SP.getRS("Item_Already_Returned_Header", key));
        returnsPanel.add(subheading, new GridBagConstraints(0, rowCounter, 1, 1, 0, 0,
                                                              GridBagConstraints.CENTER,
                                                              GridBagConstraints.NONE,
                                                              new Insets(10, 10, 0, 0), 0, 0));
        rowCounter++;

        // Lines are indented 20 pixels, against 10 pixels for headings.
        for(String ret : values){
          JLabel label = new JLabel(ret);
          returnsPanel.add(label, new GridBagConstraints(0, rowCounter, 1, 1, 0, 0,
                                                           GridBagConstraints.CENTER,
                                                           GridBagConstraints.NONE,
                                                           new Insets(10, 20, 0, 0), 0, 0));
          rowCounter++;
        }
        // An empty label adds a spacer row after each non-empty entry, separating it from the next
        // heading.
        JLabel label = new JLabel();
        returnsPanel.add(label, new GridBagConstraints(0, rowCounter, 1, 1, 0, 0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         new Insets(10, 20, 0, 0), 0, 0));
        rowCounter++;
      }
    }
  }

  private void SetupProceedPanel(){
    // The proceed question sits in its own panel between the returns list and the buttons.
    JLabel proceedLabel = new JLabel(StoreParams.res.getString("Proceed"));
    proceedPanel.add(proceedLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0), 0, 0));
  }

  /**
   * Yes runs okDialog and No runs cancelDialog.
   */
  private void SetupButtonPanel(){
    bYes.setText(StoreParams.res.getString("Yes"));
    bYes.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        okDialog();
      }
    });
    bNo.setText(StoreParams.res.getString("No"));
    bNo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        cancelDialog();
      }
    });

    buttonPanel.add(bYes, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(bNo, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.NONE,
                                                  new Insets(5, 5, 5, 5), 0, 0));
  }

  @Override
  public void cancelDialog(){
    result = false;
    dispose();
  }

  /**
   * When the check fails, a message is shown and the dialog stays open, so the user can try again
   * or choose No.
   */
  @Override
  public void okDialog(){
    if (Security.hasSecurity(frParent, OVERRETURN_SECURITY, frParent.getUser().getMemidx(), 0, true)) {
      result = true;
      dispose();
    } else {
      DlgMessage.showMessage(this, SP.getRS("no_security"), SP.getRS("Insufficient_security"), -1, 0);
      result = false;
    }
  }

  /**
   * Meaningful once the dialog has closed; it is true only after a Yes that passed the security
   * check.
   */
  public boolean getResult(){
    return result;
  }

  @Override
  protected boolean myKeyPressed(KeyEvent e) {
    return false;
  }
}
