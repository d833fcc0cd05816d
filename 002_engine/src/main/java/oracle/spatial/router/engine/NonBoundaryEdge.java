/*
 * Reads an edge whose two end nodes both lie in the same partition and keeps direct Node
 * references to them. readNonBoundaryEdge fills only the node IDs; the references stay null until
 * Partition resolves them after all of its nodes are read. Equality and hashing use the edge ID
 * only.
 */
package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;

public class NonBoundaryEdge extends Edge {

    //Nodes at each end of the edge
    Node startNodeRef;
    Node endNodeRef;

    //makes it invisible to callers
    private NonBoundaryEdge() {
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof NonBoundaryEdge)) {
            return false;
        }
        return ((NonBoundaryEdge) obj).id == id;
    }

    public int hashCode() {
        return new Long(id).hashCode();
    }

    public static NonBoundaryEdge
    readNonBoundaryEdge(
            DataInputStream dis,
            boolean hasTurnRestrictions) throws IOException {
        NonBoundaryEdge nbe = new NonBoundaryEdge();
        int len = 0;

        // Same stream layout as IncomingBoundaryEdge, except that no start-partition int sits
        // between the node IDs and the length.
        nbe.id = ReadLong.getID(dis);
        nbe.startNodeID = ReadLong.getID(dis);
        nbe.endNodeID = ReadLong.getID(dis);
        nbe.length = dis.readFloat();
        nbe.speedLimit = dis.readShort();
        nbe.level = dis.readShort();
        if (hasTurnRestrictions)
          len = dis.readInt();
        // With the flag false, len stays 0 and the edge gets an empty restriction array.
        nbe.turnRestrictions = new long[len];
        for (int i = 0; i < len; i++) {
            nbe.turnRestrictions[i] = dis.readLong();
        }
        return nbe;
    }

    public Node getStartNodeRef() {
        return startNodeRef;
    }

    public Node getEndNodeRef() {
        return endNodeRef;
    }
}
