/*
 * Tests the NetworkIO write jobs on the sample network BI_TEST: paths, sub-paths and their user
 * data, connected components, partition blobs, network updates, commit and rollback. Expected
 * values are worked out from the sample's layout (standin.SampleNetwork).
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import oracle.spatial.geometry.JGeometry;
import org.junit.Test;

/**
 * Each test takes a fresh database from SampleDb.connect and opens its own NetworkIO under its own
 * job name. It then checks what the write calls left behind by querying the network tables with
 * plain SQL and comparing the rows as one string.
 */
public class NetworkWriteTest {

    // 1 -> 2 -> 3 -> 4 along the bottom row (cost 5 + 5 + 3), and 4 -> 3 -> 7: link 103 against its
    // direction, then 117 up (cost 3 + 2).
    private static final LogicalPath ROW = LODNetworkFactory.createLogicalPath(new long[] {101, 102, 103}, new long[] {1, 2, 3, 4}, 13, null);
    /**
     * In both paths the last argument is null, so they carry no user data, and the node array has
     * one more entry than the link array.
     */
    private static final LogicalPath TURN = LODNetworkFactory.createLogicalPath(new long[] {103, 117}, new long[] {4, 3, 7}, 5, null);

    /**
     * The job name is the class name plus a suffix, so every test gets a distinct name; the blob
     * test later finds its translator under exactly this built name.
     */
    private static NetworkIO open(Connection conn, String job) throws LODNetworkException {
        return LODNetworkManager.getNetworkIO(conn, "BI_TEST", "NetworkWriteTest." + job, null);
    }

    @Test
    public void writesReadsAndDeletesPaths() throws Exception {
        Connection conn = SampleDb.connect();
        NetworkIO io = open(conn, "paths");
        // Path 7 is written from a LogicalPath with an explicit id, so its table row holds no
        // geometry.
        io.writePath(ROW, 7, "SHORTEST", "ROW");
        // Reading a spatial path from a logical one builds its line from the links: 4 -> 3 -> 7
        // gives (3,0), (2,0), (2,1), so node 4 sits at x 3, node 3 at x 2, and node 7 one unit
        // above node 3.
        SpatialPath turn = io.readSpatialPath(TURN);
        assertGeometry(turn.getGeometry(), 3, 0, 2, 0, 2, 1);
        // With no id given, writePath returns the id it assigned; the test expects 8, the next
        // after the 7 just written.
        assertEquals(8, io.writePath(turn, "SHORTEST", "TURN"));
        assertEquals("7 ROW SHORTEST 1 4 13 Y|8 TURN SHORTEST 4 7 5 Y",
            rows(conn, "SELECT PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID, END_NODE_ID, COST, SIMPLE FROM BI_TEST_PATH$ ORDER BY PATH_ID"));
        // SEQ_NO counts from 1 within each path, in the order of the path's link array.
        assertEquals("7 101 1|7 102 2|7 103 3|8 103 1|8 117 2",
            rows(conn, "SELECT PATH_ID, LINK_ID, SEQ_NO FROM BI_TEST_PLINK$ ORDER BY PATH_ID, SEQ_NO"));

        // an id that was never written reads as null
        LogicalPath[] read = io.readLogicalPaths(new long[] {8, 7, 99}, false);
        // Results come back in the order of the requested ids, so read[0] is path 8 and read[1] is
        // path 7.
        assertArrayEquals(new long[] {4, 3, 7}, read[0].getNodeIds());
        assertArrayEquals(new long[] {101, 102, 103}, read[1].getLinkIds());
        assertEquals(13, read[1].getCost(), 0);
        assertNull(read[2]);
        assertGeometry(io.readSpatialPath(8, false).getGeometry(), 3, 0, 2, 0, 2, 1);
        // Path 7 was written in logical form, so reading it as stored gives no geometry, while
        // path 8, written from a SpatialPath, keeps its line.
        assertNull(io.readSpatialPaths(new long[] {7}, false)[0].getGeometry());
        // Passing LogicalPaths instead of ids builds the geometry from the links, so path 7 gets a
        // line after all: x 0 to 3 along y 0.
        assertGeometry(io.readSpatialPaths(new LogicalPath[] {read[1], read[0]})[0].getGeometry(), 0, 0, 1, 0, 2, 0, 3, 0);

        // The heavy paths keep the order of the paths passed in, so heavy[0] is path 8 and
        // heavy[1] is path 7.
        LogicalHeavyPath[] heavy = io.readLogicalHeavyPaths(new LogicalPath[] {read[0], read[1]}, true);
        assertArrayEquals(new long[] {103, 117}, heavy[0].getLinkIds());
        assertEquals(13, heavy[1].getCost(), 0);
        SpatialHeavyPath spatialHeavy = io.readSpatialHeavyPath(read[0], false);
        assertArrayEquals(new long[] {4, 3, 7}, spatialHeavy.getNodeIds());
        assertEquals(5, spatialHeavy.getCost(), 0);
        assertGeometry(spatialHeavy.getGeometry(), 3, 0, 2, 0, 2, 1);

        // An empty id array deletes nothing; both paths are still there.
        io.deletePaths(new long[0]);
        assertEquals("7|8", rows(conn, "SELECT PATH_ID FROM BI_TEST_PATH$ ORDER BY PATH_ID"));
        // Deleting path 7 removes its link rows as well, so only path 8's rows are left in
        // BI_TEST_PLINK$.
        io.deletePath(7);
        assertNull(io.readLogicalPath(7, false));
        assertNotNull(io.readLogicalPath(8, false));
        assertEquals("8 103|8 117", rows(conn, "SELECT PATH_ID, LINK_ID FROM BI_TEST_PLINK$ ORDER BY SEQ_NO"));
    }

