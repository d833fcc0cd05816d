/*
 * Logical link with a JGeometry.
 */
package oracle.spatial.network.lod;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

class SpatialLinkImpl extends LogicalLinkImpl implements SpatialLink
{
	private JGeometry geometry;

	SpatialLinkImpl(long id, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, JGeometry geometry, LODUserDataIO userDataIO)
	{
		// The constructors without a level fix it at 1 and delegate to the ones that take a level.
		this(id, 1, startNodeId, endNodeId, cost, isBidirected, isActive, geometry, userDataIO);
	}

	SpatialLinkImpl(long id, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, JGeometry geometry, Map<String,Object> userData)
	{
		this(id, 1, startNodeId, endNodeId, cost, isBidirected, isActive, geometry, userData);
	}

	/**
	 * The two constructor families differ only in how user data reaches LogicalLinkImpl: as a
	 * LODUserDataIO or as a ready map.
	 */
	SpatialLinkImpl(long id, int level, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, JGeometry geometry, LODUserDataIO userDataIO)
	{
		super(id, level, startNodeId, endNodeId, cost, isBidirected, isActive, userDataIO);
		// The geometry is kept as given and may be null, since no check is made.
		this.geometry = geometry;
	}

	SpatialLinkImpl(long id, int level, long startNodeId, long endNodeId, double cost, boolean isBidirected, boolean isActive, JGeometry geometry, Map<String,Object> userData)
	{
		super(id, level, startNodeId, endNodeId, cost, isBidirected, isActive, userData);
		this.geometry = geometry;
	}

	public JGeometry getGeometry()
	{
		// Returns the stored JGeometry reference itself.
		return geometry;
	}
}
