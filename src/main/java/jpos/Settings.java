package jpos;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

import jpos.pay.eftpos.EftposUtils.EftposDebugMode;
import jpos.person.Country;

/**
 * The till's own settings, read once from the settings file jpos.properties in the working
 * directory (the system property jpos.settings gives another path). Every key has a default
 * that is used when the key or the file is missing.
 */
public class Settings
{
    public static final String SETTINGS_FILE = "jpos.properties";

    private static Properties props;
    private static Country country;

    private static synchronized Properties getProperties()
    {
        // Loaded once. Later edits to the file are not seen until restart. A missing or unreadable
        // file leaves every key on its default.
        if (props == null)
        {
            props = new Properties();
            // A relative path resolves against the working directory.
            File file = new File(System.getProperty("jpos.settings", SETTINGS_FILE));
            if (file.exists())
            {
                try (InputStream in = new FileInputStream(file))
                {
                    props.load(in);
                }
                catch (Exception e)
                {
                    PosUtils.logError(e);
                }
            }
        }
        return props;
    }

    /**
     * @return the value of the key, trimmed, or the default when the key is missing or empty
     */
    public static String getString(String key, String defaultValue)
    {
        String value = getProperties().getProperty(key);
        // A blank value counts as missing, so a key cannot override a default with an empty value.
        if (value == null || value.trim().length() == 0)
        {
            return defaultValue;
        }
        return value.trim();
    }

    public static int getInt(String key, int defaultValue)
    {
        try
        {
            // The value is already trimmed, so " 12 " gives 12. A non-number gives the default.
            return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        String value = getString(key, String.valueOf(defaultValue));
        // Only "true", "yes" (any case) or "1" are true. Anything else, such as "on", is false.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
    }

    // database

    public static String getDbHost()
    {
        return getString("dbHost", "localhost");
    }

    public static String getDbFile()
    {
        return getString("dbFile", "/var/lib/firebird/3.0/data/jpos.fdb");
    }

    public static String getDbUser()
    {
        return getString("dbUser", "SYSDBA");
    }

    public static String getDbPassword()
    {
        return getString("dbPassword", "masterkey");
    }

    // till

    public static String getTillNum()
    {
        return getString("tillNum", "1");
    }

    // images (file names under the store's image path)

    public static String getScreenImage()
    {
        return getString("screenImage", "logo.png");
    }

    public static String getDocketImage()
    {
        return getString("docketImage", "docket_logo.png");
    }

    public static String getLabelLogoImage()
    {
        return getString("labelLogoImage", "label_logo.pcx");
    }

    /**
     * @param screen a menu screen number
     * @return false when the screen is listed in disabledScreens (comma separated)
     */
    public static boolean isScreenEnabled(int screen)
    {
        // "3, 5" disables screens 3 and 5. Empty entries never match a number.
        for (String s : getString("disabledScreens", "").split(","))
        {
            if (s.trim().equals(String.valueOf(screen)))
            {
                return false;
            }
        }
        return true;
    }

    // person maintenance

    public static synchronized Country getCountry()
    {
        if (country == null)
        {
            // Built once. With no code set, the default Country is used.
            String code = getString("country", "");
            country = code.length() == 0 ? new Country() : new Country(code);
        }
        return country;
    }

    public static boolean isPostcodeMandatory()
    {
        return getBoolean("postcodeMandatory", false);
    }

    public static boolean isStateValidation()
    {
        return getBoolean("stateValidation", false);
    }

    public static boolean useLegacyPersonMaintenance()
    {
        return getBoolean("legacyPersonMaintenance", true);
    }

    public static boolean showBrowserDebugger()
    {
        return getBoolean("browserDebugger", false);
    }

    /**
     * @return the port of a locally served person/delivery web app, 0 to use the bundled pages
     */
    public static int getReactAppPort()
    {
        return getInt("reactAppPort", 0);
    }

    // integrations

    public static Level getTaxLookupLogLevel()
    {
        // Only INFO and SEVERE are recognised, in any case. Anything else turns logging off.
        String level = getString("taxLookupLogLevel", "OFF").toUpperCase();
        if (level.equals("INFO"))
        {
            return Level.INFO;
        }
        if (level.equals("SEVERE"))
        {
            return Level.SEVERE;
        }
        return Level.OFF;
    }

    public static boolean isLogCapillaryPayloads()
    {
        return getBoolean("logCapillaryPayloads", false);
    }

    public static boolean isUsingAusPostIntegration()
    {
        return getBoolean("ausPostIntegration", false);
    }

    /**
     * @return the Afterpay socket timeout in milliseconds
     */
    public static int getAfterpayOrderTimeout()
    {
        // 70000 ms is 70 seconds.
        return getInt("afterpayOrderTimeout", 70000);
    }

    public static EftposDebugMode getEftposDebugMode()
    {
        try
        {
            // An unknown name gives OFF instead of an exception.
            return EftposDebugMode.valueOf(getString("eftposDebugMode", "OFF").toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            return EftposDebugMode.OFF;
        }
    }

    /**
     * @return milliseconds to wait before an eftpos payment, negative for none
     */
    public static int getEftposPaymentDelay()
    {
        return getInt("eftposPaymentDelay", -1);
    }

    public static boolean isOnlineQueryWriteToDisk()
    {
        return getBoolean("onlineQueryWriteToDisk", false);
    }
}
