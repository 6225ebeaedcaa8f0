// Stand-in for the Open Client's session pool: only its exception for a session it cannot give.
package com.progress.open4gl.dynamicapi;

import com.progress.open4gl.Open4GLException;

/**
 * The pool of AppServer sessions.
 */
public class SessionPool {

    /**
     * No session of the asked session model is available.
     */
    public static class NoAvailableSessionsException extends Open4GLException {

        private static final long serialVersionUID = 1L;

        public NoAvailableSessionsException(String message) {
            super(message);
        }

        public NoAvailableSessionsException(String message, String procReturnString) {
            super(message, procReturnString);
        }
    }
}
