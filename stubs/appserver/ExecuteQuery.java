// Stand-in for the api procedure ro/peltador/jdbc/api/executeQuery.p and its fetchPage/shutdown.
package appserver;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.ProDataException;
import com.progress.open4gl.ProDataGraph;
import com.progress.open4gl.ProDataGraphMetaData;
import com.progress.open4gl.ProDataObject;
import com.progress.open4gl.ProDataObjectMetaData;
import com.progress.open4gl.dynamicapi.GregorianCalendarHolder;
import com.progress.open4gl.javaproxy.ParamArray;

/**
 * Runs one SELECT built from the query dataset (bufferSet, fieldSet, criteriaSet, sortSet) and
 * the distinct, break-by, limit and offset inputs. Parameters: 0 session object, 1 statement text,
 * 2 distinct, 3 break by, 4 limit, 5 offset, 6 page size (0 = all rows), 7 query dataset; output
 * 8 more pages, 9 warnings, 10 the first page. The rows not yet sent wait for fetchPage.
 */
public class ExecuteQuery implements ApiProcedure, InternalProcedures {

    private final List<Object[]> rest = new LinkedList<Object[]>();
    private ProDataGraphMetaData result;
    private int pageSize;

    @Override
    public InternalProcedures run(AppSession session, ParamArray params) throws Open4GLException {
        Connection db = AppServer.database((byte[]) params.getParameter(0));
        pageSize = number(params.getParameter(6));
        SQLException error = null;
        SQLWarning warnings = null;
        ProDataGraph page = null;
        try {
            List<Object> values = new ArrayList<Object>();
            List<String> labels = new ArrayList<String>();
            String sql = select(db, (ProDataGraph) params.getParameter(7), Boolean.TRUE.equals(params.getParameter(2)),
                    Boolean.TRUE.equals(params.getParameter(3)), number(params.getParameter(4)),
                    number(params.getParameter(5)), labels, values);
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                Criteria2Sql.bind(ps, values);
                try (ResultSet rs = ps.executeQuery()) {
                    result = table(tableName((ProDataGraph) params.getParameter(7)), labels, rs);
                }
                warnings = ps.getWarnings();
            }
            page = page();
        } catch (SQLException ex) {
            error = ex;
            rest.clear();
        }
        params.setOutputParameter(8, !rest.isEmpty());
        params.setOutputParameter(9, AppServer.warnings(params.getMetaData(9), error, warnings));
        params.setOutputParameter(10, page);
        return this;
    }

    /**
     * fetchPage (output 0 more pages, 1 warnings, 2 the next page) and shutdown.
     */
    @Override
    public void runProc(String name, ParamArray params) throws Open4GLException {
        if ("fetchPage".equals(name)) {
            params.setOutputParameter(2, result == null ? null : page());
            params.setOutputParameter(0, !rest.isEmpty());
            params.setOutputParameter(1, AppServer.warnings(params.getMetaData(1), null, null));
        } else if ("shutdown".equals(name))
            rest.clear();
        else
            throw new Open4GLException("No internal procedure " + name + " in executeQuery.p");
    }

    /** The next page of the rows not yet sent, as a table of the result's layout. */
    private ProDataGraph page() {
        ProDataGraph page = new ProDataGraph(result);
        String name = result.getTableMetaData(0).getTableName();
        for (int n = 0; !rest.isEmpty() && (pageSize <= 0 || n < pageSize); n++) {
            ProDataObject row = page.createProDataObject(name);
            Object[] values = rest.remove(0);
            for (int i = 0; i < values.length; i++)
                row.set(i, values[i]);
            page.addProDataObject(row);
        }
        return page;
    }

    /**
     * SELECT [DISTINCT] fields FROM first buffer {JOIN buffer ON its condition} WHERE the first
     * buffer's condition [GROUP BY sort fields] [ORDER BY sort fields] [OFFSET n] [FETCH FIRST n].
     * Adds each column's name to labels and the values of the ? to values.
     */
    private static String select(Connection db, ProDataGraph query, boolean distinct, boolean breakBy, int limit,
            int offset, List<String> labels, List<Object> values) throws SQLException {
        List<ProDataObject> buffers = Criteria2Sql.rows(query, "bufferSet", null, 0, "b_position");
        StringBuilder fields = new StringBuilder();
        StringBuilder from = new StringBuilder();
        String where = null;
        List<Object> whereValues = new ArrayList<Object>();
        // an outer join's conditions on earlier buffers only (the SQL form's WHERE) filter the rows
        List<String> moved = new ArrayList<String>();
        List<Object> movedValues = new ArrayList<Object>();
        for (ProDataObject buffer : buffers) {
            int position = Criteria2Sql.num(buffer, "b_position");
            String table = Criteria2Sql.table(Criteria2Sql.text(buffer, "b_name"));
            String alias = Criteria2Sql.quote(alias(buffer));
            for (String[] field : fields(db, query, buffer, alias)) {
                fields.append(fields.length() == 0 ? "" : ", ").append(field[0]);
                labels.add(field[1]);
            }

            boolean outer = from.length() > 0 && Criteria2Sql.num(buffer, "b_join") != 0;
            String condition = Criteria2Sql.where(query, position, alias(buffer), columns(db, Criteria2Sql.text(buffer, "b_name")),
                    from.length() == 0 ? whereValues : values, outer ? moved : null, movedValues);
            String of = Criteria2Sql.text(buffer, "b_join_of");
            if (of != null && !of.isEmpty()) {
                String join = ofJoin(db, buffers, buffer, of);
                condition = condition == null ? join : "(" + join + ") AND (" + condition + ")";
            }
            int select = Criteria2Sql.num(buffer, "b_select");
            if (select != 0)
                // FIRST / LAST: the one row of the lowest / highest row id that meets the condition
                condition = alias + "._ROWID_ = (SELECT " + (select == 1 ? "MIN" : "MAX") + "(" + alias + "._ROWID_) FROM "
                        + table + " AS " + alias + (condition == null ? "" : " WHERE " + condition) + ")";

            if (from.length() == 0) {
                from.append(" FROM ").append(table).append(" AS ").append(alias);
                where = condition;
            } else
                from.append(outer ? " LEFT OUTER JOIN " : " INNER JOIN ").append(table)
                        .append(" AS ").append(alias).append(" ON ").append(condition == null ? "TRUE" : condition);
        }
        values.addAll(whereValues);
        values.addAll(movedValues);
        if (where != null)
            moved.add(0, where);

        StringBuilder sql = new StringBuilder("SELECT ").append(distinct ? "DISTINCT " : "").append(fields).append(from);
        if (!moved.isEmpty())
            sql.append(" WHERE ").append(String.join(" AND ", moved));
        StringBuilder groupBy = new StringBuilder();
        StringBuilder orderBy = new StringBuilder();
        for (ProDataObject sort : Criteria2Sql.rows(query, "sortSet", null, 0, "s_position")) {
            String column = Criteria2Sql.column(Criteria2Sql.text(sort, "s_field"));
            groupBy.append(groupBy.length() == 0 ? " GROUP BY " : ", ").append(column);
            orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ", ").append(column)
                    .append(Criteria2Sql.flag(sort, "s_desc") ? " DESC" : "");
        }
        sql.append(breakBy ? groupBy : "").append(orderBy);
        if (offset > 0) {
            sql.append(" OFFSET ? ROWS");
            values.add(offset);
        }
        if (limit > 0) {
            sql.append(" FETCH FIRST ? ROWS ONLY");
            values.add(limit);
        }
        return sql.toString();
    }

    /**
     * The buffer's columns as {expression, name}: all fields, all except the listed ones, or the
     * listed fields (subscript [n], function and aggregate applied) under the name the driver sent.
     */
    private static List<String[]> fields(Connection db, ProDataGraph query, ProDataObject buffer, String alias)
            throws SQLException {
        List<String[]> columns = new ArrayList<String[]>();
        List<ProDataObject> listed = Criteria2Sql.rows(query, "fieldSet", "f_buffer", Criteria2Sql.num(buffer, "b_position"),
                "f_position");
        boolean except = Criteria2Sql.flag(buffer, "b_except");
        if (except || Criteria2Sql.flag(buffer, "b_all_fields")) {
            List<String> excepted = new ArrayList<String>();
            for (ProDataObject field : listed)
                excepted.add(Criteria2Sql.text(field, "f_name").toUpperCase());
            for (String name : columns(db, Criteria2Sql.text(buffer, "b_name")))
                if (!except || !excepted.contains(name.toUpperCase()))
                    columns.add(new String[] { alias + "." + Criteria2Sql.quote(name), name });
            return columns;
        }
        for (ProDataObject field : listed) {
            String name = Criteria2Sql.text(field, "f_name");
            int extent = Criteria2Sql.num(field, "f_ext");
            String sql = "*".equals(name) ? "*"
                    : alias + "." + Criteria2Sql.quote(name) + (extent > 0 ? "[" + extent + "]" : "");
            sql = function(Criteria2Sql.text(field, "f_func"), sql);
            sql = function(Criteria2Sql.text(field, "f_agg"), sql);
            String label = Criteria2Sql.text(field, "f_alias");
            columns.add(new String[] { sql, label == null ? name : label });
        }
        return columns;
    }

    /** name(argument), or the argument if there is no name. */
    private static String function(String name, String argument) throws SQLException {
        if (name == null || name.trim().isEmpty())
            return argument;
        if (!name.trim().matches("[A-Za-z_][A-Za-z0-9_]*"))
            throw new SQLException("Invalid function name: " + name, "42000");
        return name.trim().toUpperCase() + "(" + argument + ")";
    }

    /**
     * The OF join: equal values of the columns the two tables share in either one's primary key.
     */
    private static String ofJoin(Connection db, List<ProDataObject> buffers, ProDataObject buffer, String of)
            throws SQLException {
        for (ProDataObject other : buffers)
            if (other != buffer && (of.equalsIgnoreCase(alias(other)) || of.equalsIgnoreCase(Criteria2Sql.text(other, "b_name")))) {
                String name = Criteria2Sql.text(buffer, "b_name");
                String otherName = Criteria2Sql.text(other, "b_name");
                List<String> columns = columns(db, name);
                List<String> keys = keys(db, name);
                keys.addAll(keys(db, otherName));
                StringBuilder sql = new StringBuilder();
                for (String column : columns(db, otherName))
                    if (columns.contains(column) && keys.contains(column))
                        sql.append(sql.length() == 0 ? "" : " AND ").append(Criteria2Sql.quote(alias(buffer))).append(".")
                                .append(Criteria2Sql.quote(column)).append(" = ").append(Criteria2Sql.quote(alias(other)))
                                .append(".").append(Criteria2Sql.quote(column));
                if (sql.length() == 0)
                    throw new SQLException(name + " has no key in common with " + otherName, "42000");
                return sql.toString();
            }
        throw new SQLException("Unknown buffer: " + of, "42S02");
    }

    private static List<String> columns(Connection db, String table) throws SQLException {
        List<String> columns = new ArrayList<String>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM " + Criteria2Sql.table(table) + " WHERE FALSE")) {
            ResultSetMetaData meta = ps.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                columns.add(meta.getColumnName(i));
        }
        return columns;
    }

    private static List<String> keys(Connection db, String table) throws SQLException {
        int dot = table.lastIndexOf('.');
        List<String> keys = new ArrayList<String>();
        try (ResultSet rs = db.getMetaData().getPrimaryKeys(null,
                dot < 0 ? db.getSchema() : table.substring(0, dot).trim().toUpperCase(),
                table.substring(dot + 1).trim().toUpperCase())) {
            while (rs.next())
                keys.add(rs.getString("COLUMN_NAME"));
        }
        return keys;
    }

    /** The buffer's alias, else its table name without catalog. */
    private static String alias(ProDataObject buffer) {
        String alias = Criteria2Sql.text(buffer, "b_alias");
        String name = Criteria2Sql.text(buffer, "b_name");
        return alias != null ? alias : name.substring(name.lastIndexOf('.') + 1);
    }

    /** The result table is named after the first buffer. */
    private static String tableName(ProDataGraph query) {
        return alias(Criteria2Sql.rows(query, "bufferSet", null, 0, "b_position").get(0));
    }

    /**
     * Reads every row into rest, in the Open Client's value types, and gives the table's layout:
     * each column's name, ABL type code and extent (an array column: its length).
     */
    private ProDataGraphMetaData table(String name, List<String> labels, ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        // an array column's type is its elements' type, read off the first array value
        int[] types = new int[count];
        Boolean[] arrays = new Boolean[count];
        for (int i = 0; i < count; i++) {
            types[i] = meta.getColumnType(i + 1);
            arrays[i] = types[i] == Types.ARRAY ? Boolean.FALSE : null;
        }
        while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                Object value = rs.getObject(i + 1);
                if (value instanceof Array && Boolean.FALSE.equals(arrays[i])) {
                    types[i] = ((Array) value).getBaseType();
                    arrays[i] = Boolean.TRUE;
                }
                row[i] = value(value, false);
            }
            rest.add(row);
        }
        try {
            ProDataObjectMetaData table = new ProDataObjectMetaData(name, count, false, 0, "", "", "");
            for (int i = 0; i < count; i++)
                table.setFieldMetaData(i + 1, labels.get(i), arrays[i] != null ? meta.getPrecision(i + 1) : 0,
                        ablType(types[i]), i, 0);
            ProDataGraphMetaData graph = new ProDataGraphMetaData(name);
            graph.addTable(table);
            return graph;
        } catch (ProDataException ex) {
            throw new SQLException(ex.getMessage(), "HY000", ex);
        }
    }

    /**
     * A value as the Open Client hands it: dates as GregorianCalendar (in an extent:
     * GregorianCalendarHolder), floating numbers as BigDecimal, short integers as Integer, large
     * objects as text or bytes, an array as a List.
     */
    static Object value(Object value, boolean inList) throws SQLException {
        if (value instanceof java.util.Date || value instanceof OffsetDateTime) {
            GregorianCalendar calendar = value instanceof OffsetDateTime
                    ? GregorianCalendar.from(((OffsetDateTime) value).toZonedDateTime())
                    : new GregorianCalendar();
            if (value instanceof java.util.Date)
                calendar.setTime((java.util.Date) value);
            return inList ? new GregorianCalendarHolder(calendar) : calendar;
        }
        if (value instanceof Double || value instanceof Float)
            return BigDecimal.valueOf(((Number) value).doubleValue());
        if (value instanceof Short || value instanceof Byte)
            return ((Number) value).intValue();
        if (value instanceof Clob)
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        if (value instanceof Blob)
            return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
        if (value instanceof Array) {
            List<Object> list = new ArrayList<Object>();
            for (Object element : (Object[]) ((Array) value).getArray())
                list.add(value(element, true));
            return list;
        }
        return value;
    }

    /** The ABL type code of a java.sql.Types code. */
    static int ablType(int sqlType) {
        switch (sqlType) {
        case Types.DATE:
            return 2;
        case Types.BOOLEAN:
        case Types.BIT:
            return 3;
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            return 4;
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            return 5;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return 8;
        case Types.BLOB:
            return 18;
        case Types.TIMESTAMP:
        case Types.TIME:
            return 34;
        case Types.CLOB:
        case Types.NCLOB:
            return 39;
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return 40;
        case Types.BIGINT:
            return 41;
        default:
            return 1;
        }
    }

    private static int number(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }
}
