/*
 * In-memory network: nodes and links by id, in insertion order. Adding a link attaches it to this
 * network's nodes at its ends; removing a node removes its links too.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class LogicalBasicNetworkImpl implements LogicalBasicNetwork
{
	private String name;
	Map<Long,LogicalNetNode> nodes = new LinkedHashMap<Long,LogicalNetNode>();
	Map<Long,LogicalNetLink> links = new LinkedHashMap<Long,LogicalNetLink>();

	LogicalBasicNetworkImpl(String name)
	{
		this.name = name;
	}

	// The two numbers are sizes or positions the callers know of; the network does not need them.
	LogicalBasicNetworkImpl(String name, int level, int partitionId)
	{
		this(name);
	}

	public String getName()
	{
		return name;
	}

	public int getNumberOfNodes()
	{
		return nodes.size();
	}

	public int getNumberOfLinks()
	{
		return links.size();
	}

	public long[] getNodeIds()
	{
		return AnalysisUtility.arrayListToArray(new ArrayList<Long>(nodes.keySet()));
	}

	public long[] getLinkIds()
	{
		return AnalysisUtility.arrayListToArray(new ArrayList<Long>(links.keySet()));
	}

	public LogicalNetNode getNode(long nodeId)
	{
		return nodes.get(nodeId);
	}

	public LogicalNetLink getLink(long linkId)
	{
		return links.get(linkId);
	}

	public LogicalNetNode[] getNodes()
	{
		return nodes.values().toArray(new LogicalNetNode[nodes.size()]);
	}

	public LogicalNetLink[] getLinks()
	{
		return links.values().toArray(new LogicalNetLink[links.size()]);
	}

	public void addNode(LogicalNetNode node)
	{
		LogicalNetNode old = nodes.put(node.getId(), node);
		// The links of a replaced node are joined again to the new node object.
		if (old != null)
			for (LogicalNetLink link : old.getIncidentLinks(false))
				addLink(((LogicalNetLinkImpl) link).copy(getNode(link.getStartNodeId()), getNode(link.getEndNodeId())));
	}

	public void addLink(LogicalNetLink link)
	{
		removeLink(link.getId());
		links.put(link.getId(), link);
		attach(link.getStartNodeId(), link, true);
		attach(link.getEndNodeId(), link, true);
	}

	// Attaches the link to (or detaches it from) the node with that id, if held here.
	private void attach(long nodeId, LogicalNetLink link, boolean attach)
	{
		LogicalNetNodeImpl node = (LogicalNetNodeImpl) nodes.get(nodeId);
		if (node != null && attach)
			node.addLink(link);
		else if (node != null)
			node.removeLink(link.getId());
	}

	public void removeLink(long linkId)
	{
		LogicalNetLink link = links.remove(linkId);
		if (link != null)
		{
			attach(link.getStartNodeId(), link, false);
			attach(link.getEndNodeId(), link, false);
		}
	}

	public void removeNode(long nodeId)
	{
		LogicalNetNode node = nodes.get(nodeId);
		if (node == null)
			return;
		for (LogicalNetLink link : node.getIncidentLinks(false))
			removeLink(link.getId());
		nodes.remove(nodeId);
	}
}
