/*
 * Collects the recipient email, first name, surname and, optionally, a message for a digital
 * voucher in a dialog. When the parent frame is an FrSales, the fields start out filled from the
 * person attached to that sale. The constructor stores its inputs and then calls init to build the
 * layout. OK runs validateDetails, copies the fields into the passed adapter (marked digital),
 * records the email on the parent sales frame, resets the gateway's name-required flag and closes.
 * Callers read getResult once the dialog has closed.
 */
package jpos.voucher;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextArea;
import jpos.ui.TouchTextField;
import jpos.voucher.vii.ViiGateway;

public class DlgDigitalVoucherIssue extends PosDialog
{
  /**
   * Stays false unless OK passes validation; cancelling or failing validation leaves it false.
   */
  private boolean result = false;
  private DialogButton bCancel = new DialogButton("");
  private DialogButton bOk = new DialogButton("");
  private LabelNormal lEmail = new LabelNormal(SP.getRS("Dlg_Dig_Email"));
  private TouchTextField ttEmail = new TouchTextField();
  private LabelNormal lRecipientFirstName = new LabelNormal(SP.getRS("Dlg_Dig_Name"));
  private TouchTextField ttFirstname = new TouchTextField();
  private LabelNormal lRecipientSurname = new LabelNormal(SP.getRS("Dlg_Dig_Surname"));
  private TouchTextField ttSurname = new TouchTextField();
  private LabelNormal lMessage = new LabelNormal(SP.getRS("Dlg_Dig_Message"));
  private TouchTextArea ttMessageInner = new TouchTextArea();
  /**
   * Empty defaults so the text fields start blank when the parent frame is not an FrSales.
   */
  private String _attachedPersonEmail = "";
  private String _attachedPersonFirstname = "";
  private String _attachedPersonSurname = "";
  /**
   * Read only by init during construction, so it decides once whether the message row exists.
   */
  private boolean _isMessageEnabled = false;
  /**
   * The caller's adapter; populateAdapterDetails writes the recipient details into this same
   * object.
   */
  private BaseAdapter _adapter;

  public DlgDigitalVoucherIssue(PosFrame frame, String title, BaseAdapter adapter, Boolean includeMessage)
  {
    super(frame, SP.getRS("Dlg_DigPhy_Title"), true);
    if (frame instanceof FrSales)
    {
      _attachedPersonEmail = ((FrSales)frame).getAttachedPersonEmail();
      _attachedPersonFirstname = ((FrSales)frame).getAttachedPersonFirstname();
      _attachedPersonSurname = ((FrSales)frame).getAttachedPersonSurname();
    }
    // Auto-unboxes the Boolean, so a null includeMessage throws NullPointerException here.
    _isMessageEnabled = includeMessage;
    _adapter = adapter;
    // Must run after the fields above are assigned, because init reads the prefill values and the
    // message flag.
    init();
  }

