// Stand-in for the database's sdo_net package: creates path, subpath and path-link tables, and registers network
// constraints in ALL_SDO_NETWORK_CONSTRAINTS.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public final class SdoNet {
	private SdoNet() {
	}

	public static void createPathTable(Connection conn, String table, String geomColumn) throws SQLException {
		execute(conn, "CREATE TABLE " + table + " (PATH_ID NUMBER PRIMARY KEY, PATH_NAME VARCHAR2, PATH_TYPE VARCHAR2,"
				+ " START_NODE_ID NUMBER, END_NODE_ID NUMBER, COST NUMBER, SIMPLE VARCHAR2(1)" + geometry(geomColumn) + ")");
	}

	public static void createSubPathTable(Connection conn, String table, String geomColumn) throws SQLException {
		execute(conn, "CREATE TABLE " + table + " (SUBPATH_ID NUMBER PRIMARY KEY, SUBPATH_NAME VARCHAR2, SUBPATH_TYPE VARCHAR2,"
				+ " REFERENCE_PATH_ID NUMBER, START_LINK_INDEX NUMBER, END_LINK_INDEX NUMBER, START_PERCENTAGE NUMBER,"
				+ " END_PERCENTAGE NUMBER, COST NUMBER" + geometry(geomColumn) + ")");
	}

	public static void createPathLinkTable(Connection conn, String table) throws SQLException {
		execute(conn, "CREATE TABLE " + table + " (PATH_ID NUMBER, LINK_ID NUMBER, SEQ_NO NUMBER)");
	}

	public static void registerConstraint(Connection conn, String constraint, String network, String table, String column)
			throws SQLException {
		update(conn, "INSERT INTO ALL_SDO_NETWORK_CONSTRAINTS VALUES (?, ?, ?, ?)", constraint, network, table, column);
	}

	public static void deregisterConstraint(Connection conn, String constraint) throws SQLException {
		update(conn, "DELETE FROM ALL_SDO_NETWORK_CONSTRAINTS WHERE CONSTRAINT_NAME = ?", constraint);
	}

	/** a logical network's tables have no geometry column */
	private static String geometry(String column) {
		return column == null ? "" : ", " + column + " MDSYS.SDO_GEOMETRY";
	}

	private static void execute(Connection conn, String sql) throws SQLException {
		try (Statement s = conn.createStatement()) {
			s.execute(sql);
		}
	}

	static void update(Connection conn, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}
}
