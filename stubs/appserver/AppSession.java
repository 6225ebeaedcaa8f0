// Stand-in for a client's session with an AppServer service.
package appserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A client's session with one service: the users logged in through it, each with their own
 * connection to the service's database.
 */
public class AppSession {

    private final String database;
    private final List<byte[]> logins = new ArrayList<byte[]>();

    AppSession(String database) {
        this.database = database;
    }

    /**
     * Opens a connection to the service's database as the user (the database checks the
     * password) and registers it.
     * 
     * @return the session object that names the connection (see {@link AppServer#database})
     */
    public synchronized byte[] login(String user, String password) throws SQLException {
        // H2's own driver, so the database's reason for a refusal is the one reported
        Properties info = new Properties();
        if (user != null)
            info.setProperty("user", user);
        if (password != null)
            info.setProperty("password", password);
        byte[] sessionObject = AppServer.register(org.h2.Driver.load().connect(database, info));
        logins.add(sessionObject);
        return sessionObject;
    }

    /**
     * Ends the session: closes the connections of its logins.
     */
    public synchronized void release() {
        for (byte[] sessionObject : logins) {
            Connection db = AppServer.unregister(sessionObject);
            try {
                db.close();
            } catch (SQLException ex) {
                // the session ends anyway
            }
        }
        logins.clear();
    }
}
