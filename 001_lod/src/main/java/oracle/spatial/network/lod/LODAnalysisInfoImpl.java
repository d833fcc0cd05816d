/*
 * The analysis info the searches fill in as they go and hand to a constraint.
 */
package oracle.spatial.network.lod;

/**
 * A mutable holder that a search overwrites field by field before each constraint check, then
 * passes on as the read-only LODNetworkAdaptor view. Dijkstra reuses one instance for a whole
 * search.
 */
class LODAnalysisInfoImpl implements LODAnalysisInfo
{
	private LogicalNode startNode;
	private LogicalNode currentNode;
	/**
	 * Dijkstra sets this to null at the source node, where no link has reached the current node.
	 */
	private LogicalLink currentLink;
	private LogicalNode nextNode;
	private LogicalLink nextLink;
	/**
	 * This is the label cost at the current node, starting at 0 at the source. It does not include
	 * the current node's own node cost, which Dijkstra adds only after the check.
	 */
	private double currentCost;
	private int currentDepth;

	public LogicalNode getStartNode() { return startNode; }

	public LogicalNode getCurrentNode() { return currentNode; }

	public LogicalLink getCurrentLink() { return currentLink; }

	public LogicalNode getNextNode() { return nextNode; }

	public LogicalLink getNextLink() { return nextLink; }

	public double getCurrentCost() { return currentCost; }

	public int getCurrentDepth() { return currentDepth; }

	/**
	 * The setters are package-private, so code outside this package can read these values but
	 * cannot change them.
	 */
	void setStartNode(LogicalNode node) { startNode = node; }

	void setCurrentNode(LogicalNode node) { currentNode = node; }

	void setCurrentLink(LogicalLink link) { currentLink = link; }

	void setNextNode(LogicalNode node) { nextNode = node; }

	void setNextLink(LogicalLink link) { nextLink = link; }

	void setCurrentCost(double cost) { currentCost = cost; }

	void setCurrentDepth(int depth) { currentDepth = depth; }
}