    @Test
    public void writesReadsAndDeletesSubPathsWithUserData() throws Exception {
        Connection conn = SampleDb.connect();
        // These metadata rows register a LABEL column for paths and sub-paths before the NetworkIO
        // is opened. The columns themselves are added to the tables only later, just before user
        // data is written.
        execute(conn, "INSERT INTO ALL_SDO_NETWORK_USER_DATA VALUES ('BI_TEST', 'PATH', 'LABEL', 'VARCHAR2')",
            "INSERT INTO ALL_SDO_NETWORK_USER_DATA VALUES ('BI_TEST', 'SUBPATH', 'LABEL', 'VARCHAR2')");
        NetworkIO io = open(conn, "subpaths");
        // Path 7 is written from its spatial form so that reading it back by id gives a reference
        // path that carries geometry.
        io.writePath(io.readSpatialPath(ROW), 7, "SHORTEST", "ROW");
        SpatialPath ref = io.readSpatialPath(7, false);
        // from half way along 101 to a quarter along 103: 2.5 + 5 + 0.75
        LogicalSubPath middle = LODNetworkFactory.createLogicalSubPath(ref, 0, 0.5, 2, 0.25, 8.25, null);
        // Index 0 at 0 through index 2 at 1 covers the whole reference path, so the cost is the
        // full 13 and isFullPath reads back true.
        LogicalSubPath whole = LODNetworkFactory.createLogicalSubPath(ref, 0, 0, 2, 1, 13, null);
        SpatialSubPath[] clipped = io.readSpatialSubPaths(new LogicalSubPath[] {middle, whole});
        assertGeometry(clipped[0].getGeometry(), 0.5, 0, 1, 0, 2, 0, 2.25, 0);
        assertGeometry(clipped[1].getGeometry(), 0, 0, 1, 0, 2, 0, 3, 0);
        try {
            // A start link index (2) past the end link index (1) must raise LODNetworkException;
            // the empty catch is the expected outcome.
            io.readSpatialSubPath(LODNetworkFactory.createLogicalSubPath(ref, 2, 0, 1, 0, 0, null));
            fail("start link after end link");
        } catch (LODNetworkException e) {
        }

        // Sub-path 5 is written from its spatial form, with explicit id 5 and reference path 7.
        io.writeSubPath(clipped[0], 5, 7, "PART", "MIDDLE");
        // The logical sub-path gets an assigned id, 6, and, like a logical path, it is stored
        // without geometry.
        assertEquals(6, io.writeSubPath(whole, 7, "PART", "WHOLE"));
        assertEquals("5 MIDDLE PART 7 0 2 0.5 0.25 8.25|6 WHOLE PART 7 0 2 0 1 13", rows(conn, "SELECT SUBPATH_ID, SUBPATH_NAME,"
            + " SUBPATH_TYPE, REFERENCE_PATH_ID, START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST FROM BI_TEST_SPATH$ ORDER BY 1"));
        // As with paths, results follow the order of the ids asked for: read[0] is sub-path 6 and
        // read[1] is sub-path 5.
        LogicalSubPath[] read = io.readLogicalSubPaths(new long[] {6, 5}, false);
        assertTrue(read[0].isFullPath());
        assertEquals(0.25, read[1].getEndPercentage(), 0);
        // A sub-path read by id comes with its reference path, here path 7 over nodes 1 to 4.
        assertArrayEquals(new long[] {1, 2, 3, 4}, read[1].getReferencePath().getNodeIds());
        assertGeometry(io.readSpatialSubPath(5, false).getGeometry(), 0.5, 0, 1, 0, 2, 0, 2.25, 0);
        assertNull(io.readSpatialSubPaths(new long[] {6}, false)[0].getGeometry());

        // The LABEL columns must exist in the path tables before writeUserData can store values in
        // them.
        execute(conn, "ALTER TABLE BI_TEST_PATH$ ADD LABEL VARCHAR2(20)", "ALTER TABLE BI_TEST_SPATH$ ADD LABEL VARCHAR2(20)");
        LODUserDataIO ud = io.getUserDataIO();
        // Ids and maps are matched by index: id 5 gets "middle" and id 6 gets "whole".
        ud.writeUserData("PATH", new long[] {7}, maps("row"));
        ud.writeUserData("SUBPATH", new long[] {5, 6}, maps("middle", "whole"));
        // Reading with user data turned on loads it for the sub-path and also for its reference
        // path.
        LogicalSubPath withData = io.readLogicalSubPath(5, true);
        assertEquals("middle", withData.getUserData().get("LABEL"));
        assertEquals("row", withData.getReferencePath().getUserData().get("LABEL"));
        assertEquals("whole", ud.readUserData("SUBPATH", new long[] {6})[0].get("LABEL"));
        assertEquals("row", io.readLogicalPath(7, true).getUserData().get("LABEL"));

        io.deleteSubPaths(new long[] {5});
        assertNull(io.readLogicalSubPath(5, false));
        assertNotNull(io.readLogicalSubPath(6, false));
        // deleting the path takes the sub-paths that refer to it
        io.deletePath(7);
        // rows returns an empty string when the query finds no rows.
        assertEquals("", rows(conn, "SELECT SUBPATH_ID FROM BI_TEST_SPATH$"));

        // no link geometry column (read afresh under a new cache name), and no link shapes: lines join the node points
        execute(conn, "UPDATE ALL_SDO_NETWORK_METADATA SET LINK_GEOM_COLUMN = NULL", "UPDATE BI_TEST_LINK$ SET GEOMETRY = NULL");
        // A new job name is used so the NetworkIO reads the metadata as just changed.
        NetworkIO points = open(conn, "nodePoints");
        // Straight lines between node points give the same ordinates as the link shapes did, since
        // the sample's links are straight.
        assertGeometry(points.readSpatialPath(TURN).getGeometry(), 3, 0, 2, 0, 2, 1);
        assertGeometry(points.readSpatialSubPath(middle).getGeometry(), 0.5, 0, 1, 0, 2, 0, 2.25, 0);
    }

