/*
 * Tests the read jobs on the stand-in's sample network BI_TEST, each starting from
 * LODNetworkManager.getConnection: cached metadata, the logical and spatial reads of a NetworkIO,
 * user data IO, and configuration that reaches the next NetworkIO. Expected values come from the
 * layout at the top of standin.SampleNetwork.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import oracle.jdbc.OracleConnection;
import oracle.spatial.network.NetworkMetadata;
import org.junit.Test;

public class NetworkReadTest {

    /**
     * Nodes that end a level-2 link; nodes 6, 7, 10 and 11 lie only on level 1.
     */
    private static final long[] RING = {1, 2, 3, 4, 5, 8, 9, 12, 13, 14, 15, 16};

    /**
     * A TreeSet makes id arrays compare as sets, ignoring order and collapsing duplicates such as
     * ring nodes that readNodeIds(2) returns once per link end.
     */
    private static TreeSet<Long> ids(long... ids) {
        TreeSet<Long> set = new TreeSet<Long>();
        for (long id : ids)
            set.add(id);
        return set;
    }

    private static long[] nodeIds(LogicalNode[] nodes) {
        return Arrays.stream(nodes).mapToLong(LogicalNode::getId).toArray();
    }

    /**
     * Sorts a copy so partition id arrays compare without depending on the order the reader
     * returns them in.
     */
    private static int[] sorted(int[] a) {
        int[] s = a.clone();
        Arrays.sort(s);
        return s;
    }

    @Test
    public void connectionAndMetadataCachedByCacheName() throws Exception {
        OracleConnection conn = SampleDb.connect();
        // The connection comes with auto-commit off, so the later test updates stay inside its
        // transaction.
        assertFalse(conn.getAutoCommit());
        NetworkMetadata md = LODNetworkManager.getNetworkMetadata(conn, "BI_TEST", "NRT.md");
        assertEquals("BI_TEST", md.getName());
        assertTrue(md.isDirected());
        // the key is the cache name: another network under it still gets BI_TEST's metadata
        assertSame(md, LODNetworkManager.getNetworkMetadata(conn, "OTHER", "NRT.md"));
        // A null cache name builds fresh metadata instead of returning the object cached under
        // NRT.md.
        assertNotSame(md, LODNetworkManager.getNetworkMetadata(conn, "BI_TEST", null));
        try {
            // An unknown network name fails with LODNetworkException.
            LODNetworkManager.getNetworkMetadata(conn, "NO_SUCH_NET", null);
            fail();
        } catch (LODNetworkException expected) {
        }
        // the adaptor of a closed connection is dropped at the next request
        conn.close();
        LODNetworkManager.getNetworkMetadata(SampleDb.connect(), "BI_TEST", null);
        // Reads the private static adaptors map by reflection, keyed by connection, to show the
        // closed connection's entry was removed.
        Field adaptors = LODNetworkManager.class.getDeclaredField("adaptors");
        adaptors.setAccessible(true);
        assertFalse(((Map<?, ?>) adaptors.get(null)).containsKey(conn));
        // a null connection fails that call alone, and later reads through a good one still work
        try {
            LODNetworkManager.getNetworkMetadata((Connection) null, "BI_TEST", null);
            fail();
        } catch (LODNetworkException expected) {
        }
        // After the failed null-connection call, a read through a new connection with the cached
        // metadata still counts 16 level-1 nodes.
        assertEquals(16, LODNetworkManager.getNetworkIO(SampleDb.connect(), "BI_TEST", "BI_TEST", md).readNumberOfNodes(1));
    }

    @Test
    public void logicalReads() throws Exception {
        OracleConnection conn = SampleDb.connect();
        // Each row holds a connection, a network name, and the exact message expected when one of
        // them is null.
        for (Object[] bad : new Object[][] {{null, "BI_TEST", "Connection cannot be null"},
                {conn, null, "Network name cannot be null"}})
            try {
                LODNetworkManager.getNetworkIO((OracleConnection) bad[0], (String) bad[1], "NRT.logical", null);
                fail();
            } catch (LODNetworkException e) {
                assertEquals(bad[2], e.getMessage());
            }
        NetworkIOImpl io = (NetworkIOImpl) LODNetworkManager.getNetworkIO(conn, "BI_TEST", "NRT.logical", null);

        // counts, levels, partitions and components
        assertEquals(16, io.readNumberOfNodes(1));
        // Level 2 keeps only the twelve ring nodes and twelve ring links, against 16 nodes and 28
        // links on level 1.
        assertEquals(12, io.readNumberOfNodes(2));
        assertEquals(28, io.readNumberOfLinks(1));
        assertEquals(12, io.readNumberOfLinks(2));
        assertEquals(2, io.readNumberOfLinkLevels());
        assertEquals(2, io.readMaximumLinkLevel());
        assertEquals(2, io.readMaximumLinkLevel(1));
        // Node 6 touches level-1 links only.
        assertEquals(1, io.readMaximumLinkLevel(6));
        assertEquals(2, io.readMaximumIncomingLinkLevel(1));   // via two-way 101 and 107 that start at 1
        assertEquals(1, io.readMaximumOutgoingLinkLevel(7));
        assertEquals(0, io.readMaximumIncomingLinkLevel(99));  // no links: MAX is NULL
        // Level 1 is split into two partitions and level 2 is a single partition.
        assertEquals(2, io.readNumberOfPartitions(1));
        assertEquals(1, io.readNumberOfPartitions(2));
        assertArrayEquals(new int[] {1, 2}, sorted(io.readPartitionIds(1)));
        // The whole network forms one connected component on level 1.
        assertEquals(1, io.readNumberOfConnectedComponents(1));
        assertArrayEquals(new int[] {1}, io.readComponentIds(2));
        assertEquals(1, io.readComponentId(6, 1));
        try {
            io.readComponentId(6, 2);                           // 6 is not on level 2
            fail();
        } catch (LODNetworkException expected) {
        }

        // ids per level; level 2 gives one node id per end of each level-2 link
        assertEquals(ids(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16), ids(io.readNodeIds(1)));
        long[] ringEnds = io.readNodeIds(2);
        // Worked: twelve level-2 links with two ends each give 24 ids, and each ring node appears
        // twice.
        assertEquals(24, ringEnds.length);
        assertEquals(ids(RING), ids(ringEnds));
        assertEquals(ids(101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112), ids(io.readLinkIds(2)));

        // random samples are sized by the node or link count, so 16 asks for all 16 nodes and 28 for all 28 links
        assertEquals(ids(io.readNodeIds(1)), ids(io.readRandomNodeIds(16)));
        // Asking for 28 random links returns 28, the link count on level 1.
        assertEquals(28, io.readRandomLogicalLinks(28, false).length);
        // Asking for 100 arbitrary level-2 nodes yields only the twelve ring nodes, so the request
        // is limited by what exists.
        assertEquals(ids(RING), ids(nodeIds(io.readArbitraryLogicalNodes(2, 100, false))));
        LogicalLink[] arbitrary = io.readArbitraryLogicalLinks(2, 5, false);
        assertEquals(5, arbitrary.length);
        for (LogicalLink l : arbitrary)
            assertEquals(2, l.getLevel());
        LogicalNode[] sample = io.readRandomLogicalNodes(16, true);
        assertEquals(ids(io.readNodeIds(1)), ids(nodeIds(sample)));
        for (LogicalNode n : sample)   // user data goes to its own node
            assertEquals(io.readLogicalNode(n.getId(), true).getUserData(), n.getUserData());
        // Which ring node comes back is not fixed, so only membership and matching user data are
        // checked.
        LogicalNode anyRing = io.readArbitraryLogicalNode(2, true);
        assertTrue(ids(RING).contains(anyRing.getId()));
        assertEquals(io.readLogicalNode(anyRing.getId(), true).getUserData(), anyRing.getUserData());
        assertEquals(2, io.readArbitraryLogicalLink(2, false).getLevel());

        // all nodes and links of a level
        assertEquals(ids(RING), ids(nodeIds(io.readLogicalNodes(2, false))));
        // Reading with true attaches user data to each link.
        LogicalLink[] ringLinks = io.readLogicalLinks(2, true);
        assertEquals(12, ringLinks.length);
        // Every level-2 link carries SPEED_LIMIT 100, so checking the first one is enough.
        assertEquals(100, ringLinks[0].getUserData().get("SPEED_LIMIT"));

        // by id, with and without user data; existence
        LogicalNode[] nodes = io.readLogicalNodes(new long[] {3, 99}, false);
        assertEquals(3, nodes[0].getId());
        assertNull(nodes[0].getUserData());
        assertNull(nodes[1]);
        // The result keeps null for a missing id when user data is read as well.
        assertNull(io.readLogicalNodes(new long[] {3, 99}, true)[1]);
        assertEquals("TUBULIN", io.readLogicalNode(9, true).getUserData().get("PROTEIN_NAME"));
        // Link 125 runs one way from 6 to 11 with cost 1 and is inactive.
        LogicalLink l125 = io.readLogicalLink(125, false);
        assertEquals(6, l125.getStartNodeId());
        assertEquals(11, l125.getEndNodeId());
        assertEquals(1.0, l125.getCost(), 0);
        assertFalse(l125.isBidirected());
        assertFalse(l125.isActive());
        // Link 118 is two-way and, being a level-1 link, has SPEED_LIMIT 50.
        LogicalLink l118 = io.readLogicalLinks(new long[] {118}, true)[0];
        assertTrue(l118.isBidirected());
        assertEquals(50, l118.getUserData().get("SPEED_LIMIT"));
        assertNull(io.readLogicalLinks(new long[] {118, 129}, true)[1]);
        // Both existence checks answer per id, in the order the ids were given.
        assertArrayEquals(new boolean[] {true, false}, io.hasNodes(new long[] {16, 17}));
        assertArrayEquals(new boolean[] {true, false}, io.isLinksExist(new long[] {128, 129}));

        // partitions and the whole network from the tables
        LogicalPartition p1 = io.readLogicalPartition(1, 1, false);
        assertEquals(8, p1.getNumberOfInternalNodes());
        assertEquals(ids(3, 7, 11, 15), ids(p1.getExternalNodeIds()));
        assertEquals(11, p1.getNumberOfInternalLinks());
        assertEquals(5, p1.getNumberOfBoundaryLinks());         // 102, 111, 115, 121, 125
        assertEquals(0, p1.getNumberOfIncomingLinks());         // all five leave partition 1
        assertEquals(5, p1.getNumberOfOutgoingLinks());
        assertEquals("COLLAGEN", io.readLogicalPartition(1, 1, true).getNode(5).getUserData().get("PROTEIN_NAME"));
        LogicalPartition[] level1 = io.readLogicalPartitions(1, false);
        assertEquals(2, level1.length);
        // Each partition counts the five boundary links it shares with the other, so the totals
        // add 28 and 5 to give 33.
        assertEquals(33, level1[0].getNumberOfLinks() + level1[1].getNumberOfLinks());  // 28 + 5 boundary links in both
        LogicalBasicNetwork whole = io.readLogicalNetwork(1, false);
        assertEquals(16, whole.getNumberOfNodes());
        assertEquals(28, whole.getNumberOfLinks());
        // The level-2 network holds only the ring nodes and links.
        LogicalBasicNetwork ring = io.readLogicalNetwork(2, false);
        assertEquals(ids(RING), ids(ring.getNodeIds()));
        assertEquals(12, ring.getNumberOfLinks());

        // partition ids of nodes and links (-1: no row on that level), adjacent partitions
        assertArrayEquals(new int[] {1, 1, -1}, io.readNodePartitionIds(new long[] {1, 3, 6}, 2));
        // Node 3 is in partition 2 on level 1, though it falls in the single partition 1 on level
        // 2.
        assertEquals(2, io.readNodePartitionId(3, 1));
        // level 3 has no partitions: readPartitionId gives 0 without asking, readPartitionIds asks the table
        assertEquals(0, io.readPartitionId(7, 3));
        // readPartitionIds does read the table, finds no level-3 row for node 7 and gives -1.
        assertArrayEquals(new int[] {-1}, io.readPartitionIds(new long[] {7}, 3));
        assertArrayEquals(new int[] {-1, 1}, io.readPartitionIds(new long[] {6, 1}, 2));
        // Link 115 crosses from partition 1 to partition 2 on level 1.
        assertArrayEquals(new int[] {1, 2}, io.readLinkPartitionIds(115L, 1));
        // Two entries per link, start then end: 113 ends at node 6 and 126 at node 11, neither of
        // which has a level-2 row, so each gets -1 at its end.
        assertArrayEquals(new int[] {1, -1, 1, -1}, io.readLinkPartitionIds(new long[] {113, 126}, 2));
        // Node 6 has links into both level-1 partitions, while node 1 lies wholly in partition 1.
        Map<Long, int[]> byNode = io.readAdjacentPartitionIdsForNodes(new long[] {6, 1}, 1);
        assertArrayEquals(new int[] {1, 2}, sorted(byNode.get(6L)));
        assertArrayEquals(new int[] {1}, byNode.get(1L));
        // Boundary link 102 is adjacent to both partitions, while 101 lies inside partition 1.
        Map<Long, int[]> byLink = io.readAdjacentPartitionIdsForLinks(new long[] {102, 101}, 1);
        assertArrayEquals(new int[] {1, 2}, sorted(byLink.get(102L)));
        assertArrayEquals(new int[] {1}, byLink.get(101L));
    }

    @Test
    public void partitionLinkWithoutBidirectedValueIsOneWay() throws Exception {
        OracleConnection conn = SampleDb.connect();
        // With BIDIRECTED set to NULL, link 118 still reads as an internal link of partition 1,
        // but one-way.
        conn.createStatement().execute("UPDATE BI_TEST_LINK$ SET BIDIRECTED = NULL WHERE LINK_ID = 118");
        LogicalPartition p1 = LODNetworkManager.getNetworkIO(conn, "BI_TEST", "NRT.nullBidirected", null).readLogicalPartition(1, 1, false);
        assertEquals(11, p1.getNumberOfInternalLinks());
        assertFalse(p1.getLink(118).isBidirected());
    }

    @Test
    public void spatialReads() throws Exception {
        NetworkIO io = LODNetworkManager.getNetworkIO(SampleDb.connect(), "BI_TEST", "NRT.spatial", null);
        // Node 6 lies at (1, 1).
        assertArrayEquals(new double[] {1, 1}, io.readSpatialNode(6, false).getGeometry().getFirstPoint(), 0);
        SpatialNode[] corners = io.readSpatialNodes(new long[] {4, 13}, true);
        assertArrayEquals(new double[] {3, 0}, corners[0].getGeometry().getFirstPoint(), 0);
        assertEquals("LIPASE", corners[1].getUserData().get("PROTEIN_NAME"));
        // Link geometries are given as start and end ordinates, x then y.
        assertArrayEquals(new double[] {3, 0, 3, 1}, io.readSpatialLink(104, false).getGeometry().getOrdinatesArray(), 0);
        SpatialLink diagonal = io.readSpatialLinks(new long[] {126}, true)[0];
        assertArrayEquals(new double[] {3, 3, 2, 2}, diagonal.getGeometry().getOrdinatesArray(), 0);
        assertEquals(50, diagonal.getUserData().get("SPEED_LIMIT"));

        SpatialPartition p2 = io.readSpatialPartition(2, 1, false);
        assertEquals(8, p2.getNumberOfInternalNodes());
        assertEquals(17, p2.getNumberOfLinks());               // 12 inside and 5 boundary links
        assertArrayEquals(new double[] {2, 2}, ((SpatialNode) p2.getNode(11)).getGeometry().getFirstPoint(), 0);
        assertArrayEquals(new double[] {1, 0, 2, 0}, ((SpatialLink) p2.getLink(102)).getGeometry().getOrdinatesArray(), 0);
        // The spatial network is built from the logical level-2 network read just before.
        SpatialBasicNetwork ring = io.readSpatialNetwork(io.readLogicalNetwork(2, false));
        assertEquals(12, ring.getNumberOfNodes());
        assertArrayEquals(new double[] {0, 3, 1, 3}, ((SpatialLink) ring.getLink(110)).getGeometry().getOrdinatesArray(), 0);

        // Partition 1 on level 1 covers x 0 to 1 and y 0 to 3, while on level 2 the single
        // partition spans the whole grid.
        assertArrayEquals(new double[] {0, 0, 1, 3}, io.readSpatialPartitionMBR(1, 1).getOrdinatesArray(), 0);
        assertArrayEquals(new double[] {0, 0, 3, 3}, io.readSpatialPartitionMBR(1, 2).getOrdinatesArray(), 0);
        assertArrayEquals(new double[] {0, 0, 0, 0}, io.readSpatialPartitionMBR(5, 1).getOrdinatesArray(), 0);  // no such partition
        Map<Integer, oracle.spatial.geometry.JGeometry> mbrs = io.readSpatialPartitionMBRs(1);
        // The MBR map is keyed by partition id in ascending order.
        assertEquals(Arrays.asList(1, 2), new java.util.ArrayList<Integer>(mbrs.keySet()));
        assertArrayEquals(new double[] {2, 0, 3, 3}, mbrs.get(2).getOrdinatesArray(), 0);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void userDataReadAndWritten() throws Exception {
        OracleConnection conn = SampleDb.connect();
        // An unknown class name gives null rather than an exception.
        assertNull(LODNetworkManager.getUserDataIOByClassName("oracle.spatial.network.lod.NoSuchUserDataIO"));
        // The user data IO for this cache name is an LODUserDataIOSDO, and init binds it to the
        // connection and metadata before any read.
        LODUserDataIO udio = LODNetworkManager.getUserDataIO("NRT.userdata");
        assertTrue(udio instanceof LODUserDataIOSDO);
        udio.init(conn, LODNetworkManager.getNetworkMetadata(conn, "BI_TEST", null));

        // Tables are picked by name, in either case, or by number, where 1 reads nodes and 2 reads
        // links; an unknown table name such as FACE gives null, and an unknown id gives null at
        // its position.
        Map<String, Object>[] nodeData = udio.readUserData("node", new long[] {5, 99});
        assertEquals("COLLAGEN", nodeData[0].get("PROTEIN_NAME"));
        assertNull(nodeData[1]);
        Map<String, Object>[] linkData = udio.readUserData(2, new long[] {101, 113});
        assertEquals(100, linkData[0].get("SPEED_LIMIT"));
        assertEquals(50, linkData[1].get("SPEED_LIMIT"));
        assertNull(udio.readUserData("FACE", new long[] {1}));

        // Each write is read back through the other naming form to show both address the same
        // table.
        udio.writeUserData("NODE", new long[] {5}, new Map[] {Collections.singletonMap("PROTEIN_NAME", "KINASE")});
        udio.writeUserData(2, new long[] {113}, new Map[] {Collections.singletonMap("SPEED_LIMIT", 30)});
        assertEquals("KINASE", udio.readUserData(1, new long[] {5})[0].get("PROTEIN_NAME"));
        assertEquals(30, udio.readUserData("LINK", new long[] {113})[0].get("SPEED_LIMIT"));

        // a date read and written back keeps its value, and an OBJECT value is written
        Statement s = conn.createStatement();
        // Adds a date column and an object column to the node table and registers both as node
        // user data.
        for (String q : new String[] {"ALTER TABLE BI_TEST_NODE$ ADD SEEN DATE", "ALTER TABLE BI_TEST_NODE$ ADD TAG JAVA_OBJECT",
                "UPDATE BI_TEST_NODE$ SET SEEN = DATE '2026-01-02'", "INSERT INTO ALL_SDO_NETWORK_USER_DATA VALUES ('BI_TEST', 'NODE', 'SEEN', 'DATE')",
                "INSERT INTO ALL_SDO_NETWORK_USER_DATA VALUES ('BI_TEST', 'NODE', 'TAG', 'OBJECT')"})
            s.execute(q);
        // Re-init is needed so the IO picks up the two new user data columns.
        udio.init(conn, LODNetworkManager.getNetworkMetadata(conn, "BI_TEST", null));
        Map<String, Object>[] six = udio.readUserData("NODE", new long[] {6});
        // Puts a Java object into TAG and writes the whole map back, including the SEEN value just
        // read.
        six[0].put("TAG", ids(6, 7));
        udio.writeUserData("NODE", new long[] {6}, six);
        six = udio.readUserData("NODE", new long[] {6});
        // SEEN comes back equal to the value the update stored, and TAG comes back as an equal
        // set.
        assertEquals(Date.valueOf("2026-01-02"), six[0].get("SEEN"));
        assertEquals(ids(6, 7), six[0].get("TAG"));
    }

    @Test
    public void configReachesTheNextNetworkIO() throws Exception {
        OracleConnection conn = SampleDb.connect();
        // Setting readFromBlob on the config named NRT.blob before the NetworkIO is made limits it
        // to IOs created under that cache name.
        LODNetworkManager.getConfigManager().getConfig("NRT.blob").setReadFromBlob(true);
        NetworkIO fromBlob = LODNetworkManager.getNetworkIO(conn, "BI_TEST", "NRT.blob", null);
        NetworkIO fromTables = LODNetworkManager.getNetworkIO(conn, "BI_TEST", "NRT.tables", null);
        // The IO under another cache name still reads partitions from the tables.
        assertEquals(8, fromTables.readLogicalPartition(1, 1, false).getNumberOfInternalNodes());
        // the sample has no partition blobs: the blob read fails, is logged, and gives null
        assertNull(fromBlob.readLogicalPartition(1, 1, false));
        assertNull(fromBlob.readLogicalNetwork(1, false));
    }
}
