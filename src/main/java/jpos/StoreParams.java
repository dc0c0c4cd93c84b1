package jpos;

import java.awt.Cursor;
import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.jdom.Element;

import ReceiptPrinter.StoreDetails;
import bass.eftpos.Eftpos;
import bass.eftpos.posnet.PosNetEftpos;
import jpos.SystemSettings.SystemSetting;
import jpos.UareU.UareUFingerprintProvider;
import jpos.basscom.cache.Cacher;
import jpos.basscom.components.ToServ;
import jpos.basscom.swing.BJTextField;
import jpos.basscom.utils.Utils;
import jpos.custorder.outstanding.CustomerOrder;
import jpos.custorder.outstanding.CustomerOrderTable;
import jpos.display.device.PosSaleDisplayDevice;
import jpos.logging.RollingLog;
import jpos.onlinequeries.OnlineQueryProvider;
import jpos.onlinereports.OnlineReportProvider;
import jpos.pay.PaymentGatewayConfig;
import jpos.pay.PrinterProvider;
import jpos.pay.openpay.Openpay;
import jpos.pay.zip.ZipPay;

/**
 * The parameters of this store and till and the connection to the till's Firebird database.
 *
 * Start-up: settings come from the till settings file (Settings), then new StoreParams() opens
 * the connection (Settings dbHost/dbFile/dbUser/dbPassword), makes itself SP.sParams and loads
 * the store (STOREPARAMS, WHSE, REFCODE group 7, AXCUR), the till number (Settings tillNum), the
 * store switches (STOREPARAMS columns and SYSPARAM through SystemSettings) and the providers that
 * talk to head office.
 */
public class StoreParams
{
    public static final String VERSION = "1.0";

    public static ResourceBundle res = ResourceBundle.getBundle("jpos.PosResources");

    public static Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    public static Cursor normalCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /**
     * For example, 1234.5 is shown as "1,234.5", and 2.0 as "2" with no decimals.
     */
    public static DecimalFormat qtyFormat = new DecimalFormat("#,##0.####");
    /**
     * Always four decimals, so 0.5 is shown as "0.5000".
     */
    public static DecimalFormat extendedTaxFormat = new DecimalFormat("#0.0000");

    // texts shown in fields and table rows; the discount line codes (..._MSG) are trimmed by DiscLine
    public static String totalText = res.getString("Total");
    public static String invalidBarcode = res.getString("Invalid_Barcode");
    public static String noTrans = res.getString("No_Trans");
    public static String invalidTrans = res.getString("Invalid_Trans");
    public static String refundreasmsg = res.getString("Refund_Reason");
    public static String LOYALTY_MSG = res.getString("Loyalty_Msg");
    public static String COUPON_MSG = res.getString("Coupon_Msg");
    public static String PROMO_MSG = res.getString("Promo_Msg");
    public static String DISC_MSG = res.getString("Disc_Msg");

    // connection and head office
    public Connection conn;
    private Connection docketConn;
    public ToServ iconn;
    public Cacher cacher;
    public Element root;
    public OnlineQueryProvider OnlineQueryProvider;
    public OnlineReportProvider OnlineReportProvider;
    public PrinterProvider PrinterProvider;
    public boolean misMatchVersion = false;
    private StatusListener statusListener = new StatusListener();
    private OrderCountListener orderCountListener = new OrderCountListener();

    // store and till
    private long storeIdx = -1;
    private Store store;
    public String tillnum;
    public Currency storeCurrency;
    public DecimalFormat currFormat;
    public DecimalFormat currTotFormat;
    public String imagepath = "";
    public String slideShowPath = "";
    public String printerPort = "";

    // payment types (comma separated RET_PAY_TYPES.RCIDX lists)
    public String saleTypeIdxs = "";
    public String refundTypeIdxs = "";

    // laybys, special orders and fee products
    public boolean bUsingLaybys;
    public boolean bUsingSpecialOrders;
    public boolean bUsingCustOrders;
    public boolean kitOrderEntry;
    public boolean allowPartialPacking;
    public long lbAdminFeeSku;
    public long lbCancFeeSku;
    public long specOrdAdminFeeSku;
    public long specOrdCancFeeSku;
    private double lbMinSale;
    private double lbMinDepositPer;
    private boolean lbMinDeposAll;
    private double lbAdminFee;
    private double lbAdminFeePer;
    private double lbCancFee;
    private double lbCancFeePer;
    private int lbTermDays;
    private double specOrdMinDepositPer;
    private double specOrdAdminFee;
    private double specOrdAdminFeePer;
    private double specOrdCancFee;
    private double specOrdCancFeePer;
    private long varianceSku;
    private long creditCardFeeSku;

