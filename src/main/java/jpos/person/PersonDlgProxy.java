/*
 * Picks, once at construction, the legacy person dialog or the browser-based PersonDlg from a
 * setting, and forwards every call to whichever was built. Callers construct it, optionally
 * suppress the external views, show it, read isAttachRequested, then close it.
 */
package jpos.person;

import jpos.PosFrame;
import jpos.SP;
import jpos.Settings;

import org.jdom.Element;

/** Manages the person maintenance GUI.
 *  Will create a legacy dialog or the new react based browser dialog depending on settings. */
public class PersonDlgProxy implements AutoCloseable {
    /**
     * Fixed in the constructor; exactly one of dlg and legacyDlg is created, and each method
     * branches on this flag.
     */
    private boolean useLegacyDlg;
    private PersonDlg dlg;
    private LegacyPersonDlg legacyDlg;

    public PersonDlgProxy(PosFrame frame, String title, Element pPerson, boolean[] pLoyalSec, boolean[] pSalesRepSec, long accountCustidx, boolean loadPersonFromElement) throws Exception {
        this(frame, title, pPerson, pLoyalSec, pSalesRepSec, accountCustidx, loadPersonFromElement, SP.getRS("Attach"));
    }

    public PersonDlgProxy(PosFrame frame, String title, Element pPerson, boolean[] pLoyalSec, boolean[] pSalesRepSec, long accountCustidx, boolean loadPersonFromElement, String attachButtonLabel) throws Exception {
        useLegacyDlg = Settings.useLegacyPersonMaintenance();
        
        if(useLegacyDlg) {
            legacyDlg = new LegacyPersonDlg(frame, title, pPerson, pLoyalSec, pSalesRepSec, accountCustidx);
            // The legacy dialog takes no load flag, so the active person is loaded here after
            // construction instead.
            if(loadPersonFromElement) legacyDlg.loadActivePerson(false);
        }
        else {
            dlg = new PersonDlg(frame, title, pPerson, pLoyalSec, pSalesRepSec, accountCustidx, loadPersonFromElement, attachButtonLabel);
        }
    }

    public void suppressOmneoPersonMaint(boolean suppress) {
        if(useLegacyDlg) legacyDlg.suppressOmneoPersonMaint(suppress);
        else dlg.suppressOmneoPersonMaint(suppress);
    }

    public void setVisible(boolean visible) {
        if(useLegacyDlg) legacyDlg.setVisible(visible);
        else dlg.setVisible(visible);
    }

    public boolean isAttachRequested() {
        // The legacy dialog's accept press stands for an attach request.
        if(useLegacyDlg) return legacyDlg.isAcceptPressed();
        else return dlg.isAttachRequested();
    }

    @Override
    public void close() throws Exception {
        // Only the browser dialog has resources to close; the legacy reference is simply cleared,
        // and both fields are nulled so a repeated close does nothing.
        if(dlg != null) {
            dlg.close();
            dlg = null;
        }
        if(legacyDlg != null) legacyDlg = null;
    }
}
