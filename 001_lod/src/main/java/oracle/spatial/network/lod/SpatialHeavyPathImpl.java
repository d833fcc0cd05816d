/*
 * Heavy path whose elements are spatial links and nodes, extended with a JGeometry. toSpatialPath
 * turns it into a SpatialPath carrying the same link ids, node ids, cost, geometry and user data.
 */
package oracle.spatial.network.lod;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

class SpatialHeavyPathImpl extends LogicalHeavyPathImpl implements SpatialHeavyPath
{
	private JGeometry geometry;
	
	public SpatialHeavyPathImpl(SpatialLink [] links, SpatialNode [] nodes, JGeometry geometry, Map<String,Object> userData)
	{
		super(links, nodes, userData);
		
		this.geometry = geometry;
	}
	
	public JGeometry getGeometry()
	{
		return this.geometry;
	}

	public SpatialPath toSpatialPath(){
		SpatialPath path = LODNetworkFactory.createSpatialPath(getLinkIds(), getNodeIds(), getCost(), getGeometry(), null);
		path.setUserData(getUserData());
		return path;
	}
}