    @Test
    public void savesAndReadsConnectedComponents() throws Exception {
        Connection conn = SampleDb.connect();
        NetworkIO io = open(conn, "components");
        // Component ids follow array order: the first set gets 1 and the second gets 2, so node 14
        // is in component 2. The 3 is the link level the sets are saved under.
        io.saveConnectedComponents(new OrderedLongSet[] {set(1, 2, 3, 4), set(13, 14, 15, 16)}, 3);
        assertEquals(2, io.readNumberOfConnectedComponents(3));
        int[] ids = io.readComponentIds(3);
        Arrays.sort(ids);
        assertArrayEquals(new int[] {1, 2}, ids);
        assertEquals(2, io.readComponentId(14, 3));
        assertEquals(1, io.readComponentId(1, 3));
        // The count is per level: the two sets saved at level 3 don't show at level 1, which
        // reports one.
        assertEquals(1, io.readNumberOfConnectedComponents(1));
        try {
            // Node 6 is in neither saved set, so the lookup throws instead of returning an id.
            io.readComponentId(6, 3);
            fail("node 6 is in no saved component");
        } catch (LODNetworkException e) {
        }
    }

    @Test
    public void generatesAndReadsPartitionBlobs() throws Exception {
        Connection conn = SampleDb.connect();
        NetworkIOImpl io = (NetworkIOImpl) open(conn, "blobs");
        // Asked for the blob before any exists, the read yields null rather than failing.
        assertNull(io.readLogicalPartition(1, 2, true, true));
        // Node 2 is changed before generation, so partition 2's blob must carry cost 1.5 and the
        // inactive flag.
        execute(conn, "UPDATE BI_TEST_NODE$ SET COST = 1.5, ACTIVE = 'N' WHERE NODE_ID = 2");
        io.generatePartitionBlobs(1, false, true);
        // The first call writes all level-1 blobs without user data; this one rewrites partition 1
        // with it, which is why only partition 1's row has USER_DATA_INCLUDED Y.
        io.generatePartitionBlob(1, 1, true);
        // partition 1 = nodes 1, 2, 5, 6, 9, 10, 13, 14 with external ends 3, 7, 11, 15 of its five
        // outgoing links 102, 111, 115, 121, 125; partition 2 mirrors it with those links incoming
        assertEquals("1 1 8 4 11 5 0 5 Y|2 1 8 4 12 5 5 0 N", rows(conn, "SELECT PARTITION_ID, LINK_LEVEL, NUM_INODES, NUM_ENODES,"
            + " NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED FROM BI_TEST_PBLOB$ ORDER BY 1"));
        LogicalPartition[] fromBlob = io.readLogicalPartitions(1, true, true);
        assertEquals(2, fromBlob.length);
        // The blobs may come back in either order, so both partitions are picked out by id.
        LogicalPartition p1 = fromBlob[0].getPartitionId() == 1 ? fromBlob[0] : fromBlob[1];
        LogicalPartition p2 = fromBlob[0].getPartitionId() == 1 ? fromBlob[1] : fromBlob[0];
        // Each partition read from its blob must match a direct table read. Partition 2 is
        // compared with a read that leaves out user data, matching its blob.
        assertEquals(describe(io.readLogicalPartition(1, 1, true, false)), describe(p1));
        assertEquals(describe(io.readLogicalPartition(2, 1, false, false)), describe(p2));
        assertEquals("ACTIN", p1.getNode(1).getUserData().get("PROTEIN_NAME"));
        assertFalse(p1.getLink(125).isActive());
        assertEquals(1.5, p2.getNode(2).getCost(), 0);
        assertFalse(p2.getNode(2).isActive());
        // Partition 2's blob has no user data, so its nodes carry null user data.
        assertNull(p2.getNode(3).getUserData());
        assertEquals(describe(p1), describe(io.readLogicalPartition(1, 1, true, true)));

        // the whole network is partition 0: the outer ring at level 2
        io.generatePartitionBlob(0, 2, false);
        // The level-2 network is read from partition 0's blob; the ring has 12 nodes and 12 links.
        LogicalBasicNetwork ring = io.readLogicalNetwork(2, false, true);
        assertEquals(12, ring.getNumberOfNodes());
        assertEquals(12, ring.getNumberOfLinks());
        assertEquals(describe(io.readLogicalNetwork(2, false, false)), describe(ring));

        PartitionBlobTranslator translator = LODNetworkManager.getPartitionBlobTranslator("NetworkWriteTest.blobs");
        assertTrue(translator instanceof PartitionBlobTranslatorImpl);
        // The lookup by class name returns the same instance that is registered for the job, and
        // an unknown class name yields null instead of an exception.
        assertSame(translator, LODNetworkManager.getPartitionBlobTranslatorByClassName(PartitionBlobTranslatorImpl.class.getName()));
        assertNull(LODNetworkManager.getPartitionBlobTranslatorByClassName("oracle.spatial.network.lod.NoSuchTranslator"));
    }

