/*
 * Shows a single image file in a resizable dialog and keeps the dialog's position, size and
 * maximised state in a properties file between uses. The constructor loads that file before
 * building the window, so the saved geometry is applied when the dialog is first sized. setImage
 * loads a picture into pic, and the panel's paintComponent draws it centred, shrinking it to fit
 * when needed. Double-clicking the dialog toggles between full screen and the stored bounds.
 * dispose writes the geometry back to the same file.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class DlgImage extends JDialog
{

  /**
   * The DEFAULT_* fields are the bounds to restore, not fixed constants: load, the double-click
   * toggle and save all rewrite them, and -1 for X or Y means centre on screen during setup.
   */
  int DEFAULT_WIDTH = 300;
  int DEFAULT_HEIGHT = 300;
  int DEFAULT_X = 0;
  int DEFAULT_Y = 0;

  PosFrame frParent;
  /**
   * While this is true the dialog covers the screen, and the DEFAULT_* fields still hold the
   * bounds to return to.
   */
  boolean bMaximised = false;
  String sPropertiesFile;
  Image pic;

  private Properties props = new Properties();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JPanel panelMain = new JPanel()
  {
    // Draws pic centred in the panel and shrinks it only when it is larger than the panel in at
    // least one dimension; smaller images are drawn at their own size.
    public void paintComponent( Graphics g )
    {
      super.paintComponent( g );
      if( pic != null )
      {
        Image picScaled = null;
        int pw = getWidth();
        int ph = getHeight();
        double iw = pic.getWidth( null );
        double ih = pic.getHeight( null );
        if( pw < iw || ph < ih )
        {
          if( iw > pw && ih > ph ) // image larger than the panel in both dimensions
          { // fit to the tighter dimension, keeping the aspect ratio
            // Passing -1 for one side to getScaledInstance keeps the aspect ratio. For example,
            // with a 400x300 panel and an 800x900 image, 400/800 = 0.5 is greater than 300/900 ≈
            // 0.33, so pw becomes -1 and the image scales to height 300 and width about 267, which
            // fits.
            if( pw / iw > ph / ih )
            {
              pw = -1;
            }
            else
            {
              ph = -1;
            }
          }
          else if( iw > pw )
          {
            // Only the width overflows, so the width is fixed to the panel and the height follows
            // it.
            ph = -1;
          }
          else
          {
            // Only the height overflows, so the height is fixed to the panel and the width follows
            // it.
            pw = -1;
          }

          picScaled = pic.getScaledInstance( pw, ph, Image.SCALE_DEFAULT );
          // Blocks until the scaled copy is fully produced so its real width and height are known
          // for centring; an interrupt just ends the wait early.
          MediaTracker tracker = new MediaTracker( panelMain );
          tracker.addImage( picScaled, 0 );
          try
          {
            tracker.waitForID( 0 );
          }
          catch ( InterruptedException e )
          {
          }
          tracker.removeImage( picScaled );
          tracker = null;
        }
        else
        {
          picScaled = pic;
        }

        // Each offset is half the leftover space, so a dimension that was fitted to the panel gets
        // an offset of zero.
        g.drawImage( picScaled, ( panelMain.getWidth() - picScaled.getWidth( null ) ) / 2, ( panelMain.getHeight() - picScaled.getHeight( null ) ) / 2, this );
        // Flushes only the temporary scaled copy and never pic itself, which is reused on every
        // repaint.
        if( pic != picScaled )
        {
          picScaled.flush();
        }
      }
    }
  };

  public DlgImage( PosFrame frParent, String title, String sPropertiesFile, boolean modal )
  {
    super( frParent,
           title,
           modal );
    try
    {
      this.frParent = frParent;
      // load must run before jbInit so the stored bounds and maximised flag are in place when the
      // window is sized; any exception is logged and leaves the dialog partly set up.
      load( sPropertiesFile );
      this.sPropertiesFile = sPropertiesFile;
      jbInit();
    }
    catch ( Exception ex )
    {
      PosUtils.logError( ex );
    }
  }

  private void jbInit() throws Exception
  {


    setSize( DEFAULT_WIDTH, DEFAULT_HEIGHT );
    // The dialog never takes keyboard focus, so showing an image leaves focus with the parent
    // frame.
    setFocusableWindowState( false );

    if( bMaximised )
    {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      setSize( screenSize.width, screenSize.height );
      setLocation( 0, 0 );
    }
    else
    {
      // A value of -1 comes from a missing settings file or missing x and y keys, and the window
      // is then centred using its default size.
      if( DEFAULT_X == -1 || DEFAULT_Y == -1 )
      {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getSize();
        DEFAULT_X = ( screenSize.width - frameSize.width ) / 2;
        DEFAULT_Y = ( screenSize.height - frameSize.height ) / 2;
      }
      setLocation( DEFAULT_X, DEFAULT_Y );
    }

    panelMain.setLayout( gridBagLayout1 );
    getContentPane().add( panelMain, BorderLayout.CENTER );

    addMouseListener( new MouseAdapter()
    {
      public void mouseClicked( MouseEvent e )
      {
        if( e.getClickCount() > 1 )
        {
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

          if( bMaximised )
          {
            setSize( DEFAULT_WIDTH, DEFAULT_HEIGHT );
            setLocation( DEFAULT_X, DEFAULT_Y );
          }
          else
          {
            // The current bounds are saved before maximising so that the next double-click
            // restores them.
            DEFAULT_WIDTH = getWidth();
            DEFAULT_HEIGHT = getHeight();
            DEFAULT_X = getX();
            DEFAULT_Y = getY();
            setSize( screenSize.width, screenSize.height );
            setLocation( 0, 0 );
          }

          bMaximised = !bMaximised;
          // Re-lays out the content after the size change so the image repaints at the new panel
          // size.
          validate();
        }
      }
    } );
  }

  public void setImage( String sFilename, String sTitle )
  {
    setTitle( sTitle );
    // Flushes the previous image to release its resources before it is replaced.
    if( pic != null )
    {
      pic.flush();
      pic = null;
    }
    if( sFilename != null && sFilename.length() > 0 && new File( sFilename ).exists() )
    {
      // Waits for the full load so that pic.getWidth and getHeight return real sizes in
      // paintComponent instead of -1.
      pic = Toolkit.getDefaultToolkit().getImage( sFilename );
      MediaTracker tracker = new MediaTracker( panelMain );
      tracker.addImage( pic, 0 );
      try
      {
        tracker.waitForID( 0 );
      }
      catch ( InterruptedException e )
      {
      }
      tracker.removeImage( pic );
      tracker = null;
    }
    else
    {
      pic = Toolkit.getDefaultToolkit().getImage( "" );
    }
  }

  public void load( String fileName ) throws FileNotFoundException
  {
    // Clearing the properties first stops keys from an earlier load from carrying over; missing
    // keys fall back to the defaults passed to getProperty.
    props.clear();
    File f = new File( fileName );
    if( f.exists() )
    {
      try ( FileInputStream in = new FileInputStream( fileName ) )
      {
        props.load( in );
        DEFAULT_X = Integer.parseInt( props.getProperty( "x", "-1" ) );
        DEFAULT_Y = Integer.parseInt( props.getProperty( "y", "-1" ) );
        DEFAULT_WIDTH = Integer.parseInt( props.getProperty( "width", "300" ) );
        DEFAULT_HEIGHT = Integer.parseInt( props.getProperty( "height", "300" ) );
        bMaximised = Boolean.valueOf( props.getProperty( "maximised", "false" ) ).booleanValue();
      }
      catch ( Exception e )
      {
        PosUtils.logError( e );
      }
    }
    else
    {
      DEFAULT_X = -1;
      DEFAULT_Y = -1;
      DEFAULT_WIDTH = 300;
      DEFAULT_HEIGHT = 300;
      bMaximised = false;
    }
  }

  public void save( String fileName ) throws FileNotFoundException
  {
    // When maximised, the screen size is not recorded. The file keeps the pre-maximise bounds plus
    // maximised=true, so a later double-click can still restore a normal window.
    if( !bMaximised )
    {
      DEFAULT_X = getX();
      DEFAULT_Y = getY();
      DEFAULT_WIDTH = getWidth();
      DEFAULT_HEIGHT = getHeight();
    }
    props.setProperty( "x", DEFAULT_X + "" );
    props.setProperty( "y", DEFAULT_Y + "" );
    props.setProperty( "width", DEFAULT_WIDTH + "" );
    props.setProperty( "height", DEFAULT_HEIGHT + "" );
    props.setProperty( "maximised", bMaximised + "" );
    try ( FileOutputStream out = new FileOutputStream( fileName ) )
    {
      props.store( out, "Image" );
    }
    catch ( Exception e )
    {
      PosUtils.logError( e );
    }
  }

  /**
   * Persists the geometry on close to the same file the constructor loaded.
   */
  public void dispose()
  {
    try
    {
      save( sPropertiesFile );
    }
    catch ( Exception e )
    {
      PosUtils.logError( e );
    }
    super.dispose();
  }
}
