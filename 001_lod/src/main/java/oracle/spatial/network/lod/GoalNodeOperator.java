/*
 * Combines goals into one. Null entries stand for "no goal" and are left out.
 */
package oracle.spatial.network.lod;

public class GoalNodeOperator
{
	private GoalNodeOperator() {}

	/** A goal met when every non-null goal is met (always, if there are none). */
	public static LODGoalNode and(final LODGoalNode[] goals)
	{
		return new LODGoalNode()
		{
			public boolean isGoal(LogicalNetNode node)
			{
				for (LODGoalNode g : goals)
					if (g != null && !g.isGoal(node))
						return false;
				return true;
			}

			public boolean requiresUserData()
			{
				for (LODGoalNode g : goals)
					if (g != null && g.requiresUserData())
						return true;
				return false;
			}
		};
	}
}
