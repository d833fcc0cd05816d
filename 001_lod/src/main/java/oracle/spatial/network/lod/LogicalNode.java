/*
 * A node of a network as seen by analysis: id, cost, active flag and optional user data.
 */
package oracle.spatial.network.lod;

import java.util.Map;

public interface LogicalNode
{
	public long getId();

	public double getCost();

	public boolean isActive();

	public Map<String,Object> getUserData();

	public void setUserData(Map<String,Object> userData);
}
