/*
 * Wraps a list of element values as a JDBC Array. Each getArray variant copies the list, or a
 * 1-based slice of it, into a new Object[] with toArray. free drops the list, and from then on the
 * type getters and every getArray call fail in checkFreed. The getResultSet family always throws
 * SQLFeatureNotSupportedException.
 */
package ro.peltador.jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;

import ro.peltador.jdbc.resources.DriverMessages;

/**
 * A java.sql.Array over the values of an extent column. getArray returns an Object[]; its
 * index is 1 based. The type map is not used.
 */
public class ArrayField implements Array {

	private List<?> list;
	private final int baseType;
	private final String baseTypeName;

	/**
	 * Construct the array.
	 * 
	 * @param list
	 *            the element values
	 * @param baseType
	 *            java.sql.Types code of the elements
	 * @param baseTypeName
	 *            type name of the elements
	 */
	public ArrayField(List<?> list, int baseType, String baseTypeName) {
		this.list = list;
		this.baseType = baseType;
		this.baseTypeName = baseTypeName;
	}

	/**
	 * Every accessor except free and the getResultSet family calls this first, so that a freed
	 * array throws instead of returning stale data.
	 */
	private List<?> checkFreed() throws SQLException {
		if (list == null) {
			throw new SQLException(DriverMessages.get("error.generic.badparam", "free", "array"));
		}
		return list;
	}

	@Override
	public String getBaseTypeName() throws SQLException {
		checkFreed();
		return baseTypeName;
	}

	@Override
	public int getBaseType() throws SQLException {
		checkFreed();
		return baseType;
	}

	@Override
	public Object getArray() throws SQLException {
		// The cast picks the map overload, because a bare null would be ambiguous between the
		// two-argument getArray overloads.
		return getArray((Map<String, Class<?>>) null);
	}

	@Override
	public Object getArray(Map<String, Class<?>> map) throws SQLException {
		return checkFreed().toArray();
	}

	@Override
	public Object getArray(long index, int count) throws SQLException {
		return getArray(index, count, null);
	}

	@Override
	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
		try {
			// Converts the 1-based JDBC index to subList bounds: index 2, count 3 over five
			// elements gives subList(1, 4), which is elements 2 to 4. Index 0 gives fromIndex -1,
			// and a negative count gives fromIndex greater than toIndex; both exceptions are
			// caught and rethrown as SQLException.
			return checkFreed().subList((int) index - 1, (int) index - 1 + count).toArray();
		} catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
			throw new SQLException(DriverMessages.get("error.generic.badparam", Long.toString(index), "index"), ex);
		}
	}

	@Override
	public void free() throws SQLException {
		// Does not check for an earlier free, so calling free twice does not throw.
		list = null;
	}

	@Override public ResultSet getResultSet() throws SQLException { throw new SQLFeatureNotSupportedException(DriverMessages.get("error.generic.nosupport", "Array.getResultSet")); }
	@Override public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException { return getResultSet(); }
	@Override public ResultSet getResultSet(long index, int count) throws SQLException { return getResultSet(); }
	@Override public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException { return getResultSet(); }
}