    // switches from SYSPARAM
    public boolean bUsingExtendedTax;
    public boolean bUsingTaxLookup;
    public boolean bEnforceFormatting;
    public boolean bUsingSOHInStockReceipts;
    public boolean bUsingSOHInCustOrders;
    public boolean bReceiptPerCarton;
    public boolean bShipFromCurrentStore;
    public boolean bUsingCapillaryRewards;
    private boolean forceScanInTransferOut;
    public int promptForPerson;
    public int nCreditNoteExpiryMonths;
    public int nPlanningPeriodLevel;
    public String trainUsers = "";
    public String defaultSkus = "";
    public String sExcludeDefSkusWhere = "";
    public String sStockEnqSetup = "";
    public String sRetailReferencesToDisplay = "";
    public Vector<String> vMailOrderCustidxs = new Vector<String>();
    private EmailValidator emailValidator;

    // person maintenance
    public boolean bHidePrivateCheckBox;
    public int bDefaultPrivateOn;
    public boolean bUsingFingerprintLogin;
    public UareUFingerprintProvider FingerprintProvider;
    public BJTextField tfHistAll = new BJTextField();
    public BJTextField tfHistStore = new BJTextField();

    // workgroup security where clauses (each starts with AND, or is empty)
    public String sWhseRefSecWhereRETAIL = "";
    public String sWhseRefSecWherePERSON = "";
    public String sWhseRefSecWhereWHSETransRequests = "";

    // devices
    public boolean useDisplayDevice;
    public String displayDeviceName = "";
    public PosSaleDisplayDevice displayDevice;
    public Eftpos eftpos;
    private String eftposProvider = "";
    public boolean isEFTPOSLoggedIn;

    private HashMap<String, Long> lastValues = new HashMap<String, Long>();
    private HashMap<PaymentGatewayConfig.PaymentGatewayType, PaymentGatewayConfig> gatewayConfigs = new HashMap<>();
    private boolean promoCachePurgeFlag;

    /**
     * Opens the connection to the till database and loads the parameters of the store and till.
     * The new object is also made SP.sParams (and XMLLocal.sParams), as the classes it loads read it.
     */
    public StoreParams() throws SQLException
    {
        // Order matters here. SP.sParams must be set before the loads, as the classes they use
        // read it. loadStore sets storeIdx, which loadSecurityWheres needs. loadStoreParams reads
        // the ext_tax flag, which loadSystemParams then narrows.
        conn = createNewConnection();
        SP.sParams = this;
        XMLLocal.sParams = this;

        tillnum = Settings.getTillNum();
        loadStore();
        loadStoreParams();
        loadSystemParams();
        loadSecurityWheres();

        File logDir = new File(getLogpath());
        // mkdirs also creates missing parent directories. Its result is ignored, and an existing
        // directory is left as it is.
        logDir.mkdirs();

        iconn = new ToServ(conn);
        iconn.setSearchProvider(new SearchProvider(this));
        cacher = new Cacher(0L, conn);
        OnlineQueryProvider = new OnlineQueryProvider(this);
        OnlineReportProvider = new OnlineReportProvider(this);
        PrinterProvider = new PrinterProvider();
        statusListener.registerListener(new IStatusListener()
        {
            public void statusChanged(boolean newStatus)
            {
                // head office reported the link down: the till works offline until it is back
                if (!newStatus)
                    iconn.setStatusOff(conn, ToServ.ONLINE);
            }
        });

        // The devices are loaded last because the display and the fingerprint provider are given
        // this fully loaded object.
        loadDevices();
    }

    public static Connection createNewConnection() throws SQLException
    {
        // defaultResultSetHoldable=true keeps Jaybird result sets open across commits.
        // encoding=UTF8 sets the connection character set.
        return DriverManager.getConnection("jdbc:firebirdsql:" + getDbHost() + ":" + getDbFile() + "?encoding=UTF8&defaultResultSetHoldable=true",
                getDbUser(), getDbPassword());
    }

    public static String getDbHost()
    {
        return Settings.getDbHost();
    }

    public static String getDbFile()
    {
        return Settings.getDbFile();
    }

    public static String getDbUser()
    {
        return Settings.getDbUser();
    }

    public static String getDbPassword()
    {
        return Settings.getDbPassword();
    }

