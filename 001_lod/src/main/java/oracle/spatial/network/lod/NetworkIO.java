/*
 * Declares the data-access contract for a level-of-detail network. It reads node, link, partition,
 * component and path data, by id or by an int level, in logical form or in spatial form carrying
 * JGeometry. It also writes paths, sub-paths, connected components and partition blobs. Spatial
 * reads either fetch by id or take logical objects the caller already holds, so a caller can read
 * the logical form first and add geometry afterwards. The adaptor, metadata and user-data I/O
 * accessors expose state an implementation holds, and every data method may throw
 * LODNetworkException.
 */
package oracle.spatial.network.lod;

import java.io.OutputStream;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;

/**
 * Internal network component that manages network access requests.
 * This interface defines all core methods for the network management used by the network framework.
 * 
 */
public interface NetworkIO
{
	public String getGlobalNetworkName();

	/**
	 * Takes the LODNetworkAdaptor an implementation keeps; the interface declares no matching
	 * getter, so the adaptor cannot be read back through this type.
	 */
	public void setNetworkAdaptor(LODNetworkAdaptor adaptor);
	
	public NetworkMetadata getNetworkMetadata();
	
	/**
	 * Paired with getNetworkMetadata, so the metadata an implementation reads from can be replaced
	 * after it is created.
	 */
	public void setNetworkMetadata(NetworkMetadata metadata);
	
	public LODUserDataIO getUserDataIO();
	
	/**
	 * commit and rollback are the only transaction calls declared here.
	 */
	public void commit() throws LODNetworkException;
	
	public void rollback() throws LODNetworkException;
	
	/**
	 * isNodesExist and hasNodes have the same signature, node ids in and a boolean array out, and
	 * the contract does not say how they differ, so read the implementation before swapping one
	 * for the other.
	 */
	public boolean[] isNodesExist(long [] nodeIds) throws LODNetworkException;
  
  public boolean[] hasNodes(long [] nodeIds) throws LODNetworkException;

	/**
	 * Same pairing as the node checks above, for link ids.
	 */
	public boolean[] isLinksExist(long [] linkIds) throws LODNetworkException;
	
  public boolean[] hasLinks(long [] linkIds) throws LODNetworkException;
  
  /**
   * Yields a raw stream for the blob of one partition on one level; updatePartitionBlobInfo takes
   * the same partition and level plus six counts and a user-data flag that describe a blob.
   */
  public OutputStream openPartitionBlobOutputStream(int partitionId, int level) throws LODNetworkException;
  
  public void updatePartitionBlobInfo(int partitionId, int level, int numInternalNodes, int numExternalNodes, int numInternalLinks, int numBoundaryLinks, int numIncomingLinks, int numOutgoingLinks, boolean userDataIncluded) throws LODNetworkException;
  
	/**
	 * Counts per level come back as int, while the id readers below return long arrays.
	 */
	public int readNumberOfNodes(int level) throws LODNetworkException;
	
	public int readNumberOfLinks(int level) throws LODNetworkException;
	
	public long [] readNodeIds(int level) throws LODNetworkException;
	
	public long [] readLinkIds(int level) throws LODNetworkException;
	
	/**
	 * includeUserData chooses whether user data is loaded with each element; the same flag recurs
	 * across most read methods.
	 */
	public LogicalNode [] readLogicalNodes(int level, boolean includeUserData) throws LODNetworkException;
	
	public LogicalLink [] readLogicalLinks(int level, boolean includeUserData) throws LODNetworkException;
	
	/**
	 * The arbitrary variants take an int level and count, and their single-item forms take only an
	 * int level, not the long ids used by readLogicalNode and readLogicalLink.
	 */
	public LogicalNode [] readArbitraryLogicalNodes(int level, int count, boolean includeUserData) throws LODNetworkException;
	
	public LogicalLink [] readArbitraryLogicalLinks(int level, int count, boolean includeUserData) throws LODNetworkException;
	
	public LogicalNode readArbitraryLogicalNode(int level, boolean includeUserData) throws LODNetworkException;
	
	public LogicalLink readArbitraryLogicalLink(int level, boolean includeUserData) throws LODNetworkException;
	
	/**
	 * Two overloads, one taking a user-data flag and a read-from-blob flag and one taking the
	 * user-data flag alone; the partition readers below follow the same pairing.
	 */
	public LogicalBasicNetwork readLogicalNetwork(int level, boolean withUserData, boolean readFromBlob) throws LODNetworkException;
		
	public LogicalBasicNetwork readLogicalNetwork(int level, boolean includeUserData) throws LODNetworkException;

	public LogicalPartition readLogicalPartition(int partitionId, int level,	boolean withUserData, boolean readFromBlob) throws LODNetworkException;
	
