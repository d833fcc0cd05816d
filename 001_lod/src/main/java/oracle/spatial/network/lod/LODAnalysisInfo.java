/*
 * State of a traversal as a constraint sees it: the start node, the current node with the link
 * that reached it and the cost and depth there, and the candidate next link and node.
 */
package oracle.spatial.network.lod;

public interface LODAnalysisInfo
{
	LogicalNode getStartNode();

	LogicalNode getCurrentNode();

	LogicalLink getCurrentLink();

	LogicalNode getNextNode();

	LogicalLink getNextLink();

	double getCurrentCost();

	int getCurrentDepth();
}