    /**
     * The store of this till: WHSE row of STOREPARAMS.STORENO with its REFCODE (group 7) and currency.
     */
    private void loadStore() throws SQLException
    {
        String curridx = "";
        try (SqlQuery sql = new SqlQuery(conn,
                "SELECT W.WIDX, R.CODE, R.NAME, W.STORENO, W.CURRIDX FROM STOREPARAMS S, WHSE W, REFCODE R " +
                "WHERE W.STORENO = S.STORENO AND R.RCIDX = W.WIDX AND R.RGIDX = 7"))
        {
            // Only the first matching row is used. With no row, storeIdx stays -1, the store is
            // empty and the currency is built from an empty curridx.
            if (sql.next())
            {
                storeIdx = sql.getLong(1);
                store = new Store(sql.getString(3), sql.getString(2), sql.getString(4), storeIdx);
                curridx = StringUtils.nullToEmpty(sql.getString(5));
            }
            else
            {
                store = new Store("", "", "", -1);
            }
        }
        storeCurrency = new Currency(conn, curridx);
        currFormat = storeCurrency.generateDetailFormat();
        currTotFormat = storeCurrency.generateTotalFormat();
    }

    /**
     * The till's switches, fee products and layby terms from the STOREPARAMS row; the image path, printer
     * port and tax flags through StoreDetails.
     */
    private void loadStoreParams()
    {
        // The image path always ends with a separator unless it is empty. The slideshow default
        // builds on it, so "images" gives "images/slideshow/" where "/" is the separator.
        imagepath = withSeparator(StringUtils.nullToEmpty(StoreDetails.getString("imagepath")));
        printerPort = StringUtils.nullToEmpty(StoreDetails.getString("printerport"));
        bUsingTaxLookup = "1".equals(StoreDetails.getString("tax_lookup"));
        bUsingExtendedTax = "1".equals(StoreDetails.getString("ext_tax"));
        slideShowPath = withSeparator(Settings.getString("slideShowPath", imagepath + "slideshow"));

        // COALESCE turns a NULL column into 0, so an unset switch reads as off and an unset fee
        // product reads as 0.
        try (SqlQuery sql = new SqlQuery(conn,
                "SELECT S.SALE_PAY_TYPES, S.REFUND_PAY_TYPES, " +
                "COALESCE(S.USE_LAYBYS, 0), COALESCE(S.USE_SPECIAL_ORDERS, 0), COALESCE(S.USE_CUST_ORDERS, 0), " +
                "COALESCE(S.KIT_ORDER_ENTRY, 0), COALESCE(S.ALLOW_PARTIAL_PACKING, 0), " +
                "COALESCE(S.LB_ADMIN_FEE_SKU, 0), COALESCE(S.LB_CANC_FEE_SKU, 0), " +
                "COALESCE(S.SO_ADMIN_FEE_SKU, 0), COALESCE(S.SO_CANC_FEE_SKU, 0), " +
                "COALESCE(S.LB_MIN_SALE, 0), COALESCE(S.LB_MIN_DEPOSIT_PER, 0), COALESCE(S.LB_MIN_DEPOS_ALL, 0), " +
                "COALESCE(S.LB_ADMIN_FEE, 0), COALESCE(S.LB_ADMIN_FEE_PER, 0), " +
                "COALESCE(S.LB_CANC_FEE, 0), COALESCE(S.LB_CANC_FEE_PER, 0), COALESCE(S.LB_TERM_DAYS, 0), " +
                "COALESCE(S.SO_MIN_DEPOSIT_PER, 0), COALESCE(S.SO_ADMIN_FEE, 0), COALESCE(S.SO_ADMIN_FEE_PER, 0), " +
                "COALESCE(S.SO_CANC_FEE, 0), COALESCE(S.SO_CANC_FEE_PER, 0), " +
                "COALESCE(S.VARIANCE_SKU, 0), COALESCE(S.CREDIT_CARD_FEE_SKU, 0), " +
                "COALESCE(S.HIDE_PRIVATE_CHECKBOX, 0), COALESCE(S.DEFAULT_PRIVATE_ON, 0) " +
                "FROM STOREPARAMS S"))
        {
            if (sql.next())
            {
                saleTypeIdxs = StringUtils.nullToEmpty(sql.getString(1));
                refundTypeIdxs = StringUtils.nullToEmpty(sql.getString(2));
                // A switch is on only when its column is exactly 1. Any other number counts as
                // off.
                bUsingLaybys = sql.getInt(3) == 1;
                bUsingSpecialOrders = sql.getInt(4) == 1;
                bUsingCustOrders = sql.getInt(5) == 1;
                kitOrderEntry = sql.getInt(6) == 1;
                allowPartialPacking = sql.getInt(7) == 1;
                lbAdminFeeSku = sql.getLong(8);
                lbCancFeeSku = sql.getLong(9);
                specOrdAdminFeeSku = sql.getLong(10);
                specOrdCancFeeSku = sql.getLong(11);
                lbMinSale = sql.getDouble(12);
                lbMinDepositPer = sql.getDouble(13);
                lbMinDeposAll = sql.getInt(14) == 1;
                lbAdminFee = sql.getDouble(15);
                lbAdminFeePer = sql.getDouble(16);
                lbCancFee = sql.getDouble(17);
                lbCancFeePer = sql.getDouble(18);
                lbTermDays = sql.getInt(19);
                specOrdMinDepositPer = sql.getDouble(20);
                specOrdAdminFee = sql.getDouble(21);
                specOrdAdminFeePer = sql.getDouble(22);
                specOrdCancFee = sql.getDouble(23);
                specOrdCancFeePer = sql.getDouble(24);
                varianceSku = sql.getLong(25);
                creditCardFeeSku = sql.getLong(26);
                bHidePrivateCheckBox = sql.getInt(27) == 1;
                bDefaultPrivateOn = sql.getInt(28);
            }
        }
        catch (SQLException e)
        {
            // The error is only logged. The till starts with every switch off, no fees and no
            // payment type lists, the same as when there is no row.
            PosUtils.logError(e);
        }
    }

