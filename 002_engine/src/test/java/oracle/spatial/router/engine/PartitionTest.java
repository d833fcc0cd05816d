/*
 * Tests Partition.readPartition: the stream layout with and without turn restrictions, the linking
 * of nodes and edges, and the rejection of edges and nodes the partition lacks.
 */
package oracle.spatial.router.engine;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PartitionTest {

    private static final long[][] NONE = {};

    @Test
    public void readsPartitionAndLinksNodesToEdges() throws IOException {
        // Both passes build the same network; only whether each edge carries a turn-restriction
        // list differs.
        for (boolean tr : new boolean[] {false, true}) {
            // node 1: out 10 (to node 2) and 20 (to partition 5), in 30 (from partition 4)
            byte[] bytes = PartitionStream.write(7, tr, new long[][] {{1, 2, 10, 20, 30}, {2, 0, 10}},
                    new long[][] {{10, 1, 2}}, new long[][] {{20, 1, 99, 5}}, new long[][] {{30, 77, 1, 4}});
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            Partition p = Partition.readPartition(dis, tr);
            // Nothing is left unread, so the reader took exactly the fields the writer wrote, in
            // either form.
            assertEquals(0, dis.available());

            assertEquals(7, p.getID());
            assertEquals(2, p.getNumNodes());
            // Three edges: the partition counts its two boundary edges along with edge 10.
            assertEquals(3, p.getNumEdges());
            assertEquals(new HashSet(Arrays.asList(1L, 2L)), p.getUnmodifiableNodeIDSet());
            Node n1 = p.getNode(1);
            Node n2 = p.getNode(2);
            NonBoundaryEdge nbe = (NonBoundaryEdge) p.getEdge(10);
            // Out edges keep the order the node row lists them in, boundary edge 20 included.
            assertArrayEquals(new Edge[] {nbe, p.getEdge(20)}, n1.outEdgeRefArray);
            assertTrue(p.getEdge(20) instanceof OutgoingBoundaryEdge);
            assertSame(n1, nbe.getStartNodeRef());
            assertSame(n2, nbe.getEndNodeRef());
            assertSame(nbe, n2.inEdgeRefArray[0]);
            IncomingBoundaryEdge ibe = (IncomingBoundaryEdge) n1.inEdgeRefArray[0];
            assertEquals(4, ibe.getStartNodePartitionID());
            // Edge 30's length, 30 × 1.5 = 45, shows that the incoming edge's fields are read
            // correctly after its start partition ID.
            assertEquals(45f, ibe.length, 0f);
            // Each restriction is the edge ID plus 100, so 110 and 130 when the stream has them,
            // and empty arrays when it does not.
            assertArrayEquals(tr ? new long[] {110} : new long[0], nbe.turnRestrictions);
            assertArrayEquals(tr ? new long[] {130} : new long[0], ibe.turnRestrictions);
        }
    }

    @Test
    public void rejectsReferencesOutsideThePartition() throws IOException {
        long[][] twoNodes = {{1, 0}, {2, 0}};
        // Each stream is valid except for one reference the partition lacks: edge 10 starting at
        // node 3, then ending at node 3, then node 1 listing out edge 11, then node 1 listing in
        // edge 12.
        assertRejected("REE-0126", PartitionStream.write(7, false, twoNodes, new long[][] {{10, 3, 2}}, NONE, NONE));
        assertRejected("REE-0127", PartitionStream.write(7, false, twoNodes, new long[][] {{10, 1, 3}}, NONE, NONE));
        assertRejected("REE-0124", PartitionStream.write(7, false, new long[][] {{1, 1, 11}}, NONE, NONE, NONE));
        assertRejected("REE-0125", PartitionStream.write(7, false, new long[][] {{1, 0, 12}}, NONE, NONE, NONE));
    }

    private static void assertRejected(String code, byte[] bytes) {
        RoutingEngineException e = assertThrows(RoutingEngineException.class, () ->
                Partition.readPartition(new DataInputStream(new ByteArrayInputStream(bytes)), false));
        // The message is also the failure text, so a wrong code shows which one was raised.
        assertTrue(e.getMessage(), e.getMessage().contains(code));
    }
}
