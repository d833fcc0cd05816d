/*
 * Logical net node extended with a JGeometry. The two constructors differ only in whether user
 * data arrives through a LODUserDataIO or as a ready map, and both pass it straight to the
 * superclass.
 */
package oracle.spatial.network.lod;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

class SpatialNetNodeImpl extends LogicalNetNodeImpl implements SpatialNetNode 
{
	private JGeometry geometry;
	
	protected SpatialNetNodeImpl(long id, double cost, boolean isActive, JGeometry geometry, LODUserDataIO userDataIO)
	{
		super(id, cost, isActive, userDataIO);
		
		this.geometry = geometry;
	}
		
	protected SpatialNetNodeImpl(long id, double cost, boolean isActive, JGeometry geometry, Map<String,Object> userData)
	{
		super(id, cost, isActive, userData);
		
		this.geometry = geometry;
	}

	public JGeometry getGeometry() 
	{
		return this.geometry;
	}
}
