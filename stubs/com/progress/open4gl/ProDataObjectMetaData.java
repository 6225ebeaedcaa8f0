// Stand-in for the Open Client's table metadata: the table name and each field's name, ABL type and extent.
package com.progress.open4gl;

/**
 * The layout of one table: its name and, by 0-based field index, each field's name, ABL type
 * code and extent (0 = none).
 */
public class ProDataObjectMetaData {

    private final String tableName;
    private final String[] names;
    private final int[] types;
    private final int[] extents;

    /**
     * Indexes, the before-image flag and the XML names are accepted and not used.
     */
    public ProDataObjectMetaData(String tableName, int numFields, boolean bimageFlag, int numIndexes,
            String indexDefs, String xmlNamespace, String xmlPrefix) {
        this.tableName = tableName;
        this.names = new String[numFields];
        this.types = new int[numFields];
        this.extents = new int[numFields];
    }

    /**
     * Describes the field numbered fieldNumber (from 1); index and flags are not used.
     * 
     * @throws ProDataException if the table has no field with that number
     */
    public void setFieldMetaData(int fieldNumber, String name, int extent, int ablType, int index, int flags)
            throws ProDataException {
        if (fieldNumber < 1 || fieldNumber > names.length)
            throw new ProDataException("Table " + tableName + " has no field " + fieldNumber);
        names[fieldNumber - 1] = name;
        extents[fieldNumber - 1] = extent;
        types[fieldNumber - 1] = ablType;
    }

    public String getTableName() {
        return tableName;
    }

    public int getFieldCount() {
        return names.length;
    }

    public String getFieldName(int index) {
        return names[index];
    }

    public int getFieldType(int index) {
        return types[index];
    }

    public int getExtent(int index) {
        return extents[index];
    }

    /**
     * The 0-based index of the named field (case ignored).
     */
    int fieldIndex(String name) {
        for (int i = 0; i < names.length; i++)
            if (names[i] != null && names[i].equalsIgnoreCase(name))
                return i;
        throw new IllegalArgumentException("Table " + tableName + " has no field " + name);
    }
}
