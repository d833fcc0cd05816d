/*
 * In-memory partition of spatial net nodes and links; its clones keep the class and geometries.
 */
package oracle.spatial.network.lod;

class SpatialPartitionImpl extends LogicalPartitionImpl implements SpatialPartition
{
	SpatialPartitionImpl(String name, int partitionId)
	{
		super(name, partitionId);
	}

	SpatialPartitionImpl(String name, int partitionId, int level, int row, int column, int number)
	{
		super(name, partitionId, level, row, column, number);
	}
}
