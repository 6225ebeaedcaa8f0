// Stand-in for the api procedure ro/peltador/jdbc/api/executeBatch.p.
package appserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.ProDataGraph;
import com.progress.open4gl.ProDataObject;
import com.progress.open4gl.javaproxy.ParamArray;

import ro.peltador.jdbc.call.Parameter;

/**
 * Runs each statementSet row in order (s_operation 2 insert, 3 update, 4 delete, 6 create table)
 * on its s_buffer, with its fieldSet rows (values decoded from f_val by f_type) and criteriaSet
 * rows. Parameters: 0 session object, 1 batch dataset; output 2 warnings, 3 one update count row
 * per statement run. The first failing statement stops the batch and is the error row.
 */
public class ExecuteBatch implements ApiProcedure {

    @Override
    public InternalProcedures run(AppSession session, ParamArray params) throws Open4GLException {
        Connection db = AppServer.database((byte[]) params.getParameter(0));
        ProDataGraph batch = (ProDataGraph) params.getParameter(1);
        ProDataGraph counts = new ProDataGraph(params.getMetaData(3));
        SQLException error = null;
        SQLWarning warnings = null;
        try {
            for (ProDataObject statement : Criteria2Sql.rows(batch, "statementSet", null, 0, "s_position")) {
                int position = Criteria2Sql.num(statement, "s_position");
                List<Object> values = new ArrayList<Object>();
                try (PreparedStatement ps = db.prepareStatement(sql(batch, statement, values))) {
                    Criteria2Sql.bind(ps, values);
                    int count = ps.executeUpdate();
                    if (warnings == null)
                        warnings = ps.getWarnings();
                    else if (ps.getWarnings() != null)
                        warnings.setNextWarning(ps.getWarnings());
                    ProDataObject row = counts.createProDataObject("updateCountSet");
                    row.set("s_position", position);
                    row.set("s_updcount", count);
                    counts.addProDataObject(row);
                }
            }
        } catch (SQLException ex) {
            error = ex;
        }
        params.setOutputParameter(2, AppServer.warnings(params.getMetaData(2), error, warnings));
        params.setOutputParameter(3, counts);
        return null;
    }

    /**
     * The statement's SQL; the values of its ? are added to values.
     */
    private static String sql(ProDataGraph batch, ProDataObject statement, List<Object> values) throws SQLException {
        int position = Criteria2Sql.num(statement, "s_position");
        int operation = Criteria2Sql.num(statement, "s_operation");
        String name = Criteria2Sql.text(statement, "s_buffer");
        List<String> columns = new ArrayList<String>();
        for (ProDataObject field : Criteria2Sql.rows(batch, "fieldSet", "f_buffer", position, "f_position")) {
            String column = Criteria2Sql.text(field, "f_name");
            Object value = new Parameter(0, null, 1, field.get("f_val"), Criteria2Sql.num(field, "f_type"), -1).getValue();
            if (operation == 6)
                // a column of the new table, its type as the value
                columns.add(Criteria2Sql.quote(column) + " " + type(String.valueOf(value)));
            else {
                columns.add(column == null ? null : Criteria2Sql.quote(column));
                values.add(value);
            }
        }
        String where = Criteria2Sql.where(batch, position, values);
        // the table also goes by its name without catalog, as qualified field names use it
        String table = Criteria2Sql.table(name) + " AS " + Criteria2Sql.quote(name.substring(name.lastIndexOf('.') + 1));
        switch (operation) {
        case 2:
            // without a column list the fields have no names
            return "INSERT INTO " + Criteria2Sql.table(name)
                    + (columns.isEmpty() || columns.contains(null) ? "" : " (" + String.join(", ", columns) + ")")
                    + " VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        case 3:
            return "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ?"
                    + (where == null ? "" : " WHERE " + where);
        case 4:
            return "DELETE FROM " + table + (where == null ? "" : " WHERE " + where);
        case 6:
            boolean ifNotExists = String.valueOf(Criteria2Sql.text(statement, "s_where")).toUpperCase()
                    .contains("IF NOT EXISTS");
            return "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + Criteria2Sql.table(name) + " ("
                    + String.join(", ", columns) + ")";
        default:
            throw new SQLException("Unknown operation " + operation, "42000");
        }
    }

    /**
     * An H2 column type for an ABL or SQL type name with its size, e.g. CHARACTER, DECIMAL(12,2).
     */
    private static String type(String type) throws SQLException {
        if (!type.trim().matches("(?i)[a-z][a-z0-9-]*( [a-z]+)*\\s*(\\(\\s*\\d+\\s*(,\\s*\\d+\\s*)?\\))?"))
            throw new SQLException("Invalid type: " + type, "42000");
        String base = type.trim().replaceAll("\\s*\\(.*", "").toUpperCase();
        String size = type.trim().substring(base.length()).trim();
        switch (base) {
        case "CHARACTER": return "VARCHAR" + size;
        case "LOGICAL": return "BOOLEAN";
        case "DATETIME": return "TIMESTAMP" + size;
        case "DATETIME-TZ": return "TIMESTAMP" + size + " WITH TIME ZONE";
        case "INT64": case "RECID": return "BIGINT";
        case "LONGCHAR": return "CLOB";
        case "RAW": return "VARBINARY" + size;
        default: return base + size;
        }
    }
}
