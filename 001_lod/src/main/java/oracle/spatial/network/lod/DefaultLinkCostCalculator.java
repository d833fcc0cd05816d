/*
 * The link cost calculator used unless the user sets another: a link costs its stored cost in
 * either direction.
 */
package oracle.spatial.network.lod;

public class DefaultLinkCostCalculator implements LinkCostCalculator
{
	private static final DefaultLinkCostCalculator instance = new DefaultLinkCostCalculator();

	private DefaultLinkCostCalculator() {}

	public static LinkCostCalculator getLinkCostCalculator() { return instance; }

	public double getLinkCost(LogicalLink link, long fromNodeId) { return link.getCost(); }

	public boolean requiresUserData() { return false; }
}
