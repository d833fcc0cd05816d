/*
 * A path made of the link and node objects themselves rather than their ids.
 */
package oracle.spatial.network.lod;

import java.util.Map;

public interface LogicalHeavyPath
{
	public long[] getLinkIds();

	public long[] getNodeIds();

	public double getCost();

	public Map<String,Object> getUserData();

	public void setUserData(Map<String,Object> userData);
}
