/*
 * Tells an analysis which nodes qualify as its results (for example the neighbours a search
 * returns).
 */
package oracle.spatial.network.lod;

public interface LODGoalNode
{
	boolean isGoal(LogicalNetNode node);

	/** Whether isGoal reads user data, so that partitions must be loaded with it. */
	boolean requiresUserData();
}
