// Stand-in for a client's session with an AppServer service.
package appserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
        byte[] sessionObject = AppServer.register(DriverManager.getConnection(database, user, password));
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
