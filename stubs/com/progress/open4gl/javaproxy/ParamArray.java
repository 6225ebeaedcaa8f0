// Stand-in for the Open Client's procedure parameter list, read and filled by the in-process AppServer.
package com.progress.open4gl.javaproxy;

import java.util.Arrays;

import com.progress.open4gl.ProDataGraph;
import com.progress.open4gl.ProDataGraphMetaData;

/**
 * The parameters of one procedure run, by 0-based position. Modes: 1 input, 2 output,
 * 3 input-output. An output table or dataset with metadata starts as an empty ProDataGraph of
 * that metadata; the AppServer fills it or sets another one.
 */
public class ParamArray {

    private final Object[] values;
    private final ProDataGraphMetaData[] metaData;

    public ParamArray(int size) {
        values = new Object[size];
        metaData = new ProDataGraphMetaData[size];
    }

    public void addCharacter(int pos, String value, int mode) {
        add(pos, value, mode, null);
    }

    public void addRaw(int pos, byte[] value, int mode) {
        add(pos, value, mode, null);
    }

    public void addLogical(int pos, Boolean value, int mode) {
        add(pos, value, mode, null);
    }

    public void addInteger(int pos, Integer value, int mode) {
        add(pos, value, mode, null);
    }

    public void addDataset(int pos, ProDataGraph value, int mode, ProDataGraphMetaData meta) {
        add(pos, value, mode, meta);
    }

    public void addTable(int pos, ProDataGraph value, int mode, ProDataGraphMetaData meta) {
        add(pos, value, mode, meta);
    }

    public void addTableHandle(int pos, ProDataGraph value, int mode, ProDataGraphMetaData meta) {
        add(pos, value, mode, meta);
    }

    public void addDatasetHandle(int pos, ProDataGraph value, int mode, ProDataGraphMetaData meta) {
        add(pos, value, mode, meta);
    }

    private void add(int pos, Object value, int mode, ProDataGraphMetaData meta) {
        values[pos] = value == null && meta != null && mode != 1 ? new ProDataGraph(meta) : value;
        metaData[pos] = meta;
    }

    public Object getOutputParameter(int pos) {
        return values[pos];
    }

    public void clear() {
        Arrays.fill(values, null);
        Arrays.fill(metaData, null);
    }

    // the AppServer side

    /**
     * The value the caller passed in.
     */
    public Object getParameter(int pos) {
        return values[pos];
    }

    public ProDataGraphMetaData getMetaData(int pos) {
        return metaData[pos];
    }

    public void setOutputParameter(int pos, Object value) {
        values[pos] = value;
    }
}
