/*
 * Goal met by a node with at least n active links of the given link level or higher, that is a
 * node where a search can go on at that level.
 */
package oracle.spatial.network.lod;

public class LinkLevelGoalNode implements LODGoalNode
{
	private int linkLevel;
	private int n;

	public LinkLevelGoalNode(int linkLevel, int n)
	{
		this.linkLevel = linkLevel;
		this.n = n;
	}

	public boolean isGoal(LogicalNetNode node)
	{
		int count = 0;
		LogicalNetLink[] links = node.getIncidentLinks(true);
		for (int i = 0; i < links.length; i++)
		{
			if (links[i].isActive() && links[i].getLevel() >= linkLevel)
				count++;
		}
		return count >= n;
	}

	public boolean requiresUserData() { return false; }
}
