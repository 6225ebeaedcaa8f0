// Stand-in for the Open Client's exception for an error raised by the called procedure.
package com.progress.open4gl;

/**
 * An error raised by the procedure that ran on the AppServer.
 */
public class RunTime4GLException extends Open4GLException {

    private static final long serialVersionUID = 1L;

    public RunTime4GLException(String message) {
        super(message);
    }

    public RunTime4GLException(String message, String procReturnString) {
        super(message, procReturnString);
    }
}
