// Stand-in for the AppServer's translation of the driver's criteria rows and names into SQL.
package appserver;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.progress.open4gl.ProDataGraph;
import com.progress.open4gl.ProDataObject;

import ro.peltador.jdbc.call.Criteria;
import ro.peltador.jdbc.call.ExistsCriteria;
import ro.peltador.jdbc.call.LogicalCriteria;
import ro.peltador.jdbc.call.SelectStatement;
import ro.peltador.jdbc.call.Statement;
import ro.peltador.jdbc.util.DateTime;

/**
 * Turns the criteriaSet rows of one buffer (or batch statement) into an H2 condition, and ABL
 * names into quoted, upper-case H2 names. Every value becomes a ? whose value is added, in text
 * order, to the caller's list.
 */
final class Criteria2Sql {

    /** [[catalog.]buffer.]field[[n]], as ABL names are written (hyphens allowed). */
    private static final Pattern FIELD = Pattern
            .compile("((?:[A-Za-z_][\\w#$%&-]*\\.)*)([A-Za-z_][\\w#$%&-]*)(?:\\[(\\d+)\\])?");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern ABL_DATE = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{2,4}");
    private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern ISO_TIMESTAMP = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?");
    private static final Pattern TIME = Pattern.compile("\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?");
    private static final Pattern ESCAPE = Pattern.compile("(?i)\\{(d|ts|t) *'(.*)'\\}");

    private Criteria2Sql() {
    }

    /**
     * The condition of one buffer: its criteria rows (c_buffer) from the root, the first in
     * c_position order.
     * 
     * @return the condition, or null if the buffer has none
     */
    static String where(ProDataGraph data, int buffer, List<Object> values) throws SQLException {
        return where(data, buffer, null, null, values, null, null);
    }

    /**
     * As {@link #where(ProDataGraph, int, List)}, in a query of several buffers: an unqualified
     * field that the buffer's table has (one of columns) is the buffer's (alias). If others is
     * given (an outer join), the top-level AND parts that name no field of the buffer (conditions
     * on earlier buffers) go there, their values to otherValues.
     */
    static String where(ProDataGraph data, int buffer, String alias, List<String> columns, List<Object> values,
            List<String> others, List<Object> otherValues) throws SQLException {
        List<ProDataObject> rows = rows(data, "criteriaSet", "c_buffer", buffer, "c_position");
        if (rows.isEmpty())
            return null;
        Map<String, ProDataObject> byGuid = new HashMap<String, ProDataObject>();
        for (ProDataObject row : rows)
            byGuid.put(text(row, "c_guid"), row);
        List<Criteria> parts = new ArrayList<Criteria>();
        parts.add(criteria(byGuid, rows.get(0), alias, columns));
        for (int i = 0; i < parts.size();)
            if (parts.get(i) instanceof LogicalCriteria && "AND".equalsIgnoreCase(parts.get(i).getOperator())
                    && !parts.get(i).isOperatorNegated() && parts.get(i).getRightOperand() != null) {
                LogicalCriteria and = (LogicalCriteria) parts.remove(i);
                parts.add(i, and.getRightOperand());
                parts.add(i, and.getLeftOperand());
            } else
                i++;
        String sql = null;
        for (Criteria part : parts)
            if (others != null && !names(part, alias))
                others.add(node(part, otherValues));
            else
                sql = (sql == null ? "" : sql + " AND ") + node(part, values);
        return sql;
    }

    /** Whether the criteria name a field of the alias. */
    private static boolean names(Criteria criteria, String alias) {
        if (criteria instanceof LogicalCriteria)
            return names(((LogicalCriteria) criteria).getLeftOperand(), alias)
                    || criteria.getRightOperand() != null && names(((LogicalCriteria) criteria).getRightOperand(), alias);
        for (String side : new String[] { criteria.getLeftString(), criteria.getRightString() })
            if (literal(side) == FIELD && side.indexOf('.') > 0
                    && side.substring(0, side.lastIndexOf('.')).replaceAll(".*\\.", "").trim().equalsIgnoreCase(alias))
                return true;
        return false;
    }