    @Test
    public void readsAndAppliesNetworkUpdates() throws Exception {
        Connection conn = SampleDb.connect();
        NetworkIO io = open(conn, "updates");
        // Both partitions are read before the tables change, so they hold the old state until the
        // update is applied.
        LogicalPartition p1 = io.readLogicalPartition(1, 1, false), p2 = io.readLogicalPartition(2, 1, false);
        // Node 6 and link 115 change cost. Node 17 is added to partition 1 with a matching
        // BI_TEST_PART$ row, link 129 joins node 5 to node 17, and link 123 is removed.
        execute(conn, "UPDATE BI_TEST_NODE$ SET COST = 4 WHERE NODE_ID = 6",
            "UPDATE BI_TEST_LINK$ SET COST = 9 WHERE LINK_ID = 115",
            "INSERT INTO BI_TEST_NODE$ (NODE_ID, COST, ACTIVE, PARTITION_ID) VALUES (17, 1, 'Y', 1)",
            "INSERT INTO BI_TEST_PART$ VALUES (17, 1, 1)",
            "INSERT INTO BI_TEST_LINK$ (LINK_ID, START_NODE_ID, END_NODE_ID, COST, LINK_LEVEL, BIDIRECTED, ACTIVE) VALUES (129, 5, 17, 1, 1, 'N', 'Y')",
            "DELETE FROM BI_TEST_LINK$ WHERE LINK_ID = 123");

        // node 50 was never there and link 123 is gone: both count as deleted
        NetworkUpdate update = io.readNetworkUpdate(1, new long[] {6, 17, 50}, new long[] {115, 129, 123});
        assertEquals(Collections.singleton(50L), update.getDeletedNodeIds());
        assertEquals(Collections.singleton(123L), update.getDeletedLinkIds());
        // Node 17's partition comes from the new BI_TEST_PART$ row.
        assertEquals(1, update.getNodePartitionId(17));
        // 115 joins 6 to 7, so both partitions get it and node 6
        assertEquals("[6, 17] [115, 129]", keys(update.getPartitionUpdate(1)));
        assertEquals("[6] [115]", keys(update.getPartitionUpdate(2)));
        p1.update(update.getPartitionUpdate(1));
        p2.update(update.getPartitionUpdate(2));
        assertEquals(4, p1.getNode(6).getCost(), 0);
        assertEquals(9, p2.getLink(115).getCost(), 0);
        assertEquals(17, p1.getLink(129).getEndNodeId());
        // Partition 1 had eight internal nodes, and adding node 17 makes nine.
        assertEquals(9, p1.getNumberOfInternalNodes());
        // Partition 2 now knows node 6 and records that it belongs to partition 1.
        assertEquals(1, p2.getNodePartitionId(6));

        // The deleted ids come back exactly as passed in, and changed link 115 shows the new cost
        // of 9.
        NetworkUpdate given = io.getNetworkUpdate(1, new long[] {6}, new long[] {115}, new long[] {13}, new long[] {120});
        assertEquals(Collections.singleton(13L), given.getDeletedNodeIds());
        assertEquals(Collections.singleton(120L), given.getDeletedLinkIds());
        assertEquals(9, given.getLink(115).getCost(), 0);
        try {
            // Node 6 is listed as both changed and deleted, and that is rejected.
            io.readNetworkUpdate(1, new long[] {6}, new long[0], new long[] {6}, new long[0]);
            fail("node 6 both changed and deleted");
        } catch (LODNetworkException e) {
        }
    }

