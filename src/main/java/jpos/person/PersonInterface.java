/*
 * Bridges a browser-hosted person screen to the POS. Page script calls the JsAccessible methods.
 * Each method that opens dialogs or changes data wraps its work in a ResultRunnable, hands it to
 * invokeOnEventDispatchThread to run on the Swing event thread, and reads the captured result
 * afterwards. The methods share three pieces of state: the PersonContext, the person XML element
 * and the private connection. loadPerson, newPerson and savePerson replace the context outright.
 * Once exit or attachPerson sets dialogClosed, any later dispatched call throws, and the caller
 * logs the error. close releases the connection.
 */
package jpos.person;

import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsArray;
import com.teamdev.jxbrowser.js.JsObject;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.browser.ListWrapper;
import jpos.crypt.PersonCrypt;
import jpos.crypt.StringTransform;
import jpos.kleber.KleberUtils;

import org.jdom.Element;

public class PersonInterface implements AutoCloseable {
    /**
     * Connection owned by this object. It is used for the online check and the email lookup,
     * passed to utils, and closed and cleared by close.
     */
    private Connection privateConnection;
    private PosDialog parent;
    /**
     * Person XML element shared with utils. attachPerson and deletePerson compare its peridx value
     * with the context or page data before acting.
     */
    private Element personElement;
    private String accountCustIdx;
    private PersonAttributes attributes;
    /**
     * Helper that does the actual loading, saving, deleting, history and loyalty work. It is built
     * with the same connection, attributes and security as this object.
     */
    public PersonInterfaceUtils utils;
    private PersonSecurity security;
    private String attachButtonLabel;

    /**
     * Lets a task go through Swing's Runnable-only APIs and still return a value. run stores what
     * execute returns, and getResult reads it once invokeAndWait, or a direct run on the event
     * thread, has finished. Before run, the result is null.
     */
    private static abstract class ResultRunnable<T> implements Runnable {
        private T result;

        public abstract T execute();

        public void run() {
            result = execute();
        }

        public T getResult() {
            return result;
        }
    }

    /**
     * Volatile, so a value set on one thread is seen by calls made on another. Once true,
     * invokeOnEventDispatchThread refuses all further work.
     */
    private volatile boolean dialogClosed = false;

    /**
     * Current person state, exposed to page script as a field. loadPerson, newPerson and
     * savePerson replace the whole object, so a reference taken earlier keeps pointing at the old
     * context.
     */
    @JsAccessible
    public PersonContext context;

    public PersonInterface(PosDialog parent, String accountCustIdx, Element person, PersonAttributes attributes, Connection privateConnection,
            KleberUtils kleberUtils, PersonSecurity security, String attachButtonLabel) {
        this.privateConnection = privateConnection;
        this.parent = parent;
        this.personElement = person;
        this.context = new PersonContext();
        this.attributes = attributes;
        // Fills the new context from the passed XML, so the page starts with whatever person the
        // element already holds.
        PersonContext.updateContextFromPersonXml(personElement, context, attributes);
        this.accountCustIdx = accountCustIdx;
        this.security = security;
        this.attachButtonLabel = attachButtonLabel;

        this.utils = new PersonInterfaceUtils(parent, attributes, accountCustIdx, kleberUtils, privateConnection, security);
    }

    @JsAccessible
    public boolean isOnline() {
        return SP.sParams.checkIConn(this.privateConnection);
    }

    @JsAccessible
    public String getAttachButtonLabel() {
        return this.attachButtonLabel;
    }

    @JsAccessible
    public PersonSecurity getSecurity() {
        return this.security;
    }

    @JsAccessible
    public PersonAttributes getAttributes() {
        return this.attributes;
    }

    @JsAccessible
    public int showMessage(String message, String title, int buttonType, int iconType) {
        return DlgMessage.showMessage(parent, message, title, buttonType, iconType);
    }