    /**
     * The system parameters (SYSPARAM) the till uses, through SystemSettings.
     */
    private void loadSystemParams()
    {
        SystemSettings settings = SystemSettings.getInstance();

        // Extended tax needs both the store's ext_tax flag and SYSPARAM USE_EXTENDED_TAX, so this
        // must run after loadStoreParams.
        bUsingExtendedTax = bUsingExtendedTax && settings.getBoolean(SystemSetting.USE_EXTENDED_TAX);
        bEnforceFormatting = settings.getBoolean(SystemSetting.ENFORCE_FORMATTING_IN_PERSON_MAINT);
        bUsingSOHInStockReceipts = settings.getBoolean(SystemSetting.SHOW_SOH_IN_STOCK_RECEIPTS);
        bUsingSOHInCustOrders = settings.getBoolean(SystemSetting.SHOW_SOH_IN_CUST_ORDERS);
        bReceiptPerCarton = settings.getBoolean(SystemSetting.RECEIPT_PER_CARTON);
        forceScanInTransferOut = settings.getBoolean(SystemSetting.TRANSFER_OUT_FORCE_SCAN);
        bShipFromCurrentStore = settings.getNumber(SystemSetting.SHIP_FROM_STORE) > 0;
        bUsingCapillaryRewards = settings.getNumber(SystemSetting.CAPILLARY_LOYALTY_SETUP) > 0;
        promptForPerson = (int) settings.getNumber(SystemSetting.PROMPT_FOR_CUST_ENTRY_SCREEN);
        nCreditNoteExpiryMonths = (int) settings.getNumber(SystemSetting.CREDIT_NOTE_AND_GIFT_VOUCHER_SETUP);
        nPlanningPeriodLevel = (int) settings.getNumber(SystemSetting.RETAIL_PLANNING_PERIODS);
        trainUsers = settings.getText(SystemSetting.TRAINING_USERS);
        sStockEnqSetup = settings.getText(SystemSetting.STOCK_ENQUIRY_SETUP);
        sRetailReferencesToDisplay = settings.getText(SystemSetting.REFERENCES_TO_PROMPT_FOR);

        // DEFAULT_SKUS: comma separated SKUIDX of the default (non-stock) products, kept out of style searches
        defaultSkus = settings.getText(SystemSetting.DEFAULT_SKUS).trim();
        if (defaultSkus.length() > 0)
        {
            // The list goes into the SQL as it stands, so "101,102" gives "DK.SKUIDX IN
            // (101,102)". The clause refers to alias S, so the query it is appended to must alias
            // a table with STYLEIDX as S.
            sExcludeDefSkusWhere = " AND NOT EXISTS (SELECT 1 FROM CLR DC, SKU DK WHERE DC.STYLEIDX = S.STYLEIDX " +
                    "AND DK.CLRIDX = DC.CLRIDX AND DK.SKUIDX IN (" + defaultSkus + ")) ";
        }

        // MAIL_ORDER_SETUP: comma separated CUSTIDX of the mail order accounts
        StringTokenizer tok = new StringTokenizer(settings.getText(SystemSetting.MAIL_ORDER_SETUP), ",");
        // Blank tokens are dropped, so "12, ,34" yields "12" and "34". The vector is only ever
        // appended to.
        while (tok.hasMoreTokens())
        {
            String custidx = tok.nextToken().trim();
            if (custidx.length() > 0)
                vMailOrderCustidxs.add(custidx);
        }

        emailValidator = new EmailValidator(settings.getText(SystemSetting.EMAIL_VALIDATION_FORMULA));
    }

