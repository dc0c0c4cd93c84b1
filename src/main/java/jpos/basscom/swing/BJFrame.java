/*
 * Sets up a Swing window with the system look and feel and a tabbed pane whose selected tab can be
 * read or set, titled from a caption plus a member, database and schema suffix.
 */
package jpos.basscom.swing;


import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import jpos.basscom.utils.Utils;

public class BJFrame extends JFrame
{
  static ResourceBundle res = ResourceBundle.getBundle("TransJavaCommon");
  private String sivTitle;
  private String sivDatabase;
  private String sivSchema;
  private String sivMem;
  private JTabbedPane ivTabbedPane = new JTabbedPane();

  public BJFrame()
  {
    try
    {
      // Setup failures are logged, not thrown, so construction still completes.
      jbInit();
    }
    catch(Exception e)
    {
      Utils.logError(e);
    }
  }
  private void jbInit() throws Exception
  {
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    this.getContentPane().setLayout(new BorderLayout());
    this.setSize(new Dimension(800, 570));
    setWinTitle(sivTitle);
  }

  public int getTopTab()
  {
    // Gives -1 when no tab is selected.
    return ivTabbedPane.getSelectedIndex();
  }

  public void setTopTab(int nTab)
  {
    ivTabbedPane.setSelectedIndex(nTab);
  }

  /**
   * Parts are added only when non-null: title Main, member aDMIN, database DB and schema S give
   * Main (Admin@DB\S); all null gives Main ().
   */
  public void setWinTitle(String spTitle)
  {
    String sTitle = "";
    sTitle += "(";
    if (sivMem != null)
    {
      sTitle += Utils.stringLeft(sivMem, 1).toUpperCase();
      if (sivMem.length() > 1)
      {
        sTitle += Utils.stringRight(sivMem, sivMem.length()-1).toLowerCase();
      }
      sTitle += "@";
    }
    if (sivDatabase != null)
    {
      sTitle += sivDatabase+"\\";
    }
    if (sivSchema != null)
    {
      sTitle += sivSchema;
    }
    sTitle += ")";

    sTitle = spTitle + " " + sTitle;

    this.setTitle(sTitle);
  }
}
