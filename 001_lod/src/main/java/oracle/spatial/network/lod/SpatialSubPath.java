/*
 * A logical sub-path with a geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public interface SpatialSubPath extends LogicalSubPath
{
	public JGeometry getGeometry();
}
