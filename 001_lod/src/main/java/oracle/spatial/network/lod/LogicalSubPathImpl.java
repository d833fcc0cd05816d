/*
 * Part of a reference path, from a fraction along its start link to a fraction along its end link.
 */
package oracle.spatial.network.lod;

import java.util.Map;

class LogicalSubPathImpl implements LogicalSubPath
{
	private LogicalPath referencePath;
	private int startLinkIndex;
	private double startPercentage;
	private int endLinkIndex;
	private double endPercentage;
	private double cost;
	private Map<String,Object> userData;

	/**
	 * The constructor stores every argument as given, with no range or order checks, and keeps the
	 * user data map by reference rather than copying it.
	 */
	LogicalSubPathImpl(LogicalPath referencePath, int startLinkIndex, double startPercentage, int endLinkIndex, double endPercentage, double cost, Map<String,Object> userData)
	{
		this.referencePath = referencePath;
		this.startLinkIndex = startLinkIndex;
		this.startPercentage = startPercentage;
		this.endLinkIndex = endLinkIndex;
		this.endPercentage = endPercentage;
		this.cost = cost;
		this.userData = userData;
	}

	public LogicalPath getReferencePath()
	{
		return referencePath;
	}

	public int getStartLinkIndex()
	{
		return startLinkIndex;
	}

	public double getStartPercentage()
	{
		return startPercentage;
	}

	public int getEndLinkIndex()
	{
		return endLinkIndex;
	}

	public double getEndPercentage()
	{
		return endPercentage;
	}

	public double getCost()
	{
		return cost;
	}

	public boolean isFullPath()
	{
		// The comparisons are exact. For a reference path of 3 links, the sub-path is full only
		// from (link 0, 0.0) to (link 2, 1.0). One ending at (2, 0.999) is not full.
		return startLinkIndex == 0 && startPercentage == 0 && endLinkIndex == referencePath.getLinkIds().length - 1 && endPercentage == 1;
	}

	public Map<String,Object> getUserData()
	{
		return userData;
	}

	public void setUserData(Map<String,Object> userData)
	{
		// Replaces the whole map reference. getUserData hands back this same map, so edits made
		// through it are seen here too.
		this.userData = userData;
	}
}
