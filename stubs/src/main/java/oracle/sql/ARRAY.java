// Stand-in for the vendor's oracle.sql.ARRAY: a number collection bound with setArray; H2 reads it as Long[]
// (TABLE(COLUMN_VALUE BIGINT = ?), see oracle.jdbc.OracleConnection).
package oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

public class ARRAY implements java.sql.Array {
	private final ArrayDescriptor descriptor;
	private final Long[] values;

	public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
		this.descriptor = descriptor;
		this.values = Arrays.stream((long[]) elements).boxed().toArray(Long[]::new);
	}

	public String getBaseTypeName() {
		return descriptor.getName();
	}

	public int getBaseType() {
		return Types.BIGINT;
	}

	public Object getArray() {
		return values.clone();
	}

	public Object getArray(Map<String, Class<?>> map) {
		return getArray();
	}

	public Object getArray(long index, int count) {
		return Arrays.copyOfRange(values, (int) index - 1, (int) index - 1 + count);
	}

	public Object getArray(long index, int count, Map<String, Class<?>> map) {
		return getArray(index, count);
	}

	/**
	 * Every getResultSet form throws here, whereas Oracle's ARRAY returns the elements as rows;
	 * the constructor also accepts only a long[].
	 */
	public ResultSet getResultSet() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getResultSet(long index, int count) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void free() {
	}
}
