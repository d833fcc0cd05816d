/*
 * Logical path of link ids, node ids and cost, plus a JGeometry stored as given and returned
 * unchanged by getGeometry.
 */
package oracle.spatial.network.lod;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

class SpatialPathImpl extends LogicalPathImpl implements SpatialPath
{
	private JGeometry geometry;
	
	public SpatialPathImpl(long[] linkIds, long[] nodeIds, double cost, JGeometry geometry, Map<String,Object> userData)
	{
		super(linkIds, nodeIds, cost, userData);
		
		this.geometry = geometry;
	}
	
	public JGeometry getGeometry()
	{
		return this.geometry;
	}	
}