    @Test
    public void commitKeepsAndRollbackDropsWrites() throws Exception {
        Connection conn = SampleDb.connect();
        NetworkIO io = open(conn, "transactions");
        io.writePath(ROW, 1, "T", "ROW");
        // Path 1 is committed, so the rollback below must leave it in place.
        io.commit();
        io.writePath(TURN, 2, "T", "TURN");
        io.saveConnectedComponents(new OrderedLongSet[] {set(1, 2)}, 3);
        // The rollback drops the uncommitted path 2 and the saved components, so level 3 has no
        // components afterwards.
        io.rollback();
        assertNull(io.readLogicalPath(2, false));
        assertEquals(0, io.readNumberOfConnectedComponents(3));
        assertNotNull(io.readLogicalPath(1, false));

        // The rollback freed id 2, so path 2 can be written again.
        io.writePath(TURN, 2, "T", "TURN");
        io.commit();
        io.writePath(TURN, 3, "T", "AGAIN");
        // a duplicate id fails, and the failed write rolls back what was pending
        try {
            // Writing a path under an id that already exists throws; path 3, still pending, is
            // rolled back with the failed write.
            io.writePath(ROW, 1, "T", "ROW");
            fail("path 1 exists");
        } catch (LODNetworkException e) {
        }
        assertNull(io.readLogicalPath(3, false));
        assertEquals("1 101|1 102|1 103|2 103|2 117", rows(conn, "SELECT PATH_ID, LINK_ID FROM BI_TEST_PLINK$ ORDER BY PATH_ID, SEQ_NO"));
    }

