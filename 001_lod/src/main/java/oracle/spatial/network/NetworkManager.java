/*
 * Reads network metadata and registered network constraints from the database's network
 * dictionary tables: ALL_SDO_NETWORK_METADATA (one row per network), ALL_SDO_NETWORK_USER_DATA
 * (one row per user-data column) and ALL_SDO_NETWORK_CONSTRAINTS (filled by
 * sdo_net.register_constraint).
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.network.lod.LODNetworkConstraint;

public class NetworkManager
{
	private NetworkManager()
	{
	}

	public static NetworkMetadata readNetworkMetadata(Connection conn, String networkName)
		throws SQLException, NetworkDataException
	{
		NetworkMetadata md = new NetworkMetadata();
		try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM ALL_SDO_NETWORK_METADATA WHERE NETWORK = ?"))
		{
			ps.setString(1, networkName);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new NetworkDataException("Network " + networkName + " does not exist");
			md.name = rs.getString("NETWORK");
			md.owner = rs.getString("OWNER");
			md.nodeGeomMetadata = geomMetadata(rs, md.owner, "NODE");
			md.linkGeomMetadata = geomMetadata(rs, md.owner, "LINK");
			md.pathGeomMetadata = geomMetadata(rs, md.owner, "PATH");
			md.subPathGeomMetadata = geomMetadata(rs, md.owner, "SUBPATH");
			md.nodeCostColumn = rs.getString("NODE_COST_COLUMN");
			md.linkCostColumn = rs.getString("LINK_COST_COLUMN");
			md.pathLinkTableName = rs.getString("PATH_LINK_TABLE_NAME");
			md.partitionTableName = rs.getString("PARTITION_TABLE_NAME");
			md.partitionBlobTableName = rs.getString("PARTITION_BLOB_TABLE_NAME");
			md.componentTableName = rs.getString("COMPONENT_TABLE_NAME");
			md.directed = "DIRECTED".equals(rs.getString("LINK_DIRECTION"));
			md.versioned = "Y".equals(rs.getString("VERSIONED"));
		}
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT TABLE_TYPE, DATA_NAME, DATA_TYPE FROM ALL_SDO_NETWORK_USER_DATA WHERE NETWORK = ?"))
		{
			ps.setString(1, networkName);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				if (md.userDataMetadata == null)
					md.userDataMetadata = new UserDataMetadata();
				md.userDataMetadata.add(rs.getString(1), rs.getString(2), rs.getString(3));
			}
		}
		return md;
	}

	/** kind is NODE, LINK, PATH or SUBPATH; null when the network has no such table */
	private static GeometryMetadata geomMetadata(ResultSet rs, String owner, String kind) throws SQLException
	{
		String table = rs.getString(kind + "_TABLE_NAME");
		return table == null ? null : new GeometryMetadata(owner, table, rs.getString(kind + "_GEOM_COLUMN"), rs.getInt("SRID"));
	}

	/**
	 * The adaptor registers a constraint with sdo_net.register_constraint(constraintName,
	 * networkName, tableName, columnName): the last three say where the constraint applies, so the
	 * constraint name is the one that names its class, which is instantiated here.
	 */
	public static LODNetworkConstraint readNetworkConstraintObject(Connection conn, String constraintName)
		throws SQLException, NetworkDataException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT CONSTRAINT_NAME FROM ALL_SDO_NETWORK_CONSTRAINTS WHERE CONSTRAINT_NAME = ?"))
		{
			ps.setString(1, constraintName);
			if (!ps.executeQuery().next())
				throw new NetworkDataException("Network constraint " + constraintName + " is not registered");
		}
		return (LODNetworkConstraint) Class.forName(constraintName).newInstance();
	}
}
