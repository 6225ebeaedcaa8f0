// Stand-in for the OpenEdge AppServer: its services, logged-in sessions and api procedures, on H2 databases.
package appserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.RunScript;

import com.progress.open4gl.ConnectException;
import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.ProDataGraph;
import com.progress.open4gl.ProDataGraphMetaData;
import com.progress.open4gl.ProDataObject;
import com.progress.open4gl.dynamicapi.SessionPool;

/**
 * The in-process AppServer. services.properties names the URLs that reach each service, its H2
 * database, the script that creates it and its session model. A database is created once per
 * JVM, by an owner connection that keeps it while the JVM runs.
 */
public final class AppServer {

    private static final String API = "ro/peltador/jdbc/api/";

    /** The api procedures: name -> class (loaded when run). */
    private static final Map<String, String> PROCEDURES = Map.of(
            API + "userLogin.p", "appserver.UserLogin",
            API + "executeQuery.p", "appserver.ExecuteQuery",
            API + "executeBatch.p", "appserver.ExecuteBatch",
            API + "executeProcedure.p", "appserver.ExecuteProcedure");

    private static final Properties SERVICES = new Properties();
    private static final Set<String> DATABASES = new HashSet<String>();
    private static final Map<String, Connection> LOGINS = new ConcurrentHashMap<String, Connection>();

    static {
        try (InputStream in = AppServer.class.getResourceAsStream("services.properties")) {
            SERVICES.load(in);
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private AppServer() {
    }

    /**
     * Opens a session with the service that answers the URL.
     * 
     * @throws ConnectException if no service answers the URL
     * @throws SessionPool.NoAvailableSessionsException if the service runs the other session model
     */
    public static AppSession open(String url, int sessionModel) throws Open4GLException {
        String service = null;
        for (String key : SERVICES.stringPropertyNames())
            if (key.endsWith(".urls"))
                for (String serviceUrl : SERVICES.getProperty(key).split(","))
                    if (serviceUrl.trim().equalsIgnoreCase(url))
                        service = key.substring(0, key.length() - ".urls".length());
        if (service == null)
            throw new ConnectException("Connection refused: " + url);

        int model = Integer.parseInt(SERVICES.getProperty(service + ".sessionModel").trim());
        if (model != sessionModel)
            throw new SessionPool.NoAvailableSessionsException("No session available on " + service,
                    "Service " + service + " runs the " + (model == 0 ? "session-managed" : "session-free")
                            + " state model");

        String database = SERVICES.getProperty(service + ".database").trim();
        try {
            create(database, SERVICES.getProperty(service + ".script").trim());
        } catch (IOException | SQLException ex) {
            throw new ConnectException("Service " + service + " unavailable: " + ex.getMessage());
        }
        return new AppSession(database);
    }

    /**
     * Creates the database (its URL before the first ';') with the script, once.
     */
    private static synchronized void create(String database, String script) throws IOException, SQLException {
        String base = database.split(";")[0];
        if (DATABASES.contains(base))
            return;
        try (Connection owner = DriverManager.getConnection(base + ";DB_CLOSE_DELAY=-1", "owner",
                UUID.randomUUID().toString());
                Reader in = new InputStreamReader(AppServer.class.getResourceAsStream(script),
                        StandardCharsets.UTF_8)) {
            RunScript.execute(owner, in);
        }
        DATABASES.add(base);
    }

    /**
     * A new instance of the named api procedure.
     * 
     * @throws Open4GLException if there is no such procedure
     */
    public static ApiProcedure procedure(String name) throws Open4GLException {
        String className = PROCEDURES.get(name);
        if (className == null)
            throw new Open4GLException("Procedure " + name + " not found");
        try {
            return (ApiProcedure) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new Open4GLException("Procedure " + name + " cannot run: " + ex);
        }
    }

    /**
     * Registers a logged-in user's database connection.
     * 
     * @return the session object that names it
     */
    static byte[] register(Connection db) {
        byte[] sessionObject = UUID.randomUUID().toString().getBytes(StandardCharsets.ISO_8859_1);
        LOGINS.put(key(sessionObject), db);
        return sessionObject;
    }

    static Connection unregister(byte[] sessionObject) {
        return LOGINS.remove(key(sessionObject));
    }

    /**
     * The logged-in session's own database connection.
     * 
     * @throws Open4GLException for an unknown session
     */
    public static Connection database(byte[] sessionObject) throws Open4GLException {
        Connection db = sessionObject == null ? null : LOGINS.get(key(sessionObject));
        if (db == null)
            throw new Open4GLException("Unknown session", "The session is not logged in");
        return db;
    }

    /**
     * The warning table of the given layout: each warning as a row with w_iserror false, then the
     * error, if any, as a row with w_iserror true.
     */
    public static ProDataGraph warnings(ProDataGraphMetaData meta, SQLException error, SQLWarning warnings) {
        ProDataGraph graph = new ProDataGraph(meta);
        for (SQLWarning warning = warnings; warning != null; warning = warning.getNextWarning())
            addWarning(graph, warning, false);
        if (error != null)
            addWarning(graph, error, true);
        return graph;
    }

    private static void addWarning(ProDataGraph graph, SQLException ex, boolean isError) {
        ProDataObject row = graph.createProDataObject(graph.getTableNames()[0]);
        row.set(0, ex.getMessage());
        row.set(1, ex.getErrorCode());
        row.set(2, ex.getSQLState());
        row.set(3, isError);
        graph.addProDataObject(row);
    }

    private static String key(byte[] sessionObject) {
        return new String(sessionObject, StandardCharsets.ISO_8859_1);
    }
}
