/*
 * Cost of passing through a node.
 */
package oracle.spatial.network.lod;

public interface NodeCostCalculator
{
	double getNodeCost(LogicalNode node);

	/** Whether getNodeCost reads user data, so that nodes must be loaded with it. */
	boolean requiresUserData();
}
