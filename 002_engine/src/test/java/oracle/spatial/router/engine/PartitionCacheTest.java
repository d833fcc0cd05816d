/*
 * Tests PartitionCache against the stand-in database: loading partitions from the partition table,
 * reference counting, eviction of the least recently used unreferenced partition, and its errors.
 */
package oracle.spatial.router.engine;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.spatial.router.util.RouterDataSource;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.StandInServer;

public class PartitionCacheTest {

    private static Server server;
    private static RouterDataSource rds;

    /**
     * Partitions 1 to 3; partition p has nodes 10p+1 and 10p+2 joined by edge 100p. The data
     * version is 11, so the partitions carry turn restrictions.
     */
    @BeforeClass
    public static void createPartitionTable() throws Exception {
        server = StandInServer.start(0);
        // OracleDataSource maps SID pc to an in-memory database that stays open while the server
        // runs, so these tables outlive this connection and the cache's own connections find them.
        rds = new RouterDataSource("jdbc:oracle:thin:@localhost:" + server.getPort() + ":pc", "router", "router");
        try (Connection conn = rds.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE SDO_ROUTER_DATA_VERSION (data_version VARCHAR2(32))");
            stmt.execute("INSERT INTO SDO_ROUTER_DATA_VERSION VALUES ('11.1.0.7.0')");
            stmt.execute("CREATE TABLE partition (partition_id NUMBER, subnetwork BLOB)");
            PreparedStatement ps = conn.prepareStatement("INSERT INTO partition VALUES (?, ?)");
            for (int p = 1; p <= 3; p++) {
                ps.setInt(1, p);
                // The true flag must match the version row above, because with version 11 each
                // edge is read with a turn-restriction list; blob p is stored under partition ID
                // p.
                ps.setBytes(2, PartitionStream.write(p, true, new long[][] {{10 * p + 1, 1, 100 * p}, {10 * p + 2, 0, 100 * p}},
                        new long[][] {{100 * p, 10 * p + 1, 10 * p + 2}}, new long[0][], new long[0][]));
                ps.executeUpdate();
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void loadsCountsAndEvictsLeastRecentlyUsedUnreferenced() throws Exception {
        // With a limit of 2, loading a third partition has to evict one that no caller holds.
        PartitionCache cache = new PartitionCache(rds, 2, "partition");
        Partition p1 = cache.obtainPartitionReference(1);
        // A cached partition comes back as the same object with one more reference, so p1 is held
        // twice here and still once after its single release below.
        assertSame(p1, cache.obtainPartitionReference(1));
        // Edge 100's start node is node 11's own object, so edges link to the partition's nodes.
        assertSame(p1.getNode(11), ((NonBoundaryEdge) p1.getNode(12).inEdgeRefArray[0]).getStartNodeRef());
        Partition p2 = cache.obtainPartitionReference(2);
        cache.releasePartitionReference(p2);
        // p2 stays cached at zero references, and releasing it again gives REE-0118.
        assertTrue(assertThrows(RoutingEngineException.class, () -> cache.releasePartitionReference(p2)).getMessage().contains("REE-0118"));
        cache.releasePartitionReference(p1);

        // full: p1 is still held once, so p2 goes
        Partition p3 = cache.obtainPartitionReference(3);
        // Eviction clears the out-edge links of the partition's nodes, which shows that p2 went
        // while p1 stayed.
        assertNull(p2.getNode(21).outEdgeRefArray[0]);
        // After eviction the cache no longer knows p2, so the error is REE-0117, not REE-0118.
        assertTrue(assertThrows(RoutingEngineException.class, () -> cache.releasePartitionReference(p2)).getMessage().contains("REE-0117"));

        // both idle: p3 was released first, so it goes and p1 stays
        cache.releasePartitionReference(p3);
        // Puts time between the two releases, so p3's release is clearly the earlier one.
        Thread.sleep(5);
        cache.releasePartitionReference(p1);
        Partition p2again = cache.obtainPartitionReference(2);
        assertNotSame(p2, p2again);
        assertEquals(2, p2again.getID());
        assertNull(p3.getNode(31).outEdgeRefArray[0]);
        assertSame(p1, cache.obtainPartitionReference(1));
    }

    @Test
    public void rejectsLowLimitAndUnknownPartition() {
        // A limit of 0 gives REE-0113; a limit of 1 is accepted, and partition 9, which has no
        // row, gives REE-0121.
        assertTrue(assertThrows(RoutingEngineException.class, () -> new PartitionCache(rds, 0, "partition")).getMessage().contains("REE-0113"));
        PartitionCache cache = new PartitionCache(rds, 1, "partition");
        assertTrue(assertThrows(RoutingEngineException.class, () -> cache.obtainPartitionReference(9)).getMessage().contains("REE-0121"));
    }
}