  private void init()
  {

    setAcceptOnEnter(false);
    setResizable(false);

    bCancel.setText(StoreParams.res.getString(SP.getRS("Dlg_Dig_Cancel")));
    bOk.setText(SP.getRS("Dlg_Dig_Ok"));

    ttEmail.setFieldWidth(300);
    ttEmail.setText(_attachedPersonEmail);

    ttFirstname.setFieldWidth(300);
    ttFirstname.setText(_attachedPersonFirstname);

    ttSurname.setFieldWidth(300);
    ttSurname.setText(_attachedPersonSurname);

    JPanel panelFields = new JPanel(new GridBagLayout());
    panelFields.add(lEmail, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
    panelFields.add(ttEmail, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 10, 4, 0), 0, 0));
    panelFields.add(lRecipientFirstName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
    panelFields.add(ttFirstname, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 10, 4, 0), 0, 0));
    panelFields.add(lRecipientSurname, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
    panelFields.add(ttSurname, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 10, 4, 0), 0, 0));

    // Without the message row, ttMessageInner stays empty, so the length check passes and an empty
    // message is stored.
    if(_isMessageEnabled)
    {
      panelFields.add(lMessage, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));

      ttMessageInner.setAutoscrolls(true);
      ttMessageInner.setLineWrap(true);
      ttMessageInner.setWrapStyleWord(true);
      ttMessageInner.setRows(3);
      // Three wrapped rows inside a scroll pane keep long messages from growing the dialog.
      JScrollPane ttMessage = new JScrollPane(ttMessageInner);

      panelFields.add(ttMessage, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 10, 4, 0), 0, 0));
    }

    JPanel panelButtons = new JPanel(new GridBagLayout());
    panelButtons.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    panelButtons.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    JPanel panelMain = new JPanel(new GridBagLayout());
    panelMain.add(panelFields, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 20, 4, 4), 0, 0));
    // Puts the button row below the fields; the east anchor pushes OK and Cancel to the right.
    panelMain.add(panelButtons, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 4, 4), 0, 0));


    getContentPane().add(panelMain);

    bOk.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        okDialog();
      }
    });

    bCancel.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        cancelDialog();
      }
    });

    // Tab moves focus out of the message area instead of inserting a tab character
    ttMessageInner.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_TAB)
        {
          e.consume();
          KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
        }
        if (e.getKeyCode() == KeyEvent.VK_TAB && e.isShiftDown())
        {
          e.consume();
          KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
        }
      }
    });

    // Tab order follows this list: email, first name, surname, message, OK, then Cancel.
    setFocusCycleRoot(true);
    Vector<Component> v = new Vector<Component>();
    v.add(ttEmail);
    v.add(ttFirstname);
    v.add(ttSurname);
    v.add(ttMessageInner);
    v.add(bOk);
    v.add(bCancel);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);

    pack();
    PosUtils.centreWindow(this);

  }

  /**
   * Uses the ViiGateway's own flag when that gateway is active; for any other gateway, first name
   * and surname are always required.
   */
  private boolean isNameRequired()
  {
    IVoucherGateway viiGatewayCheck = VoucherGatewayManager.getInstance().getGateway();
    if (viiGatewayCheck instanceof ViiGateway)
      return ((ViiGateway)viiGatewayCheck).getIsNameRequired();
    return true;
  }

  /**
   * Checks run in order, and the first failure shows its message and returns false, so only one
   * error is reported at a time. For example, with a 401-character message the name checks pass
   * and the message error appears, while 400 characters is accepted. Last, the email must satisfy
   * the store's email validator.
   */
  private boolean validateDetails()
  {
    if (isNameRequired())
    {
      if (ttFirstname.getText().length() == 0)
      {
        DlgMessage.showMessage(frParent, SP.getRS("Dlg_Dig_Msg_IvldNameContent"), SP.getRS("Dlg_Dig_Msg_IvldName"), 0);
        return false;
      }

      if (ttSurname.getText().length() == 0)
      {
        DlgMessage.showMessage(frParent, SP.getRS("Dlg_Dig_Msg_IvldSurnameContent"), SP.getRS("Dlg_Dig_Msg_IvldSurname"), 0);
        return false;
      }
    }
    if (ttEmail.getText().length() == 0)
    {
    }
    if (ttMessageInner.getText().length() > 400)
    {
      DlgMessage.showMessage(frParent, SP.getRS("Dlg_Dig_Msg_IvlMsgContent"), SP.getRS("Dlg_Dig_Msg_IvldMsg"), 0);
      return false;
    }

    if (!sParams.getEmailValidator().validate(ttEmail.getText()))
    {
      DlgMessage.showMessage(frParent, SP.getRS("Dlg_Dig_Msg_IvldEmailContentStruct"), SP.getRS("Dlg_Dig_Msg_IvldEmail"), 0);
      return false;
    }

    return true;
  }

  private void populateAdapterDetails()
  {
    // The cast throws ClassCastException if the caller passed a BaseAdapter that is not a
    // VoucherIssueAdapter.
    VoucherIssueAdapter digitalVoucherAdapter = (VoucherIssueAdapter) _adapter;
    digitalVoucherAdapter.SetRecipientEmail(ttEmail.getText());
    digitalVoucherAdapter.SetRecipientFirstName(ttFirstname.getText());
    digitalVoucherAdapter.SetRecipientSurname(ttSurname.getText());
    digitalVoucherAdapter.SetMessage(ttMessageInner.getText());
    // Flags the issue as digital, as opposed to the physical path.
    digitalVoucherAdapter.SetDigital(true);
    _adapter = digitalVoucherAdapter;
  }

  public boolean getResult()
  {
    return result;
  }

  /**
   * Changing this after construction does not add or remove the message row, since the layout is
   * already built.
   */
  public void setIsMessageEnabled(boolean value)
  {
    _isMessageEnabled = value;
  }

  public boolean getIsMessageEnabled()
  {
    return _isMessageEnabled;
  }


  @Override
  public void cancelDialog()
  {
    result = false;
    dispose();
  }

  @Override
  public void okDialog()
  {
    // On failure the dialog stays open so the user can correct the fields.
    if (validateDetails())
    {
      populateAdapterDetails();
      result = true;
      ((FrSales)frParent).setFilledEmail(ttEmail.getText());
      // After a successful issue, the Vii gateway's name-required flag is set back to true, so the
      // next issue requires names again unless it is cleared.
      IVoucherGateway viiGatewayCheck = VoucherGatewayManager.getInstance().getGateway();
      if (viiGatewayCheck instanceof ViiGateway)
        ((ViiGateway)viiGatewayCheck).setisNameRequried(true);

      dispose();
    }
    else
    {
      result = false;
    }
  }

  @Override
  protected boolean myKeyPressed(KeyEvent e)
  {
    return false;
  }
}
