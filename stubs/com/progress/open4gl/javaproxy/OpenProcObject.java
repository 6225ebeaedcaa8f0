// Stand-in for the Open Client's persistent procedure object.
package com.progress.open4gl.javaproxy;

import java.util.concurrent.atomic.AtomicInteger;

import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.RunTimeProperties;

import appserver.InternalProcedures;

/**
 * A procedure left running by {@link OpenAppObject#createPO}: its internal procedures run until
 * {@link #_release()}.
 */
public class OpenProcObject {

    private static final AtomicInteger ids = new AtomicInteger();

    private final String procName;
    private final int procId = ids.incrementAndGet();
    private InternalProcedures procedures;

    OpenProcObject(String procName, InternalProcedures procedures) {
        this.procName = procName;
        this.procedures = procedures;
    }

    public void runProc(String internalName, ParamArray params) throws Open4GLException {
        RunTimeProperties.tracer.print("OpenProcObject.runProc " + procName + " " + internalName);
        if (procedures == null)
            throw new Open4GLException("No internal procedure " + internalName + " in " + procName);
        procedures.runProc(internalName, params);
    }

    /**
     * This stub only drops the procedures, so runProc then throws; the Open Client deletes the
     * AppServer's persistent procedure.
     */
    public void _release() {
        procedures = null;
    }

    public int _getProcId() {
        return procId;
    }
}
