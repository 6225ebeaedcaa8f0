// Stand-in for the Open Client's exception for an AppServer that cannot be reached.
package com.progress.open4gl;

/**
 * The AppServer named by the connection URL cannot be reached.
 */
public class ConnectException extends Open4GLException {

    private static final long serialVersionUID = 1L;

    public ConnectException(String message) {
        super(message);
    }

    public ConnectException(String message, String procReturnString) {
        super(message, procReturnString);
    }
}
