/*
 * Reads and holds the start-partition copy of an edge whose end node lies in another partition,
 * keeping that partition's ID with the fields it shares with Edge. The stream holds no turn
 * restrictions for it.
 */
package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;

public class OutgoingBoundaryEdge extends Edge {

    //partition containing the end node
    int endNodePartitionID;

    private OutgoingBoundaryEdge() {
    }

    public static OutgoingBoundaryEdge readOutgoingBoundaryEdge(DataInputStream dis) throws IOException {
        OutgoingBoundaryEdge obe = new OutgoingBoundaryEdge();
        obe.id = ReadLong.getID(dis);
        obe.startNodeID = ReadLong.getID(dis);
        obe.endNodeID = ReadLong.getID(dis);
        obe.endNodePartitionID = dis.readInt();
        obe.length = dis.readFloat();
        obe.speedLimit = dis.readShort();
        obe.level = dis.readShort();
        obe.turnRestrictions = new long[0];
        return obe;
    }
}