    /**
     * The workgroup security of this store for retail transactions (alias H), persons (alias P) and
     * the warehouses that transfers can be requested from (alias W).
     */
    private void loadSecurityWheres()
    {
        // These need storeIdx from loadStore. With storeIdx -1 they are built for that value.
        sWhseRefSecWhereRETAIL = andWhere(Utils.GetWhseSecWhereSQL(conn, storeIdx, Utils.RETAIL_TRANSACTION_WORKGRPS, "H", Utils.FIREBIRD));
        sWhseRefSecWherePERSON = andWhere(Utils.GetWhseSecWhereSQL(conn, storeIdx, Utils.RETAIL_CUSTOMER_WORKGRPS, "P", Utils.FIREBIRD));
        sWhseRefSecWhereWHSETransRequests = andWhere(Utils.GetWhseSecWhereSQL(conn, storeIdx, Utils.TRANSFER_REQUEST_WORKGRPS, "W", Utils.FIREBIRD));
    }

    private static String andWhere(String where)
    {
        // A null or blank clause gives "", and any other gives " AND <clause> ", so callers can
        // append it to a WHERE without checking.
        return (where == null || where.trim().length() == 0) ? "" : " AND " + where + " ";
    }

    /**
     * The till's devices: customer display (till setting displayDevice), EFTPOS terminal (the till's EFTPOS
     * entry in GENERAL_TILL_SETTINGS names the provider) and fingerprint reader (till setting fingerprintLogin).
     */
    private void loadDevices()
    {
        displayDeviceName = Settings.getString("displayDevice", "");
        useDisplayDevice = displayDeviceName.length() > 0;
        if (useDisplayDevice)
        {
            try
            {
                // If the display cannot be opened, the error is logged and the display is switched
                // off, so sales never use a null displayDevice.
                displayDevice = new PosSaleDisplayDevice(this);
            }
            catch (Exception e)
            {
                PosUtils.logError(e);
                useDisplayDevice = false;
            }
        }

        eftposProvider = GeneralTillSettings.loadSettings(GeneralTillSettings.SettingsType.EFTPOS, conn).trim();
        // Only "posnet" creates an Eftpos object and marks it logged in. Any other provider,
        // including Adyen, leaves eftpos null.
        if (eftposProvider.equalsIgnoreCase("posnet"))
        {
            eftpos = new PosNetEftpos();
            isEFTPOSLoggedIn = true;
        }

        bUsingFingerprintLogin = Settings.getBoolean("fingerprintLogin", false);
        if (bUsingFingerprintLogin)
        {
            FingerprintProvider = new UareUFingerprintProvider(this);
        }
    }

    private static String withSeparator(String path)
    {
        // Both "/" and "\\" count as an ending separator. Only a path lacking both gets
        // File.separator added.
        if (path.length() > 0 && !path.endsWith("/") && !path.endsWith("\\"))
            return path + File.separator;
        return path;
    }

    public long getStoreIdx()
    {
        return storeIdx;
    }

    public Store getStore()
    {
        return store;
    }

