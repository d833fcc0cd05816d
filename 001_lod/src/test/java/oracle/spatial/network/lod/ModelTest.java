/*
 * Tests the in-memory network model as the library builds it through LODNetworkFactory: partition
 * counts, node partition ids, updates and clones; the links a net node offers in each direction;
 * joining paths and full sub-paths.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class ModelTest {

    /**
     * A null user-data map is passed to every factory call because no test in this class reads
     * user data.
     */
    private static final Map<String, Object> NO_DATA = null;

    /**
     * Sorts the link ids so the checks compare which links a node offers, whatever order the node
     * returns them in.
     */
    private static long[] ids(LogicalNetLink[] links) {
        long[] ids = new long[links.length];
        for (int i = 0; i < ids.length; i++)
            ids[i] = links[i].getId();
        Arrays.sort(ids);
        return ids;
    }

    /**
     * Looks up both end nodes in the network, so the nodes must be added before the links that
     * join them.
     */
    private static void link(LogicalBasicNetwork net, long id, long start, long end, boolean bidirected, boolean active) {
        net.addLink(LODNetworkFactory.createLogicalNetLink(id, net.getNode(start), net.getNode(end), 1, bidirected, active, NO_DATA));
    }

    // Partition 1: internal nodes 1, 2, 3 and external node 4 of partition 2; links 10: 1->2,
    // 11: 2->3, 12: 3->4 (outgoing), 13: 4->1 (incoming).
    private static LogicalPartition partition() {
        LogicalPartition p = LODNetworkFactory.createLogicalPartition("net", 1);
        for (long n = 1; n <= 3; n++)
            p.addNode(LODNetworkFactory.createLogicalNetNode(n, 0, true, NO_DATA), 1);
        // Node 4 is added under partition id 2, which makes it an external node of partition 1;
        // links 12 and 13 then become boundary links rather than internal ones.
        p.addNode(LODNetworkFactory.createLogicalNetNode(4, 0, true, NO_DATA), 2);
        link(p, 10, 1, 2, false, true);
        link(p, 11, 2, 3, false, true);
        link(p, 12, 3, 4, false, true);
        link(p, 13, 4, 1, false, true);
        return p;
    }

    /**
     * Also checks that the total node count is the sum of the internal and external counts.
     */
    private static void assertCounts(LogicalPartition p, int internalNodes, int externalNodes, int internalLinks,
                                     int boundaryLinks, int incoming, int outgoing) {
        assertEquals(internalNodes, p.getNumberOfInternalNodes());
        assertEquals(externalNodes, p.getNumberOfExternalNodes());
        assertEquals(internalNodes + externalNodes, p.getNumberOfNodes());
        assertEquals(internalLinks, p.getNumberOfInternalLinks());
        assertEquals(boundaryLinks, p.getNumberOfBoundaryLinks());
        assertEquals(incoming, p.getNumberOfIncomingLinks());
        assertEquals(outgoing, p.getNumberOfOutgoingLinks());
    }

    @Test
    public void partitionCountsAndIds() {
        LogicalPartition p = partition();
        // Worked from the layout: internal nodes 1 to 3, external node 4, internal links 10 and
        // 11, boundary links 12 and 13, with 13 incoming and 12 outgoing.
        assertCounts(p, 3, 1, 2, 2, 1, 1);
        assertArrayEquals(new long[] {1, 2, 3}, p.getInternalNodeIds());
        assertArrayEquals(new long[] {4}, p.getExternalNodeIds());
        // Node 2 is the only internal node with no link to external node 4, since 3 leads to it
        // and 1 is reached from it.
        assertArrayEquals(new long[] {2}, p.getInternalNonBoundaryNodeIds());
        assertEquals(2, p.getNodePartitionId(4));
        // An unknown node id gives -1 rather than an exception, and an unknown link id below gives
        // null.
        assertEquals(-1, p.getNodePartitionId(99));
        // Boundary link 12 reports both partitions it joins, 1 and 2.
        assertArrayEquals(new int[] {1, 2}, p.getLinkPartitionIds(12));
        assertNull(p.getLinkPartitionIds(99));
        assertNull(p.getLink(Long.MIN_VALUE));   // "no previous link" in the searches

        p.removeNode(4);                         // takes its links along
        // With node 4 and its links 12 and 13 gone, only internal links 10 and 11 remain and all
        // boundary counts drop to zero.
        assertCounts(p, 3, 0, 2, 0, 0, 0);
        // Node 3 no longer offers link 12, so the removal also detaches the links from the nodes
        // that stay.
        assertEquals(0, p.getNode(3).getOutLinks(false).length);
    }

    @Test
    public void updateAppliesToCloneOnly() throws CloneNotSupportedException {
        LogicalPartition p = partition();
        // A null update leaves every count unchanged.
        p.update(null);
        assertCounts(p, 3, 1, 2, 2, 1, 1);

        // A temporary node -1 splitting link 10, as NetworkExplorer adds a point on a link, and a
        // new cost for node 2.
        NetworkUpdate nu = new NetworkUpdate();
        nu.updateNode(LODNetworkFactory.createLogicalNode(-1, 0, true, NO_DATA), 1, 1);
        // Links -2 and -3 join the temporary node to nodes 1 and 2 at half cost each, replacing
        // link 10, which is deleted next.
        nu.updateLink(LODNetworkFactory.createLogicalLink(-2, -1, 1, 0.5, true, true, NO_DATA), 1);
        nu.updateLink(LODNetworkFactory.createLogicalLink(-3, -1, 2, 0.5, true, true, NO_DATA), 1);
        nu.deleteLink(10, 1);
        nu.updateNode(LODNetworkFactory.createLogicalNode(2, 7, true, NO_DATA), 1, 1);
        // Only partition 1 was touched, so partition 2 has no update, and node 3, never passed to
        // the update, has no partition id in it.
        assertNull(nu.getPartitionUpdate(2));
        assertEquals(-1, nu.getNodePartitionId(3));

        // The update goes to a clone so the checks further down can show the original partition
        // keeps its own nodes, links and costs.
        LogicalPartition copy = (LogicalPartition) p.clone();
        copy.update(nu.getPartitionUpdate(1));
        // Worked: internal nodes 1, 2, 3 and -1 give 4; internal links 11, -2 and -3 give 3 after
        // 10 is deleted; boundary links 12 and 13 stay.
        assertCounts(copy, 4, 1, 3, 2, 1, 1);
        assertNull(copy.getLink(10));
        LogicalNetNode node2 = copy.getNode(2);
        // The updated node 2 carries the new cost 7 from the update.
        assertEquals(7, node2.getCost(), 0);
        // The replacement node 2 offers -3 and 11 but not deleted link 10.
        assertArrayEquals(new long[] {-3, 11}, ids(node2.getIncidentLinks(false)));
        assertSame(node2, copy.getLink(11).getStartNode());   // kept links joined to the new node
        // Node 1 is now entered from the temporary node by -2 and from node 4 by 13.
        assertArrayEquals(new long[] {-2, 13}, ids(copy.getNode(1).getInLinks(false)));

        // The original partition still has its first counts, no node -1, cost 0 on node 2 and link
        // 10 in place.
        assertCounts(p, 3, 1, 2, 2, 1, 1);
        assertNull(p.getNode(-1));
        assertEquals(0, p.getNode(2).getCost(), 0);
        assertArrayEquals(new long[] {10, 11}, ids(p.getNode(2).getIncidentLinks(false)));
        // In the original, link 10 still starts at the original's own node 1.
        assertSame(p.getNode(1), p.getLink(10).getStartNode());
    }

    @Test
    public void netNodeLinksCountBidirectedBothWays() {
        LogicalBasicNetwork net = LODNetworkFactory.createLogicalBasicNetwork("net");
        for (long n = 1; n <= 3; n++)
            net.addNode(LODNetworkFactory.createLogicalNetNode(n, 0, true, NO_DATA));
        // Link 11 runs from 3 to 1 but is two-way, and link 12 from 2 to 1 is inactive.
        link(net, 10, 1, 2, false, true);
        link(net, 11, 3, 1, true, true);
        link(net, 12, 2, 1, false, false);
        LogicalNetNode node = net.getNode(1);
        // Two-way link 11 counts as an outgoing link of node 1 even though node 1 is its end node.
        assertArrayEquals(new long[] {10, 11}, ids(node.getOutLinks(false)));
        assertArrayEquals(new long[] {11, 12}, ids(node.getInLinks(false)));
        // Passing true leaves out inactive link 12, so only 11 remains.
        assertArrayEquals(new long[] {11}, ids(node.getInLinks(true)));
        // Every link at node 1 is incident, whichever way it runs and whether or not it is active.
        assertArrayEquals(new long[] {10, 11, 12}, ids(node.getIncidentLinks(false)));
        // At node 3, two-way link 11 counts as incoming at its own start node.
        assertArrayEquals(new long[] {11}, ids(net.getNode(3).getInLinks(false)));
    }

    @Test
    public void pathsJoinAtSharedNode() {
        // The first path costs 5 and ends at node 3, where the second, costing 2, starts.
        LogicalPath first = LODNetworkFactory.createLogicalPath(new long[] {10, 11}, new long[] {1, 2, 3}, 5, NO_DATA);
        LogicalPath second = LODNetworkFactory.createLogicalPath(new long[] {12}, new long[] {3, 4}, 2, NO_DATA);
        // Both joining orders are checked: appending second to a copy of first, and prepending
        // first to second; the expected cost 8 is 5 plus 2 plus 1 for junction node 3.
        for (LogicalPath joined : new LogicalPath[] {
                ((LogicalPath) ((LogicalPathImpl) first).clone()).append(second, 1), second.prepend(first, 1)}) {
            assertArrayEquals(new long[] {10, 11, 12}, joined.getLinkIds());
            assertArrayEquals(new long[] {1, 2, 3, 4}, joined.getNodeIds());
            assertEquals(8, joined.getCost(), 0);   // junction node 3 charged once
        }
        // Joining in the wrong order gives null because second ends at node 4 and first starts at
        // node 1, so they share no junction.
        assertNull(first.prepend(second, 1));
        assertNull(second.append(first, 1));

        LogicalPath path = first.append(second, 1);
        // Going from link index 0 at 0.0 to link index 2 at 1.0 covers all three links and is the
        // full path; starting half-way along, or stopping at index 1, is not.
        assertTrue(LODNetworkFactory.createLogicalSubPath(path, 0, 0.0, 2, 1.0, 8, NO_DATA).isFullPath());
        assertFalse(LODNetworkFactory.createLogicalSubPath(path, 0, 0.5, 2, 1.0, 7, NO_DATA).isFullPath());
        assertFalse(LODNetworkFactory.createLogicalSubPath(path, 0, 0.0, 1, 1.0, 5, NO_DATA).isFullPath());
    }
}
