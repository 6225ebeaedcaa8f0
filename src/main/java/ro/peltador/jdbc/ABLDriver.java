/*
 * JDBC driver for "jdbc:abl:" URLs that registers itself with DriverManager when the class loads.
 * It adds the ABL options to the shared property-info map, fills in their defaults and
 * descriptions from ABLMessages when the base driver has none, and opens an ABLConnection for each
 * accepted URL.
 */
package ro.peltador.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import ro.peltador.jdbc.resources.ABLMessages;

/**
 * JDBC driver for OpenEdge ABL application servers.
 */
public class ABLDriver extends AbstractDriver {

    /**
     * Returned both by this driver and by ABLDatabaseMetaData.
     */
    static final int MAJOR_VERSION = 2;
    static final int MINOR_VERSION = 4;
    
    public static final String URL_PREFIX = "jdbc:abl:";
    
    // driver options
    public static final String OPTION_STATE_FREE = "stateFree";
    public static final String OPTION_SSL_STORE  = "sslStore";
    public static final String OPTION_APP_INFO   = "appInfo";
    public static final String OPTION_HTTP       = "http";

    static {
        // register driver at loading time
        try {
            // Registration failure is ignored, so loading the class never fails because of it.
            DriverManager.registerDriver(new ABLDriver());
        } catch (Exception ex) {
            // swallow this
        }
    }
    
    /**
     * Construct the Driver.
     */
    public ABLDriver() {
        try {
            // Registers the ABL-specific options so that they are described alongside the base
            // driver's options.
            driverPropertyInfos.put(OPTION_STATE_FREE, getDriverPropertyInfo(OPTION_STATE_FREE));
            driverPropertyInfos.put(OPTION_SSL_STORE, getDriverPropertyInfo(OPTION_SSL_STORE));
            driverPropertyInfos.put(OPTION_HTTP, getDriverPropertyInfo(OPTION_HTTP));
            driverPropertyInfos.put(OPTION_APP_INFO, getDriverPropertyInfo(OPTION_APP_INFO));
            setLogger(Logger.getLogger(ABLDatabaseMetaData.ABL_PRODUCT_NAME));
        } catch (Exception ex) {
            // catch all - this should not happen
        }
    }

    public boolean acceptsURL(String url) throws SQLException {
        if (!url.startsWith(URL_PREFIX)) return false;
        // Requires at least four parts with non-empty third and fourth parts, the host and port
        // that ABLConnection reads without further checks.
        String[] s = url.split(URL_DELIMITER);
        if (s.length < 4 || s[2].length() == 0
                || s[3].length() == 0)
            return false;
        return true;
    }

    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public int getMinorVersion() {        
        return MINOR_VERSION;
    }

    protected String getPropertyDefaultValue(String key) {
        String ret = super.getPropertyDefaultValue(key);
        // Falls back to the message key "prop.option.<key>.default" when the base driver has no
        // default.
        return ret != null ? ret : ABLMessages.get("prop.option." + key + ".default");
    }

    protected String getPropertyDescription(String key) {
        String ret = super.getPropertyDescription(key);
        return ret != null ? ret : ABLMessages.get("prop.option." + key + ".desc");
    }
    
    protected Properties updateProperties(String url, Properties info) {
        info = super.updateProperties(url, info);
        
        // update the properties with specific driver defaults
        setDefaultValue(info, OPTION_SSL_STORE);
        // Applies the driver defaults for sslStore and stateFree after the base update.
        setDefaultValue(info, OPTION_STATE_FREE);
        
        return info;
    }
    
    /**
     * Override to make the choices fields before returning.
     */
    protected DriverPropertyInfo getDriverPropertyInfo(String property) {
        DriverPropertyInfo info = super.getDriverPropertyInfo(property);
        String[] boolChoices = { "false", "true" };

        // some have a fixed value
        if (property.equals(OPTION_STATE_FREE) || property.equals(OPTION_HTTP))
            info.choices = boolChoices;
       
        return info;
    }

    protected Connection doConnect(String url, Properties info) throws SQLException {
        try {
            return new ABLConnection(this, url, info);
        } catch (SQLException se) {
            // SQLExceptions pass through unchanged; any other Throwable, including Errors, is
            // wrapped with SQLState 08000.
            throw se;
        } catch (Throwable e) {
        	// something bad happened, mostly because of the jars that could not be loaded
            throw new SQLException(ABLMessages.get("error.generic.openclientdep", e.getMessage()), "08000", e);
        } 
    }

}
