/*
 * A heavy path with a geometry, which can be turned into a SpatialPath of ids.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public interface SpatialHeavyPath extends LogicalHeavyPath
{
	public JGeometry getGeometry();

	public SpatialPath toSpatialPath();
}
