/*
 * A path given by its link ids and node ids (one node more than links) and a cost, which counts
 * the links and the intermediate nodes.
 */
package oracle.spatial.network.lod;

import java.util.Map;

public interface LogicalPath
{
	public long[] getLinkIds();

	public long[] getNodeIds();

	public double getCost();

	public long getStartNodeId();

	public long getEndNodeId();

	/** True when no node is visited twice. */
	public boolean isSimple();

	public Map<String,Object> getUserData();

	public void setUserData(Map<String,Object> userData);

	/**
	 * A new path: this path followed by the given one, whose start must be this path's end (else
	 * null). The junction node cost is added once to the two costs.
	 */
	public LogicalPath append(LogicalPath path, double junctionNodeCost);

	/**
	 * A new path: the given path followed by this one, whose start must be the given path's end
	 * (else null).
	 */
	public LogicalPath prepend(LogicalPath path, double junctionNodeCost);
}