    /**
     * Ids are added in argument order.
     */
    private static OrderedLongSet set(long... ids) {
        OrderedLongSet set = new OrderedLongSet();
        for (long id : ids)
            set.add(id);
        return set;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object>[] maps(String... labels) {
        Map<String, Object>[] maps = new Map[labels.length];
        for (int i = 0; i < labels.length; i++)
            maps[i] = Collections.<String, Object>singletonMap("LABEL", labels[i]);
        return maps;
    }

    private static String keys(PartitionUpdate update) {
        // TreeSets sort the keys, so the result reads like "[6, 17] [115, 129]" whatever the map's
        // iteration order.
        return new java.util.TreeSet<Long>(update.getNodes().keySet()) + " " + new java.util.TreeSet<Long>(update.getLinks().keySet());
    }

    /** nodes and links in id order with every field the blob keeps */
    private static String describe(LogicalBasicNetwork network) {
        // TreeMaps order nodes and links by id, so two networks give the same string only when
        // they hold the same elements with the same fields.
        Map<Long, String> nodes = new TreeMap<Long, String>(), links = new TreeMap<Long, String>();
        for (LogicalNetNode n : network.getNodes())
            nodes.put(n.getId(), n.getCost() + " " + n.isActive() + " " + ((LogicalPartition) network).getNodePartitionId(n.getId()) + " " + n.getUserData());
        for (LogicalNetLink l : network.getLinks())
            links.put(l.getId(), l.getStartNodeId() + ">" + l.getEndNodeId() + " " + l.getCost() + " " + l.getLevel() + " "
                + l.isBidirected() + " " + l.isActive() + " " + l.getUserData());
        return nodes + "\n" + links;
    }

    private static void assertGeometry(JGeometry geometry, double... ordinates) {
        // The ordinates are a flat x, y list compared within 1e-9.
        assertArrayEquals(ordinates, geometry.getOrdinatesArray(), 1e-9);
    }

    private static void execute(Connection conn, String... sql) throws Exception {
        // One statement object runs every SQL string in turn and is closed afterwards.
        try (Statement s = conn.createStatement()) {
            for (String statement : sql)
                s.execute(statement);
        }
    }

    /** rows joined by |, columns by a space */
    private static String rows(Connection conn, String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // The bar goes only between rows, so one row has none and no rows gives an empty
                // string.
                if (sb.length() > 0)
                    sb.append('|');
                for (int i = 1; i <= columns; i++)
                    sb.append(i > 1 ? " " : "").append(rs.getString(i));
            }
        }
        return sb.toString();
    }
}
