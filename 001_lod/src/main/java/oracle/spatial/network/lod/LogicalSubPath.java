/*
 * A part of a reference path, from a fraction along its start link to a fraction along its end
 * link (both measured in path direction).
 */
package oracle.spatial.network.lod;

import java.util.Map;

public interface LogicalSubPath
{
	public LogicalPath getReferencePath();

	public int getStartLinkIndex();

	public double getStartPercentage();

	public int getEndLinkIndex();

	public double getEndPercentage();

	public double getCost();

	/** True when the sub-path covers the whole reference path. */
	public boolean isFullPath();

	public Map<String,Object> getUserData();

	public void setUserData(Map<String,Object> userData);
}
