package ro.peltador.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import ro.peltador.jdbc.resources.DriverMessages;

/**
 * Base driver that merges URL pairs with caller properties and defaults, then hands a rebuilt URL
 * to doConnect.
 */
public abstract class AbstractDriver implements Driver {

	/**
	 * Driver connection string delimiter character
	 */
	public static final String URL_DELIMITER = ":";
	/**
	 * This separates the base URL from its name=value pairs, as in
	 * "base;logLevel=FINE;fetchSize=100".
	 */
	public static final String PROP_DELIMITER = ";";

	/**
	 * Driver connection string propery value delimiter character
	 */
	public static final String PROP_VALUE_DELIMITER = "=";

	/**
	 * Constant value for user name.
	 */
	public static final String OPTION_USER = "user";

	/**
	 * Constant value for password.
	 */
	public static final String OPTION_PASSWORD = "password";

	/**
	 * Key for log file option.
	 */
	public static final String OPTION_LOG_FILE = "logFile";

	/**
	 * Key for log level option.
	 */
	public static final String OPTION_LOG_LEVEL = "logLevel";

	/**
	 * Key for fetch size option.
	 */
	public static final String OPTION_FETCH_SIZE = "fetchSize";

	/**
	 * Key for SSL Encryption
	 */
	public static final String OPTION_SSL = "sslEncryption";

	public static final String OPTION_CATALOG = "catalog";

	/**
	 * Holder for available connection property info.
	 */
	protected final HashMap<String, DriverPropertyInfo> driverPropertyInfos = new HashMap<>();
	protected Logger rootLogger = null;
	
	/**
	 * Any exception is swallowed, which can leave the map partly filled.
	 */
	protected AbstractDriver() {
		try {
			driverPropertyInfos.put(OPTION_LOG_FILE, getDriverPropertyInfo(OPTION_LOG_FILE));
			driverPropertyInfos.put(OPTION_LOG_LEVEL, getDriverPropertyInfo(OPTION_LOG_LEVEL));
			driverPropertyInfos.put(OPTION_FETCH_SIZE, getDriverPropertyInfo(OPTION_FETCH_SIZE));
			driverPropertyInfos.put(OPTION_SSL, getDriverPropertyInfo(OPTION_SSL));
			driverPropertyInfos.put(OPTION_CATALOG, getDriverPropertyInfo(OPTION_CATALOG));
		}
		catch (Exception ex) {
		}
	}	
	
	/**
	 * Get the default value for the provided key if it exists.
	 *
	 * @param key
	 *            The keyname to search for
	 * @return The string value for the key or null if it's not defined
	 */
	private String getKeyValue(final String key) {
		final String val = DriverMessages.get(key);
		// A lookup that returns the key itself is treated as undefined and yields null. For
		// example, "prop.option.fetchSize.default" has no default unless a message defines it.
		return key.equals(val) ? null : val;
	}

	/**
	 * Get the default value of the property
	 *
	 * @return property default value
	 */
	protected String getPropertyDefaultValue(final String key) {
		return getKeyValue("prop.option." + key + ".default");
	}

	/**
	 * Get the description of the property
	 *
	 * @return property description
	 */
	protected String getPropertyDescription(final String key) {
		return getKeyValue("prop.option." + key + ".desc");
	}

	/**
	 * Add optional parameters to current properties if they existt in to the driver
	 * properties info;
	 *
	 * @param info
	 *            connection provided info
	 * @param key
	 *            the key of the property
	 */
	protected void setDefaultValue(final Properties info, final String key) {
		final DriverPropertyInfo prop = driverPropertyInfos.get(key);
		if (prop != null) {
			// An existing value is never overwritten. Keys without a registered descriptor or
			// default are skipped.
			if (!info.containsKey(key) && prop.value != null) {
				info.setProperty(key, prop.value);
			}
		}
	}

