/*
 * One partition of a network: its internal nodes, the external nodes its boundary links reach in
 * other partitions, and the links touching its internal nodes. Partition 0 is the whole network.
 */
package oracle.spatial.network.lod;

public interface LogicalPartition extends LogicalBasicNetwork
{
	public int getPartitionId();

	/**
	 * Adds or replaces a node owned by the given partition; a node owned by another partition is
	 * external to this one.
	 */
	public void addNode(LogicalNetNode node, int nodePartitionId);

	/** Removes the node and every link attached to it; an absent id does nothing. */
	public void removeNode(long nodeId);

	public void removeLink(long linkId);

	/** The partition owning the node, or -1 when the node is not held here. */
	public int getNodePartitionId(long nodeId);

	/** The partitions of the start and end nodes, or null when the link is not held here. */
	public int[] getLinkPartitionIds(long linkId);

	public long[] getInternalNodeIds();

	public long[] getExternalNodeIds();

	/** Internal nodes with no link to an external node. */
	public long[] getInternalNonBoundaryNodeIds();

	public int getNumberOfInternalNodes();

	public int getNumberOfExternalNodes();

	/** Links with both ends internal. */
	public int getNumberOfInternalLinks();

	/** Links with an external end. */
	public int getNumberOfBoundaryLinks();

	/** Boundary links ending at an internal node. */
	public int getNumberOfIncomingLinks();

	/** Boundary links starting at an internal node. */
	public int getNumberOfOutgoingLinks();

	public boolean isUserDataLoaded();

	public void setIsUserDataLoaded(boolean isUserDataLoaded);

	/** Applies the changes of the update; null does nothing. */
	public void update(PartitionUpdate update);

	/** A deep copy, so that changes to it leave this partition alone. */
	public Object clone() throws CloneNotSupportedException;
}
