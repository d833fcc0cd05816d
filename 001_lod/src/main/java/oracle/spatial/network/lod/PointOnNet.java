/*
 * A point of the network where an analysis starts or ends: either a node, or a point at a fraction
 * of a link's length, measured from the link's start node.
 */
package oracle.spatial.network.lod;

public class PointOnNet
{
	private boolean isNode;
	private long nodeId;
	private long linkId;
	private double percentage;

	public PointOnNet(long nodeId)
	{
		this.isNode = true;
		this.nodeId = nodeId;
	}

	public PointOnNet(long linkId, double percentage)
	{
		this.linkId = linkId;
		this.percentage = percentage;
	}

	public boolean isNode() { return isNode; }

	public long getNodeId() { return nodeId; }

	public long getLinkId() { return linkId; }

	public double getPercentage() { return percentage; }
}
