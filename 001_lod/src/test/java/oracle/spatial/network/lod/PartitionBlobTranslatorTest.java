/*
 * Tests that the default partition blob format gives back the partition it was written from:
 * internal and external nodes, link ends, level and flags, and the user data only when asked for.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class PartitionBlobTranslatorTest {

    @Test
    public void roundTripsPartitionWithAndWithoutUserData() throws LODNetworkException {
        // Partition 1: nodes 1, 2 inside, node 3 in partition 2; links 10 (1->2) and 11 (2->3).
        LogicalPartition p = LODNetworkFactory.createLogicalPartition("net", 1);
        Map<String, Object> ud = Collections.<String, Object>singletonMap("NAME", "A");
        p.addNode(LODNetworkFactory.createLogicalNetNode(1, 1.5, true, ud), 1);
        p.addNode(LODNetworkFactory.createLogicalNetNode(2, 0, false, ud), 1);
        p.addNode(LODNetworkFactory.createLogicalNetNode(3, 0, true, ud), 2);
        p.addLink(LODNetworkFactory.createLogicalNetLink(10, 2, p.getNode(1), p.getNode(2), 4, true, true, ud));
        p.addLink(LODNetworkFactory.createLogicalNetLink(11, 1, p.getNode(2), p.getNode(3), 6, false, false, ud));
        p.setIsUserDataLoaded(true);
        PartitionBlobTranslator t = LODNetworkManager.getPartitionBlobTranslator("net");

        for (boolean withUserData : new boolean[] {true, false}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertEquals(withUserData, t.partitionToBlob(p, out, withUserData));
            LogicalPartition q = t.blobToPartition("net", 1, new ByteArrayInputStream(out.toByteArray()), true);

            assertEquals(2, q.getNumberOfInternalNodes());
            assertEquals(1, q.getNumberOfExternalNodes());
            assertEquals(1, q.getNumberOfInternalLinks());
            assertEquals(1, q.getNumberOfBoundaryLinks());
            assertEquals(1, q.getNumberOfOutgoingLinks());
            assertEquals(2, q.getNodePartitionId(3));
            assertEquals(1.5, q.getNode(1).getCost(), 0);
            assertFalse(q.getNode(2).isActive());
            LogicalNetLink l = q.getLink(10);
            assertEquals(2, l.getEndNodeId());
            assertEquals(2, l.getLevel());
            assertTrue(l.isBidirected());
            assertFalse(q.getLink(11).isActive());
            assertEquals(withUserData, q.isUserDataLoaded());
            assertEquals(withUserData ? ud : null, q.getLink(11).getUserData());
        }
    }
}
