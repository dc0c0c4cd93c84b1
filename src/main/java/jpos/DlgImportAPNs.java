/*
 * Collects a list of entries, one per line, in a text area that the user types or scans into or
 * fills from a chosen text file. Accept passes the text and the caller's vector to
 * Utils.stringTokenize with a newline delimiter and closes the dialog. Open replaces the text with
 * a file's contents and records that file's path in the caller's StringBuffer, so the next dialog
 * starts its chooser there. The F9, F8 and Escape keys trigger the same three buttons.
 */
package jpos;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

import jpos.basscom.utils.Utils;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextArea;

public class DlgImportAPNs extends PosDialog
{
  static Object result = null;
  GridBagLayout gridBagLayout = new GridBagLayout();
  GridBagLayout gridBagLayoutButtons = new GridBagLayout();
  JPanel panel = new JPanel();
  JPanel panelButtons = new JPanel();
  LabelSubHeading labelTitle = new LabelSubHeading();
  /**
   * Holds one entry per line, whether typed, scanned in or loaded from a file.
   */
  TouchTextArea scannerDumbTextArea = null;
  DialogButton bAccept = new DialogButton( "" );
  DialogButton bCancel = new DialogButton( "" );
  DialogButton bOpen = new DialogButton( "" );
  PosScrollPane PosScrollPane1 = null;
  /**
   * vResult and sbFilePath belong to the caller and are written in place; sivFilePath is a working
   * copy of the path that starts from the buffer's contents.
   */
  Vector<String> vResult;
  StringBuffer sbFilePath;
  private String sivFilePath = "";


  public DlgImportAPNs( PosFrame frame, String title, boolean modal, Vector<String> vpResult, StringBuffer sbpFilePath )
  {
    super( frame,
           title,
           modal );

    vResult = vpResult;
    sbFilePath = sbpFilePath;
    sivFilePath = sbFilePath.toString();

    scannerDumbTextArea = new TouchTextArea();
    try
    {
      jbInit();
      labelTitle.setText( StoreParams.res.getString( "scan_or_import" ) );
    }
    catch ( Exception e )
    {
      PosUtils.logError( e );
    }
  }


  /**
   * The dialog is modal, so setVisible blocks until a button disposes it; the method then returns
   * the same vector the caller passed in.
   */
  public static Object showDialog( Component parentComponent, String title, Vector<String> result, StringBuffer sbpFilePath )

  {
    DlgImportAPNs dialog = new DlgImportAPNs( (PosFrame) parentComponent, title, true, result, sbpFilePath );
    dialog.setVisible( true );

    return result;
  }

  private void jbInit() throws Exception
  {
    panel.setLayout( gridBagLayout );
    panelButtons.setLayout( gridBagLayoutButtons );
    PosScrollPane1 = new PosScrollPane( scannerDumbTextArea );

    bAccept.setText( StoreParams.res.getString( "F9_Accept" ) );
    bAccept.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        Utils.stringTokenize( scannerDumbTextArea.getText(), ( "\n" ), vResult );
        dispose();
      }
    } );

    bOpen.setText( StoreParams.res.getString( "F8_OpenFile" ) );
    bOpen.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        openFile();
      }
    } );

    bCancel.setText( StoreParams.res.getString( "Cancel" ) );
    bCancel.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        // Cancel closes the dialog without touching the caller's vector.
        result = null;
        dispose();
      }
    } );

    PosScrollPane1.setMinimumSize( new Dimension( 250, 350 ) );
    PosScrollPane1.setPreferredSize( new Dimension( 250, 350 ) );
    panel.setMinimumSize( new Dimension( 420, 470 ) );
    panel.setPreferredSize( new Dimension( 420, 470 ) );

    getContentPane().add( panel );
    // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the title and the scroll pane each take
    // the rest of their row.
    panel.add( labelTitle, new GridBagConstraints( 0, 0, 0, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 10, 10 ), 0, 0 ) );
    panel.add( PosScrollPane1, new GridBagConstraints( 0, 1, 0, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 10, 10, 10 ), 0, 0 ) );
    panel.add( panelButtons, new GridBagConstraints( 0, 2, 2, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    panelButtons.add( bAccept, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    panelButtons.add( bCancel, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
    panelButtons.add( bOpen, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    PosScrollPane1.getViewport().add( scannerDumbTextArea );
    // Together with the policy below, this makes Tab cycle text area, Accept, Cancel, Open and
    // back, staying inside the dialog.
    setFocusCycleRoot( true );

    Vector<Component> v = new Vector<>();
    v.add( scannerDumbTextArea );
    v.add( bAccept );
    v.add( bCancel );
    v.add( bOpen );

    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy( v );
    setFocusTraversalPolicy( ftp );

    // pack sizes the dialog from the preferred sizes set above before centring, so centring uses
    // the final size.
    pack();
    PosUtils.centreWindow( this );
  }

  /**
   * Returns false when the chooser is dismissed without a selection, and true once a file was
   * chosen.
   */
  private boolean openFile()
  {
    JFileChooser fChooser = new JFileChooser();
    File fSelected = null;

    // When the path is empty the chooser opens in its default directory.
    if( sivFilePath != null && sivFilePath.length() > 0 )
    {
      fChooser.setCurrentDirectory( new File( sivFilePath ) );
    }

    int retVal = fChooser.showOpenDialog( this );
    if( retVal == JFileChooser.APPROVE_OPTION )
    {
      fSelected = fChooser.getSelectedFile();
    }

    if( fSelected == null )
    {
      return false;
    }
    try ( BufferedReader fin = new BufferedReader( new FileReader( fSelected ) ) )
    {
      // The text area is cleared first so the file replaces its contents rather than adding to
      // them. readLine strips line terminators and each line gets "\n" back, so Accept splits on a
      // single separator.
      scannerDumbTextArea.setText( "" );
      String s;
      while( ( s = fin.readLine() ) != null )
      {
        scannerDumbTextArea.append( s + "\n" );
      }
    }
    catch ( Exception e )
    {
      // A read failure is reported in a message that names the chosen file.
      Object[] objs =
             { fSelected.toString() };
      DlgMessage.showMessage( this, MessageFormat.format( StoreParams.res.getString( "File_not_found" ), objs ), StoreParams.res.getString( "Error" ), 0 );
    }
    // The chosen path is stored both locally and in the caller's buffer, so the next chooser
    // starts from it, even in a later dialog.
    String fPath = ( fSelected ).getPath();
    sivFilePath = fPath;
    sbFilePath.setLength( 0 );
    sbFilePath.append( sivFilePath );
    return true;
  }

  @Override
  public boolean this_keyPressed( KeyEvent e )
  {
    // Keys go through doClick so that each shortcut runs exactly the same listener as its button.
    if( e.getKeyCode() == KeyEvent.VK_F9 )
    {
      bAccept.doClick();
    }
    else if( e.getKeyCode() == KeyEvent.VK_F8 )
    {
      bOpen.doClick();
    }
    else if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
    {
      bCancel.doClick();
    }

    // Returns true for every key.
    return true;
  }

  @Override
  protected boolean myKeyPressed( KeyEvent e )
  {
    return false;
  }

  @Override
  public void okDialog()
  {

  }

  @Override
  public void cancelDialog()
  {

  }


}
