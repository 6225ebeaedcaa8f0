// Stand-in for the Open Client's table row: field values by index or name.
package com.progress.open4gl;

import java.util.List;

/**
 * One row of a table. Values are Java objects (String, Integer, Long, BigDecimal, Boolean,
 * byte[], GregorianCalendar, a List for an extent field); the number getters convert any Number
 * and read null as 0, getBoolean reads null as false.
 */
public class ProDataObject {

    final ProDataObjectMetaData metaData;
    private final Object[] values;

    ProDataObject(ProDataObjectMetaData metaData) {
        this.metaData = metaData;
        this.values = new Object[metaData.getFieldCount()];
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String fieldName) {
        return values[metaData.fieldIndex(fieldName)];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public void set(String fieldName, Object value) {
        values[metaData.fieldIndex(fieldName)] = value;
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, value);
    }

    public void setString(String fieldName, String value) {
        set(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    public void setBytes(String fieldName, byte[] value) {
        set(fieldName, value);
    }

    public int getInt(int index) {
        return number(index).intValue();
    }

    public int getInt(String fieldName) {
        return getInt(metaData.fieldIndex(fieldName));
    }

    public byte[] getBytes(int index) {
        return (byte[]) values[index];
    }

    public byte[] getBytes(String fieldName) {
        return getBytes(metaData.fieldIndex(fieldName));
    }

    public boolean getBoolean(int index) {
        return values[index] != null && (Boolean) values[index];
    }

    public byte getByte(int index) {
        return number(index).byteValue();
    }

    public short getShort(int index) {
        return number(index).shortValue();
    }

    public long getLong(int index) {
        return number(index).longValue();
    }

    public float getFloat(int index) {
        return number(index).floatValue();
    }

    public double getDouble(int index) {
        return number(index).doubleValue();
    }

    /**
     * An extent field's values.
     */
    public List<?> getList(int index) {
        return (List<?>) values[index];
    }

    private Number number(int index) {
        return values[index] == null ? Integer.valueOf(0) : (Number) values[index];
    }
}
