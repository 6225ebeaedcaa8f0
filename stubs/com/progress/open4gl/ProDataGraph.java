// Stand-in for the Open Client's dataset: the rows of each table of a dataset layout.
package com.progress.open4gl;

import java.util.ArrayList;
import java.util.List;

/**
 * A dataset: one live row list per table of its metadata.
 */
public class ProDataGraph {

    private final ProDataGraphMetaData metaData;
    private final List<List<ProDataObject>> tables = new ArrayList<List<ProDataObject>>();

    public ProDataGraph(ProDataGraphMetaData metaData) {
        this.metaData = metaData;
        for (int i = 0; i < metaData.getNumTables(); i++)
            tables.add(new ArrayList<ProDataObject>());
    }

    /**
     * A new empty row of the named table; add it with {@link #addProDataObject(ProDataObject)}.
     */
    public ProDataObject createProDataObject(String tableName) {
        int index = metaData.tableIndex(tableName);
        if (index < 0)
            throw new IllegalArgumentException("No table " + tableName);
        return new ProDataObject(metaData.getTableMetaData(index));
    }

    /**
     * Appends the row to its table.
     */
    public void addProDataObject(ProDataObject row) {
        tables.get(metaData.tableIndex(row.metaData.getTableName())).add(row);
    }

    /**
     * The table's own row list: changes to it change the dataset.
     */
    public List<ProDataObject> getProDataObjects(int tableIndex) {
        return tables.get(tableIndex);
    }

    /**
     * The named table's own row list, or null if the dataset has no such table.
     */
    public List<ProDataObject> getProDataObjects(String tableName) {
        int index = metaData.tableIndex(tableName);
        return index < 0 ? null : tables.get(index);
    }

    public int getNumTables() {
        return tables.size();
    }

    public String[] getTableNames() {
        String[] names = new String[tables.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = metaData.getTableMetaData(i).getTableName();
        return names;
    }

    public ProDataGraphMetaData getMetaData() {
        return metaData;
    }
}
