/*
 * Collects a select statement as a parser builds it: tables (buffers), selected fields, sort
 * order, distinct, break-by grouping, limit and offset. Selected fields first go to a pending
 * list, tagged with the alias of the most recently added buffer. getBuffers later moves each of
 * them into its buffer, checks the break-by rules and gives each sort field a buffer. getBuffers
 * empties the pending list as it goes, and getSql calls it, so rendering the statement also
 * resolves it. Resolution errors from getSql are kept in error instead of being thrown.
 */
package ro.peltador.jdbc.call;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SelectStatement extends FilteredStatement {

	/**
	 * Buffers in the order they were added; the inherited buffer field always points at the last
	 * one.
	 */
	private List<Buffer> buffers = null;
	private List<SortOrder> orderBy = null;
	/**
	 * Pending selections; getBuffers removes each entry once it is placed.
	 */
	private List<Field> fields = null;
	private boolean distinct = false;
	private boolean breakBy = false;
	private int limit = 0;
	private int offset = 0;
	private SQLException error = null;

	public SelectStatement() {
		this.type = Statement.TYPE_SELECT;
	}

	public void addBuffer(String name) {
		this.addBuffer(new Buffer(name));
	}

	public void addBuffer(String name, String selectType) {
		Buffer buffer = new Buffer(name);
		buffer.setSelectType(selectType);
		addBuffer(buffer);
	}

	/**
	 * A pending non-aggregate "*" selects all fields of this buffer if it is unqualified or
	 * qualified with this buffer's alias, ignoring case. Only fields selected before this call are
	 * checked.
	 */
	public void addBuffer(Buffer buffer) {
		if (buffer != null) {
			if (buffers == null) {
				buffers = new ArrayList<Buffer>();
			}
			buffers.add(buffer);
			this.buffer = buffer;
			if (fields != null) {
				Iterator<Field> it = fields.iterator();
				Field fld;
				while (it.hasNext()) {
					fld = it.next();
					if (fld.getName().equals("*") && fld.getAggFunction() == null) {
						if (fld.getBuffer() == null || buffer.getAlias().equalsIgnoreCase(fld.getBuffer())) {
							buffer.setAllFields(true);
						}
					}
				}
			}
		}
	}

	public void selectField(String name) {
		selectField(name, null);
	}

	public void selectField(String name, String aggFunction) {
		Field fld = new Field(name);
		if (aggFunction != null) {
			fld.setAggFunction(aggFunction);
		}
		selectField(fld);
	}

	/**
	 * The field is qualified with the current buffer's alias. Before any buffer is added, the
	 * field stays unqualified.
	 */
	public void selectField(Field fld) {
		if (buffer != null) {
			fld.setBuffer(buffer.getAlias());
		}
		addField(fld);
	}

	private void addField(Field fld) {
		if (fld != null) {
			if (this.fields == null) {
				this.fields = new ArrayList<Field>();
			}
			// Positions are 1-based in selection order, so the third field selected gets position
			// 3.
			fld.setPosition(fields.size() + 1);
			this.fields.add(fld);
		}
	}

	public void addOrderBy(int fieldIndex, boolean desc) {
		// field index is 1-based
		if (fields == null || fieldIndex < 1 || fieldIndex > fields.size()) {
			return;
		}
		addOrderBy(fields.get(fieldIndex - 1), desc);
	}

	/**
	 * Looks the name up, ignoring case, against the alias, name and DB name of the pending fields.
	 * It then checks the explicit fields of buffers that do not select all fields. If nothing
	 * matches, it sorts by a new unqualified field of that name.
	 */
	public void addOrderBy(String fieldName, boolean desc) {
		if (fieldName == null) {
			return;
		}
		fieldName = fieldName.trim();
		if (fields != null) {
			for (Field field : fields) {
				if (fieldName.equalsIgnoreCase(field.getAlias()) || fieldName.equalsIgnoreCase(field.getName()) || fieldName.equalsIgnoreCase(field.getDBName())) {
					addOrderBy(field, desc);
					return;
				}
			}
		}
		for (Buffer buffer : buffers) {
			if (buffer.hasFields() && !buffer.isAllFields()) {
				for (Field field : buffer.getFields()) {
					if (fieldName.equalsIgnoreCase(field.getAlias()) || fieldName.equalsIgnoreCase(field.getName()) || fieldName.equalsIgnoreCase(field.getDBName())) {
						addOrderBy(field, desc);
						return;
					}
				}
			}
		}

		addOrderBy(new Field(fieldName), desc);
	}

	private void addOrderBy(Field fld, boolean desc) {
		if (fld == null) {
			return;
		}
		if (orderBy == null) {
			orderBy = new ArrayList<SortOrder>();
		}
		orderBy.add(new SortOrder(fld, desc));
	}

	public void setBreakBy(boolean breakBy) {
		this.breakBy = breakBy;
	}

	public boolean isBreakBy() {
		return breakBy;
	}

	/**
	 * A field is allowed under break by only if it is an aggregate or equals a field in the sort
	 * list.
	 */
	private boolean isInvalidBreakField(Field fld) {
		if (fld.isAggFunctionSet()) {
			return false;
		}
		if (orderBy != null) {
			for (SortOrder sort : orderBy) {
				if (fld.equals(sort.getField())) {
					return false;
				}
			}
		}
		return true;
	}

	public List<Buffer> getBuffers() throws SQLException {
		Buffer buffer;

		if (buffers == null || buffers.size() == 0) {
			throw new SQLException("No table selected");
		}
		if (fields != null && fields.size() > 0) {
			for (Iterator<Field> it = fields.iterator(); it.hasNext();) {
				Field fld = it.next();
				// An unqualified * over several buffers was switched on for each of them by addBuffer.
				if (fld.getBuffer() == null && buffers.size() > 1 && fld.getName().equals("*") && fld.getAggFunction() == null) {
					it.remove();
					continue;
				}
				// Null here means the qualifier matches no buffer alias, or the field is
				// unqualified while there are several buffers.
				buffer = getFieldBuffer(fld);
				if (buffer == null) {
					throw new SQLException("Field not mapped - " + fld.getName());
				}
				buffer.addField(fld);
				it.remove();
			}
		}

		// Break by rejects any all-fields buffer, and each explicit field must pass
		// isInvalidBreakField.
		if (breakBy) {
			for (Buffer buf : buffers) {
				if (buf.isAllFields()) {
					throw new SQLException("All fields selection not allowed with break by - " + buf.getName());
				}
				for (Field fld : buf.getFields()) {
					if (isInvalidBreakField(fld)) {
						throw new SQLException("Non group-by expression in select clause - " + fld.getName());
					}
				}
			}
		}

		if (orderBy != null && orderBy.size() > 0) {
			for (SortOrder sort : orderBy) {
				buffer = getFieldBuffer(sort.getField());
				if (buffer != null) {
					sort.setFieldBuffer(buffer);
				} else {
					// A sort field that cannot be placed is given the current, last-added buffer.
					sort.setFieldBuffer(getBuffer());
				}
			}
		}
		for (Buffer buf : buffers) {
			if (buf.hasFields()) {
				return buffers;
			}
		}
		throw new SQLException("No fields selected");
	}

	private Buffer getFieldBuffer(Field fld) {
		// A qualified field needs a buffer with that alias, ignoring case. An unqualified one
		// resolves only when there is exactly one buffer.
		if (fld.getBuffer() != null) {
			for (Buffer buffer : buffers) {
				if (fld.getBuffer().equalsIgnoreCase(buffer.getAlias())) {
					return buffer;
				}
			}
			return null;
		} else if (buffers.size() == 1) {
			return buffers.get(0);
		}
		return null;
	}

	public List<SortOrder> getOrderBy() {
		return orderBy;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getSql() {
		if (buffers == null || buffers.size() == 0) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer();
			try {
				// Produces "for" (or "distinct") followed by each buffer's text joined by ", ",
				// then the sort list after "order by" or "break by". On a resolution error the
				// text built so far is returned and the exception is kept in error.
				for (Buffer buf : getBuffers()) {
					if (sb.length() == 0) {
						sb.append(distinct ? "distinct " : "for ");
					} else {
						sb.append(", ");
					}
					sb.append(buf.toString());
				}
				if (orderBy != null) {
					sb.append(breakBy ? " break by " : " order by ").append(StringUtils.join(orderBy, ", "));
				}
			} catch (SQLException e) {
				error = e;
			}
			return sb.toString();
		}
	}

	public SQLException getError() {
		return error;
	}

	public void setError(SQLException error) {
		this.error = error;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}
	
	/**
	 * Goes through the same setFilter as an ordinary filter, so it replaces any filter already
	 * set.
	 */
	public void setJoinFilter(Criteria c) {
		setFilter(c);
	}

}
