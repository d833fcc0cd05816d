/*
 * Changes to a network at one level: nodes and links added or replaced, kept per partition they
 * touch, and node and link ids deleted from the whole network or from one partition.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class NetworkUpdate
{
	private Map<Integer,PartitionUpdate> partitionUpdates = new HashMap<Integer,PartitionUpdate>();
	private Map<Long,LogicalNode> nodes = new HashMap<Long,LogicalNode>();
	private Map<Long,Integer> nodePartitionIds = new HashMap<Long,Integer>();
	private Map<Long,LogicalLink> links = new HashMap<Long,LogicalLink>();
	private Set<Long> deletedNodeIds = new LinkedHashSet<Long>();
	private Set<Long> deletedLinkIds = new LinkedHashSet<Long>();

	private PartitionUpdate partitionUpdate(int partitionId)
	{
		PartitionUpdate update = partitionUpdates.get(partitionId);
		if (update == null)
			partitionUpdates.put(partitionId, update = new PartitionUpdate());
		return update;
	}

	/**
	 * Adds or replaces the node in the given partition; nodePartitionId is the partition owning it.
	 */
	public void updateNode(LogicalNode node, int partitionId, int nodePartitionId)
	{
		partitionUpdate(partitionId).updateNode(node, nodePartitionId);
		nodes.put(node.getId(), node);
		nodePartitionIds.put(node.getId(), nodePartitionId);
	}

	public void updateLink(LogicalLink link, int partitionId)
	{
		partitionUpdate(partitionId).updateLink(link);
		links.put(link.getId(), link);
	}

	public void deleteNode(long nodeId)
	{
		deletedNodeIds.add(nodeId);
	}

	public void deleteLink(long linkId)
	{
		deletedLinkIds.add(linkId);
	}

	/** Deletes the link from the given partition only. */
	public void deleteLink(long linkId, int partitionId)
	{
		partitionUpdate(partitionId).deleteLink(linkId);
	}

	public Set<Long> getDeletedNodeIds()
	{
		return deletedNodeIds;
	}

	public Set<Long> getDeletedLinkIds()
	{
		return deletedLinkIds;
	}

	/** Null when the partition has no changes. */
	public PartitionUpdate getPartitionUpdate(int partitionId)
	{
		return partitionUpdates.get(partitionId);
	}

	public LogicalNode getNode(long nodeId)
	{
		return nodes.get(nodeId);
	}

	public LogicalLink getLink(long linkId)
	{
		return links.get(linkId);
	}

	/** The partition owning an added node, or -1. */
	public int getNodePartitionId(long nodeId)
	{
		Integer id = nodePartitionIds.get(nodeId);
		return id == null ? -1 : id;
	}
}
