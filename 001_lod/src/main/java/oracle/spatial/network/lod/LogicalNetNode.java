/*
 * A node held in a network, with access to the links attached to it.
 */
package oracle.spatial.network.lod;

public interface LogicalNetNode extends LogicalNode
{
	/**
	 * Links that can be travelled away from this node: links starting here and bidirected links
	 * ending here. With activeOnly, inactive links are left out.
	 */
	public LogicalNetLink[] getOutLinks(boolean activeOnly);

	/**
	 * Links that can be travelled into this node: links ending here and bidirected links starting
	 * here.
	 */
	public LogicalNetLink[] getInLinks(boolean activeOnly);

	public LogicalNetLink[] getIncidentLinks(boolean activeOnly);

	/**
	 * A copy of the node without any link references.
	 */
	public LogicalNode toStandAloneNode();
}
