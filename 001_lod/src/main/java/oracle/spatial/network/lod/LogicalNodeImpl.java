/*
 * Plain node: id, cost, active flag and user data, the latter given as a map or read at once
 * through a LODUserDataIO.
 */
package oracle.spatial.network.lod;

import java.util.Map;

class LogicalNodeImpl implements LogicalNode
{
	private long id;
	private double cost;
	private boolean active;
	private Map<String,Object> userData;

	LogicalNodeImpl(long id, double cost, boolean isActive, LODUserDataIO userDataIO)
	{
		this(id, cost, isActive, readUserData(userDataIO, "NODE", id));
	}

	LogicalNodeImpl(long id, double cost, boolean isActive, Map<String,Object> userData)
	{
		this.id = id;
		this.cost = cost;
		this.active = isActive;
		this.userData = userData;
	}

	// The user data of one element, or null when there is no reader or no row.
	static Map<String,Object> readUserData(LODUserDataIO userDataIO, String tableType, long id)
	{
		if (userDataIO == null)
			return null;
		Map<String,Object>[] data = userDataIO.readUserData(tableType, new long[] {id});
		return data == null ? null : data[0];
	}

	public long getId()
	{
		return id;
	}

	public double getCost()
	{
		return cost;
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
}