    /** A criteria row as the driver's Criteria; an AND/OR row with the rows c_left, c_right name. */
    private static Criteria criteria(Map<String, ProDataObject> byGuid, ProDataObject row, String alias,
            List<String> columns) {
        ProDataObject left = byGuid.get(text(row, "c_left"));
        ProDataObject right = byGuid.get(text(row, "c_right"));
        Criteria criteria = left == null
                ? new Criteria(qualify(text(row, "c_left"), alias, columns), text(row, "c_op"),
                        qualify(text(row, "c_right"), alias, columns))
                : new LogicalCriteria(criteria(byGuid, left, alias, columns), text(row, "c_op"),
                        right == null ? null : criteria(byGuid, right, alias, columns));
        criteria.setOperatorNegated(flag(row, "c_not"));
        return criteria;
    }

    /** An unqualified field of the columns as alias.field; other text as it is. */
    private static String qualify(String text, String alias, List<String> columns) {
        return columns != null && literal(text) == FIELD && text.indexOf('.') < 0
                && columns.contains(text.replaceAll("\\[.*", "").trim().toUpperCase()) ? alias + "." + text.trim() : text;
    }

    private static String node(Criteria criteria, List<Object> values) throws SQLException {
        String op = criteria.getOperator() == null ? "" : criteria.getOperator().trim().toUpperCase();
        String sql;
        if (criteria instanceof LogicalCriteria) {
            sql = node(((LogicalCriteria) criteria).getLeftOperand(), values);
            if (criteria.getRightOperand() != null)
                sql = "(" + sql + " " + op + " " + node(((LogicalCriteria) criteria).getRightOperand(), values) + ")";
        } else
            sql = leaf(op, criteria.getLeftString(), criteria.getRightString(), values);
        return criteria.isOperatorNegated() ? "NOT (" + sql + ")" : sql;
    }

    /**
     * CAN-FIND: left names the table [and its alias], right is the condition as ABL text (read
     * with the driver's own ABL parser).
     */
    private static String exists(String op, String left, String right, List<Object> values) throws SQLException {
        String[] table = left.trim().split("\\s+");
        String sql = "SELECT 1 FROM " + table(table[0]) + " AS "
                + quote(table.length > 1 ? table[1] : table[0].substring(table[0].lastIndexOf('.') + 1));
        if (right != null && !right.trim().isEmpty() && !right.trim().equals("?"))
            sql += " WHERE " + node(((SelectStatement) Statement.parseAbl("FOR EACH " + table[0] + " WHERE " + right))
                    .getFilter(), values);
        return op.equals(ExistsCriteria.OP_CAN_FIND) ? "(SELECT COUNT(*) FROM (" + sql + ")) = 1" : "EXISTS (" + sql + ")";
    }

    /** One comparison: a field or literal on either side of the operator. */
    private static String leaf(String op, String left, String right, List<Object> values) throws SQLException {
        String l = op.startsWith("FIND-") ? null : operand(left, values);
        switch (op) {
        case "=": case "<>":
            if ("?".equals(right == null ? "?" : right.trim()))
                return l + (op.equals("=") ? " IS NULL" : " IS NOT NULL");
        case "<": case "<=": case ">": case ">=": case "LIKE":
            return l + " " + op + " " + operand(right, values);
        case "MATCHES":
            values.add(matches(String.valueOf(literal(right))));
            return l + " LIKE ?";
        case "BEGINS":
            values.add(String.valueOf(literal(right)).replaceAll("([%_\\\\])", "\\\\$1") + "%");
            return l + " LIKE ?";
        case ExistsCriteria.OP_CAN_FIND:
        case ExistsCriteria.OP_CAN_FIND_FIRST:
            return exists(op, left, right, values);
        case "IN":
            StringBuilder sb = new StringBuilder(l).append(" IN (");
            // a comma list; commas inside quotes belong to the value
            for (String item : right.split(",(?=(?:[^\"']*[\"'][^\"']*[\"'])*[^\"']*$)"))
                sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(operand(item, values));
            return sb.append(")").toString();
        default:
            throw new SQLException("Unknown operator: " + op, "42000");
        }
    }

