/*
 * A logical path with a geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public interface SpatialPath extends LogicalPath
{
	public JGeometry getGeometry();
}
