/*
 * Changes for one partition: nodes (with the partition owning each) and links to add or replace,
 * and links to delete. LogicalPartition.update applies them.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PartitionUpdate
{
	private Map<Long,LogicalNode> nodes = new LinkedHashMap<Long,LogicalNode>();
	private Map<Long,Integer> nodePartitionIds = new HashMap<Long,Integer>();
	private Map<Long,LogicalLink> links = new LinkedHashMap<Long,LogicalLink>();
	private Set<Long> deletedLinkIds = new LinkedHashSet<Long>();

	void updateNode(LogicalNode node, int nodePartitionId)
	{
		nodes.put(node.getId(), node);
		nodePartitionIds.put(node.getId(), nodePartitionId);
	}

	void updateLink(LogicalLink link)
	{
		links.put(link.getId(), link);
	}

	void deleteLink(long linkId)
	{
		deletedLinkIds.add(linkId);
	}

	public Map<Long,LogicalNode> getNodes()
	{
		return nodes;
	}

	public int getNodePartitionId(long nodeId)
	{
		return nodePartitionIds.get(nodeId);
	}

	public Map<Long,LogicalLink> getLinks()
	{
		return links;
	}

	public Set<Long> getDeletedLinkIds()
	{
		return deletedLinkIds;
	}
}
