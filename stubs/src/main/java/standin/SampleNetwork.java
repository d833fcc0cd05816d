// The stand-in database's sample content: the network BI_TEST (the host's data, as in any database), loaded afresh by
// load(conn) in the connection's current schema, which is the owner its metadata names.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import oracle.spatial.geometry.JGeometry;

public final class SampleNetwork {
	private SampleNetwork() {
	}

	/*
	 * BI_TEST: directed, 16 nodes on a 4 x 4 grid, node n at x = (n-1) % 4, y = (n-1) / 4 (SRID 0), node cost 0, all
	 * active. Level 1 partitions: 1 = x in {0, 1}, 2 = x in {2, 3}; level 2 partition 1 = the 12 nodes of the outer
	 * ring (all but 6, 7, 10, 11). One connected component at each level (id 1). Shortest paths are unique at both
	 * levels for every pair of nodes.
	 *
	 *   13 -- 14 -- 15 -- 16      link  start end cost level bidir active   link  start end cost level bidir active
	 *   |     |     |     |       101    1     2   5    2     Y     Y       115    6     7   1    1     N     Y
	 *   9 --- 10 -- 11 -- 12      102    2     3   5    2     Y     Y       116    7     8   2    1     N     Y
	 *   |     |     |     |       103    3     4   3    2     Y     Y       117    3     7   2    1     N     Y
	 *   5 --- 6 --- 7 --- 8       104    4     8   2    2     Y     Y       118    6    10   2    1     Y     Y
	 *   |     |     |     |       105    8    12   4    2     Y     Y       119    7    11   4    1     N     Y
	 *   1 --- 2 --- 3 --- 4       106   12    16   2    2     Y     Y       120    9    10   3    1     N     Y
	 *                             107    1     5   5    2     Y     Y       121   10    11   1    1     Y     Y
	 * Outer ring (101-112):       108    5     9   6    2     Y     Y       122   11    12   1    1     N     Y
	 * level 2, two-way.           109    9    13   2    2     Y     Y       123   10    14   2    1     N     Y
	 * Inner links (113-128):      110   13    14   6    2     Y     Y       124   11    15   4    1     N     Y
	 * level 1, one-way except     111   14    15   2    2     Y     Y       125    6    11   1    1     N     N
	 * 118 and 121. Diagonals:     112   15    16   5    2     Y     Y       126   16    11   2    1     N     Y
	 * 125 (inactive) and 126.     113    2     6   2    1     N     Y       127    8     7   2    1     N     Y
	 *                             114    5     6   3    1     N     Y       128   14    10   1    1     N     Y
	 *
	 * User data: node PROTEIN_NAME (VARCHAR2, below), link SPEED_LIMIT (INTEGER, 100 on level 2, 50 on level 1).
	 */
	private static final int[][] LINKS = { // id, start, end, cost, level, bidirected, active
			{101, 1, 2, 5, 2, 1, 1}, {102, 2, 3, 5, 2, 1, 1}, {103, 3, 4, 3, 2, 1, 1}, {104, 4, 8, 2, 2, 1, 1},
			{105, 8, 12, 4, 2, 1, 1}, {106, 12, 16, 2, 2, 1, 1}, {107, 1, 5, 5, 2, 1, 1}, {108, 5, 9, 6, 2, 1, 1},
			{109, 9, 13, 2, 2, 1, 1}, {110, 13, 14, 6, 2, 1, 1}, {111, 14, 15, 2, 2, 1, 1}, {112, 15, 16, 5, 2, 1, 1},
			{113, 2, 6, 2, 1, 0, 1}, {114, 5, 6, 3, 1, 0, 1}, {115, 6, 7, 1, 1, 0, 1}, {116, 7, 8, 2, 1, 0, 1},
			{117, 3, 7, 2, 1, 0, 1}, {118, 6, 10, 2, 1, 1, 1}, {119, 7, 11, 4, 1, 0, 1}, {120, 9, 10, 3, 1, 0, 1},
			{121, 10, 11, 1, 1, 1, 1}, {122, 11, 12, 1, 1, 0, 1}, {123, 10, 14, 2, 1, 0, 1}, {124, 11, 15, 4, 1, 0, 1},
			{125, 6, 11, 1, 1, 0, 0}, {126, 16, 11, 2, 1, 0, 1}, {127, 8, 7, 2, 1, 0, 1}, {128, 14, 10, 1, 1, 0, 1}};
	private static final String[] PROTEINS = {"ACTIN", "MYOSIN", "INSULIN", "KERATIN", "COLLAGEN", "ELASTIN", "FIBRIN",
			"FERRITIN", "TUBULIN", "ALBUMIN", "CASEIN", "LACTASE", "LIPASE", "AMYLASE", "PEPSIN", "TRYPSIN"};
	private static final String[] TABLES = {"NODE$", "LINK$", "PART$", "PBLOB$", "COMP$", "PATH$", "PLINK$", "SPATH$",
			"NODE$_DIFF", "LINK$_DIFF"};

