/*
 * In-memory network of spatial net nodes and links.
 */
package oracle.spatial.network.lod;

class SpatialBasicNetworkImpl extends LogicalBasicNetworkImpl implements SpatialBasicNetwork
{
	SpatialBasicNetworkImpl(String name)
	{
		super(name);
	}

	SpatialBasicNetworkImpl(String name, int level, int partitionId)
	{
		super(name, level, partitionId);
	}
}
