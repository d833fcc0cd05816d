// Stand-in for the database's DBMS_WM package (workspace manager), as far as the network code uses it. Tables have one
// copy: the session's workspace (LIVE until gotoWorkspace) at its LATEST savepoint sees them as they are now, and a
// workspace keeps in WM_SNAPSHOTS the rows that the versioned networks' node and link tables held when it was created.
// SetDiffVersions fills <table>_DIFF with the ids whose rows differ between the two, marked 'DiffBase'.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import org.h2.tools.SimpleResultSet;

public final class DbmsWm {
	private DbmsWm() {
	}

	public static String getWorkspace(Connection conn) throws SQLException {
		return variable(conn, "WM_WORKSPACE", "LIVE");
	}

	public static void gotoWorkspace(Connection conn, String workspace) throws SQLException {
		SdoNet.update(conn, "SET @WM_WORKSPACE = ?", workspace);
		SdoNet.update(conn, "SET @WM_SAVEPOINT = 'LATEST'");
	}

	public static void gotoSavepoint(Connection conn, String savepoint) throws SQLException {
		SdoNet.update(conn, "SET @WM_SAVEPOINT = ?", savepoint);
	}

	public static void createWorkspace(Connection conn, String workspace) throws SQLException {
		SdoNet.update(conn, "INSERT INTO WM_WORKSPACES VALUES (?)", workspace);
		for (String[] table : versionedTables(conn))
			for (Map.Entry<Long, String> row : rows(conn, "SELECT " + table[1] + ", * FROM " + table[0]).entrySet())
				SdoNet.update(conn, "INSERT INTO WM_SNAPSHOTS VALUES (?, ?, ?, ?)", workspace, table[0], row.getKey(), row.getValue());
	}

	/** OUT parameters (user, savepoint, workspace) as the columns of a one-row result. */
	public static ResultSet getSessionInfo(Connection conn, String user, String savepoint, String workspace) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		for (String column : new String[] {"USER_NAME", "SAVEPOINT", "WORKSPACE"})
			rs.addColumn(column, Types.VARCHAR, 128, 0);
		if (!conn.getMetaData().getURL().equals("jdbc:columnlist:connection"))
			rs.addRow(conn.getMetaData().getUserName(), variable(conn, "WM_SAVEPOINT", "LATEST"), getWorkspace(conn));
		return rs;
	}

	/**
	 * Compares the base workspace's snapshot with the tables now. A workspace never created (LIVE) has as its version
	 * what the tables held when the current workspace was made from it; savepoints other than LATEST are not kept.
	 */
	public static void setDiffVersions(Connection conn, String baseWM, String baseSP, String currWM, String currSP)
			throws SQLException {
		String base = created(conn, baseWM) ? baseWM : created(conn, currWM) ? currWM : null;
		for (String[] table : versionedTables(conn)) {
			Map<Long, String> now = rows(conn, "SELECT " + table[1] + ", * FROM " + table[0]);
			Map<Long, String> then = base == null ? now
					: rows(conn, "SELECT ID, ROW_DATA FROM WM_SNAPSHOTS WHERE WORKSPACE = ? AND TABLE_NAME = ?", base, table[0]);
			Set<Long> ids = new TreeSet<>(now.keySet());
			ids.addAll(then.keySet());
			String diff = table[0] + "_DIFF";
			SdoNet.update(conn, "CREATE TABLE IF NOT EXISTS " + diff + " (" + table[1] + " NUMBER, WM_DIFFVER VARCHAR2(30))");
			SdoNet.update(conn, "DELETE FROM " + diff);
			for (Long id : ids)
				if (!Objects.equals(now.get(id), then.get(id)))
					SdoNet.update(conn, "INSERT INTO " + diff + " VALUES (?, 'DiffBase')", id);
		}
	}

	private static boolean created(Connection conn, String workspace) throws SQLException {
		return !rows(conn, "SELECT 0, WORKSPACE FROM WM_WORKSPACES WHERE WORKSPACE = ?", workspace).isEmpty();
	}

	/** {table with owner, key column} of the node and link tables of every versioned network */
	private static List<String[]> versionedTables(Connection conn) throws SQLException {
		List<String[]> tables = new ArrayList<>();
		try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(
				"SELECT OWNER, NODE_TABLE_NAME, LINK_TABLE_NAME FROM ALL_SDO_NETWORK_METADATA WHERE VERSIONED = 'Y'")) {
			while (rs.next()) {
				tables.add(new String[] {rs.getString(1) + "." + rs.getString(2), "NODE_ID"});
				tables.add(new String[] {rs.getString(1) + "." + rs.getString(3), "LINK_ID"});
			}
		}
		return tables;
	}

	/** Rows of a query by their id (column 1), each as the text of its other columns. */
	private static Map<Long, String> rows(Connection conn, String sql, Object... values) throws SQLException {
		Map<Long, String> rows = new HashMap<>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					StringBuilder text = new StringBuilder(String.valueOf(text(rs, 2)));
					for (int i = 3; i <= n; i++)
						text.append('|').append(text(rs, i));
					rows.put(rs.getLong(1), text.toString());
				}
			}
		}
		return rows;
	}

	/** a geometry (a serialized object) as the hex of its bytes */
	private static String text(ResultSet rs, int column) throws SQLException {
		if (rs.getMetaData().getColumnType(column) != Types.JAVA_OBJECT)
			return rs.getString(column);
		byte[] bytes = rs.getBytes(column);
		return bytes == null ? null : HexFormat.of().formatHex(bytes);
	}

	private static String variable(Connection conn, String name, String unset) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(@" + name + ", CAST(? AS VARCHAR))")) {
			ps.setString(1, unset);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		}
	}
}
