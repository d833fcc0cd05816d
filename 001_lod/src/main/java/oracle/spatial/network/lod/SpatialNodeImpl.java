/*
 * Logical node with a JGeometry.
 */
package oracle.spatial.network.lod;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

class SpatialNodeImpl extends LogicalNodeImpl implements SpatialNode
{
	private JGeometry geometry;

	/**
	 * Both constructors pass id, cost, active flag and user data straight to LogicalNodeImpl and
	 * only add the geometry, which is not checked for null.
	 */
	SpatialNodeImpl(long id, double cost, boolean isActive, JGeometry geometry, LODUserDataIO userDataIO)
	{
		super(id, cost, isActive, userDataIO);
		this.geometry = geometry;
	}

	SpatialNodeImpl(long id, double cost, boolean isActive, JGeometry geometry, Map<String,Object> userData)
	{
		super(id, cost, isActive, userData);
		this.geometry = geometry;
	}

	public JGeometry getGeometry()
	{
		// Returns the stored reference.
		return geometry;
	}
}
