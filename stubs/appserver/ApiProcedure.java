// Stand-in for an api procedure (.p) deployed on the AppServer.
package appserver;

import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.javaproxy.ParamArray;

/**
 * An api procedure of the in-process AppServer. Implementations have a public no-arg
 * constructor and are named in the registry of {@link AppServer}.
 */
public interface ApiProcedure {

    /**
     * Runs the procedure: reads its input parameters and sets its output parameters.
     * 
     * @return the internal procedures of the persistent procedure (for createPO), or null
     */
    InternalProcedures run(AppSession session, ParamArray params) throws Open4GLException;
}
