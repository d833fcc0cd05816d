/*
 * Writes partition streams in the layout Partition.readPartition reads, for the engine's tests.
 * Edge lengths are the edge ID times 1.5; with turn restrictions every edge but an outgoing boundary
 * edge carries one, its ID plus 100.
 */
package oracle.spatial.router.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PartitionStream {

    /**
     * A node row is {id, number of out edges, out edge IDs..., in edge IDs...}; an edge row is
     * {id, start node, end node}, plus the other partition's ID for boundary edges.
     */
    static byte[] write(int id, boolean hasTurnRestrictions, long[][] nodes, long[][] nonBoundary,
                        long[][] outgoing, long[][] incoming) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeInt(nodes.length);
        for (long[] n : nodes) {
            int numOut = (int) n[1];
            out.writeLong(n[0]);
            out.writeInt(numOut);
            for (int i = 2; i < n.length; i++) {
                if (i == 2 + numOut) {
                    out.writeInt(n.length - i);
                }
                out.writeLong(n[i]);
            }
            if (n.length == 2 + numOut) {
                out.writeInt(0);
            }
        }
        out.writeInt(nonBoundary.length);
        out.writeInt(outgoing.length);
        out.writeInt(incoming.length);
        for (long[] e : nonBoundary) {
            writeEdge(out, e, hasTurnRestrictions);
        }
        for (long[] e : outgoing) {
            writeEdge(out, e, false);
        }
        for (long[] e : incoming) {
            writeEdge(out, e, hasTurnRestrictions);
        }
        return bytes.toByteArray();
    }

    private static void writeEdge(DataOutputStream out, long[] e, boolean hasTurnRestrictions) throws IOException {
        for (int i = 0; i < 3; i++) {
            out.writeLong(e[i]);
        }
        if (e.length > 3) {
            out.writeInt((int) e[3]);
        }
        out.writeFloat(e[0] * 1.5f);
        out.writeShort(50);
        out.writeShort(1);
        if (hasTurnRestrictions) {
            out.writeInt(1);
            out.writeLong(e[0] + 100);
        }
    }
}
