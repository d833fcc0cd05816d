/*
 * Plain link referring to its end nodes by id. Links built without a level are on level 1.
 */
package oracle.spatial.network.lod;

import java.util.Map;

class LogicalLinkImpl implements LogicalLink
{
	private long id;
	private int level;
	private long startNodeId;
	private long endNodeId;
	private double cost;
	private boolean bidirected;
	private boolean active;
	private Map<String,Object> userData;

	/**
	 * Gives the link level 1 and hands the reader to the level-taking constructor, which reads
	 * this link's user data right away.
	 */
	LogicalLinkImpl(long id, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, LODUserDataIO userDataIO)
	{
		this(id, 1, startNodeId, endNodeId, cost, isBidirected, isActive, userDataIO);
	}

	LogicalLinkImpl(long id, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, Map<String,Object> userData)
	{
		this(id, 1, startNodeId, endNodeId, cost, isBidirected, isActive, userData);
	}

	LogicalLinkImpl(long id, int level, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, LODUserDataIO userDataIO)
	{
		// Reads the user data once, at construction, as a "LINK" row for this id; with no reader
		// or no row the link gets null user data.
		this(id, level, startNodeId, endNodeId, cost, isBidirected, isActive, LogicalNodeImpl.readUserData(userDataIO, "LINK", id));
	}

	/**
	 * Stores every value as given without checks; the user data map is kept by reference, so later
	 * changes to it by the caller show through getUserData.
	 */
	LogicalLinkImpl(long id, int level, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, Map<String,Object> userData)
	{
		this.id = id;
		this.level = level;
		this.startNodeId = startNodeId;
		this.endNodeId = endNodeId;
		this.cost = cost;
		this.bidirected = isBidirected;
		this.active = isActive;
		this.userData = userData;
	}

	public long getId()
	{
		return id;
	}

	public int getLevel()
	{
		return level;
	}

	public long getStartNodeId()
	{
		return startNodeId;
	}

	public long getEndNodeId()
	{
		return endNodeId;
	}

	public double getCost()
	{
		return cost;
	}

	public boolean isBidirected()
	{
		return bidirected;
	}

	public boolean isActive()
	{
		return active;
	}

	public Map<String,Object> getUserData()
	{
		return userData;
	}

	public void setUserData(Map<String,Object> userData)
	{
		this.userData = userData;
	}

	/**
	 * Only looks the end nodes up. The returned link is neither added to the network nor attached
	 * to its nodes, so a caller must still pass it to addLink.
	 */
	public LogicalNetLink toLogicalNetLink(LogicalBasicNetwork network)
	{
		LogicalNetNode start = network.getNode(startNodeId);
		LogicalNetNode end = network.getNode(endNodeId);
		// A null result lets callers skip links whose ends are not held; the partition update
		// relies on this to leave such links out.
		if (start == null || end == null)
			return null;
		return LODNetworkFactory.createLogicalNetLink(id, level, start, end, cost, bidirected, active, userData);
	}
}
