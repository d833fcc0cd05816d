/*
 * The cached network IO of LODNetworkManager on the sample network BI_TEST: what it serves from its
 * cache, workspace diffs and registered network constraints through CachedNetworkIOWM.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.HashMap;

import oracle.jdbc.OracleConnection;
import oracle.spatial.network.NetworkDataException;
import org.junit.Test;

public class CachedNetworkIOTest {

    /**
     * Rejects any next link of level 2 or higher. requiresUserData is false, so nodes need not be
     * loaded with user data. The last test registers it by class name.
     */
    public static class NoLevel2 implements LODNetworkConstraint {
        public boolean isSatisfied(LODAnalysisInfo info) { return info.getNextLink().getLevel() < 2; }
        public boolean requiresUserData() { return false; }
    }

    /**
     * Runs the statements in order on one Statement, which try-with-resources closes even when one
     * of them throws. A failure stops the statements after it.
     */
    private static void sql(OracleConnection conn, String... statements) throws Exception {
        try (Statement s = conn.createStatement()) {
            for (String q : statements)
                s.executeUpdate(q);
        }
    }

    @Test
    public void cachedIOServesReadsFromItsCache() throws Exception {
        OracleConnection conn = SampleDb.connect();
        String name = "CachedNetworkIOTest.lru";
        // A null connection must be refused with LODNetworkException.
        try {
            LODNetworkManager.getCachedNetworkIO(null, "BI_TEST", name, null);
            fail();
        } catch (LODNetworkException expected) {
        }
        CachedNetworkIO io = LODNetworkManager.getCachedNetworkIO(conn, "BI_TEST", name, null);

        // Reads the level-1 partition ids and partitions 1 and 2 to fill the cache before the
        // tables are changed.
        int[] ids = io.readPartitionIds(1);
        LogicalPartition p1 = io.readLogicalPartition(1, 1, false);
        io.readLogicalPartition(2, 1, false);
        // split partition 2: x = 3 becomes partition 3, x = 2 keeps 2
        sql(conn, "UPDATE BI_TEST_PART$ SET PARTITION_ID = 3 WHERE LINK_LEVEL = 1 AND NODE_ID IN (4, 8, 12, 16)",
                "UPDATE BI_TEST_NODE$ SET COST = 7 WHERE NODE_ID = 5", "UPDATE BI_TEST_LINK$ SET COST = 9 WHERE LINK_ID = 101");
        // The cache keeps serving what it read first. The same array and partition objects come
        // back, node 5 still costs 0 rather than 7, and link 101 still costs 5 rather than 9.
        assertSame(ids, io.readPartitionIds(1));        // still 1, 2
        assertSame(p1, io.readLogicalPartition(1, 1, false));
        assertEquals(0, io.readLogicalNode(5, false).getCost(), 0);
        assertEquals(5, io.readLogicalLink(101, false).getCost(), 0);

        sql(conn, "UPDATE BI_TEST_NODE$ SET COST = 4 WHERE NODE_ID = 9", "DELETE FROM BI_TEST_LINK$ WHERE LINK_ID = 120");
        // Only node 9 and link 120 are re-read and applied to the level-1 cache, so the change
        // shows in the cached partition p1 itself.
        io.updateNetworkCache(1, io.readNetworkUpdate(1, new long[] {9}, new long[] {120}));
        assertEquals(4, p1.getNode(9).getCost(), 0);
        assertNull(p1.getLink(120));

        OracleConnection conn2 = SampleDb.connect();
        // The same cache name on a second connection gives back the same IO object, now bound to
        // conn2, with its cached partitions kept.
        assertSame(io, LODNetworkManager.getCachedNetworkIO(conn2, "BI_TEST", name, null));
        assertSame(conn2, ((NetworkIOImpl) io).getNetworkAdaptor().getConnection());
        assertSame(p1, io.readLogicalPartition(1, 1, false));
    }

    @Test
    public void workspaceIOListsWhatChangedSinceTheWorkspaceWasCreated() throws Exception {
        OracleConnection conn = SampleDb.connect();
        String name = "CachedNetworkIOTest.wm";
        CachedNetworkIO plain = LODNetworkManager.getCachedNetworkIO(conn, "BI_TEST", name, null);
        CachedNetworkIOWM io = LODNetworkManager.getCachedNetworkIOWM(conn, "BI_TEST", name, null);
        // Asking for the workspace-aware IO under a name already used gives a new object, and
        // later plain requests under that name return it.
        assertNotSame(plain, io);
        assertSame(io, LODNetworkManager.getCachedNetworkIO(conn, "BI_TEST", name, null));

        io.createWorkspace("W1");
        sql(conn, "UPDATE BI_TEST_NODE$ SET COST = 2 WHERE NODE_ID = 3", "UPDATE BI_TEST_LINK$ SET COST = 9 WHERE LINK_ID = 110");
        // Autocommit is switched on here so the next assertion can show that getNetworkDiff leaves
        // it on.
        conn.setAutoCommit(true);
        HashMap<String, long[]> diff = io.getNetworkDiff(null, null, "W1", null);
        assertTrue(conn.getAutoCommit());
        // Only the node and link changed after W1 was created appear in the diff.
        assertArrayEquals(new long[] {3}, diff.get("DiffNodes"));
        assertArrayEquals(new long[] {110}, diff.get("DiffLinks"));

        sql(conn, "UPDATE ALL_SDO_NETWORK_METADATA SET VERSIONED = 'N' WHERE NETWORK = 'BI_TEST'");
        // Reloading with fresh metadata that marks the network unversioned makes the next diff
        // request fail.
        LODNetworkManager.getCachedNetworkIOWM(conn, "BI_TEST", name, LODNetworkManager.getNetworkMetadata(conn, "BI_TEST", null));
        try {
            io.getNetworkDiff(null, null, "W1", null);
            fail();
        } catch (LODNetworkException expected) {
        }
    }

    @Test
    public void registeredConstraintIsReadAndUsedUntilDeregistered() throws Exception {
        OracleConnection conn = SampleDb.connect();
        CachedNetworkIOWM io = LODNetworkManager.getCachedNetworkIOWM(conn, "BI_TEST", "CachedNetworkIOTest.constraint", null);
        String name = NoLevel2.class.getName();
        // The constraint is registered against the LINK_LEVEL column of BI_TEST's link table.
        io.registerNetworkConstraint(conn, name, "BI_TEST", "BI_TEST_LINK$", "LINK_LEVEL");
        LODNetworkConstraint constraint = (LODNetworkConstraint) LODNetworkManager.readNetworkConstraint(conn, name);
        // without it 14 -> 15 is ring link 111 (cost 2)
        LogicalSubPath path = LODNetworkManager.getNetworkAnalyst(io).shortestPathDijkstra(new PointOnNet(14), new PointOnNet(15), constraint);
        // With level 2 and higher links barred, the route costs 6 over links 128, 121 and 124.
        assertEquals(6, path.getCost(), 0);
        assertArrayEquals(new long[] {128, 121, 124}, path.getReferencePath().getLinkIds());

        // Once deregistered, reading the constraint by name throws NetworkDataException.
        io.deregisterNetworkConstraint(conn, name);
        try {
            LODNetworkManager.readNetworkConstraint(conn, name);
            fail();
        } catch (NetworkDataException expected) {
        }
    }
}
