/*
 * Opens a JDBC connection to an ABL application server through an Open Client Connection and an
 * OpenAppObject proxy. makeSrvConnection builds an AppServer URL from the parts of the JDBC URL
 * and the options, sets up an SSL certificate store found on the class path when asked, and then
 * logs in by running a login procedure that returns a session object and a version string. When
 * the login fails with a session-state error it is retried once with the other session model. The
 * connection and proxy fields are shared by login, close, setNetworkTimeout and getOpenApiHandle.
 */
package ro.peltador.jdbc;

import com.progress.open4gl.ConnectException;
import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.RunTime4GLException;
import com.progress.open4gl.RunTimeProperties;
import com.progress.open4gl.dynamicapi.SessionPool;
import com.progress.open4gl.javaproxy.Connection;
import com.progress.open4gl.javaproxy.OpenAppObject;
import com.progress.open4gl.javaproxy.ParamArray;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Level;

import ro.peltador.jdbc.resources.ABLMessages;
import ro.peltador.jdbc.resources.DriverMessages;

/**
 * <p>
 * JDBC connection implementation to ABL application server.
 * </p>
 */
@SuppressWarnings("deprecation")
public class ABLConnection extends AbstractConnection {

  /**
   * Prefix of the Open Client URL; "DC" and "S" are appended to it, while "HTTP" replaces it.
   */
  private static final String APP_SERVER = "AppServer";
  private static final String APP_SERVER_DC = "DC";
  private static final String APP_SERVER_HTTP = "HTTP";
  private static final String APP_SERVER_SSL = "S";

  private static final String APP_URL_PREFIX = "://";
  private static final String APP_URL_PORT_DEL = ":";
  private static final String APP_URL_NAME_DEL = "/";

  /**
   * Open Client connection created in makeSrvConnection; login sets its session model and builds
   * the proxy on it.
   */
  private Connection ablConnection;
  private DatabaseMetaData dbMetadata;
  /**
   * Proxy that runs the login procedure; a new one is created on each login attempt.
   */
  private OpenAppObject ablProxy;

  public ABLConnection(ABLDriver driver, String url, Properties info)
      throws SQLException {
    super(driver, url, info);
  }

  public void close() throws SQLException {
    // The base close runs first; then the proxy is released before the connection it was built on,
    // and any failure along the way is ignored.
    super.close();
    try {
      if (ablProxy != null)
        ablProxy._release();
      ablConnection.releaseConnection();
      ablConnection.finalize();
    } catch (Exception ex) {
      // just ignore the errors - this should be end of life of the object
    }
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    checkClosed();

    // Built on first request and cached for the life of the connection.
    if (dbMetadata == null)
      dbMetadata = new ABLDatabaseMetaData(this);
    return dbMetadata;
  }

