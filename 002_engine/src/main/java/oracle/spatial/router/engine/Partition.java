/*
 * Reads one partition of the network from a stream and indexes its nodes and edges by ID.
 * readPartition reads all nodes first, then the non-boundary, outgoing boundary and incoming
 * boundary edges. It then links the objects: non-boundary edges get their Node references, and
 * each node's in and out edge ID arrays are turned into Edge references.
 * prepareForGarbageCollection clears those node-to-edge links, and PartitionCache calls it on
 * eviction.
 */
package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class Partition {

    private int id;
    private LongHashMap  nodeMap;
    private LongHashMap  edgeMap;

    private Partition() {
    }

    /**
     * Partitions are equal when their IDs match, and hashCode returns the ID itself to stay
     * consistent with that.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Partition)) {
            return false;
        }
        return ((Partition) obj).id == id;
    }

    public int hashCode() {
        return id;
    }

    public static Partition readPartition(DataInputStream dis,
                            boolean hasTurnRestrictions) throws IOException {
        Partition partition = new Partition();
        Node node; // scratch
        NonBoundaryEdge nbe; // scratch
        IncomingBoundaryEdge ibe; // scratch
        OutgoingBoundaryEdge obe; // scratch
        int numNodes = 0;
        int numNonBoundaryEdges = 0;
        int numIncomingBoundaryEdges = 0;
        int numOutgoingBoundaryEdges = 0;
        int i;

        partition.id = dis.readInt();

        numNodes = dis.readInt();
        // Sized at twice the node count with load factor 0.5; for example, 3 nodes give ceil(3 /
        // 0.5) = 6.
        partition.nodeMap =
                new LongHashMap((int) Math.ceil(numNodes / 0.5), (float) 0.5);
        for (i = 1; i <= numNodes; i++) {
            node = Node.readNode(dis);
            partition.nodeMap.put(node.id, node);
        }

        numNonBoundaryEdges = dis.readInt();
        // All three edge counts come before any edge, in this order; the edge sections below
        // follow that same order.
        numOutgoingBoundaryEdges = dis.readInt();
        numIncomingBoundaryEdges = dis.readInt();
        partition.edgeMap =
                new LongHashMap((int) Math.ceil((numNonBoundaryEdges +
                                                 numOutgoingBoundaryEdges +
                                                 numIncomingBoundaryEdges) /
                                                0.5), (float) 0.5);
        for (i = 1; i <= numNonBoundaryEdges; i++) {
            nbe = NonBoundaryEdge.readNonBoundaryEdge(dis, hasTurnRestrictions);
            partition.edgeMap.put(nbe.id, nbe);
        }
        // Must run here, before any boundary edge is added, because the called method casts every
        // value in edgeMap to NonBoundaryEdge.
        partition.fillNonBoundaryEdgesWithNodeReferences();

        for (i = 1; i <= numOutgoingBoundaryEdges; i++) {
            // Unlike the other two edge readers, this one takes no turn-restriction flag.
            obe = OutgoingBoundaryEdge.readOutgoingBoundaryEdge(dis);
            partition.edgeMap.put(obe.id, obe);
        }

        for (i = 1; i <= numIncomingBoundaryEdges; i++) {
            ibe = IncomingBoundaryEdge.readIncomingBoundaryEdge(dis, hasTurnRestrictions);
            partition.edgeMap.put(ibe.id, ibe);
        }

        // Runs last because a node's edge-ID arrays may name edges of all three kinds.
        partition.fillNodesWithEdgeReferences();

        return partition;
    }

    /**
     * Slot j of each ref array gets the edge for ID j of the matching ID array, so Node.readNode
     * must size the ref arrays at least as long as the ID arrays. The method throws on the first
     * ID that has no edge in this partition.
     */
    private void fillNodesWithEdgeReferences() {
        Iterator nodeIter = nodeMap.valuesIterator();
        Node n;
        Edge e = null;
        while (nodeIter.hasNext()) {
            n = (Node) nodeIter.next();

            //fill outgoing edges
            for (int j = 0; j < n.outEdgeIDArray.length; j++) {
                long outEdgeId = n.outEdgeIDArray[j];
                e = getEdge(outEdgeId);
                if (e == null) {
                    throw new RoutingEngineException("[REE-0124: Could not find outedge "+outEdgeId+" in Partition " + id + " for node " + n.id + "]");
                }
                n.outEdgeRefArray[j] = e;
            }

            //fill in-edges
            for (int j = 0; j < n.inEdgeIDArray.length; j++) {
                long inEdgeId = n.inEdgeIDArray[j];
                e = getEdge(inEdgeId);
                if (e == null) {
                    throw new RoutingEngineException("[REE-0125: Could not find inedge "+inEdgeId+" in Partition " + id + " for node " + n.id + "]");
                }
                n.inEdgeRefArray[j] = e;
            }

        }
    }

    /**
     * Every edge in edgeMap must have both its start and end node in this partition; the first
     * missing node throws, naming the edge.
     */
    private void fillNonBoundaryEdgesWithNodeReferences() {
        Iterator iterator = edgeMap.valuesIterator();
        NonBoundaryEdge e;
        while (iterator.hasNext()) {
            e = (NonBoundaryEdge) iterator.next();
            e.startNodeRef = getNode(e.startNodeID);
            if (e.startNodeRef == null) {
                throw new RoutingEngineException("[REE-0126: Node reference for start  node "+e.startNodeID+" of edge "+e.id+" is missing in partition " + id + "]");
            }
            e.endNodeRef = getNode(e.endNodeID);
            if (e.endNodeRef == null) {
                throw new RoutingEngineException("[REE-0127: Node reference for end  node "+e.endNodeID+" of edge "+e.id+" is missing in partition " + id + "]");
            }

        }

    }

    public int getID() {
        return id;
    }

    public Node getNode(long nodeID) {
        return (Node) nodeMap.get(nodeID);
    }

    public Edge getEdge(long edgeID) {
        return (Edge) edgeMap.get(edgeID);
    }

    public int getNumNodes() {
        return nodeMap.size();
    }

    public int getNumEdges() {
        return edgeMap.size();
    }

    /**
     * Callers get a read-only view of the node IDs.
     */
    public Set getUnmodifiableNodeIDSet() {
        return Collections.unmodifiableSet(nodeMap.keySet());
    }

    /**
     * Nulls every Edge slot in each node's in and out arrays and leaves the ID arrays intact, so
     * nodes no longer reach their edges afterwards.
     */
    void prepareForGarbageCollection() {
        Iterator nodeIterator = nodeMap.valuesIterator();
        Node node;
        while (nodeIterator.hasNext()) {
            node = (Node) nodeIterator.next();
            for (int i = 0; i < node.outEdgeRefArray.length; i++) {
                node.outEdgeRefArray[i] = null;
            }
            for (int i = 0; i < node.inEdgeRefArray.length; i++) {
                node.inEdgeRefArray[i] = null;
            }
        }

    }

    /**
     * The same unlinking also runs when the collector finalizes the partition.
     */
    protected void finalize() throws Throwable {
        prepareForGarbageCollection();
    }

}
