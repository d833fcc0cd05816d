/*
 * Path made of link and node objects. An element may be null where it could not be read; the cost
 * (links plus intermediate nodes) leaves such elements out.
 */
package oracle.spatial.network.lod;

import java.util.Map;

class LogicalHeavyPathImpl implements LogicalHeavyPath
{
	private LogicalLink[] links;
	private LogicalNode[] nodes;
	private Map<String,Object> userData;

	LogicalHeavyPathImpl(LogicalLink[] links, LogicalNode[] nodes, Map<String,Object> userData)
	{
		this.links = links;
		this.nodes = nodes;
		this.userData = userData;
	}

	public long[] getLinkIds()
	{
		long[] ids = new long[links.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = links[i].getId();
		return ids;
	}

	public long[] getNodeIds()
	{
		long[] ids = new long[nodes.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = nodes[i].getId();
		return ids;
	}

	public double getCost()
	{
		double cost = 0;
		for (LogicalLink link : links)
			cost += link == null ? 0 : link.getCost();
		for (int i = 1; i < nodes.length - 1; i++)
			cost += nodes[i] == null ? 0 : nodes[i].getCost();
		return cost;
	}

	public Map<String,Object> getUserData()
	{
		return userData;
	}

	public void setUserData(Map<String,Object> userData)
	{
		this.userData = userData;
	}
}
