/*
 * A logical link with a geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public interface SpatialLink extends LogicalLink
{
	public JGeometry getGeometry();
}
