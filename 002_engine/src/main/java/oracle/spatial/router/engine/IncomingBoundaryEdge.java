/*
 * Reads and holds the end-partition copy of an edge whose start node lies in another partition,
 * keeping that partition's ID with the fields it shares with Edge. Equality and hashing use the
 * edge ID only.
 */
package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An IncomingBoundaryEdge is a copy of a boundary edge which ends in the owner partition
 * but which actually starts in a different partition (which 'owns' the edge).
 * IncomingBoundaryEdges are stored in the edge list for a Node in the end partition.
 *
 */
public class IncomingBoundaryEdge extends Edge {

    //partition containing the start node
    int startNodePartitionID;

    private IncomingBoundaryEdge() {
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof IncomingBoundaryEdge)) {
            return false;
        }
        return ((IncomingBoundaryEdge) obj).id == id;
    }

    /**
     * Consistent with equals, since both use only id; Long.hashCode folds the high and low 32 bits
     * of the ID together.
     */
    public int hashCode() {
        return new Long(id).hashCode();
    }

    /**
     * Fields are read in a fixed order that must match the writer, or every later field misaligns:
     * three IDs via ReadLong.getID, the start partition int, length, speed limit, level, then
     * optionally a count and that many longs.
     */
    public static IncomingBoundaryEdge
    readIncomingBoundaryEdge(DataInputStream dis,
                             boolean hasTurnRestrictions) throws IOException {
        IncomingBoundaryEdge ibe = new IncomingBoundaryEdge();
        int len = 0;

        ibe.id = ReadLong.getID(dis);
        ibe.startNodeID = ReadLong.getID(dis);
        ibe.endNodeID = ReadLong.getID(dis);
        ibe.startNodePartitionID = dis.readInt();
        ibe.length = dis.readFloat(); //this is written out as a float
        ibe.speedLimit = dis.readShort();
        ibe.level = dis.readShort();
        if (hasTurnRestrictions)
          len = dis.readInt();
        // With no restrictions in the stream, len stays 0, so turnRestrictions becomes an empty
        // array rather than null.
        ibe.turnRestrictions = new long[len];
        for (int i = 0; i < len; i++) {
            ibe.turnRestrictions[i] = dis.readLong();
        }
        return ibe;
    }

    public final int getStartNodePartitionID() {
        return startNodePartitionID;
    }
}
