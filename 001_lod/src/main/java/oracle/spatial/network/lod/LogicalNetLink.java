/*
 * A link held in a network, joined to the node objects at its ends.
 */
package oracle.spatial.network.lod;

public interface LogicalNetLink extends LogicalLink
{
	public LogicalNetNode getStartNode();

	public LogicalNetNode getEndNode();

	/**
	 * A copy of the link that refers to its end nodes by id only.
	 */
	public LogicalLink toStandAloneLink();
}
