/*
 * Shows a small borderless modal notice over a parent frame, runs a supplied task while the notice
 * is visible, and closes it when the task finishes.
 */
package jpos;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jpos.ui.LabelSubHeading;

public class DlgInitialisingComponents extends JDialog
{
  /**
   * Private, so the dialog is only created through InitialiseComponents.
   */
  private DlgInitialisingComponents( Frame parent, final Runnable function )
  {
    super( parent, "", true );
    init( function );
    setLocationRelativeTo( parent );
  }

  private void init( final Runnable function )
  {
    // The user cannot close the notice; only the finally block below does.
    setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
    setUndecorated( true );
    setSize( 300, 100 );
    // run the work once the dialog is shown, then close it
    addComponentListener( new ComponentAdapter()
    {
      public void componentShown( ComponentEvent e )
      {
        try
        {
          // The task runs inside componentShown on the event thread, after the modal dialog is on
          // screen.
          function.run();
        }
        finally
        {
          // dispose runs even if the task throws, which ends the modal setVisible call and returns
          // control to the caller.
          dispose();
        }
      }
    } );
    LabelSubHeading heading = new LabelSubHeading();
    JPanel panel = new JPanel( new GridBagLayout() );
    panel.setBorder( BorderFactory.createLineBorder( Color.BLACK, 1 ) );
    heading.setText( SP.getRS( "Initialising_Components" ) );
    heading.setHorizontalAlignment( JLabel.CENTER );
    panel.add( heading, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

    getContentPane().add( panel );
  }

  public static void InitialiseComponents( Frame parent, Runnable function )
  {
    DlgInitialisingComponents dlg = new DlgInitialisingComponents( parent, function );

    // Blocks here until the task completes.
    dlg.setVisible( true );
  }
}
