// Stand-in for the sample application's ABL procedures that executeProcedure.p runs
package appserver;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Map;

/**
 * The sample application's procedures, found by [catalog.]name in any case (no catalog: sports).
 * Each works on the session's database: it reads its IN and INOUT values from args (by position,
 * from 0), writes its OUT and INOUT values back into args and returns its result tables as open
 * result sets, which the caller reads and closes.
 */
public class SampleProcedures {

    /** One sample procedure. */
    interface Procedure {
        ResultSet[] run(Connection db, Object[] args) throws SQLException;
    }

    private static final ResultSet[] NO_TABLES = new ResultSet[0];

    private static final Map<String, Procedure> PROCEDURES = Map.of(
            "sports.customerorders",    SampleProcedures::customerOrders,
            "sports.customerlist",      SampleProcedures::customerList,
            "sports.customerandorders", SampleProcedures::customerAndOrders,
            "sports.echojson",          SampleProcedures::echoJson,
            "warehouse.stockof",        SampleProcedures::stockOf);

    /**
     * @param name [catalog.]name
     * @return the procedure, or null if there is none of that name
     */
    static Procedure find(String name) {
        String key = name.toLowerCase();
        return PROCEDURES.get(key.contains(".") ? key : "sports." + key);
    }

    /**
     * customerOrders(IN custNum INTEGER, OUT orderCount INTEGER, INOUT note CHARACTER): the number
     * of the customer's orders; the customer's name is appended to the note after a space (an
     * unknown customer leaves the note as it is).
     */
    static ResultSet[] customerOrders(Connection db, Object[] args) throws SQLException {
        try (ResultSet rs = query(db, "SELECT (SELECT COUNT(*) FROM \"SPORTS\".\"ORDER\" WHERE \"CUST-NUM\" = ?),"
                + " (SELECT \"NAME\" FROM \"SPORTS\".\"CUSTOMER\" WHERE \"CUST-NUM\" = ?)", args[0], args[0])) {
            rs.next();
            args[1] = rs.getInt(1);
            String name = rs.getString(2);
            if (name != null)
                args[2] = args[2] == null ? name : args[2] + " " + name;
        }
        return NO_TABLES;
    }

    /** customerList(IN country CHARACTER): one table, the customers of that country by Cust-Num. */
    static ResultSet[] customerList(Connection db, Object[] args) throws SQLException {
        return new ResultSet[] {
                query(db, "SELECT * FROM \"SPORTS\".\"CUSTOMER\" WHERE \"COUNTRY\" = ? ORDER BY \"CUST-NUM\"", args[0]) };
    }

    /** customerAndOrders(IN custNum INTEGER): two tables, the customer and its orders by Order-Num. */
    static ResultSet[] customerAndOrders(Connection db, Object[] args) throws SQLException {
        return new ResultSet[] {
                query(db, "SELECT * FROM \"SPORTS\".\"CUSTOMER\" WHERE \"CUST-NUM\" = ?", args[0]),
                query(db, "SELECT * FROM \"SPORTS\".\"ORDER\" WHERE \"CUST-NUM\" = ? ORDER BY \"ORDER-NUM\"", args[0]) };
    }

    /**
     * echoJson(IN json CHARACTER, OUT length INTEGER): the length of the text, and the text back as
     * a one-row table with the column JSON.
     */
    static ResultSet[] echoJson(Connection db, Object[] args) throws SQLException {
        // a value of a type without text decoding arrives as its bytes
        String json = args[0] instanceof byte[] ? new String((byte[]) args[0], StandardCharsets.UTF_8) : (String) args[0];
        args[1] = json == null ? null : json.length();
        return new ResultSet[] { query(db, "SELECT CAST(? AS VARCHAR) AS \"JSON\"", json) };
    }

    /**
     * warehouse.stockOf(IN itemNum INTEGER, OUT qty INTEGER, OUT name CHARACTER, OUT checked DATE):
     * the item's quantity and name, and today's date; an unknown item ends with a warning.
     */
    static ResultSet[] stockOf(Connection db, Object[] args) throws SQLException {
        try (ResultSet rs = query(db, "SELECT \"QTY\", \"ITEM-NAME\", CURRENT_DATE FROM \"WAREHOUSE\".\"STOCK\""
                + " WHERE \"ITEM-NUM\" = ?", args[0])) {
            if (!rs.next())
                throw new SQLWarning("Item " + args[0] + " not found", "02000");
            args[1] = rs.getObject(1, Integer.class);
            args[2] = rs.getString(2);
            args[3] = rs.getDate(3);
        }
        return NO_TABLES;
    }

    /** Runs a query with the values bound; closing the result closes its statement. */
    private static ResultSet query(Connection db, String sql, Object... values) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            ps.setObject(i + 1, values[i]);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }
}
