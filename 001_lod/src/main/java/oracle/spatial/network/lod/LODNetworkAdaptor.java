/*
 * Declares the database access contract the LOD network package uses to read network metadata,
 * nodes, links, paths, partitions, connected components and partition blobs, and to write paths,
 * sub-paths and partition blobs back. Every read except readMetadata and readUserData takes a
 * NetworkMetadata, so a caller first gets one from readMetadata and then passes it to every later
 * call. Most reads are scoped by an integer level, and many also take a LODUserDataIO that travels
 * with the objects being read. The interface is package-private. LODNetworkManager builds
 * LODNetworkAdaptorSDO instances of it and keeps one per Connection.
 */
package oracle.spatial.network.lod;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;

interface LODNetworkAdaptor {
	/**
	 * Gives the JDBC connection this adaptor works through. Transaction handling in commit and
	 * rollback applies to that connection.
	 */
	public abstract Connection getConnection();

	/**
	 * With a connection from LODNetworkManager.getConnection, auto-commit is off, so the effects
	 * of writePath, writeSubPath, deletePaths and the blob writes stay pending until commit is
	 * called or rollback discards them.
	 */
	public abstract void commit() throws LODNetworkException;

	public abstract void rollback() throws LODNetworkException;

	/**
	 * Takes node ids and returns a boolean array. isLinksExist is the same check for link ids.
	 */
	public abstract boolean[] isNodesExist(NetworkMetadata metadata,
			long[] nodeIds) throws LODNetworkException;

	public abstract boolean[] hasNodes(NetworkMetadata metadata, long[] nodeIds)
			throws LODNetworkException;

	public abstract boolean[] isLinksExist(NetworkMetadata metadata,
			long[] linkIds) throws LODNetworkException;

	public abstract boolean[] hasLinks(NetworkMetadata metadata, long[] linkIds)
			throws LODNetworkException;

	/**
	 * Partitioning is reported per level, so a network can answer differently for different level
	 * values.
	 */
	public abstract boolean isNetworkPartitioned(NetworkMetadata metadata,
			int level) throws LODNetworkException;

	/**
	 * This is the only read that needs just a network name. The NetworkMetadata it returns is what
	 * every other metadata parameter here expects.
	 */
	public abstract NetworkMetadata readMetadata(String networkName)
			throws LODNetworkException;

	public abstract LogicalBasicNetwork readLogicalNetwork(
			NetworkMetadata metadata, int level, LODUserDataIO userIO)
			throws LODNetworkException;

	public abstract int readNumberOfPartitions(NetworkMetadata metadata, int level)
			throws LODNetworkException;

	/**
	 * One overload lists the partition ids of a whole level. The other restricts the list to the
	 * given node ids. readNodePartitionIds and readLinkPartitionIds give the same answer split by
	 * element kind.
	 */
	public abstract int[] readPartitionIds(NetworkMetadata metadata, int level)
			throws LODNetworkException;

	public abstract int[] readPartitionIds(NetworkMetadata metadata,
			long[] nodeIds, int level) throws LODNetworkException;

	public abstract int[] readNodePartitionIds(NetworkMetadata metadata,
			long[] nodeIds, int level) throws LODNetworkException;

	public abstract int[] readLinkPartitionIds(NetworkMetadata metadata,
			long[] linkIds, int level) throws LODNetworkException;

	/**
	 * The returned map is keyed by node id, with the adjacent partition ids as an int array. The
	 * link variant below is keyed by link id.
	 */
	public abstract Map<Long, int[]> readAdjacentPartitionIdsForNodes(
			NetworkMetadata metadata, long[] nodeIds, int level)
			throws LODNetworkException;

	public abstract Map<Long, int[]> readAdjacentPartitionIdsForLinks(
			NetworkMetadata metadata, long[] linkIds, int level)
			throws LODNetworkException;

	/**
	 * Component queries mirror the partition ones: a count, every id at a level, or the single id
	 * of one node.
	 */
	public abstract int readNumberOfConnectedComponents(
			NetworkMetadata metadata, int level) throws LODNetworkException;

	public abstract int[] readComponentIds(NetworkMetadata metadata, int level)
			throws LODNetworkException;

	public abstract int readComponentId(NetworkMetadata metadata, long nodeId,
			int level) throws LODNetworkException;

	public abstract int readNumberOfNodes(NetworkMetadata metadata, int level)
			throws LODNetworkException;

	public abstract int readNumberOfLinks(NetworkMetadata metadata, int level)
			throws LODNetworkException;