  /**
   * Construct the url needed to connect to the app server.
   * 
   * <p>
   * For <code>ssl</code> connection, the certificate store named by the
   * <code>sslStore</code> option is looked up on the application class path.
   * </p>
   */
  protected void makeSrvConnection(String url, Properties info) throws SQLException {
    // With a limit of 6, a URL such as "jdbc:abl:host:3090:asbroker1" splits into five parts,
    // giving host "host", port "3090" and name "asbroker1"; a sixth part would keep any further
    // colons.
    String[] urlInfo = url.split(APP_URL_PORT_DEL, 6);
    String ablConnectionURL = APP_SERVER;
    String host = null;
    String port = null;
    String name = null;
    boolean stateFree = false;
    boolean useSSL = false;

    // host and port are enforced in acceptsURL. There are at least 4 elements in the array
    host = urlInfo[2];
    port = urlInfo[3];
    if (urlInfo.length > 4)
      name = urlInfo[4];

    // http or dcs
    if (Boolean.parseBoolean(info.getProperty(ABLDriver.OPTION_HTTP))) {
      ablConnectionURL = APP_SERVER_HTTP;
    } else {
      if (urlInfo.length < 5)
        ablConnectionURL += APP_SERVER_DC;
    }
    
    // ssl
    if (Boolean.parseBoolean(info.getProperty(ABLDriver.OPTION_SSL))) {
      ablConnectionURL += APP_SERVER_SSL;
      useSSL = true;
    }

    ablConnectionURL += APP_URL_PREFIX + host;
    ablConnectionURL += APP_URL_PORT_DEL + port;
    if (name != null)
      ablConnectionURL += APP_URL_NAME_DEL + name;

    logger.info("Connect URL: " + ablConnectionURL);
    try {
      // Stored in the inherited field because login sends this field, not its argument, as the
      // first input parameter.
      userName = info.getProperty(ABLDriver.OPTION_USER);
      String userPasswd = info.getProperty(ABLDriver.OPTION_PASSWORD);
      stateFree = Boolean.parseBoolean(info.getProperty(ABLDriver.OPTION_STATE_FREE));

      // create connection
      ablConnection = new Connection(ablConnectionURL, userName, userPasswd, info.getProperty(ABLDriver.OPTION_APP_INFO));

      // setup ssl properties
      if (useSSL) {
        // The sslStore option is a file name, which getOECertificateStore turns into an absolute
        // path from the class loaders or the class path.
        String certJar, sslCert = info.getProperty(ABLDriver.OPTION_SSL_STORE);
        certJar = getOECertificateStore(sslCert);
        this.logger.finer("SSL certificate store: " + sslCert);

        if (certJar == null) {
          certJar = ABLMessages.get("error.connection.ssl.certstore", sslCert);
          this.logger.log(Level.SEVERE, certJar);
          throw new SQLException(certJar, "08000");
        }

        try {
          ablConnection.setCertificateStore(certJar);
          ablConnection.setNoHostVerify(false);
          this.logger.finer("SSL certificate store: " + certJar);
        } catch (Throwable ex) {
          certJar = ABLMessages.get("error.connection.ssl.certload", sslCert);
          this.logger.log(Level.SEVERE, certJar, ex);
          throw new SQLException(certJar, "08000");
        }
      }

      // login with desired session type
      try {
        // Only the state-model case in login throws SQLWarning, so the retry flips the model
        // exactly once and lets any failure of the second attempt propagate.
        login(userName, userPasswd, stateFree);
      } catch (SQLWarning ex) {
        // it failed, probably due to session model so we'll try with the other session model
        logger.warning("Attempt to connect with different session mode: " + stateFree);
        login(userName, userPasswd, !stateFree);
      }

      // check catalog
      if (info.containsKey(ABLDriver.OPTION_CATALOG)) {
        String catalog = info.getProperty(ABLDriver.OPTION_CATALOG);
        if (catalog != null && !catalog.isEmpty()) {
          try {
            this.logger.info("Default catalog: " + catalog);
            setCatalog(catalog);
          } catch (SQLException ex) {
            // the default catalog is optional, so only log it
            logger.warning("Default catalog not found: " + catalog);
          }
        }
      }

    } catch (Exception ex) {
      // SQLExceptions raised above pass through unchanged; anything else is wrapped with SQLState
      // 08000.
      logger.log(Level.SEVERE, "Connect error: " + ex.getMessage(), ex);
      if (ex instanceof SQLException)
        throw (SQLException) ex;
      throw new SQLException(ABLMessages.get("error.connection.connect", ex.getMessage()), "08000", ex);
    }
  }

  public OpenAppObject getOpenApiHandle() throws SQLException {
    return ablProxy;
  }

  /**
   * Sets the session model, runs the login procedure with user and password as inputs, and stores
   * the returned session object and version. On failure it maps the error to an SQLException and
   * closes the connection, except in the state-model case.
   */
  private void login(String userName, String userPasswd, boolean stateFree) throws SQLException {
    boolean loginOk = false, otherModel = false;
    ParamArray params = null;

    // session model: 1 = session-free, 0 = session-managed
    if (stateFree)
      ablConnection.setSessionModel(1);
    else
      ablConnection.setSessionModel(0);

    try {
      ablProxy = new OpenAppObject(ablConnection, null);
      // Four parameters: two inputs and two outputs that are read back by index after runProc.
      params = new ParamArray(4);
      // parameter mode: 1 = input, 2 = output
      params.addCharacter(0, this.userName, 1);
      params.addCharacter(1, userPasswd, 1);
      params.addRaw(2, null, 2); // session object
      params.addCharacter(3, null, 2); // version

      // execute login
      ablProxy.runProc("ro/peltador/jdbc/api/userLogin.p", params);

      // get data
      sessObject = (byte[]) params.getOutputParameter(2);
      setProVersion((String) params.getOutputParameter(3));
      loginOk = true;
      // Marks the connection open only once the login procedure has succeeded.
      isClosed = false;

    } catch (RunTime4GLException oeWarn) {
        throw new SQLException(ABLMessages.get("error.connection.auth", get4GLErrorMessage(oeWarn)), "08006", oeWarn);
    } catch (SessionPool.NoAvailableSessionsException oeWarn) {
        String error4GL = get4GLErrorMessage(oeWarn);
        // Any 4GL message containing "state", in any case, is taken as a session-model mismatch.
        if (error4GL != null && error4GL.toLowerCase().matches(".*state.*")) {
            // it was a state model problem: the connection stays open for the other session model
            otherModel = true;
            throw new SQLWarning();
        }
        throw new SQLException(ABLMessages.get("error.connection.nosession"), "08000", oeWarn);
    } catch (ConnectException ex) {
        throw new SQLException(ABLMessages.get("error.connection.connect", ex.getMessage()), "08000", ex);
    } catch (Exception ex) {
        throw new SQLException(ABLMessages.get("error.connection.auth", ex.getMessage()), "08000", ex);
    } finally {
      if (params != null)
        params.clear();
      // Close is skipped both on success and on the state-model retry, so only the other failures
      // end the connection.
      if (!loginOk && !otherModel) {
      	close();
      }
    }
  }

