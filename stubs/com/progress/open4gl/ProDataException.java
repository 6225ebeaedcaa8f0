// Stand-in for the Open Client's exception for bad table or dataset metadata.
package com.progress.open4gl;

/**
 * Bad table or dataset metadata.
 */
public class ProDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProDataException(String message) {
        super(message);
    }
}
