/*
 * A node of a partition: the IDs of its outgoing and incoming edges as read from the stream, and
 * slots of the same length that Partition fills with the matching Edge objects.
 */
package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;

public class Node {

    long id;
    long[] outEdgeIDArray;
    long[] inEdgeIDArray;
    Edge[] outEdgeRefArray;
    Edge[] inEdgeRefArray;

    private Node() {
    }

    /**
     * Stream order: the node ID, then a count and that many outgoing edge IDs, then a count and
     * that many incoming edge IDs.
     */
    static Node readNode(DataInputStream dis) throws IOException {
        Node node = new Node();
        node.id = ReadLong.getID(dis);
        node.outEdgeIDArray = readIDs(dis);
        node.inEdgeIDArray = readIDs(dis);
        node.outEdgeRefArray = new Edge[node.outEdgeIDArray.length];
        node.inEdgeRefArray = new Edge[node.inEdgeIDArray.length];
        return node;
    }

    private static long[] readIDs(DataInputStream dis) throws IOException {
        long[] ids = new long[dis.readInt()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ReadLong.getID(dis);
        }
        return ids;
    }
}
