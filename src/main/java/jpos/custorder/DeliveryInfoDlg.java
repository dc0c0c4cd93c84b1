/*
 * Shows the DeliveryInfo editor as a modal dialog whose content is a web UI in an embedded
 * browser. The UI loads from a local development port when one is configured and from the packaged
 * build otherwise. The page talks back through DeliveryInfoInterface, which wraps the given
 * DeliveryInfo and heading and is bound alongside a view type and a KleberUtils helper. okDialog
 * and cancelDialog record the outcome read by getResult. close disposes the browser objects, and
 * the constructor does the same itself when setup fails.
 */
package jpos.custorder;

import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.ConsoleMessageLevel;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.text.MessageFormat;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.StoreParams;
import jpos.browser.BrowserControl;
import jpos.kleber.KleberUtils;

public class DeliveryInfoDlg extends PosDialog implements AutoCloseable {

   private static final int WIDTH = 670;
   private static final int HEIGHT = 810;
   private static final int DEBUG_WIDTH = 800;

   private BrowserControl browserControl;
   private DeliveryInfo deliveryInfo;
   private String heading;
   private boolean result = false;

   /**
    * Public and JS-accessible so the page can call into it; the same object is bound under the
    * name deliveryInterface.
    */
   @JsAccessible
   public DeliveryInfoInterface deliveryInfoInterface;


   public DeliveryInfoDlg(PosFrame frame, DeliveryInfo deliveryInfo, int deliverItems, int totalItems) throws Exception {
      super(frame, SP.getRS("Delivery_Info"), true);

      this.deliveryInfo = deliveryInfo;
      this.heading = getHeading(deliverItems, totalItems);

      Connection conn = null;

      try {
         conn = StoreParams.createNewConnection();
         setLayout(new GridBagLayout());

         browserControl = new BrowserControl(true);

         deliveryInfoInterface = new DeliveryInfoInterface(this, deliveryInfo, heading, KleberUtils.getInstance(sParams));
         browserControl.setBoundObject("viewType", 1);
         browserControl.setBoundObject("kleberUtils", new KleberUtils(sParams));
         browserControl.setBoundObject("deliveryInterface", deliveryInfoInterface);

         if(!Settings.showBrowserDebugger()){
            // Log UI errors when the browser debugger is not shown.
            browserControl.getBrowser().on(ConsoleMessageReceived.class, event -> {
               ConsoleMessage consoleMessage = event.consoleMessage();
               if(consoleMessage.level() == ConsoleMessageLevel.LEVEL_ERROR){
                  PosUtils.logError("Error in Delivery Info UI: "+consoleMessage.message()+"\nLine: "+consoleMessage.lineNumber()+"\n"+consoleMessage.source());
               }
            });
         }

         this.add(browserControl, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

         if(Settings.getReactAppPort() > 0){
            browserControl.loadURL("http://127.0.0.1:"+Settings.getReactAppPort());
         }
         else {
            browserControl.loadFromJar("/jpos/browser/react_app/build/index.html");
         }

         // With the debugger shown the width becomes 800 + 670 = 1470, and the splitter below is
         // initialised at WIDTH.
         resizeDialog(frame, Settings.showBrowserDebugger() ? DEBUG_WIDTH + WIDTH : WIDTH, 0.9f, HEIGHT);

         browserControl.initialiseSplitterPosition(1, WIDTH);

         conn.close();

      }
      catch (Exception e) {
         // Releases whatever was created before the failure, then rethrows so the caller never
         // receives a half-built dialog.
         if (conn != null) {
            conn.close();
         }
         if(browserControl != null){
            browserControl.disposeBrowserObjects();
         }
         throw e;
      }
   }


   /**
    * For 3 of 3 items this gives the all-items heading; for 2 of 5 it fills the partial heading's
    * placeholders with 2 and 5.
    */
   private String getHeading(int deliverItems, int totalItems) {
      if (deliverItems == totalItems) {
         return SP.getRS("Deliver_all_to");
      }
      else {
         return MessageFormat.format(SP.getRS("Deliver_x_of_y_to"), deliverItems, totalItems);
      }
   }

   @Override
   public void close() throws Exception {
      if(browserControl != null){
         browserControl.disposeBrowserObjects();
      }
   }


   @Override
   public void cancelDialog() {
      result = false;
      dispose();
   }


   @Override
   public void okDialog() {
      result = true;
      dispose();
   }


   @Override
   protected boolean myKeyPressed(KeyEvent e) {
      return false;
   }

   public boolean getResult() {
      return result;
   }


   @Override
   public boolean this_keyPressed(KeyEvent e) {
      // Ctrl+R reloads the page only while the debugger is shown; every other key is left
      // unhandled.
      if (e.getKeyCode() == KeyEvent.VK_R && e.isControlDown() && Settings.showBrowserDebugger()) {
         // CTRL+R Refreshes the page and gets any updates.
         browserControl.reload();
         return true;
      }
      else {
         return false;
      }
   }


   /**
    * Centres the dialog on the parent with the height capped at maxHeight. For a 1920x1080 parent
    * at 0,0 and width 670: height = min(972, 810) = 810, x = 960 - 335 = 625, y = 540 - 405 = 135.
    */
   private void resizeDialog(Window frParent, int width, float scaleHeight, int maxHeight) {
      Rectangle parentRect = frParent.getBounds();
      int height = Math.min((int)(parentRect.height * scaleHeight), maxHeight);
      int x = (int)(parentRect.x + (parentRect.width / 2.0f) - (width / 2.0f));
      int y = (int)(parentRect.y + (parentRect.height / 2.0f) - (height / 2.0f));
      setBounds(x, y, width, height);
   }

}
