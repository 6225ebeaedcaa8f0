// Stand-in for the Open Client's AppServer connection settings.
package com.progress.open4gl.javaproxy;

import java.io.File;

import com.progress.open4gl.Open4GLException;

/**
 * The settings for reaching an AppServer: its URL and the session model (0 session-managed,
 * 1 session-free). It holds no link itself, but after {@link #releaseConnection()} no new
 * application object can be opened on it.
 */
public class Connection {

    private final String url;
    private int sessionModel;
    private boolean released;

    /**
     * The user, password and application info are accepted and not used: the login procedure
     * checks the user.
     */
    public Connection(String url, String userId, String password, String appServerInfo) {
        this.url = url;
    }

    /**
     * @throws Open4GLException if the store file does not exist or cannot be read
     */
    public void setCertificateStore(String file) throws Open4GLException {
        if (file == null || !new File(file).isFile() || !new File(file).canRead())
            throw new Open4GLException("Certificate store not readable: " + file);
    }

    /** Accepted; no host is dialled. */
    public void setNoHostVerify(boolean noHostVerify) {
    }

    public void setSessionModel(int sessionModel) {
        this.sessionModel = sessionModel;
    }

    /** Accepted; the in-process AppServer does not time out. */
    public void setIdleConnectionTimeout(int timeout) {
    }

    /** Accepted; the in-process AppServer does not time out. */
    public void setRequestWaitTimeout(int timeout) {
    }

    /** Ends its use: the sessions belong to the OpenAppObjects. */
    public void releaseConnection() {
        released = true;
    }

    /** Nothing to release. */
    @Override
    public void finalize() {
    }

    public String getUrl() {
        return url;
    }

    public int getSessionModel() {
        return sessionModel;
    }

    public boolean isReleased() {
        return released;
    }
}
