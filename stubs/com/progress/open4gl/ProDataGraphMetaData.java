// Stand-in for the Open Client's dataset metadata: an ordered list of table layouts.
package com.progress.open4gl;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a dataset: its tables in order.
 */
public class ProDataGraphMetaData {

    private final List<ProDataObjectMetaData> tables = new ArrayList<ProDataObjectMetaData>();

    /**
     * The dataset name is accepted and not used.
     */
    public ProDataGraphMetaData(String name) {
    }

    public void addTable(ProDataObjectMetaData table) {
        tables.add(table);
    }

    public int getNumTables() {
        return tables.size();
    }

    public ProDataObjectMetaData getTableMetaData(int index) {
        return tables.get(index);
    }

    /**
     * The index of the named table (case ignored), or -1.
     */
    int tableIndex(String tableName) {
        for (int i = 0; i < tables.size(); i++)
            if (tables.get(i).getTableName().equalsIgnoreCase(tableName))
                return i;
        return -1;
    }
}