	/**
	 * Update the properties by adding defaults and checking for overwriting of
	 * properties provided in the url connection.
	 *
	 * @param url
	 *            the connection URL
	 * @param info
	 *            the conenction existing properties
	 * @return updated properties
	 */
	protected Properties updateProperties(final String url, Properties info) {
		if (info == null) {
			info = new Properties();
		}
		// Defaults are applied first, so a caller value beats a default and a URL pair beats both.
		// catalog and logFile get no default.
		setDefaultValue(info, OPTION_LOG_LEVEL);
		setDefaultValue(info, OPTION_FETCH_SIZE);
		setDefaultValue(info, OPTION_SSL);

		if (url != null && url.contains(PROP_DELIMITER)) {
			final String[] urlProp = url.split(PROP_DELIMITER);
			for (int i = 0; i < urlProp.length; i++) {
				// Splitting with limit 2 keeps '=' inside values.
				final String[] p = urlProp[i].split(PROP_VALUE_DELIMITER, 2);
				if (p.length == 2) {
					info.setProperty(p[0], p[1]);
				}
			}
		}
		return info;
	}

	/**
	 * Obtain the property information object for a specific connection property.
	 * This method will also set the default possible values.
	 *
	 * @return property description info
	 */
	protected DriverPropertyInfo getDriverPropertyInfo(final String property) {
		final String[] boolChoices = { "false", "true" };
		final DriverPropertyInfo ret = new DriverPropertyInfo(property, getPropertyDefaultValue(property));
		ret.description = getPropertyDescription(property);
		ret.required = false;
		if (property.equals(OPTION_LOG_LEVEL)) {
			final ArrayList<String> logChoices = new ArrayList<>();
			logChoices.add(Level.SEVERE.toString());
			logChoices.add(Level.WARNING.toString());
			logChoices.add(Level.INFO.toString());
			logChoices.add(Level.FINE.toString());
			logChoices.add(Level.FINER.toString());
			logChoices.add(Level.ALL.toString());
			// Offered levels are SEVERE, WARNING, INFO, FINE, FINER and ALL.
			ret.choices = logChoices.toArray(new String[logChoices.size()]);
		}
		if (property.equals(OPTION_SSL)) {
			ret.choices = boolChoices;
		}
		return ret;
	}

	/**
	 * Get the property object info based on the provided URL and properties.
	 *
	 * @param url
	 *            the connection URL
	 * @param info
	 *            connection properties like username, password
	 * @return properties info object
	 * @throws SQLException
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) throws SQLException {
		// The url and info are not consulted. The same descriptors are returned for every call, in
		// HashMap order.
		return driverPropertyInfos.values().toArray(new DriverPropertyInfo[driverPropertyInfos.size()]);
	}

	@Override
	public boolean jdbcCompliant() {
		return false; // never
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			// SQLState 08000 is the standard connection-exception class.
			throw new SQLException(DriverMessages.get("error.connection.url", url), "08000");
		}

		// Merge connection url with provided info properties
		info = updateProperties(url, info);

		// Remove all property settings added to the original
		url = url.split(PROP_DELIMITER)[0];
		for (final String prop : info.stringPropertyNames()) {
			// Every property, including user and password, is appended in Set order. The
			// connection strips user and password again when building its own URL.
			url = url.concat(PROP_DELIMITER).concat(prop).concat(PROP_VALUE_DELIMITER).concat(info.getProperty(prop));
		}
		
		return doConnect(url, info);
	}

	protected abstract Connection doConnect(String url, Properties info) throws SQLException;

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// This is null until setLogger has been called.
		return rootLogger;
	}

	protected void setLogger(final Logger logger) {
		rootLogger = logger;

		// Console handlers are removed so driver output goes only to handlers the caller
		// configured.
		for (final Handler hdl : rootLogger.getHandlers()) {
			if (hdl instanceof ConsoleHandler) {
				rootLogger.removeHandler(hdl);
			}
		}
	}
	
}
