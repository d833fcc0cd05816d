/*
 * A CachedNetworkIO on a version-enabled network: moves the session between workspaces and
 * savepoints, lists the node and link ids that differ between two versions, and registers
 * network constraints.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public interface CachedNetworkIOWM extends CachedNetworkIO
{
    public void createWorkspace(String workspace) throws SQLException;

    public void gotoWorkspace(String workspace) throws SQLException;

    public void gotoSavepoint(String savepoint) throws SQLException;

    /**
     * @return node and link ids under the keys "DiffNodes" and "DiffLinks"
     */
    public HashMap<String, long[]> getNetworkDiff(String baseWM, String baseSP, String currWM, String currSP)
        throws LODNetworkException;

    public void registerNetworkConstraint(Connection conn, String constraintName, String networkName,
                                          String tableName, String columnName) throws SQLException;

    public void deregisterNetworkConstraint(Connection conn, String constraintName) throws SQLException;
}
