/*
 * Sub-path of a SpatialPath, bounded by start and end link indices and a location on each of those
 * links, with a cost and a JGeometry. Everything except the geometry goes to the superclass.
 */
package oracle.spatial.network.lod;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

class SpatialSubPathImpl extends LogicalSubPathImpl implements SpatialSubPath
{
	private JGeometry geometry;
	
	public SpatialSubPathImpl(SpatialPath path, int startPathLinkIndex, double startLinkLocation, int endPathLinkIndex, double endLinkLocation, double cost, JGeometry geometry, Map<String,Object> userData) 
	{
		super(path, startPathLinkIndex, startLinkLocation, endPathLinkIndex, endLinkLocation, cost, userData);
		
		this.geometry = geometry;
	}
	
	public JGeometry getGeometry() 
	{
		return this.geometry;
	}
}
