/*
 * Link of an in-memory network, holding the node objects at its ends. Creating it does not attach
 * it to the nodes; adding it to a network does.
 */
package oracle.spatial.network.lod;

import java.util.Map;

class LogicalNetLinkImpl extends LogicalLinkImpl implements LogicalNetLink, Cloneable
{
	private LogicalNetNode startNode;
	private LogicalNetNode endNode;

	LogicalNetLinkImpl(long id, LogicalNetNode startNode, LogicalNetNode endNode, double cost, boolean isBidirected, boolean isActive, LODUserDataIO userDataIO)
	{
		this(id, 1, startNode, endNode, cost, isBidirected, isActive, userDataIO);
	}

	LogicalNetLinkImpl(long id, LogicalNetNode startNode, LogicalNetNode endNode, double cost, boolean isBidirected, boolean isActive, Map<String,Object> userData)
	{
		this(id, 1, startNode, endNode, cost, isBidirected, isActive, userData);
	}

	LogicalNetLinkImpl(long id, int level, LogicalNetNode startNode, LogicalNetNode endNode, double cost, boolean isBidirected, boolean isActive, LODUserDataIO userDataIO)
	{
		super(id, level, startNode.getId(), endNode.getId(), cost, isBidirected, isActive, userDataIO);
		this.startNode = startNode;
		this.endNode = endNode;
	}

	LogicalNetLinkImpl(long id, int level, LogicalNetNode startNode, LogicalNetNode endNode, double cost, boolean isBidirected, boolean isActive, Map<String,Object> userData)
	{
		super(id, level, startNode.getId(), endNode.getId(), cost, isBidirected, isActive, userData);
		this.startNode = startNode;
		this.endNode = endNode;
	}

	// A copy of the link of the same class, joined to the given end nodes.
	LogicalNetLinkImpl copy(LogicalNetNode startNode, LogicalNetNode endNode)
	{
		try
		{
			LogicalNetLinkImpl link = (LogicalNetLinkImpl) super.clone();
			link.startNode = startNode;
			link.endNode = endNode;
			return link;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	public LogicalNetNode getStartNode()
	{
		return startNode;
	}

	public LogicalNetNode getEndNode()
	{
		return endNode;
	}

	public LogicalLink toStandAloneLink()
	{
		return LODNetworkFactory.createLogicalLink(getId(), getLevel(), getStartNodeId(), getEndNodeId(), getCost(), isBidirected(), isActive(), getUserData());
	}
}
