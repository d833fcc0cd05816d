/*
 * The node cost calculator used unless the user sets another: a node costs its stored cost.
 */
package oracle.spatial.network.lod;

public class DefaultNodeCostCalculator implements NodeCostCalculator
{
	private static final DefaultNodeCostCalculator instance = new DefaultNodeCostCalculator();

	private DefaultNodeCostCalculator() {}

	public static NodeCostCalculator getNodeCostCalculator() { return instance; }

	public double getNodeCost(LogicalNode node) { return node.getCost(); }

	public boolean requiresUserData() { return false; }
}
