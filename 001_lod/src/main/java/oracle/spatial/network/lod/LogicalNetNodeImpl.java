/*
 * Node of an in-memory network. It keeps the links attached to it (by link id, in the order they
 * were attached); the network attaches and detaches them.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class LogicalNetNodeImpl extends LogicalNodeImpl implements LogicalNetNode, Cloneable
{
	private Map<Long,LogicalNetLink> links = new LinkedHashMap<Long,LogicalNetLink>();

	LogicalNetNodeImpl(long id, double cost, boolean isActive, LODUserDataIO userDataIO)
	{
		super(id, cost, isActive, userDataIO);
	}

	LogicalNetNodeImpl(long id, double cost, boolean isActive, Map<String,Object> userData)
	{
		super(id, cost, isActive, userData);
	}

	void addLink(LogicalNetLink link)
	{
		links.put(link.getId(), link);
	}

	void removeLink(long linkId)
	{
		links.remove(linkId);
	}

	// A copy of the node of the same class, attached to no link.
	LogicalNetNodeImpl copy()
	{
		try
		{
			LogicalNetNodeImpl node = (LogicalNetNodeImpl) super.clone();
			node.links = new LinkedHashMap<Long,LogicalNetLink>();
			return node;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	// direction: 0 incident, 1 out, 2 in; a bidirected link goes both ways.
	private LogicalNetLink[] getLinks(int direction, boolean activeOnly)
	{
		ArrayList<LogicalNetLink> result = new ArrayList<LogicalNetLink>();
		for (LogicalNetLink link : links.values())
		{
			boolean out = link.getStartNodeId() == getId() || (link.isBidirected() && link.getEndNodeId() == getId());
			boolean in = link.getEndNodeId() == getId() || (link.isBidirected() && link.getStartNodeId() == getId());
			if ((!activeOnly || link.isActive()) && (direction == 0 || (direction == 1 ? out : in)))
				result.add(link);
		}
		return result.toArray(new LogicalNetLink[result.size()]);
	}

	public LogicalNetLink[] getOutLinks(boolean activeOnly)
	{
		return getLinks(1, activeOnly);
	}

	public LogicalNetLink[] getInLinks(boolean activeOnly)
	{
		return getLinks(2, activeOnly);
	}

	public LogicalNetLink[] getIncidentLinks(boolean activeOnly)
	{
		return getLinks(0, activeOnly);
	}

	public LogicalNode toStandAloneNode()
	{
		if (this instanceof SpatialNetNode)
			return LODNetworkFactory.createSpatialNode(getId(), getCost(), isActive(), ((SpatialNetNode) this).getGeometry(), getUserData());
		return LODNetworkFactory.createLogicalNode(getId(), getCost(), isActive(), getUserData());
	}
}
