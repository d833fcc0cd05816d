/*
 * Path of link ids and node ids with a cost. The getters return copies, so a path never changes
 * once made; append and prepend make new paths.
 */
package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.Map;

class LogicalPathImpl implements LogicalPath, Cloneable
{
	private long[] linkIds;
	private long[] nodeIds;
	private double cost;
	private Map<String,Object> userData;

	/**
	 * The arrays are kept as given, so a caller that changes them afterwards changes this path.
	 */
	LogicalPathImpl(long[] linkIds, long[] nodeIds, double cost, Map<String,Object> userData)
	{
		this.linkIds = linkIds;
		this.nodeIds = nodeIds;
		this.cost = cost;
		this.userData = userData;
	}

	public long[] getLinkIds()
	{
		return linkIds.clone();
	}

	public long[] getNodeIds()
	{
		return nodeIds.clone();
	}

	public double getCost()
	{
		return cost;
	}

	public long getStartNodeId()
	{
		// Needs at least one node id; an empty node array throws ArrayIndexOutOfBoundsException
		// here and in getEndNodeId.
		return nodeIds[0];
	}

	public long getEndNodeId()
	{
		return nodeIds[nodeIds.length - 1];
	}

	public boolean isSimple()
	{
		HashSet<Long> seen = new HashSet<Long>();
		for (long id : nodeIds)
			if (!seen.add(id))
				return false;
		return true;
	}

	public Map<String,Object> getUserData()
	{
		return userData;
	}

	public void setUserData(Map<String,Object> userData)
	{
		this.userData = userData;
	}

	public LogicalPath append(LogicalPath path, double junctionNodeCost)
	{
		// In both append and prepend, the new path gets this path's user data map, not the other
		// path's.
		return join(this, path, junctionNodeCost, userData);
	}

	public LogicalPath prepend(LogicalPath path, double junctionNodeCost)
	{
		return join(path, this, junctionNodeCost, userData);
	}

	// first followed by second, or null when first does not end where second starts
	private static LogicalPath join(LogicalPath first, LogicalPath second, double junctionNodeCost, Map<String,Object> userData)
	{
		// For example, nodes [1,2,3] with links [a,b] and cost 5, joined to nodes [3,4] with link
		// [c] and cost 2 at a junction cost of 1, give nodes [1,2,3,4], links [a,b,c] and cost 8.
		if (first.getEndNodeId() != second.getStartNodeId())
			return null;
		long[] links1 = first.getLinkIds(), links2 = second.getLinkIds();
		long[] nodes1 = first.getNodeIds(), nodes2 = second.getNodeIds();
		long[] links = new long[links1.length + links2.length];
		long[] nodes = new long[links.length + 1];
		System.arraycopy(links1, 0, links, 0, links1.length);
		System.arraycopy(links2, 0, links, links1.length, links2.length);
		System.arraycopy(nodes1, 0, nodes, 0, nodes1.length);
		// Skips the second path's first node, which is the junction already copied as the first
		// path's last node.
		System.arraycopy(nodes2, 1, nodes, nodes1.length, nodes2.length - 1);
		return new LogicalPathImpl(links, nodes, first.getCost() + junctionNodeCost + second.getCost(), userData);
	}

	public Object clone()
	{
		try
		{
			// A shallow copy shares the id arrays, which no method here changes after
			// construction.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}
}
