// Stand-in for the Open Client's run-time settings: only the procedure trace.
package com.progress.open4gl;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;

/**
 * Run-time settings of the client. Once {@link #traceOn(String)} names a file, every procedure
 * run appends a line to it.
 */
public class RunTimeProperties {

    public static final Tracer tracer = new Tracer();

    private static volatile String traceFile;

    public static void traceOn(String file) {
        traceFile = file;
    }

    /**
     * Writes the trace lines.
     */
    public static class Tracer {

        /** Accepted; every procedure run is traced whatever the level. */
        public void setLoggingLevel(int level) {
        }

        /** Accepted; every procedure run is traced whatever the entry types. */
        public void setLogEntries(String entries) {
        }

        /**
         * Appends a line to the trace file, if tracing is on. A failed write is ignored.
         */
        public synchronized void print(String line) {
            String file = traceFile;
            if (file == null)
                return;
            try (Writer out = new FileWriter(file, true)) {
                out.write(LocalDateTime.now() + " " + line + System.lineSeparator());
            } catch (IOException ex) {
                // the trace must not break the call
            }
        }
    }
}