	public LogicalPartition readLogicalPartition(int partitionId, int level, boolean includeUserData) throws LODNetworkException;
	
	public LogicalPartition[] readLogicalPartitions(int level, boolean withUserData, boolean readFromBlob) throws LODNetworkException;
	
	public LogicalPartition[] readLogicalPartitions(int level, boolean includeUserData) throws LODNetworkException;
	
	/**
	 * Takes the LODUserDataIO to use as an argument, so it may differ from the one getUserDataIO
	 * returns.
	 */
	public void readUserData(LogicalPartition partition, LODUserDataIO userDataIO) throws LODNetworkException;
	
	public int readPartitionId(long id, int level) throws LODNetworkException;
	
	public int[] readPartitionIds(long[] ids, int level) throws LODNetworkException;
	
	public int readNodePartitionId(long nodeId, int level) throws LODNetworkException;
	
	public int[] readNodePartitionIds(long[] nodeIds, int level) throws LODNetworkException;
	
	/**
	 * The single-link form returns an int array where the single-node form returns one int, so a
	 * link can map to more than one partition id.
	 */
	public int[] readLinkPartitionIds(long linkId, int level) throws LODNetworkException;
	
	public int[] readLinkPartitionIds(long[] linkIds, int level) throws LODNetworkException;
	
	/**
	 * Results are keyed by Long id, each mapping to an int array of partition ids.
	 */
	public Map<Long, int[]> readAdjacentPartitionIdsForNodes(long[] nodeIds, int level) throws LODNetworkException;
	
	public Map<Long, int[]> readAdjacentPartitionIdsForLinks(long[] linkIds, int level) throws LODNetworkException;
	
	/**
	 * Overload without ids, returning partition ids for a whole level.
	 */
	public int [] readPartitionIds(int level) throws LODNetworkException;
	
	public int readNumberOfPartitions(int level) throws LODNetworkException;

	public int readNumberOfConnectedComponents(int level) throws LODNetworkException;
	
	public int[] readComponentIds(int level) throws LODNetworkException;
	
	/**
	 * Looks up one node's component on a level; saveConnectedComponents below writes a level's
	 * components as an array of OrderedLongSet.
	 */
	public int readComponentId(long nodeId, int level) throws LODNetworkException;
	
	public LogicalLink readLogicalLink(long linkId, boolean includeUserData) throws LODNetworkException;
	
	public LogicalLink [] readLogicalLinks(long [] linkIds, boolean includeUserData) throws LODNetworkException;

	public LogicalNode readLogicalNode(long nodeId, boolean includeUserData) throws LODNetworkException;
	
	public LogicalNode [] readLogicalNodes(long [] nodeIds, boolean includeUserData) throws LODNetworkException;

	public LogicalPath readLogicalPath(long pathId, boolean includeUserData) throws LODNetworkException;
	
	public LogicalPath[] readLogicalPaths(long[] ids, boolean includeUserData) throws LODNetworkException;	
	
	public LogicalSubPath readLogicalSubPath(long subPathId, boolean includeUserData) throws LODNetworkException;
	
	public LogicalSubPath[] readLogicalSubPaths(long[] ids, boolean includeUserData) throws LODNetworkException;	
	
	/**
	 * Heavy paths are built from LogicalPath objects the caller already holds, not from path ids.
	 */
	public LogicalHeavyPath readLogicalHeavyPath(LogicalPath path, boolean includeUserData) throws LODNetworkException;
	
	public LogicalHeavyPath [] readLogicalHeavyPaths(LogicalPath [] paths, boolean includeUserData) throws LODNetworkException;
	
	/**
	 * Spatial readers that take a logical object add geometry to data read earlier; the id-based
	 * overloads below do the whole read in one call.
	 */
	public SpatialBasicNetwork readSpatialNetwork(LogicalBasicNetwork logicalNetwork) throws LODNetworkException;	
	
	public SpatialPartition readSpatialPartition(LogicalPartition logicalPartition) throws LODNetworkException;

	public SpatialPartition readSpatialPartition(int partitionId, int level, boolean includeUserData) throws LODNetworkException;

	public SpatialPartition readSpatialPartition(int partitionId, int level, boolean withUserData, boolean readFromBlob) throws LODNetworkException;
	
	/**
	 * A partition's MBR comes back as a JGeometry; the plural form maps every partition id on a
	 * level to its MBR.
	 */
	public JGeometry readSpatialPartitionMBR(int partitionId, int level) throws LODNetworkException;
	
	public Map<Integer, JGeometry> readSpatialPartitionMBRs(int level) throws LODNetworkException;
	
	public SpatialPath readSpatialPath(long pathId, boolean includeUserData) throws LODNetworkException;
	
