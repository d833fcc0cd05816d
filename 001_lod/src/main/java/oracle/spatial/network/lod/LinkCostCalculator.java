/*
 * Cost of traversing a link; fromNodeId is the node the link is entered from, which gives the
 * direction of travel.
 */
package oracle.spatial.network.lod;

public interface LinkCostCalculator
{
	double getLinkCost(LogicalLink link, long fromNodeId);

	/** Whether getLinkCost reads user data, so that partitions must be loaded with it. */
	boolean requiresUserData();
}