    /**
     * @return the store with the given WIDX (REFCODE group 7 and WHSE), an empty store when there is none
     */
    public Store getStore(long widx)
    {
        // The till's own store is answered from memory without a query.
        if (widx == storeIdx)
            return store;
        try (SqlQuery sql = new SqlQuery(conn,
                "SELECT R.NAME, R.CODE, W.STORENO FROM WHSE W, REFCODE R WHERE R.RCIDX = W.WIDX AND R.RGIDX = 7 AND W.WIDX = ?", widx))
        {
            if (sql.next())
                return new Store(sql.getString(1), sql.getString(2), sql.getString(3), widx);
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
        // Never null. With no row or on an error, the result is an empty store that still carries
        // the asked WIDX.
        return new Store("", "", "", widx);
    }

    // head office link

    /**
     * @return true when the till is online to head office (STOREPARAMS.LINE_STATUS)
     */
    public boolean checkIConn()
    {
        return checkIConn(conn);
    }

    public boolean checkIConn(Connection con)
    {
        return iconn.getStatus(con) == ToServ.ONLINE;
    }

    /**
     * Runs the query at head office when online, otherwise locally (XMLLocal), and keeps the answer in root.
     *
     * @return true when an answer came back
     */
    public boolean getXML(PosFrame frame, String type, String data, boolean online)
    {
        // root is cleared first so a failed query never leaves the previous answer in place.
        root = null;
        if (online)
        {
            root = OnlineQueryProvider.getOnlineQuery(type, data).getXML();
        }
        else
        {
            try
            {
                root = XMLLocal.getElement(conn, type, data);
            }
            catch (Exception e)
            {
                PosUtils.logError(e);
                // Only offline failures are caught here. They are logged and shown to the user,
                // and the method returns false.
                DlgMessage.showMessage(frame, e.getMessage(), res.getString("Error"), -1, 0);
            }
        }
        return root != null;
    }

    public StatusListener getStatusListener()
    {
        return statusListener;
    }

    public OrderCountListener getOrderCountListener()
    {
        return orderCountListener;
    }

    // keys and numbers

    /**
     * @return the next value of the generator (GEN_ID(gen, 1))
     */
    public long nextVal(String generator)
    {
        long value = genId(conn, generator, 1);
        // Each till remembers the last value it took per generator, so currVal returns its own
        // value, not one another connection took since.
        synchronized (lastValues)
        {
            lastValues.put(generator, value);
        }
        return value;
    }

    /**
     * @return the value this till last took from the generator, or the generator's current value
     */
    public long currVal(String generator)
    {
        synchronized (lastValues)
        {
            Long value = lastValues.get(generator);
            if (value != null)
                return value;
        }
        // GEN_ID with step 0 reads without incrementing. It reflects every connection's
        // increments, not only this till's.
        return genId(conn, generator, 0);
    }

    private static long genId(Connection con, String generator, int step)
    {
        // The generator name is placed straight into the SQL, so it must be a plain generator
        // identifier.
        try (SqlQuery sql = new SqlQuery(con, "SELECT GEN_ID(" + generator + ", " + step + ") FROM RDB$DATABASE"))
        {
            if (sql.next())
                return sql.getLong(1);
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
            // A read failure is thrown, not returned as a number, so callers never store a made-up
            // key.
            throw new IllegalStateException("Generator " + generator + " could not be read", e);
        }
        // Returned only when the query gives no row.
        return -1;
    }

    /**
     * @return a separate connection (auto commit) for docket numbers, sequences and docket printing
     */
    public synchronized Connection getDocketConnection()
    {
        try
        {
            // Reopened when it was never opened or has been closed. synchronized keeps two threads
            // from both opening one.
            if (docketConn == null || docketConn.isClosed())
                docketConn = createNewConnection();
        }
        catch (SQLException e)
        {
            // On failure, the previous connection (possibly closed) or null is returned.
            PosUtils.logError(e);
        }
        return docketConn;
    }

    /**
     * @return the next docket number of the store (generator XDOCKET_NUMBER)
     */
    public long getNextDocketNum(String caller)
    {
        long docket = genId(getDocketConnection(), "XDOCKET_NUMBER", 1);
        // Each number is logged with its caller and till, so every docket number taken can be
        // traced.
        RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, "Docket number " + docket + " taken by " + caller + " on till " + tillnum);
        return docket;
    }

