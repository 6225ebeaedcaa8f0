// Stand-in for the Open Client's base exception for failed AppServer calls.
package com.progress.open4gl;

/**
 * A failed AppServer call. The procedure's return string, if any, tells why.
 */
public class Open4GLException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String procReturnString;

    public Open4GLException(String message) {
        this(message, null);
    }

    public Open4GLException(String message, String procReturnString) {
        super(message);
        this.procReturnString = procReturnString;
    }

    public String getProcReturnString() {
        return procReturnString;
    }
}
