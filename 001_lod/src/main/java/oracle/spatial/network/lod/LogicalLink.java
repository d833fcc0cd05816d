/*
 * A link that refers to its end nodes by id, with cost, level, direction and active flags and
 * optional user data.
 */
package oracle.spatial.network.lod;

import java.util.Map;

public interface LogicalLink
{
	public long getId();

	public long getStartNodeId();

	public long getEndNodeId();

	public double getCost();

	public int getLevel();

	public boolean isBidirected();

	public boolean isActive();

	public Map<String,Object> getUserData();

	public void setUserData(Map<String,Object> userData);

	/**
	 * Returns a copy joined to the end node objects of the given network, or null when either
	 * end node is not there. The network itself is left unchanged.
	 */
	public LogicalNetLink toLogicalNetLink(LogicalBasicNetwork network);
}
