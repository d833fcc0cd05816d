/*
 * A net node with a geometry.
 */
package oracle.spatial.network.lod;

public interface SpatialNetNode extends LogicalNetNode, SpatialNode
{
}