  /**
   * Prefers the procedure return string and falls back to the exception message only when reading
   * that string throws; a null return string is returned as is.
   */
  private String get4GLErrorMessage(Open4GLException oeError) {
    try {
      return oeError.getProcReturnString();
    } catch (Exception ex) {
      // fall back to the exception message
    }
    return oeError.getMessage();
  }

  /**
   * Updates the driver time out value and, if a connection exists, applies it
   * as idle connection and request wait timeout through the given executor.
   */
  public void setNetworkTimeout(Executor exec, final int timeOut) throws SQLException {
    // set the timeout
    this.timeOut = timeOut;

    // we might not have an active connection
    if (ablConnection == null)
      return;

    // apply it
    exec.execute(new Runnable() {
      public void run() {
        try {
          logger.finer("Network timeout: " + timeOut);
          ablConnection.setIdleConnectionTimeout(timeOut);
          ablConnection.setRequestWaitTimeout(timeOut);
        } catch (Exception ex) {
          logger.warning("Unable to set connection timeout: " + timeOut);
        }
      }
    });
  }

  /**
   * Walks the class loader chain upward, comparing the file name of each URL of a URLClassLoader
   * with the jar name and returning the absolute path of the first match; other loader types are
   * skipped but their parents are still searched, and null ends the walk.
   */
  private String getLoaderJar(ClassLoader classLoader, String jarFile) {
    if (classLoader == null)
      return null;

    if (classLoader instanceof URLClassLoader) {
      URL[] urls = ((URLClassLoader) classLoader).getURLs();
      for (URL url : urls) {
        File file = new File(url.getFile());

        if (file.getName().equals(jarFile))
          return file.getAbsolutePath();
      }
    }

    try {
      return getLoaderJar(classLoader.getParent(), jarFile);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Searches this class's loader, then the system loader, then the java.class.path entries, where
   * a suffix match on the store name is enough.
   */
  private String getOECertificateStore(String certStore) {
    String certJarFile;

    certJarFile = getLoaderJar(getClass().getClassLoader(), certStore);
    if (certJarFile == null)
      certJarFile = getLoaderJar(ClassLoader.getSystemClassLoader(), certStore);

    if (certJarFile == null) {
      String classpath = System.getProperty("java.class.path");

      for (String path : classpath.split(File.pathSeparator)) {
        if (path.endsWith(certStore))
          return path;
      }
    }

    return certJarFile;
  }

  @Override
  public String getProxyClass() {
    return ABLStatementProxyDataGraph.class.getName();
  }

  @Override
  protected void setupLogger(Properties connInfo) {
    // The 4GL trace is turned on only when the logger level is ALL, writing to the log file name
    // plus ".trace" at level 7 for the listed entry types.
    super.setupLogger(connInfo);

    // setup the 4gl trace
    if (logger.getLevel() == Level.ALL) {
      RunTimeProperties.traceOn(connInfo.getProperty(DriverMessages.get("logFile")) + ".trace");
      RunTimeProperties.tracer.setLoggingLevel(7);
      RunTimeProperties.tracer.setLogEntries("O4glDefault,DynamicApi,Broker,Proxy,Trace");
    }
  }
}