	/**
	 * Link levels are read network-wide, or for one node split by incoming and outgoing links.
	 */
	public abstract int readNumberOfLinkLevels(NetworkMetadata metadata)
			throws LODNetworkException;

	public abstract int readMaximumLinkLevel(NetworkMetadata metadata)
			throws LODNetworkException;

	public abstract int readMaximumLinkLevel(NetworkMetadata metadata,
			long nodeId) throws LODNetworkException;

	public abstract int readMaximumIncomingLinkLevel(NetworkMetadata metadata,
			long nodeId) throws LODNetworkException;

	public abstract int readMaximumOutgoingLinkLevel(NetworkMetadata metadata,
			long nodeId) throws LODNetworkException;

	public abstract long[] readNodeIds(NetworkMetadata metadata, int level)
			throws LODNetworkException;

	public abstract long[] readLinkIds(NetworkMetadata metadata, int level)
			throws LODNetworkException;

	public abstract LogicalNode[] readLogicalNodes(NetworkMetadata metadata,
			int level, LODUserDataIO user) throws LODNetworkException;

	public abstract LogicalLink[] readLogicalLinks(NetworkMetadata metadata,
			int level, LODUserDataIO user) throws LODNetworkException;

	/**
	 * The random reads take only a count and no level. The arbitrary reads further down take both
	 * a level and a count.
	 */
	public abstract long[] readRandomNodeIds(NetworkMetadata metadata, int count)
			throws LODNetworkException;

	public abstract long[] readRandomLinkIds(NetworkMetadata metadata, int count)
			throws LODNetworkException;

	public abstract LogicalNode[] readRandomLogicalNodes(
			NetworkMetadata metadata, int count, LODUserDataIO userIO)
			throws LODNetworkException;

	public abstract LogicalLink[] readRandomLogicalLinks(
			NetworkMetadata metadata, int count, LODUserDataIO userIO)
			throws LODNetworkException;

	public abstract LogicalNode[] readArbitraryLogicalNodes(
			NetworkMetadata metadata, int level, int count, LODUserDataIO user)
			throws LODNetworkException;

	public abstract LogicalLink[] readArbitraryLogicalLinks(
			NetworkMetadata metadata, int level, int count, LODUserDataIO user)
			throws LODNetworkException;

	/**
	 * The id-based reads come in logical and spatial pairs for links and nodes. The spatial forms
	 * return SpatialLink and SpatialNode objects for the same ids.
	 */
	public abstract LogicalLink[] readLogicalLinks(NetworkMetadata metadata,
			long[] linkIds, LODUserDataIO userIO) throws LODNetworkException;

	public abstract SpatialLink[] readSpatialLinks(NetworkMetadata metadata,
			long[] linkIds, LODUserDataIO userIO) throws LODNetworkException;

	public abstract LogicalNode[] readLogicalNodes(NetworkMetadata metadata,
			long[] nodeIds, LODUserDataIO userIO) throws LODNetworkException;

	public abstract SpatialNode[] readSpatialNodes(NetworkMetadata metadata,
			long[] nodeIds, LODUserDataIO userIO) throws LODNetworkException;

	public abstract LogicalPath[] readLogicalPaths(NetworkMetadata metadata,
			long[] pathIds, LODUserDataIO userIO) throws LODNetworkException;

	public abstract LogicalSubPath[] readLogicalSubPaths(
			NetworkMetadata metadata, long[] subPathIds, LODUserDataIO userIO)
			throws LODNetworkException;

	public abstract LogicalHeavyPath[] readLogicalHeavyPaths(
			NetworkMetadata metadata, LogicalPath[] paths, LODUserDataIO userIO)
			throws LODNetworkException;

	public abstract LogicalPartition readLogicalPartition(
			NetworkMetadata metadata, int partitionId, int level, LODUserDataIO userIO)
			throws LODNetworkException;

	public abstract LogicalPartition[] readLogicalPartitions(
			NetworkMetadata metadata, int level, LODUserDataIO userIO)
			throws LODNetworkException;

	/**
	 * Blob entries are addressed by level and partition id. The plural form returns every entry of
	 * a level.
	 */
	public abstract PartitionBlob readPartitionBlobEntry(
			NetworkMetadata metadata, int partitionId, int level)
			throws LODNetworkException;

	public abstract PartitionBlob[] readPartitionBlobEntries(
			NetworkMetadata metadata, int level) throws LODNetworkException;

	/**
	 * Returns nothing, so any user data it reads can only reach the caller through the partition
	 * or userIO objects passed in.
	 */
	public abstract void readUserData(LogicalPartition partition, LODUserDataIO userIO)
			throws LODNetworkException;

