/*
 * Reports fixed product and driver identity for ABL connections, taking the version numbers from
 * ABLDriver.
 */
package ro.peltador.jdbc;

import java.sql.SQLException;

/**
 * Minimal metadata implementation for ABL.
 */
public class ABLDatabaseMetaData extends AbstractDatabaseMetaData {

    /**
     * The product name is also used by ABLDriver as the name of its logger.
     */
    protected static final String ABL_DRIVER_NAME   = "OpenEdge Application Server Jdbc";
    protected static final String ABL_PRODUCT_NAME  = "AblJdbc";

    /**
     * Construct a ABL metadata.
     * 
     * @param cnx The database connection.
     */
    public ABLDatabaseMetaData(ABLConnection cnx) {
        super(cnx);
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return ABL_PRODUCT_NAME;
    }

    @Override
    public int getDriverMajorVersion() {
        return ABLDriver.MAJOR_VERSION;
    }

    @Override
    public int getDriverMinorVersion() {
        return ABLDriver.MINOR_VERSION;
    }

    @Override
    public String getDriverName() throws SQLException {
        return ABL_DRIVER_NAME;
    }

}
