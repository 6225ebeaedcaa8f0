// Stand-in for the api procedure userLogin.p: logs a user in to the service's database.
package appserver;

import java.sql.SQLException;

import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.RunTime4GLException;
import com.progress.open4gl.javaproxy.ParamArray;

/**
 * userLogin.p: parameters 0 user, 1 password, 2 output raw session object, 3 output character
 * database version.
 */
public class UserLogin implements ApiProcedure {

    @Override
    public InternalProcedures run(AppSession session, ParamArray params) throws Open4GLException {
        String user = (String) params.getParameter(0);
        try {
            byte[] sessionObject = session.login(user, (String) params.getParameter(1));
            params.setOutputParameter(2, sessionObject);
            params.setOutputParameter(3, AppServer.database(sessionObject).getMetaData().getDatabaseProductVersion());
        } catch (SQLException ex) {
            throw new RunTime4GLException("Login failed", "Login failed for user " + user + ": " + ex.getMessage());
        }
        return null;
    }
}