	/**
	 * The shorter overload takes only updated node and link ids, and treats those that no longer
	 * exist as deleted.
	 */
	public abstract NetworkUpdate readNetworkUpdate(NetworkMetadata metadata,
			LODUserDataIO userIO, int level, long[] updatedNodeIds, long[] deletedNodeIds,
			long[] updatedLinkIds, long[] deletedLinkIds) throws LODNetworkException;

	public abstract NetworkUpdate readNetworkUpdate(NetworkMetadata metadata,
			LODUserDataIO userIO, int level, long[] nodeIds, long[] linkIds)
			throws LODNetworkException;

	/**
	 * One overload returns a long. The other is given the path id and returns
	 * nothing.
	 */
	public abstract long writePath(NetworkMetadata metadata, LogicalPath path,
			String pathName, String pathType)
			throws LODNetworkException;

	public abstract void writePath(NetworkMetadata metadata, LogicalPath path,
			long pathId, String pathName, String pathType)
			throws LODNetworkException;

	/**
	 * Follows the same split as writePath, tied to a parent pathId.
	 */
	public abstract long writeSubPath(NetworkMetadata metadata,
			LogicalSubPath subPath, long pathId, String subPathName,
			String subPathType) throws LODNetworkException;

	public abstract void writeSubPath(NetworkMetadata metadata,
			LogicalSubPath subPath, long subPathId, long pathId,
			String subPathName, String subPathType)
			throws LODNetworkException;

	public abstract void deletePaths(NetworkMetadata metadata, long[] pathIds)
			throws LODNetworkException;

	public abstract void deleteSubPaths(NetworkMetadata metadata, long[] subPathIds)
			throws LODNetworkException;

	/**
	 * Returns a raw stream for the blob of one partition at one level. updatePartitionBlobInfo
	 * records the element counts and the user-data flag for the same level and partitionId.
	 */
	public abstract OutputStream openPartitionBlobOutputStream(
			NetworkMetadata metadata, int partitionId, int level)
			throws LODNetworkException;

	public abstract void updatePartitionBlobInfo(NetworkMetadata metadata,
			int partitionId, int level, int numInternalNodes,
			int numExternalNodes, int numInternalLinks,
			int numExternalLinks, int numIncomingLinks,
			int numOutgoingLinks, boolean userDataIncluded)
			throws LODNetworkException;

	public abstract void insertNodesToComponent(NetworkMetadata metadata,
			long[] nodeIds, int componentId, int level)
			throws LODNetworkException;

	/**
	 * The spatial reads take an already-loaded logical network or partition and return its spatial
	 * counterpart, so the logical read must come first.
	 */
	public abstract SpatialBasicNetwork readSpatialNetwork(NetworkMetadata metadata, 
			LogicalBasicNetwork network) throws LODNetworkException;

	public abstract SpatialPartition readSpatialPartition(NetworkMetadata metadata, 
			LogicalPartition partition) throws LODNetworkException;

	public abstract JGeometry readSpatialPartitionMBR(NetworkMetadata metadata, 
			int partitionId, int level) throws LODNetworkException;

	/**
	 * Returns the minimum bounding rectangles of a level's partitions in a map keyed by partition
	 * id. The method above reads just one of them.
	 */
	public abstract Map<Integer, JGeometry> readSpatialPartitionMBRs(
			NetworkMetadata metadata, int level) throws LODNetworkException;

	public abstract SpatialPath[] readSpatialPaths(NetworkMetadata metadata, 
			long[] pathIds, LODUserDataIO userIO) throws LODNetworkException;

	/**
	 * The spatial path and sub-path reads each come in two forms: one starts from ids plus a
	 * userIO, the other converts logical objects that were already read.
	 */
	public abstract SpatialPath[] readSpatialPaths(NetworkMetadata metadata, 
			LogicalPath[] logicalPaths) throws LODNetworkException;

	public abstract SpatialSubPath[] readSpatialSubPaths(NetworkMetadata metadata, 
			long[] subPathIds, LODUserDataIO userIO) throws LODNetworkException;

	public abstract SpatialSubPath[] readSpatialSubPaths(NetworkMetadata metadata, 
			LogicalSubPath[] logicalSubPaths) throws LODNetworkException;

	public abstract SpatialHeavyPath[] readSpatialHeavyPaths(
			NetworkMetadata metadata, LogicalPath[] logicalPaths, LODUserDataIO userIO) 
			throws LODNetworkException;
}