    /** ABL MATCHES (* any text, . any character, ~ escapes) as an SQL LIKE pattern. */
    private static String matches(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '~' && i + 1 < pattern.length())
                c = pattern.charAt(++i);
            else if (c == '*' || c == '.') {
                sb.append(c == '*' ? '%' : '_');
                continue;
            }
            sb.append(c == '%' || c == '_' || c == '\\' ? "\\" + c : String.valueOf(c));
        }
        return sb.toString();
    }

    /** A field as its quoted name, else a literal as ? (its value added). */
    private static String operand(String text, List<Object> values) throws SQLException {
        Object value = literal(text);
        if (value == FIELD)
            return column(text);
        values.add(value);
        return "?";
    }

    /**
     * The value of an ABL literal: "text" or 'text', a number, true/false/yes/no, ? (unknown), a
     * MM/dd/yyyy or yyyy-MM-dd date, a timestamp ({ts '...'} or plain), a time; FIELD if the text
     * is a field name.
     */
    private static Object literal(String text) {
        String s = text == null ? "?" : text.trim();
        Matcher escape = ESCAPE.matcher(s);
        if (escape.matches())
            s = escape.group(2).trim();
        if (s.equals("?"))
            return null;
        if (s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.endsWith(s.substring(0, 1)))
            return s.substring(1, s.length() - 1).replace(s.substring(0, 1) + s.charAt(0), s.substring(0, 1));
        if (NUMBER.matcher(s).matches())
            return new BigDecimal(s);
        if (s.matches("(?i)true|yes"))
            return Boolean.TRUE;
        if (s.matches("(?i)false|no"))
            return Boolean.FALSE;
        if (ABL_DATE.matcher(s).matches())
            return Date.valueOf(LocalDate.parse(s, DateTimeFormatter.ofPattern("M/d/yyyy")));
        if (ISO_DATE.matcher(s).matches())
            return Date.valueOf(s);
        if (ISO_TIMESTAMP.matcher(s).matches())
            return DateTime.timestampFromISO(s);
        if (TIME.matcher(s).matches())
            return LocalTime.parse(s);
        return FIELD.matcher(s).matches() ? FIELD : s;
    }

    /**
     * A field reference [[catalog.]buffer.]field[[n]] as "BUFFER"."FIELD"[n].
     */
    static String column(String ref) throws SQLException {
        Matcher m = FIELD.matcher(ref == null ? "" : ref.trim());
        if (!m.matches())
            throw new SQLException("Invalid field name: " + ref, "42S22");
        String[] qualifier = m.group(1).split("\\.");
        String buffer = qualifier[qualifier.length - 1];
        return (buffer.isEmpty() ? "" : quote(buffer) + ".") + quote(m.group(2))
                + (m.group(3) == null ? "" : "[" + m.group(3) + "]");
    }

    /** A table [catalog.]name as "CATALOG"."NAME" (the catalog is the H2 schema). */
    static String table(String name) {
        int dot = name.lastIndexOf('.');
        return (dot < 0 ? "" : quote(name.substring(0, dot)) + ".") + quote(name.substring(dot + 1));
    }

    /** A name upper-cased and double-quoted. */
    static String quote(String name) {
        return "\"" + name.trim().toUpperCase().replace("\"", "\"\"") + "\"";
    }

    /** Sets the values of the statement's ? in order. */
    static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++)
            ps.setObject(i + 1, values.get(i));
    }

    /**
     * The rows of the named table, those whose field link equals the value (all if link is null),
     * ordered by the field order.
     */
    static List<ProDataObject> rows(ProDataGraph data, String table, String link, int value, String order) {
        List<ProDataObject> rows = new ArrayList<ProDataObject>();
        for (ProDataObject row : data.getProDataObjects(table))
            if (link == null || num(row, link) == value)
                rows.add(row);
        rows.sort(Comparator.comparingInt(row -> num(row, order)));
        return rows;
    }

    static String text(ProDataObject row, String field) {
        Object value = row.get(field);
        return value == null ? null : value.toString();
    }

    static int num(ProDataObject row, String field) {
        Object value = row.get(field);
        return value == null ? 0 : ((Number) value).intValue();
    }

    static boolean flag(ProDataObject row, String field) {
        return Boolean.TRUE.equals(row.get(field));
    }
}
