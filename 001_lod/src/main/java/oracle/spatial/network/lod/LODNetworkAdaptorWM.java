/*
 * LODNetworkAdaptor for a version-enabled network: adds the workspace, savepoint, network diff and
 * network constraint operations that CachedNetworkIOWMImpl hands on to the adaptor.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.spatial.network.NetworkMetadata;

interface LODNetworkAdaptorWM extends LODNetworkAdaptor {
	public abstract void registerNetworkConstraint(Connection conn, String constraintName,
			String networkName, String tableName, String columnName) throws SQLException;

	public abstract void deregisterNetworkConstraint(Connection conn, String constraintName)
			throws SQLException;

	public abstract void gotoWorkspace(String workspace) throws SQLException;

	public abstract void gotoSavepoint(String savepoint) throws SQLException;

	public abstract void createWorkspace(String workspace) throws SQLException;

	/**
	 * Returns the node and link ids that differ between the two versions, keyed "DiffNodes" and
	 * "DiffLinks".
	 */
	public abstract HashMap<String, long[]> getNetworkDiff(NetworkMetadata metadata, String baseWM,
			String baseSP, String currWM, String currSP) throws LODNetworkException;
}
