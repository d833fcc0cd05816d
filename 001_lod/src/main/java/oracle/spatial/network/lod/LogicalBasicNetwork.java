/*
 * An in-memory network of net nodes and net links, looked up by id.
 */
package oracle.spatial.network.lod;

public interface LogicalBasicNetwork
{
	public String getName();

	public int getNumberOfNodes();

	public int getNumberOfLinks();

	public long[] getNodeIds();

	public long[] getLinkIds();

	/** Null when the network holds no such node. */
	public LogicalNetNode getNode(long nodeId);

	/** Null when the network holds no such link. */
	public LogicalNetLink getLink(long linkId);

	public LogicalNetNode[] getNodes();

	public LogicalNetLink[] getLinks();

	/** Adds or replaces a node. */
	public void addNode(LogicalNetNode node);

	/** Adds or replaces a link and attaches it to this network's nodes at its ends. */
	public void addLink(LogicalNetLink link);
}
