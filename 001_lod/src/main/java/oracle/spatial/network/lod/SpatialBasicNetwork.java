/*
 * A network whose nodes and links are SpatialNetNodes and SpatialNetLinks.
 */
package oracle.spatial.network.lod;

public interface SpatialBasicNetwork extends LogicalBasicNetwork
{
}
