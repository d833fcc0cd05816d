/*
 * A user's rule on network traversal: each step from the current node along the next link is
 * taken only if isSatisfied accepts it.
 */
package oracle.spatial.network.lod;

public interface LODNetworkConstraint
{
	boolean isSatisfied(LODAnalysisInfo info);

	/** Whether isSatisfied reads user data, so that partitions must be loaded with it. */
	boolean requiresUserData();
}
