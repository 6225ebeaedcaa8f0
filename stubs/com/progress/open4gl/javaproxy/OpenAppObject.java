// Stand-in for the Open Client's application object: a session with an AppServer service that runs procedures.
package com.progress.open4gl.javaproxy;

import com.progress.open4gl.ConnectException;
import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.RunTimeProperties;

import appserver.AppServer;
import appserver.AppSession;

/**
 * A session with the service that the connection URL names, on the in-process AppServer.
 */
public class OpenAppObject {

    private final AppSession session;

    /**
     * Opens a session with the service of the connection's URL and session model; the service
     * name argument is not used.
     * 
     * @throws com.progress.open4gl.ConnectException if no service answers the URL or the
     *             connection was released
     * @throws com.progress.open4gl.dynamicapi.SessionPool.NoAvailableSessionsException if the
     *             service runs the other session model
     */
    public OpenAppObject(Connection connection, String appServiceName) throws Open4GLException {
        if (connection.isReleased())
            throw new ConnectException("Connection released: " + connection.getUrl());
        session = AppServer.open(connection.getUrl(), connection.getSessionModel());
    }

    public void runProc(String procName, ParamArray params) throws Open4GLException {
        RunTimeProperties.tracer.print("OpenAppObject.runProc " + procName);
        AppServer.procedure(procName).run(session, params);
    }

    /**
     * Runs the procedure persistently: its internal procedures stay callable through the result.
     */
    public OpenProcObject createPO(String procName, ParamArray params) throws Open4GLException {
        RunTimeProperties.tracer.print("OpenAppObject.createPO " + procName);
        return new OpenProcObject(procName, AppServer.procedure(procName).run(session, params));
    }

    public void _release() {
        session.release();
    }
}
