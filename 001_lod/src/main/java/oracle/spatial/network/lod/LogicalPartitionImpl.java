/*
 * In-memory partition: a network that also records the partition owning each node. Nodes owned by
 * this partition are internal, the others external; a link with an external end is a boundary
 * link. Counts are always taken from the contents.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class LogicalPartitionImpl extends LogicalBasicNetworkImpl implements LogicalPartition, Cloneable
{
	private int partitionId;
	/**
	 * Holds the owning partition of each held node, kept in step with the node map by addNode and
	 * removeNode; its keys drive the node id listings below.
	 */
	private Map<Long,Integer> nodePartitionIds = new LinkedHashMap<Long,Integer>();
	private boolean userDataLoaded;

	LogicalPartitionImpl(String name, int partitionId)
	{
		super(name);
		this.partitionId = partitionId;
	}

	// The four numbers are sizes or positions the callers know of; the partition does not need them.
	LogicalPartitionImpl(String name, int partitionId, int level, int row, int column, int number)
	{
		this(name, partitionId);
	}

	public int getPartitionId()
	{
		return partitionId;
	}

	/**
	 * Overrides the base form so that a node added without a partition id counts as internal to
	 * this partition.
	 */
	public void addNode(LogicalNetNode node)
	{
		addNode(node, partitionId);
	}

	public void addNode(LogicalNetNode node, int nodePartitionId)
	{
		// The base call comes first, so a replaced node's links are joined to the new node object;
		// the owner is then overwritten, so re-adding a node can move it between internal and
		// external.
		super.addNode(node);
		nodePartitionIds.put(node.getId(), nodePartitionId);
	}

	public void removeNode(long nodeId)
	{
		// The base call drops the node's links before the ownership entry goes.
		super.removeNode(nodeId);
		nodePartitionIds.remove(nodeId);
	}

	public int getNodePartitionId(long nodeId)
	{
		Integer id = nodePartitionIds.get(nodeId);
		return id == null ? -1 : id;
	}

	public int[] getLinkPartitionIds(long linkId)
	{
		LogicalNetLink link = getLink(linkId);
		if (link == null)
			return null;
		// For example, a link from a node owned by partition 3 to a node not held here gives [3,
		// -1].
		return new int[] {getNodePartitionId(link.getStartNodeId()), getNodePartitionId(link.getEndNodeId())};
	}

	private boolean isInternal(long nodeId)
	{
		return getNodePartitionId(nodeId) == partitionId;
	}

	// kind: 0 internal, 1 external, 2 internal with no link to an external node
	private long[] nodeIds(int kind)
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		for (long id : nodePartitionIds.keySet())
		{
			// Kinds 0 and 2 keep internal nodes and kind 1 keeps the rest. Kind 2 then drops a
			// node if any attached link, active or not, has an end that is not internal. For
			// example, internal node 5 linked to internal 6 and to external 9 is dropped.
			boolean select = isInternal(id) == (kind != 1);
			if (select && kind == 2)
				for (LogicalNetLink link : getNode(id).getIncidentLinks(false))
					select &= isInternal(link.getStartNodeId()) && isInternal(link.getEndNodeId());
			if (select)
				ids.add(id);
		}
		return AnalysisUtility.arrayListToArray(ids);
	}

	public long[] getInternalNodeIds()
	{
		return nodeIds(0);
	}

	public long[] getExternalNodeIds()
	{
		return nodeIds(1);
	}

	public long[] getInternalNonBoundaryNodeIds()
	{
		return nodeIds(2);
	}

	public int getNumberOfInternalNodes()
	{
		return getInternalNodeIds().length;
	}

	public int getNumberOfExternalNodes()
	{
		return getExternalNodeIds().length;
	}

	// kind: 0 internal, 1 boundary, 2 incoming, 3 outgoing
	private int countLinks(int kind)
	{
		int count = 0;
		for (LogicalNetLink link : links.values())
		{
			boolean start = isInternal(link.getStartNodeId()), end = isInternal(link.getEndNodeId());
			// Only the stored start and end are looked at, not the direction flag. A link with
			// both ends external counts as boundary but as neither incoming nor outgoing.
			if (kind == 0 ? start && end : kind == 1 ? !(start && end) : kind == 2 ? end && !start : start && !end)
				count++;
		}
		return count;
	}

	public int getNumberOfInternalLinks()
	{
		return countLinks(0);
	}

	public int getNumberOfBoundaryLinks()
	{
		return countLinks(1);
	}

	public int getNumberOfIncomingLinks()
	{
		return countLinks(2);
	}

	public int getNumberOfOutgoingLinks()
	{
		return countLinks(3);
	}

	public boolean isUserDataLoaded()
	{
		return userDataLoaded;
	}

	public void setIsUserDataLoaded(boolean isUserDataLoaded)
	{
		userDataLoaded = isUserDataLoaded;
	}

	public void update(PartitionUpdate update)
	{
		if (update == null)
			return;
		// Deletions run first, so a link that is both deleted and listed among the new links ends
		// up present.
		for (long linkId : update.getDeletedLinkIds())
			removeLink(linkId);
		// Nodes go in before links, so that new links can find their new end nodes.
		for (LogicalNode node : update.getNodes().values())
			addNode(LODNetworkFactory.createLogicalNetNode(node.getId(), node.getCost(), node.isActive(), node.getUserData()),
				update.getNodePartitionId(node.getId()));
		// A link is left out when an end node is not held here.
		for (LogicalLink link : update.getLinks().values())
		{
			// The old link with this id is removed even when the new one is left out, so a changed
			// link whose end node is not held here disappears.
			removeLink(link.getId());
			LogicalNetLink netLink = link.toLogicalNetLink(this);
			if (netLink != null)
				addLink(netLink);
		}
	}

	public Object clone() throws CloneNotSupportedException
	{
		// The base clone shares the maps, so fresh ones are put in before anything is added to the
		// copy.
		LogicalPartitionImpl copy = (LogicalPartitionImpl) super.clone();
		copy.nodes = new LinkedHashMap<Long,LogicalNetNode>();
		copy.links = new LinkedHashMap<Long,LogicalNetLink>();
		copy.nodePartitionIds = new LinkedHashMap<Long,Integer>();
		// Nodes are copied without links first; each link copy is then joined to the copied end
		// nodes and attached to them through addLink.
		for (LogicalNetNode node : nodes.values())
			copy.addNode(((LogicalNetNodeImpl) node).copy(), getNodePartitionId(node.getId()));
		for (LogicalNetLink link : links.values())
			copy.addLink(((LogicalNetLinkImpl) link).copy(copy.getNode(link.getStartNodeId()), copy.getNode(link.getEndNodeId())));
		return copy;
	}
}
