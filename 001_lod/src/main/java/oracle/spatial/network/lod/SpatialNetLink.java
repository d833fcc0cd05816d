/*
 * A net link with a geometry.
 */
package oracle.spatial.network.lod;

public interface SpatialNetLink extends LogicalNetLink, SpatialLink
{
}
