// Stand-in for the vendor driver's oracle.jdbc.OracleConnection, with its connection, statement and result-set
// implementation (Wrapper): a proxy over an H2 connection that rewrites the SQL dialect the code sends, queues
// batched executeUpdate calls and hands out oracle.sql.BLOB values.
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.sql.BLOB;

public interface OracleConnection extends Connection {

	static OracleConnection wrap(Connection raw) {
		return (OracleConnection) Wrapper.proxy(raw, raw, false, OracleConnection.class);
	}

	final class Wrapper implements InvocationHandler {
		/**
		 * Oracle accepts these forms itself; here each is rewritten for H2 in array order: UNIQUE
		 * becomes DISTINCT, a bound collection becomes an H2 array table, a begin ... end block
		 * becomes a single CALL, and EMPTY_BLOB() becomes an empty byte literal.
		 */
		private static final Pattern[] FROM = {
			Pattern.compile("(?i)\\bSELECT\\s+UNIQUE\\b"),
			Pattern.compile("(?i)\\bCOUNT\\(\\s*UNIQUE\\b"),
			Pattern.compile("(?i)\\btable\\(\\s*:varray\\s*\\)"),
			Pattern.compile("(?i)\\s+SAMPLE\\s*\\(\\s*\\?\\s*\\)"),
			Pattern.compile("(?is)^\\s*begin\\s+(.*?)\\s*;\\s*end\\s*;\\s*$"),
			Pattern.compile("(?i)\\b(\\w+)\\.(\\w+)\\.SDO_POINT\\.([XYZ])\\b"),
			Pattern.compile("(?i)\\bEMPTY_BLOB\\(\\s*\\)")};
		private static final String[] TO = {"SELECT DISTINCT", "COUNT(DISTINCT", "TABLE(COLUMN_VALUE BIGINT = ?)",
			" WHERE RAND() * 100 < ?", "CALL $1", "SDO_POINT_$3($1.$2)", "X''"};
		// A FOR UPDATE query also selects _ROWID_ (last column), so its BLOBs know their row.
		private static final Pattern FOR_UPDATE = Pattern.compile("(?is)^(\\s*SELECT\\s.*?)(\\sFROM\\s.*\\sFOR\\s+UPDATE\\s*)$");

		private final Object target;
		private final Connection raw;
		private boolean forUpdate;
		private int batchSize = 1, pending;

		private Wrapper(Object target, Connection raw, boolean forUpdate) {
			this.target = target;
			this.raw = raw;
			this.forUpdate = forUpdate;
		}

		static Object proxy(Object target, Connection raw, boolean forUpdate, Class<?>... types) {
			return Proxy.newProxyInstance(Wrapper.class.getClassLoader(), types, new Wrapper(target, raw, forUpdate));
		}

		static String rewrite(String sql) {
			for (int i = 0; i < FROM.length; i++)
				sql = FROM[i].matcher(sql).replaceAll(TO[i]);
			return sql;
		}

		public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
			String n = m.getName();
			if (m.getDeclaringClass() == Object.class && !n.equals("toString"))
				return n.equals("equals") ? proxy == a[0] : System.identityHashCode(proxy);
			boolean sqlArg = a != null && a[0] instanceof String && n.matches("prepare.*|execute.*|addBatch");
			if (sqlArg) {
				a[0] = rewrite((String) a[0]);
				Matcher fu = FOR_UPDATE.matcher((String) a[0]);
				forUpdate = fu.matches();
				// Unlike the vendor driver, a FOR UPDATE query here returns one column more than
				// it selects, with H2's _ROWID_ last, which getBlob reads to tie a BLOB to its
				// row.
				if (forUpdate)
					a[0] = fu.group(1) + ", _ROWID_" + fu.group(2);
			}
			if (target instanceof PreparedStatement) {
				PreparedStatement ps = (PreparedStatement) target;
				if (sqlArg && n.equals("execute")) {
					try (Statement s = raw.createStatement()) {
						return s.execute((String) a[0]);
					}
				}
				if (n.equals("setExecuteBatch")) {
					batchSize = (Integer) a[0];
					return null;
				}
				if (n.equals("sendBatch"))
					return sendBatch(ps);
				if (n.equals("executeUpdate") && a == null && batchSize > 1) {
					ps.addBatch();
					return ++pending >= batchSize ? sendBatch(ps) : 0;
				}
			}
			if (target instanceof ResultSet && n.equals("getBlob"))
				return getBlob((ResultSet) target, a[0] instanceof String ? ((ResultSet) target).findColumn((String) a[0]) : (Integer) a[0]);
			Object r;
			try {
				r = m.invoke(target, a);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (r instanceof ResultSet && !(target instanceof ResultSet))
				return proxy(r, raw, forUpdate, ResultSet.class);
			if (r instanceof CallableStatement)
				return proxy(r, raw, forUpdate, CallableStatement.class, OraclePreparedStatement.class);
			if (r instanceof PreparedStatement)
				return proxy(r, raw, forUpdate, OraclePreparedStatement.class);
			if (r instanceof Statement)
				return proxy(r, raw, forUpdate, Statement.class);
			return r;
		}

		private int sendBatch(PreparedStatement ps) throws SQLException {
			int sum = 0;
			if (pending > 0)
				for (int c : ps.executeBatch())
					sum += Math.max(c, 0);
			pending = 0;
			return sum;
		}

		private BLOB getBlob(ResultSet rs, int i) throws SQLException {
			byte[] bytes = rs.getBytes(i);
			if (bytes == null)
				return null;
			if (!forUpdate)
				return new BLOB(bytes, null, null, null, null);
			ResultSetMetaData md = rs.getMetaData();
			return new BLOB(bytes, raw, '"' + md.getSchemaName(i) + "\".\"" + md.getTableName(i) + '"', '"' + md.getColumnName(i) + '"',
					rs.getObject(md.getColumnCount()));
		}
	}
}
