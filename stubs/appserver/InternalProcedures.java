// Stand-in for the internal procedures of a persistent procedure on the AppServer.
package appserver;

import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.javaproxy.ParamArray;

/**
 * The internal procedures (fetchPage, shutdown) of a procedure run persistently.
 */
public interface InternalProcedures {

    /**
     * Runs the named internal procedure.
     * 
     * @throws Open4GLException for an unknown name
     */
    void runProc(String name, ParamArray params) throws Open4GLException;
}
