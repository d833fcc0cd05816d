/*
 * A logical node with a geometry.
 */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public interface SpatialNode extends LogicalNode
{
	public JGeometry getGeometry();
}
