/*
 * A network's metadata as NetworkManager.readNetworkMetadata reads it: the tables that hold its
 * nodes, links, paths, subpaths, partitions, partition blobs and connected components, their cost
 * and geometry columns, link direction, versioning and user-data columns. Path and subpath
 * metadata are null, and the other table names null, when the network has no such table.
 */
package oracle.spatial.network;

public class NetworkMetadata
{
	String name, owner, nodeCostColumn, linkCostColumn;
	String pathLinkTableName, partitionTableName, partitionBlobTableName, componentTableName;
	boolean directed, versioned;
	GeometryMetadata nodeGeomMetadata, linkGeomMetadata, pathGeomMetadata, subPathGeomMetadata;
	UserDataMetadata userDataMetadata;

	NetworkMetadata()
	{
	}

	static String qualify(String owner, String table, boolean withOwner)
	{
		return table == null || owner == null || !withOwner ? table : owner + "." + table;
	}

	private static String tableName(GeometryMetadata gm, boolean withOwner)
	{
		return gm == null ? null : gm.getTableName(withOwner);
	}

	public String getName() { return name; }

	public GeometryMetadata getNodeGeomMetadata() { return nodeGeomMetadata; }

	public GeometryMetadata getLinkGeomMetadata() { return linkGeomMetadata; }

	public GeometryMetadata getPathGeomMetadata() { return pathGeomMetadata; }

	public GeometryMetadata getSubPathGeomMetadata() { return subPathGeomMetadata; }

	public String getLinkTableName(boolean withOwner) { return tableName(linkGeomMetadata, withOwner); }

	public String getPathTableName(boolean withOwner) { return tableName(pathGeomMetadata, withOwner); }

	public String getSubPathTableName(boolean withOwner) { return tableName(subPathGeomMetadata, withOwner); }

	public String getPathLinkTableName(boolean withOwner) { return qualify(owner, pathLinkTableName, withOwner); }

	public String getPartitionTableName(boolean withOwner) { return qualify(owner, partitionTableName, withOwner); }

	public String getPartitionBlobTableName(boolean withOwner) { return qualify(owner, partitionBlobTableName, withOwner); }

	public String getComponentTableName(boolean withOwner) { return qualify(owner, componentTableName, withOwner); }

	public String getNodeCostColumn() { return nodeCostColumn; }

	public String getLinkCostColumn() { return linkCostColumn; }

	public boolean isDirected() { return directed; }

	public boolean isVersioned() { return versioned; }

	/** null when the network has no user data */
	public UserDataMetadata getUserDataMetadata() { return userDataMetadata; }
}