	public SpatialPath[] readSpatialPaths(long[] ids, boolean includeUserData) throws LODNetworkException;	
	
	public SpatialPath readSpatialPath(LogicalPath logicalPath) throws LODNetworkException;
	
	public SpatialPath[] readSpatialPaths(LogicalPath[] logicalPaths) throws LODNetworkException;	
	
	public SpatialSubPath readSpatialSubPath(long subPathId, boolean includeUserData) throws LODNetworkException;
	
	public SpatialSubPath[] readSpatialSubPaths(long[] ids, boolean includeUserData) throws LODNetworkException;	
	
	public SpatialSubPath readSpatialSubPath(LogicalSubPath logicalSubPath) throws LODNetworkException;
	
	public SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] logicalSubPaths) throws LODNetworkException;
	
	public SpatialHeavyPath readSpatialHeavyPath(LogicalPath path, boolean includeUserData) throws LODNetworkException;
	
	public SpatialHeavyPath [] readSpatialHeavyPaths(LogicalPath [] paths, boolean includeUserData) throws LODNetworkException;
	
	public SpatialLink readSpatialLink(long linkId, boolean includeUserData) throws LODNetworkException;
	
	public SpatialLink [] readSpatialLinks(long [] linkIds, boolean includeUserData) throws LODNetworkException;
	
	public SpatialNode readSpatialNode(long nodeId, boolean includeUserData) throws LODNetworkException;
	
	public SpatialNode [] readSpatialNodes(long [] nodeIds, boolean includeUserData) throws LODNetworkException;
	
	public int readNumberOfLinkLevels() throws LODNetworkException;
	
	public int readMaximumLinkLevel() throws LODNetworkException;
	
	/**
	 * Per-node overloads take a node id and split the maximum link level into incoming and
	 * outgoing.
	 */
	public int readMaximumLinkLevel(long nodeId) throws LODNetworkException;
	
	public int readMaximumIncomingLinkLevel(long nodeId) throws LODNetworkException;
	
	public int readMaximumOutgoingLinkLevel(long nodeId) throws LODNetworkException;
	
	/**
	 * getNetworkUpdate and readNetworkUpdate share both parameter lists, one with added and
	 * deleted ids and one with plain node and link ids, all as long arrays after an int
	 * lastNetworkLevel.
	 */
	public NetworkUpdate getNetworkUpdate(int lastNetworkLevel, long[] addedNodeIds, long[] addedLinkIds, long[] deletedNodeIds, long[] deletedLinkIds) throws LODNetworkException;
	
	public NetworkUpdate getNetworkUpdate(int lastNetworkLevel, long[] nodeIds, long[] linkIds) throws LODNetworkException;

	public NetworkUpdate readNetworkUpdate(int lastNetworkLevel, long[] addedNodeIds, long[] addedLinkIds, long[] deletedNodeIds, long[] deletedLinkIds) throws LODNetworkException;
	
	public NetworkUpdate readNetworkUpdate(int lastNetworkLevel, long[] nodeIds, long[] linkIds) throws LODNetworkException;
	
	/**
	 * One overload returns a long path id, the other takes the id from the caller; writeSubPath
	 * mirrors this and also takes the parent path id.
	 */
	public long writePath(LogicalPath path, String pathType, String pathName) throws LODNetworkException;
	
	public void writePath(LogicalPath path, long pathId, String pathType, String pathName) throws LODNetworkException;
	
	public long writeSubPath(LogicalSubPath subPath, long parentPathId, String pathType, String pathName) throws LODNetworkException;
	
	public void writeSubPath(LogicalSubPath subPath, long subPathId, long parentPathId, String pathType, String pathName) throws LODNetworkException;
	
	/**
	 * Deletes come singly by long id or in batches by long array, for paths and sub-paths alike.
	 */
	public void deletePath(long pathId) throws LODNetworkException;
	
	public void deletePaths(long[] pathIds) throws LODNetworkException;
	
	public void deleteSubPath(long subPathId) throws LODNetworkException;
	
	public void deleteSubPaths(long[] subPathIds) throws LODNetworkException;
	
  public void saveConnectedComponents(OrderedLongSet[] components, int level) throws LODNetworkException;

  /**
   * Builds blobs for every partition of a level, with flags for user data and commit after each;
   * generatePartitionBlob handles a single partition.
   */
  public void generatePartitionBlobs(int level, boolean withUserData, boolean commitEach) throws LODNetworkException;
  
  public void generatePartitionBlob(int partitionId, int level, boolean withUserData) throws LODNetworkException;

  /**
   * Unlike the data methods, the temporary id getters take no argument and declare no exception.
   */
  public long getNextTmpNodeId();
  
  public long getNextTmpLinkId();
}
