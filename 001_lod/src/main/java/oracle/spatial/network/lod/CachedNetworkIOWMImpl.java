/*
 * CachedNetworkIOImpl on a version-enabled network: the workspace and constraint operations go
 * to the adaptor, which must be a LODNetworkAdaptorWM.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.spatial.network.NetworkMetadata;

/**
 * Hands the workspace, savepoint, network diff and constraint calls of a version-enabled cached
 * network IO to its adaptor, casting the adaptor kept by the superclass to LODNetworkAdaptorWM on
 * each call. The constructor does not check the adaptor's type. A plain LODNetworkAdaptor is
 * accepted when the IO is built, and fails with a ClassCastException only when one of these
 * methods is called.
 */
class CachedNetworkIOWMImpl
    extends CachedNetworkIOImpl
       implements CachedNetworkIOWM
{
    public CachedNetworkIOWMImpl(LODNetworkAdaptor adaptor, String networkName, String cacheName,
                                 NetworkMetadata networkMetadata)
        throws LODNetworkException
    {
        super(adaptor, networkName, cacheName, networkMetadata);
    }

    /**
     * Casts on every call instead of holding a typed field, so each call acts on whatever
     * getNetworkAdaptor returns at that moment.
     */
    private LODNetworkAdaptorWM adaptor()
    { return (LODNetworkAdaptorWM) getNetworkAdaptor(); }

    public void createWorkspace(String workspace) throws SQLException
    { adaptor().createWorkspace(workspace); }

    public void gotoWorkspace(String workspace) throws SQLException
    { adaptor().gotoWorkspace(workspace); }

    public void gotoSavepoint(String savepoint) throws SQLException
    { adaptor().gotoSavepoint(savepoint); }

    /**
     * Adds this IO's own network metadata, so callers name only the two workspace and savepoint
     * pairs to compare.
     */
    public HashMap<String, long[]> getNetworkDiff(String baseWM, String baseSP, String currWM, String currSP)
        throws LODNetworkException
    { return adaptor().getNetworkDiff(getNetworkMetadata(), baseWM, baseSP, currWM, currSP); }

    /**
     * The networkName given is passed on unchanged and is not checked against the network this IO
     * reads.
     */
    public void registerNetworkConstraint(Connection conn, String constraintName, String networkName,
                                          String tableName, String columnName) throws SQLException
    { adaptor().registerNetworkConstraint(conn, constraintName, networkName, tableName, columnName); }

    public void deregisterNetworkConstraint(Connection conn, String constraintName) throws SQLException
    { adaptor().deregisterNetworkConstraint(conn, constraintName); }
}