	public static void load(Connection conn) throws SQLException {
		try (Statement s = conn.createStatement()) {
			for (String table : TABLES)
				s.execute("DROP TABLE IF EXISTS BI_TEST_" + table);
			s.execute("CREATE TABLE BI_TEST_NODE$ (NODE_ID NUMBER PRIMARY KEY, COST NUMBER, ACTIVE VARCHAR2(1),"
					+ " PARTITION_ID NUMBER, GEOMETRY MDSYS.SDO_GEOMETRY, PROTEIN_NAME VARCHAR2(40))");
			s.execute("CREATE TABLE BI_TEST_LINK$ (LINK_ID NUMBER PRIMARY KEY, START_NODE_ID NUMBER, END_NODE_ID NUMBER,"
					+ " COST NUMBER, LINK_LEVEL NUMBER, BIDIRECTED VARCHAR2(1), ACTIVE VARCHAR2(1), GEOMETRY MDSYS.SDO_GEOMETRY,"
					+ " SPEED_LIMIT INTEGER)");
			s.execute("CREATE TABLE BI_TEST_PART$ (NODE_ID NUMBER, PARTITION_ID NUMBER, LINK_LEVEL NUMBER)");
			s.execute("CREATE TABLE BI_TEST_PBLOB$ (PARTITION_ID NUMBER, LINK_LEVEL NUMBER, BLOB BLOB, NUM_INODES NUMBER,"
					+ " NUM_ENODES NUMBER, NUM_ILINKS NUMBER, NUM_ELINKS NUMBER, NUM_INLINKS NUMBER, NUM_OUTLINKS NUMBER,"
					+ " USER_DATA_INCLUDED VARCHAR2(1))");
			s.execute("CREATE TABLE BI_TEST_COMP$ (NODE_ID NUMBER, COMPONENT_ID NUMBER, LINK_LEVEL NUMBER)");
			s.execute("DELETE FROM ALL_SDO_NETWORK_METADATA WHERE NETWORK = 'BI_TEST'");
			s.execute("DELETE FROM ALL_SDO_NETWORK_USER_DATA WHERE NETWORK = 'BI_TEST'");
		}
		for (int n = 1; n <= 16; n++) {
			int x = (n - 1) % 4, y = (n - 1) / 4;
			boolean ring = x == 0 || x == 3 || y == 0 || y == 3;
			insert(conn, "BI_TEST_NODE$", n, 0, "Y", x < 2 ? 1 : 2, point(n, conn), PROTEINS[n - 1]);
			insert(conn, "BI_TEST_PART$", n, x < 2 ? 1 : 2, 1);
			insert(conn, "BI_TEST_COMP$", n, 1, 1);
			if (ring) {
				insert(conn, "BI_TEST_PART$", n, 1, 2);
				insert(conn, "BI_TEST_COMP$", n, 1, 2);
			}
		}
		for (int[] l : LINKS) {
			double[] start = coordinates(l[1]), end = coordinates(l[2]);
			insert(conn, "BI_TEST_LINK$", l[0], l[1], l[2], l[3], l[4], l[5] == 1 ? "Y" : "N", l[6] == 1 ? "Y" : "N",
					JGeometry.store(JGeometry.createLinearLineString(new double[] {start[0], start[1], end[0], end[1]}, 2, 0), conn),
					l[4] == 2 ? 100 : 50);
		}
		insert(conn, "ALL_SDO_NETWORK_METADATA", conn.getSchema(), "BI_TEST", "DIRECTED", "Y", 0,
				"BI_TEST_NODE$", "GEOMETRY", "COST", "BI_TEST_LINK$", "GEOMETRY", "COST", "BI_TEST_PATH$", "GEOMETRY",
				"BI_TEST_PLINK$", "BI_TEST_SPATH$", "GEOMETRY", "BI_TEST_PART$", "BI_TEST_PBLOB$", "BI_TEST_COMP$");
		insert(conn, "ALL_SDO_NETWORK_USER_DATA", "BI_TEST", "NODE", "PROTEIN_NAME", "VARCHAR2");
		insert(conn, "ALL_SDO_NETWORK_USER_DATA", "BI_TEST", "LINK", "SPEED_LIMIT", "INTEGER");
		if (!conn.getAutoCommit())
			conn.commit();
	}

	private static double[] coordinates(int node) {
		return new double[] {(node - 1) % 4, (node - 1) / 4};
	}

	private static Object point(int node, Connection conn) throws SQLException {
		return JGeometry.store(JGeometry.createPoint(coordinates(node), 2, 0), conn);
	}

	/** values in the order of the table's columns */
	private static void insert(Connection conn, String table, Object... values) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " VALUES (?" + ", ?".repeat(values.length - 1) + ")")) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}
}
