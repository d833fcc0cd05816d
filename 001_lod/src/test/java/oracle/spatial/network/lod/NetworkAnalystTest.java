/*
 * Tests the NetworkAnalyst jobs on the stand-in's sample network BI_TEST: shortest paths
 * on level 1 and above, nearest (reaching) neighbours, cost searches, traces, reachability and
 * components, with constraints, goals and cost calculators. Expected costs are worked out by hand
 * from the layout at the top of standin.SampleNetwork.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import oracle.jdbc.OracleConnection;
import org.junit.Test;

public class NetworkAnalystTest {

    private static final double E = 1e-9;

    /** An analyst on a fresh BI_TEST after the given SQL, cached under its own name */
    private static NetworkAnalyst analyst(String cacheName, String... sql) throws Exception {
        OracleConnection conn = SampleDb.connect();
        try (Statement s = conn.createStatement()) {
            for (String q : sql)
                s.execute(q);
        }
        conn.commit();
        return LODNetworkManager.getNetworkAnalyst(LODNetworkManager.getNetworkIO(conn, "BI_TEST", "NAT." + cacheName, null));
    }

    private static PointOnNet n(long node) {
        return new PointOnNet(node);
    }

    private static LODNetworkConstraint forbid(long... links) {
        return new LODNetworkConstraint() {
            public boolean isSatisfied(LODAnalysisInfo info) {
                return Arrays.stream(links).noneMatch(l -> l == info.getNextLink().getId());
            }
            public boolean requiresUserData() { return false; }
        };
    }

    // Into 7 on level 1 only from 5 (4): the way down from level 2 starts outside 7's partition.
    private static final LODNetworkConstraint INTO_7_FROM_5 = forbid(113, 117, 127, 128);

    private static final LODNetworkConstraint LEVEL_1_LINKS = new LODNetworkConstraint() {
        public boolean isSatisfied(LODAnalysisInfo info) { return info.getNextLink().getLevel() == 1; }
        public boolean requiresUserData() { return false; }
    };

    private static void assertPath(LogicalSubPath p, double cost, long... links) {
        assertEquals(cost, p.getCost(), E);
        assertArrayEquals(links, p.getReferencePath().getLinkIds());
    }

    private static void assertSubPath(LogicalSubPath p, double cost, double startPercentage, double endPercentage, long... links) {
        assertPath(p, cost, links);
        assertEquals(startPercentage, p.getStartPercentage(), E);
        assertEquals(endPercentage, p.getEndPercentage(), E);
    }

    /**
     * Checks ascending costs and the far node of each path (its end, or for paths that lead into
     * the point its start) with its cost, given as pairs node, cost.
     */
    private static void assertResults(LogicalSubPath[] paths, boolean into, double... nodeCosts) {
        Map<Long, Double> expected = new TreeMap<Long, Double>(), actual = new TreeMap<Long, Double>();
        for (int i = 0; i < nodeCosts.length; i += 2)
            expected.put((long) nodeCosts[i], nodeCosts[i + 1]);
        for (int i = 0; i < paths.length; i++) {
            LogicalPath ref = paths[i].getReferencePath();
            actual.put(into ? ref.getStartNodeId() : ref.getEndNodeId(), paths[i].getCost());
            if (i > 0)
                assertTrue(paths[i - 1].getCost() <= paths[i].getCost());
        }
        assertEquals(expected, actual);
    }

    private static HashSet<Long> set(OrderedLongSet s) {
        HashSet<Long> h = new HashSet<Long>();
        s.iterator().forEachRemaining(h::add);
        return h;
    }

    private static HashSet<Long> set(long... ids) {
        HashSet<Long> h = new HashSet<Long>();
        for (long id : ids)
            h.add(id);
        return h;
    }

    @Test
    public void shortestPathOnLevelOne() throws Exception {
        NetworkAnalyst a = analyst("plain");
        assertSubPath(a.shortestPathDijkstra(n(1), n(16), null), 13, 0, 1, 101, 113, 118, 121, 122, 106);
        assertPath(a.shortestPathDijkstra(n(1), n(16), forbid(118)), 15, 101, 113, 115, 119, 122, 106);
        assertNull(a.shortestPathDijkstra(n(1), n(16), forbid(106, 112)));
        assertPath(a.shortestPathDijkstra(n(6), n(11), null), 3, 118, 121); // 125 (cost 1) is inactive
        // from half-way along 2->6 to half-way along 11->12, asked twice of the same analyst
        for (int i = 0; i < 2; i++)
            assertSubPath(a.shortestPathDijkstra(new PointOnNet(113, 0.5), new PointOnNet(122, 0.5), null), 4.5, 0.5, 0.5,
                    113, 118, 121, 122);
        // a quarter along 6-10 from 6, heading back to 6: three quarters along in the direction of travel
        LogicalSubPath p = a.shortestPathDijkstra(new PointOnNet(118, 0.25), n(7), null);
        assertSubPath(p, 1.5, 0.75, 1, 118, 115);
        assertArrayEquals(new long[] {10, 6, 7}, p.getReferencePath().getNodeIds());
        assertSubPath(a.shortestPathDijkstra(new PointOnNet(118, 0.25), new PointOnNet(118, 0.75), null), 1, 0.25, 0.75, 118);
        try {
            a.shortestPathDijkstra(n(99), n(1), null);
            fail();
        } catch (LODNetworkException expected) {
        }
    }

    @Test
    public void shortestPathOnHigherLevel() throws Exception {
        NetworkAnalyst a = analyst("plain");
        assertPath(a.shortestPathDijkstraMaxLevel(n(1), n(16), null), 21, 101, 102, 103, 104, 105, 106);
        // The first start/end pairing that succeeds is returned, not the cheapest: the nearest ring
        // node from 6 is 8 (3), the nearest into 10 is 14 (1), and 8-12-16-15-14 on the ring costs 13.
        assertPath(a.shortestPathDijkstra(n(6), n(10), 2, null), 17, 115, 116, 105, 106, 112, 111, 128);
        assertSubPath(a.shortestPathDijkstra(new PointOnNet(113, 0.5), n(16), 2, null), 10, 0.5, 1, 113, 115, 116, 105, 106);
        // Without 102 and 110 the ring splits between 1 and 16, so 1 needs its third candidate 8
        // (after 2 and 5), reached by level 1 at 10.
        LODNetworkConstraint split = forbid(102, 110);
        assertPath(a.shortestPathDijkstra(n(1), n(16), 2, 4, split), 16, 101, 113, 115, 116, 105, 106);
        assertNull(a.shortestPathDijkstra(n(1), n(16), 2, 3, split));
        try {
            a.shortestPathDijkstra(n(6), n(11), 2, forbid(115, 118));
            fail();
        } catch (LODNetworkException expected) {
        }
    }

    @Test
    public void costsCountIntermediateNodesAndSkipInactiveOnes() throws Exception {
        NetworkAnalyst a = analyst("node8cost1node10offlink117cost3", "UPDATE BI_TEST_NODE$ SET ACTIVE = 'N' WHERE NODE_ID = 10",
                "UPDATE BI_TEST_NODE$ SET COST = 1 WHERE NODE_ID = 8", "UPDATE BI_TEST_LINK$ SET COST = 3 WHERE LINK_ID = 117");
        assertPath(a.shortestPathDijkstra(n(6), n(11), null), 5, 115, 119);
        assertPath(a.shortestPathDijkstra(n(4), n(12), null), 7, 104, 105);
        assertPath(a.shortestPathDijkstra(n(4), n(8), null), 2, 104);
        // 4 to junction 8, 1 for 8 once, 6 on the ring to 16
        assertPath(a.shortestPathDijkstra(new PointOnNet(113, 0.5), n(16), 2, null), 11, 113, 115, 116, 105, 106);
        // both connections meet at junction 8 (3 up, 2 down), charged once
        LogicalSubPath p = a.shortestPathDijkstraMaxLevel(n(6), n(7), null);
        assertPath(p, 6, 115, 116, 127);
        assertEquals(6, p.getReferencePath().getCost(), E);
    }

    @Test
    public void costCalculators() throws Exception {
        NetworkAnalyst a = analyst("plain");
        a.setLinkCostCalculator(new LinkCostCalculator() {
            public double getLinkCost(LogicalLink link, long fromNodeId) {
                return link.getId() == 118 && fromNodeId == 6 ? 10 : link.getCost();
            }
            public boolean requiresUserData() { return false; }
        });
        assertPath(a.shortestPathDijkstra(n(1), n(16), null), 15, 101, 113, 115, 119, 122, 106);
        assertPath(a.shortestPathDijkstra(n(10), n(6), null), 2, 118);
        a.setNodeCostCalculator(new NodeCostCalculator() {
            public double getNodeCost(LogicalNode node) { return node.getId() == 11 ? 3 : node.getCost(); }
            public boolean requiresUserData() { return false; }
        });
        assertPath(a.shortestPathDijkstra(n(1), n(16), null), 16, 101, 113, 115, 116, 105, 106);
        a.resetCostCalculators();
        assertPath(a.shortestPathDijkstra(n(1), n(16), null), 13, 101, 113, 118, 121, 122, 106);
    }

    @Test
    public void nearestNeighbors() throws Exception {
        NetworkAnalyst a = analyst("plain");
        assertResults(a.nearestNeighbors(n(7), 3, 2, null, null), false, 8, 2, 4, 4, 12, 5);
        LODGoalNode above10 = new LODGoalNode() {
            public boolean isGoal(LogicalNetNode node) { return node.getId() > 10; }
            public boolean requiresUserData() { return false; }
        };
        assertResults(a.nearestNeighbors(n(7), 2, null, above10), false, 11, 4, 12, 5);
        assertResults(a.nearestNeighbors(new PointOnNet(113, 0.5), 2, null, null), false, 6, 1, 7, 2);
        LogicalSubPath[] into4 = a.nearestReachingNeighbors(n(4), 4, null, null);
        assertResults(into4, true, 8, 2, 3, 3, 7, 4, 6, 5);
        assertPath(into4[3], 5, 115, 116, 104);
        assertResults(a.nearestReachingNeighbors(n(4), 3, 2, null, null), true, 8, 2, 3, 3, 12, 6);
        // level 2: connected to 8 (3) on level 1, then on the ring
        assertResults(a.nearestNeighbors(n(6), 3, 2, 2, null, null), false, 8, 3, 4, 5, 12, 7);
        LogicalSubPath[] into10 = a.nearestReachingNeighbors(n(10), 3, 2, 2, null, null);
        assertResults(into10, true, 14, 1, 15, 3, 13, 7);
        assertPath(into10[2], 7, 110, 128);
        // with a goal: junction 8 is not above 10, so only what lies beyond it counts; junction 14 is a result
        assertResults(a.nearestNeighbors(n(6), 3, 2, 2, null, above10), false, 12, 7, 16, 9, 15, 14);
        assertResults(a.nearestReachingNeighbors(n(10), 5, 2, 2, null, above10), true, 14, 1, 15, 3, 13, 7, 16, 8, 12, 10);
        // level 2 with result level 1 and no goal
        assertResults(a.nearestReachingNeighbors(n(7), 3, 2, 1, INTO_7_FROM_5, null), true, 5, 4, 1, 9, 9, 10);
        try {
            a.nearestNeighbors(n(99), 2, null, null);
            fail();
        } catch (LODNetworkException expected) {
        }
    }

    @Test
    public void withinCostAndTraces() throws Exception {
        NetworkAnalyst a = analyst("plain");
        assertResults(a.withinCost(n(7), 5, null, null), false, 8, 2, 4, 4, 11, 4, 10, 5, 12, 5);
        assertResults(a.withinCost(n(7), 5, 2, null, null), false, 8, 2, 4, 4, 12, 5);
        assertResults(a.withinReachingCost(n(4), 5, null, null), true, 8, 2, 3, 3, 7, 4, 6, 5);
        LogicalSubPath[] intoPoint = a.withinReachingCost(new PointOnNet(118, 0.25), 2.5, null, null);
        assertResults(intoPoint, true, 6, 0.5, 10, 1.5, 2, 2.5, 11, 2.5, 14, 2.5);
        for (LogicalSubPath p : intoPoint) // along 118 from 6 a quarter of the way, from 10 three quarters
            assertEquals(p.getReferencePath().getEndNodeId() == 10 ? 0.25 : 0.75, p.getEndPercentage(), E);
        assertResults(a.withinCost(n(6), 8, 2, 2, null, null), false, 8, 3, 4, 5, 12, 7, 3, 8);
        assertNull(a.withinCost(n(6), 2, 2, 2, null, null)); // reaching the ring alone costs 3
        assertResults(a.withinReachingCost(n(10), 3, 2, 2, null, null), true, 14, 1, 15, 3);
        assertResults(a.withinReachingCost(n(7), 9, 2, 1, INTO_7_FROM_5, null), true, 5, 4, 1, 9);
        // traces keep only the paths that no other one passes through
        assertResults(a.traceOut(n(7), 5, null, null), false, 4, 4, 10, 5, 12, 5);
        assertResults(a.traceIn(n(4), 5, null, null), true, 3, 3, 6, 5);
        assertResults(a.traceOut(n(6), 8, 2, 2, null, null), false, 8, 3, 12, 7, 3, 8);
        assertResults(a.traceIn(n(10), 7, 2, 2, null, null), true, 14, 1, 15, 3, 13, 7);
        assertResults(a.traceIn(n(7), 10, 2, 1, INTO_7_FROM_5, null), true, 5, 4, 1, 9, 9, 10);
    }

    @Test
    public void reachabilityAndComponents() throws Exception {
        NetworkAnalyst a = analyst("plain");
        HashSet<Long> all = set(1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        for (int search : new int[] {NetworkAnalyst.BREADTH_FIRST_SEARCH, NetworkAnalyst.DEPTH_FIRST_SEARCH}) {
            // a limit of 2 does not restrict the search to the ring of level 2
            assertEquals(all, set(a.findConnectedNodes(search, 6, 2, null, null)));
            assertEquals(set(2, 3, 5, 7, 8, 9, 10, 11, 12, 14, 15, 16), set(a.findConnectedNodes(search, 6, 2, LEVEL_1_LINKS, null)));
            assertEquals(set(7, 8, 10, 11, 12, 14, 15), set(a.findReachableNodes(search, 6, 2, LEVEL_1_LINKS, null)));
            assertEquals(set(2, 3, 5, 7, 8, 9, 10, 11, 14, 16), set(a.findReachingNodes(search, 6, 2, LEVEL_1_LINKS, null)));
            try {
                a.findReachableNodes(search, 99, 2, null, null);
                fail();
            } catch (LODNetworkException expected) {
            }
        }
        assertTrue(a.isReachable(6, 16, 2, null));
        assertFalse(a.isReachable(6, 16, 2, LEVEL_1_LINKS));
        assertTrue(a.isReachable(16, 6, 2, LEVEL_1_LINKS));
        OrderedLongSet[] components = a.findConnectedComponents(2);
        assertEquals(1, components.length);
        all.add(6L);
        assertEquals(all, set(components[0]));
        // partition 1 in two parts and partition 2 apart: the part found last in 1 stays its own
        components = analyst("threeParts", "DELETE FROM BI_TEST_LINK$ WHERE LINK_ID IN (102, 108, 111, 115, 118, 120, 121, 125)").findConnectedComponents(2);
        assertEquals(set(3, 4, 7, 8, 11, 12, 15, 16), set(components[0]));
        assertEquals(new HashSet<>(Arrays.asList(set(1, 2, 5, 6), set(9, 10, 13, 14))), new HashSet<>(Arrays.asList(set(components[1]), set(components[2]))));
        // node 3 is an external node of partition 1 only over inactive link 102
        assertEquals(1, analyst("link102off", "UPDATE BI_TEST_LINK$ SET ACTIVE = 'N' WHERE LINK_ID = 102").findConnectedComponents(2).length);
    }
}