    /**
     * @return the next transfer number of the store (generator XTRANSFER_NUMBER)
     */
    public long getNextTransferNum(String caller)
    {
        long transfer = genId(getDocketConnection(), "XTRANSFER_NUMBER", 1);
        RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, "Transfer number " + transfer + " taken by " + caller + " on till " + tillnum);
        return transfer;
    }

    /**
     * Runs an update of the till's number allocations on the docket connection, so it is committed at once.
     */
    public int executeSequenceUpdate(String sql, Object... binds) throws SQLException
    {
        return SqlQuery.executeUpdate(getDocketConnection(), sql, binds);
    }

    public Statement getStmt() throws SQLException
    {
        // The caller owns the statement and must close it.
        return conn.createStatement();
    }

    /**
     * Queues the row for head office: inserts its key into the Y table of the table
     * (Y<table>(Y<column>, <column>) with Y<column> from the generator XY<table>).
     */
    public void yTabInsert(String table, String column, String value)
    {
        try
        {
            // For example, table "PERSON" and column "PIDX" give INSERT INTO YPERSON(YPIDX, PIDX),
            // with YPIDX from XYPERSON. The value is converted to a number first.
            SqlQuery.executeUpdate(conn, "INSERT INTO Y" + table + "(Y" + column + ", " + column + ") VALUES (?, ?)",
                    nextVal("XY" + table), PosUtils.longVal(value));
        }
        catch (SQLException e)
        {
            // Errors are only logged, so the caller goes on without the row being queued.
            PosUtils.logError(e);
        }
    }

    // rounding

    public double rnd(double amount)
    {
        return storeCurrency.round(amount);
    }

    public double rndEven(double amount)
    {
        return storeCurrency.roundEven(amount);
    }

    // laybys and special orders

    public double getMinLbSale()
    {
        return lbMinSale;
    }

    public double getMinLbDep(double total)
    {
        // For example, a total of 300 at 20% gives a minimum deposit of 60.00, rounded in the
        // store currency.
        return rnd(total * lbMinDepositPer / 100.0);
    }

    public double getMinSpecOrdDep(double total)
    {
        return rnd(total * specOrdMinDepositPer / 100.0);
    }

    /**
     * @return true when every layby payment must be at least the minimum deposit
     */
    public boolean getLbMinDeposAll()
    {
        return lbMinDeposAll;
    }

    public double getLBAdminFee(double total)
    {
        return fee(total, lbAdminFee, lbAdminFeePer);
    }

    public double getLBCancFee(double total)
    {
        return fee(total, lbCancFee, lbCancFeePer);
    }

    public double getSpecOrdAdminFee(double total)
    {
        return fee(total, specOrdAdminFee, specOrdAdminFeePer);
    }

    public double getSpecOrdCancFee(double total)
    {
        return fee(total, specOrdCancFee, specOrdCancFeePer);
    }

    /** a fee is a fixed amount plus a percentage of the order total */
    private double fee(double total, double amount, double percent)
    {
        // A zero or negative total owes no fee, not even the fixed amount.
        if (total <= 0)
            return 0;
        // For example, a fixed 5.00 plus 10% of 200.00 gives 25.00.
        return rnd(amount + total * percent / 100.0);
    }

    /**
     * @return the date a layby started on the given date is due (STOREPARAMS.LB_TERM_DAYS later), null without a term
     */
    public java.sql.Date getLDueDate(java.util.Date from)
    {
        // A term of zero or less means laybys have no due date.
        if (lbTermDays <= 0)
            return null;
        Calendar cal = Calendar.getInstance();
        // A null start date counts from now.
        if (from != null)
            cal.setTime(from);
        cal.add(Calendar.DATE, lbTermDays);
        return new java.sql.Date(cal.getTimeInMillis());
    }

    public boolean isLaybyFeeSku(long skuidx)
    {
        // The skuidx > 0 test is needed because fee products left unset read as 0, and 0 would
        // otherwise match them.
        return skuidx > 0 && (skuidx == lbAdminFeeSku || skuidx == lbCancFeeSku
                || skuidx == specOrdAdminFeeSku || skuidx == specOrdCancFeeSku);
    }

    public long getVarianceSku()
    {
        return varianceSku;
    }

    public long getCreditCardFeeSku()
    {
        return creditCardFeeSku;
    }

    public boolean isForceScanInTransferOut()
    {
        return forceScanInTransferOut;
    }

    // payment gateways and EFTPOS

    /**
     * @return the gateway's configuration from the till database, null when it is not set up
     */
    public synchronized PaymentGatewayConfig getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType type)
    {
        // containsKey tells apart a gateway not yet looked up from one looked up and found not set
        // up (stored as null). Each gateway is read only once per run.
        if (!gatewayConfigs.containsKey(type))
        {
            PaymentGatewayConfig config = new PaymentGatewayConfig(type, false);
            gatewayConfigs.put(type, config.getPaymentGatewayXml() == null ? null : config);
        }
        return gatewayConfigs.get(type);
    }

    public Openpay getOpenpay()
    {
        PaymentGatewayConfig config = getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.OPENPAY);
        return config == null ? null : new Openpay(this, config);
    }

    public ZipPay getZipPay()
    {
        PaymentGatewayConfig config = getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.ZIP);
        // Zip gets the store code, so it depends on loadStore having run.
        return config == null ? null : new ZipPay(this, config.getApiUrl(), config.getPassword(), store.getCode());
    }

    /**
     * @return true when the till's EFTPOS provider (GENERAL_TILL_SETTINGS, key EFTPOS) is Adyen
     */
    public boolean isEftposProviderAdyen()
    {
        return eftposProvider.equalsIgnoreCase("adyen");
    }

    // paths

    /**
     * @return the log directory, ending with a separator (till setting logPath)
     */
    public String getLogpath()
    {
        // This always ends with a separator. The default "logs" is relative to the working
        // directory.
        return Settings.getString("logPath", "logs") + File.separator;
    }

    /**
     * @return the directory for delivery labels and consignment notes (till setting deliveryLabelPath)
     */
    public String getDeliveryLabelDirectory()
    {
        return Settings.getString("deliveryLabelPath", "DeliveryLabels");
    }

    public String getDeliveryLabelLogDirectory()
    {
        return getDeliveryLabelDirectory() + File.separator + "logs";
    }

    /**
     * @return true when special characters in label print values must be escaped (till setting escapeLabelPrintStrings)
     */
    public boolean getEscapeLabelPrintStrings()
    {
        return Settings.getBoolean("escapeLabelPrintStrings", false);
    }

    public boolean getPromoCachePurgeFlag()
    {
        return promoCachePurgeFlag;
    }

    public void setPromoCachePurgeFlag(boolean flag)
    {
        promoCachePurgeFlag = flag;
    }

    public EmailValidator getEmailValidator()
    {
        return emailValidator;
    }

    /**
     * Opens the help (till setting helpUrl) in the browser.
     */
    public void runHelp()
    {
        String url = Settings.getString("helpUrl", "");
        // No help URL, or no desktop browsing support, quietly does nothing.
        if (url.length() == 0 || !Desktop.isDesktopSupported())
            return;
        try
        {
            Desktop.getDesktop().browse(new URI(url));
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    /**
     * Checks e-mail addresses against the formula in SYSPARAM EMAIL_VALIDATION_FORMULA (a regular
     * expression), or a plain name@domain.tld check when none is set.
     */
    public static class EmailValidator
    {
        private Pattern pattern;

        public EmailValidator(String formula)
        {
            String regex = (formula == null || formula.trim().length() == 0)
                    ? "^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$" : formula.trim();
            try
            {
                pattern = Pattern.compile(regex);
            }
            catch (Exception e)
            {
                // A formula that does not compile is logged and replaced by the plain pattern, so
                // pattern is never null.
                PosUtils.logError(e);
                pattern = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
            }
        }

        public boolean validate(String email)
        {
            // Null is rejected. Surrounding blanks are trimmed, and matches() requires the whole
            // address to fit the pattern.
            return email != null && pattern.matcher(email.trim()).matches();
        }
    }

    /**
     * Passes the count of customer orders waiting to be packed to the panels that show it. The count is head office's
     * (the web orders to pack, outst_web_orders): read when the till starts and each minute after, when the till is
     * online and the outstanding orders dialog is set up (SYSPARAM 753 OUTSTANDING_ORDER_DIALOG, its order limit).
     */
    public static class OrderCountListener
    {
        private Vector<IOrderCountListener> listeners = new Vector<>();
        private int orderCount = 0, priorityOrderCount = 0;
        private Urgency urgency = Urgency.NONE;

        public void registerListener(IOrderCountListener listener)
        {
            // A listener is added once. Registering it again only repeats the callback.
            if (!listeners.contains(listener))
                listeners.add(listener);
            // A new listener gets the current values at once instead of waiting for the next
            // refresh.
            listener.orderCountChanged(orderCount, urgency, priorityOrderCount);
        }

        public void unregisterListener(IOrderCountListener listener)
        {
            listeners.remove(listener);
        }

        public void setOrderCount(int orderCount, Urgency urgency, int priorityOrderCount)
        {
            this.orderCount = orderCount;
            this.urgency = urgency;
            this.priorityOrderCount = priorityOrderCount;
            for (IOrderCountListener listener : listeners)
                listener.orderCountChanged(orderCount, urgency, priorityOrderCount);
        }

        /**
         * Reads the count at once and then each minute (the orders' urgency changes by the minute).
         */
        public void start()
        {
            // This is a Swing timer, so refresh runs on the event dispatch thread. Each call to
            // start creates another timer.
            javax.swing.Timer timer = new javax.swing.Timer(60000, e -> refresh());
            // An initial delay of 0 makes the first read immediate, followed by one read every
            // 60000 ms.
            timer.setInitialDelay(0);
            timer.start();
        }

        public void refresh()
        {
            long maxOrders = SystemSettings.getInstance().getNumber(SystemSetting.OUTSTANDING_ORDER_DIALOG);
            Element result = null;
            // When the setting is 0 or the till is offline, nothing is asked and setOrders(null)
            // resets the panels to zero.
            if (maxOrders > 0 && SP.sParams.checkIConn())
                result = SP.sParams.OnlineQueryProvider.getOnlineQuery("outst_web_orders",
                        Long.toString(SP.sParams.getStoreIdx()) + ',' + Long.toString(maxOrders), false).getXML(false);
            setOrders(result);
        }

        /**
         * Passes on the count of head office's answer to outst_web_orders ("count"), with its priority orders and the
         * highest urgency of its orders; none without an answer.
         */
        public void setOrders(Element result)
        {
            int count = 0, priorityCount = 0;
            Urgency highest = Urgency.NONE;
            if (result != null)
            {
                // The count is head office's "count" value. It may differ from the number of
                // orders listed in the answer.
                count = (int) XMLUtils.getLongValue(result, "count");
                for (CustomerOrder order : CustomerOrderTable.getOrders(result))
                {
                    if (order.isPriority())
                        priorityCount++;
                    // Urgency constants compare by declaration order, so a constant declared later
                    // ranks as more urgent.
                    if (order.getUrgency().compareTo(highest) > 0)
                        highest = order.getUrgency();
                }
            }
            setOrderCount(count, highest, priorityCount);
        }
    }
}