    /**
     * A null result from utils leaves the current context in place and returns false. Any
     * exception, including a call made after the dialog closed, is logged and also returns false.
     */
    @JsAccessible
    public boolean loadPerson(boolean online, String perIdx) {
        try {
            ResultRunnable<PersonContext> runnable = new ResultRunnable<PersonContext>() {
                @Override
                public PersonContext execute() {
                    return utils.loadPerson(perIdx, online, personElement, null);
                }
            };

            invokeOnEventDispatchThread(runnable);
            if (runnable.getResult() == null) {
                return false;
            } else {
                this.context = runnable.getResult();
                return true;
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Opens the search dialog and acts on the button pressed. NEW starts a blank person filled
     * from the search values. CANCEL closes the whole window only when no person is loaded yet. OK
     * with a non-zero index loads that person. Every other outcome, including OK with index 0,
     * returns false.
     */
    @JsAccessible
    public boolean showSearch() {
        boolean online = SP.sParams.checkIConn(this.privateConnection);
        DlgPersonSearchResult.Result result = DlgPersonSearchResult.showDialog(parent.frParent, parent, SP.getRS("Person_Search"),
                true, online, accountCustIdx);
        if (result.getButtonPressed() == DlgPersonSearchResult.Button.NEW) {
            // pre-populate the new person window with the values returned from
            // the search window.
            newPerson();
            // Must come after newPerson, because newPerson swaps in a fresh context; filling first
            // would write into the context about to be discarded.
            utils.prePopulateNewPerson(result, context);
            return true;
        } else if (result.getButtonPressed() == DlgPersonSearchResult.Button.CANCEL) {
            if (StringUtils.isNullOrEmpty(context.perIdx)) {
                exit();
            }
            return false;
        } else if (result.getButtonPressed() == DlgPersonSearchResult.Button.OK && result.getPerIdx() != 0) {
            return loadPerson(online, String.valueOf(result.getPerIdx()));
        }

        return false;
    }

    /**
     * Resolves an email to one active person index. The encrypted email search yields candidate
     * indexes, which are joined into an IN list and filtered to active rows under the warehouse
     * security clause; the first returned row wins. For example, candidates 12 and 40 with only 40
     * active give "40". An empty email, no candidates, no rows or an SQL error give an empty
     * string.
     */
    @JsAccessible
    public String getPerIdx(String email) {
        if (StringUtils.isNullOrEmpty(email)) {
            return "";
        }

        List<String> persons = getMatchingPerIdxList(email);

        if (persons.isEmpty()) {
            return "";
        }

        String matchingIdxs = String.join(",", persons);

        try (SqlQuery sql = new SqlQuery(privateConnection,
                "SELECT P.PERIDX FROM PERSON P WHERE P.PERIDX IN ( " + matchingIdxs + " ) AND P.\"ACTIVE\" = 1 "
                    + SP.sParams.sWhseRefSecWherePERSON)) {
            while (sql.next()) {
                return sql.getString(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Without a PersonCrypt key no search is attempted and the list is empty, so getPerIdx returns
     * an empty string.
     */
    private List<String> getMatchingPerIdxList(String email) {
        if (PersonCrypt.getInstance().keyExists()) {
            return PersonCrypt.getInstance().searchEmail(privateConnection, email,
                StringTransform.NO_TRANSFORMATION);
        }

        return Collections.<String>emptyList();
    }

    /**
     * Asks whether to switch to an existing person. The first format argument is "create" when the
     * element has no peridx and "update" otherwise, followed by four newline arguments. Only a
     * dialog result of 0 loads the given index.
     */
    @JsAccessible
    public boolean showMatchingPerson(String perIdx) {
        if (StringUtils.isNullOrEmpty(perIdx)) {
            return false;
        }

        boolean online = SP.sParams.checkIConn(this.privateConnection);
        String currentPerIdx = XMLUtils.getValue(personElement, "peridx");
        final Object[] objs = {StringUtils.isNullOrEmpty(currentPerIdx) ? "create" : "update", "\n", "\n", "\n", "\n"};

        try {
            ResultRunnable<Boolean> runnable = new ResultRunnable<Boolean>() {
                @Override
                public Boolean execute() {
                    return DlgMessage.showMessage( parent, MessageFormat.format(StoreParams.res.getString("per_exists"), objs),
                            StoreParams.res.getString("Stop"), 0, 3) == 0;
                }
            };

            invokeOnEventDispatchThread(runnable);
            if (!runnable.getResult()) {
                return false;
            } else {
                return this.loadPerson(online, perIdx);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Needs a loaded person; without one it shows the select-person message. A true result from
     * the history search closes the window.
     */
    @JsAccessible
    public void showHistory() {
        if(!StringUtils.isNullOrEmpty(context.perIdx)) {
            ResultRunnable<Boolean> runnable = new ResultRunnable<Boolean>() {
                @Override
                public Boolean execute() {
                    return utils.historySearch(context.perIdx, true);
                }
            };

            try {
                invokeOnEventDispatchThread(runnable);
                if (runnable.getResult()) {
                    exit();
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        } else {
            DlgMessage.showMessage(parent, StoreParams.res.getString("select_person"), StoreParams.res.getString("Stop"), 2);
        }
    }

    /**
     * Clears the shared XML element and replaces context with a new empty one.
     */
    @JsAccessible
    public void newPerson() {
        utils.clearPerson(this.personElement);
        this.context = new PersonContext();
    }

    /**
     * Converts the page object to a JSPerson, taking loyalties from its loyalties array, then
     * saves on the event thread. utils returns any new context through the container.
     */
    @JsAccessible
    public boolean savePerson(JsObject person) {
        try {
            final PersonInterfaceUtils.ContextContainer container = new PersonInterfaceUtils.ContextContainer();

            final JSPerson jsPerson = new JSPerson(person, attributes);
            jsPerson.setLoyalties(utils.JsLoyaltyToList((JsArray) person.property("loyalties").orElse(null)));

            ResultRunnable<Boolean> runnable = new ResultRunnable<Boolean>() {
                @Override
                public Boolean execute() {
                    return utils.createOrUpdatePerson(context, jsPerson, personElement, container);
                }
            };

            invokeOnEventDispatchThread(runnable);
            // container.context stays null unless utils set it, in which case the old context is
            // kept. A context that was set is adopted even when the save returns false.
            if(container.context != null) {
                this.context = container.context;
            }

            return runnable.getResult();
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Only logs and returns when the page's person index differs from the element's peridx, with a
     * null index counted as empty. This keeps the delete to the person the element holds. A blank
     * index shows the select-person message; otherwise a true delete result closes the window.
     */
    @JsAccessible
    public void deletePerson(JsObject person) {
        final JSPerson jsPerson = new JSPerson(person, attributes);
        jsPerson.setLoyalties(utils.JsLoyaltyToList((JsArray) person.property("loyalties").orElse(null)));

        if (!XMLUtils.getValue(this.personElement, "peridx").equals(StringUtils.nullToEmpty(jsPerson.getPerIdx()))) {
            PosUtils.logError("Element / JSPerson mismatch");
            return;
        }

        if(!StringUtils.isNullOrEmpty(jsPerson.getPerIdx())) {
            ResultRunnable<Boolean> runnable = new ResultRunnable<Boolean>() {
                @Override
                public Boolean execute() {
                    return utils.deletePerson(context, jsPerson, personElement);
                }
            };

            try {
                invokeOnEventDispatchThread(runnable);
                if(runnable.getResult()) {
                    exit();
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        } else {
            DlgMessage.showMessage(parent, StoreParams.res.getString("select_person"), StoreParams.res.getString("Stop"), 2);
        }
    }

    /**
     * Does nothing without fingerprint edit rights. Errors from the scan are only logged.
     */
    @JsAccessible
    public void scanFingerPrint(final String memName) {
        if (!security.canEditFingerPrints()) {
            return;
        }

        try {
            invokeOnEventDispatchThread(() -> utils.scanFingerPrint(memName));
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Accepts the current person. The element and context indexes must match, then acceptPerson
     * runs on the event thread. Only on success is dialogClosed set and okDialog queued, so a
     * failed accept leaves the dialog open.
     */
    @JsAccessible
    public boolean attachPerson() {
        if (!XMLUtils.getValue(this.personElement, "peridx").equals(StringUtils.nullToEmpty(this.context.perIdx))) {
            PosUtils.logError("Element / PersonContext mismatch");
            return false;
        }

        try {
            ResultRunnable<Boolean> runnable = new ResultRunnable<Boolean>() {
                @Override
                public Boolean execute() {
                    return utils.acceptPerson(context, personElement);
                }
            };

            invokeOnEventDispatchThread(runnable);
            if(!runnable.getResult()) {
                return false;
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }

        // Set before okDialog is queued, so no further dispatched work can start while the dialog
        // closes.
        dialogClosed = true;
        SwingUtilities.invokeLater(()-> parent.okDialog());

        return true;
    }

    /**
     * Marks the dialog closed first, then queues cancelDialog with invokeLater, so it runs on the
     * event thread whichever thread calls exit.
     */
    @JsAccessible
    public void exit() {
        dialogClosed = true;
        SwingUtilities.invokeLater(()-> parent.cancelDialog());
    }

    /**
     * Asks the parent frame's menu to open the transaction of this type and docket. When populate
     * returns true, this window closes.
     */
    @JsAccessible
    public void viewTransaction(int trType, String docket) {
        try {
            ResultRunnable<Boolean> runnable = new ResultRunnable<Boolean>() {
                @Override
                public Boolean execute() {
                    return parent.frParent.menu.populate(parent.frParent, trType, docket);
                }
            };
            invokeOnEventDispatchThread(runnable);

            if (runnable.getResult()) {
                exit();
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Runs the add-card step on the event thread with the page's list wrapped. On an exception, it
     * returns the context's current loyalties instead.
     */
    @JsAccessible
    public ListWrapper<PersonContext.Loyalty> addLoyalty(List<PersonContext.Loyalty> loyalties) {
        try {
            ResultRunnable<ListWrapper<PersonContext.Loyalty>> runnable = new ResultRunnable<ListWrapper<PersonContext.Loyalty>>() {
                @Override
                public ListWrapper<PersonContext.Loyalty> execute() {
                    return utils.addLoyaltyCard(utils.LoyaltyToListWrapper(loyalties));
                }
            };
            invokeOnEventDispatchThread(runnable);

            return runnable.getResult();
        } catch (Exception e) {
            PosUtils.logError(e);
            return this.context.loyalties;
        }
    }

    /**
     * Same as addLoyalty for the card with cardId, with the same fallback to the context's
     * loyalties on an exception.
     */
    @JsAccessible
    public ListWrapper<PersonContext.Loyalty> editLoyalty(int cardId, List<PersonContext.Loyalty> loyalties) {
        try {
            ResultRunnable<ListWrapper<PersonContext.Loyalty>> runnable = new ResultRunnable<ListWrapper<PersonContext.Loyalty>>() {
                @Override
                public ListWrapper<PersonContext.Loyalty> execute() {
                    return utils.editLoyaltyCard(cardId, utils.LoyaltyToListWrapper(loyalties));
                }
            };
            invokeOnEventDispatchThread(runnable);

            return runnable.getResult();
        } catch (Exception e) {
            PosUtils.logError(e);
            return this.context.loyalties;
        }
    }

    /**
     * Acts only for the loaded person. A blank index, or one that differs from context.perIdx,
     * returns false without any dialog.
     */
    @JsAccessible
    public boolean rewardsSignUp(String perIdx) {
        if (StringUtils.isNullOrEmpty(perIdx) || !perIdx.equals(this.context.perIdx)) {
            return false;
        }

        try {
            ResultRunnable<Boolean> runnable = new ResultRunnable<Boolean>() {
                @Override
                public Boolean execute() {
                    return utils.rewardsSignUp(context, personElement);
                }
            };

            invokeOnEventDispatchThread(runnable);
            return runnable.getResult();
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
    }

    @JsAccessible
    public boolean redeemRewardsManual(String accountIdx) {
        // Same guard as rewardsSignUp, but checked against the context's rewards account index.
        if (StringUtils.isNullOrEmpty(accountIdx) || !accountIdx.equals(this.context.rewardsAccountIdx)) {
            return false;
        }
        try {
            ResultRunnable<Boolean> runnable = new ResultRunnable<Boolean>() {
                @Override
                public Boolean execute() {
                    return utils.manualRewardsRedeem(context);
                }
            };

            invokeOnEventDispatchThread(runnable);
            return runnable.getResult();
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
    }

    @JsAccessible
    public boolean reissueRewardsManual(String accountIdx, final double maxAmount, final String parentIdx) {
        // Same account guard as redeemRewardsManual. maxAmount and parentIdx pass straight to
        // utils.
        if (StringUtils.isNullOrEmpty(accountIdx) || !accountIdx.equals(this.context.rewardsAccountIdx)) {
            return false;
        }
        try {
            ResultRunnable<Boolean> runnable = new ResultRunnable<Boolean>() {
                @Override
                public Boolean execute() {
                    return utils.manualRewardsReissue(context, maxAmount, parentIdx);
                }
            };

            invokeOnEventDispatchThread(runnable);
            return runnable.getResult();
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Runs a task on the Swing event thread and blocks until it ends. From another thread it uses
     * invokeAndWait; on the event thread it runs the task directly. The normal cursor is queued in
     * finally, so it is restored even when the task throws. Once dialogClosed is set, it throws
     * IllegalStateException and nothing runs.
     */
    private void invokeOnEventDispatchThread(Runnable runnable)
            throws InvocationTargetException, InterruptedException, IllegalStateException {
        if (dialogClosed) {
            throw new IllegalStateException("PersonInteface.invokeOnEventDispatchThread called after close.");
        }

        SwingUtilities.invokeLater(() -> parent.setCursor(StoreParams.waitCursor));

        try {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeAndWait(runnable); // invokeAndWait must not be called from the dispatch thread
            } else {
                runnable.run();
            }
        } finally {
            SwingUtilities.invokeLater(() -> parent.setCursor(StoreParams.normalCursor));
        }
    }

    /**
     * Errors while closing are logged, not thrown. The field is then nulled, so a second close
     * does nothing.
     */
    @Override
    public void close() throws SQLException {
        if (privateConnection != null) {
            try {
                privateConnection.close();
            } catch (Exception e) {
                PosUtils.logError(e);
            }

            privateConnection = null;
        }
    }
}
