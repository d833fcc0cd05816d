/*
 * A partition whose nodes and links are SpatialNetNodes and SpatialNetLinks.
 */
package oracle.spatial.network.lod;

public interface SpatialPartition extends LogicalPartition, SpatialBasicNetwork
{
}
