/*
 * Net link with a JGeometry; its stand-alone copy is a SpatialLink.
 */
package oracle.spatial.network.lod;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

class SpatialNetLinkImpl extends LogicalNetLinkImpl implements SpatialNetLink
{
	private JGeometry geometry;

	SpatialNetLinkImpl(long id, SpatialNetNode startNode, SpatialNetNode endNode, double cost, boolean isBidirected, boolean isActive, JGeometry geometry, LODUserDataIO userDataIO)
	{
		// As with the stand-alone link, omitting the level means level 1.
		this(id, 1, startNode, endNode, cost, isBidirected, isActive, geometry, userDataIO);
	}

	SpatialNetLinkImpl(long id, SpatialNetNode startNode, SpatialNetNode endNode, double cost, boolean isBidirected, boolean isActive, JGeometry geometry, Map<String,Object> userData)
	{
		this(id, 1, startNode, endNode, cost, isBidirected, isActive, geometry, userData);
	}

	/**
	 * The endpoints must be SpatialNetNodes, and LogicalNetLinkImpl keeps them. The only state
	 * added here is the geometry.
	 */
	SpatialNetLinkImpl(long id, int level, SpatialNetNode startNode, SpatialNetNode endNode, double cost, boolean isBidirected, boolean isActive, JGeometry geometry, LODUserDataIO userDataIO)
	{
		super(id, level, startNode, endNode, cost, isBidirected, isActive, userDataIO);
		this.geometry = geometry;
	}

	SpatialNetLinkImpl(long id, int level, SpatialNetNode startNode, SpatialNetNode endNode, double cost, boolean isBidirected, boolean isActive, JGeometry geometry, Map<String,Object> userData)
	{
		super(id, level, startNode, endNode, cost, isBidirected, isActive, userData);
		// The geometry is stored without a null check.
		this.geometry = geometry;
	}

	public JGeometry getGeometry()
	{
		return geometry;
	}

	public LogicalLink toStandAloneLink()
	{
		// The result names its endpoints only by id, dropping the node objects. It carries over
		// this link's level rather than resetting it to 1, and it gets this link's geometry and
		// user data.
		return LODNetworkFactory.createSpatialLink(getId(), getLevel(), getStartNodeId(), getEndNodeId(), getCost(), isBidirected(), isActive(), geometry, getUserData());
	}
}
