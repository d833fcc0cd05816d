/*
 * Stores and removes subpath, path, path-link, component and partition-blob rows over the JDBC
 * connection in conn, and wraps the workspace-manager and network-constraint database procedures.
 * Most writers follow one pattern: save the connection's auto-commit flag with getAutoCommit,
 * switch auto-commit off, run their statements, pass any exception to handleException, and in
 * finally close the statement and restore the flag with setAutoCommit. handleException logs the
 * failure, rolls back when it has a connection, and always rethrows it wrapped in a
 * LODNetworkException. getNetworkDiff chains the workspace calls: it moves to the current
 * workspace and savepoint, sets the diff versions, then reads the node and link _DIFF tables.
 * Static helpers close JDBC objects quietly and cut strings to a length.
 */
package oracle.spatial.network.lod;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;
import oracle.sql.STRUCT;

class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM {
    /**
     * One logger shared by every instance; debug calls pass the class and method name, and error
     * calls log the caught exception.
     */
    private static final Logger logger =
        Logger.getLogger(LODNetworkAdaptorSDO.class.getName());
    /**
     * Connection used by every instance method except registerNetworkConstraint and
     * deregisterNetworkConstraint, which take their own connection as a parameter.
     */
    private Connection conn;
    /**
     * Keeps column metadata together with the statement and result set it came from, so the caller
     * can read the metadata first and close both afterwards.
     */
    private class RSMetaStmt
    {
        private ResultSetMetaData rsMeta;
        private Statement         stmt;
        private ResultSet         rs;
        
        RSMetaStmt(ResultSetMetaData rsMeta, Statement stmt, ResultSet rs)
        {
            this.rsMeta = rsMeta;
            this.stmt   = stmt;
            this.rs     = rs;
        }
        
        /**
         * Closes the statement and ignores any failure, so cleanup never replaces an earlier
         * exception.
         */
        private void closeStatement()
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch(Exception e)
                {
                    
                }
            }
        }

        /**
         * Closes the result set and ignores any failure; a null result set is skipped.
         */
        private void closeResultSet()
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch(Exception e)
                {
                    
                }
            }
        }

        /**
         * Closes the result set before the statement that produced it.
         */
        public void destroy()
        {
            closeResultSet();
            closeStatement();
        }


    }

    /**
     * Pairs an int index with a double ratio as a plain value holder; its fields are
     * package-visible so the enclosing class reads them directly.
     */
    private class OrdinateIndexRatio
    {
        int    index;
        double ratio;

        private OrdinateIndexRatio(int index, double ratio)
        {
            this.index = index;
            this.ratio = ratio;
        }

    }

    /**
     * Pairs an array of SpatialPath with a map from Long keys to JGeometry values so both can be
     * returned together.
     */
    private class SpatialPathsAndLinkGeoms
    {
        SpatialPath[] spatialPaths;
        Map<Long, JGeometry> linkGeoms;

        private SpatialPathsAndLinkGeoms(SpatialPath[] spatialPaths, Map<Long, JGeometry> linkGeoms)
        {
            this.spatialPaths = spatialPaths;
            this.linkGeoms   = linkGeoms;
        }
    }

     /**
      * Inserts one subpath row with the given ID and creates the subpath table first if it is
      * absent. A SpatialSubPath also binds its geometry into the column named by the subpath
      * geometry metadata. Any failure is rolled back and rethrown as LODNetworkException.
      */
     @Override
    public void writeSubPath(NetworkMetadata metadata, LogicalSubPath subPath, long subpathId, long refPathId, String jsonFaceSpecs, String subPathType ) 
        throws LODNetworkException {
         
        // Stays false until the try block reads the real flag, so the finally block restores false
        // if reading it never happened.
        boolean isAutoCommit = false;
        PreparedStatement stmt = null;
        String geomTableName = null, geomColumnName = null;
        // Read before the try block; when it is null, the table name stays null and the check
        // below rejects the call.
        GeometryMetadata geomMetadataForSubPath = metadata.getSubPathGeomMetadata();
        try {
            
            isAutoCommit = getAutoCommit(conn);
            conn.setAutoCommit(false);
            
            if ( geomMetadataForSubPath != null) {
                geomTableName  = geomMetadataForSubPath.getTableName(true);
                geomColumnName = geomMetadataForSubPath.getColumnName();
            }
            
            // Create the subpath table if needed
            if ( geomTableName == null || geomTableName.trim().length() == 0 ) {
                // Thrown inside the try block, so it also passes through handleException and
                // reaches the caller wrapped in a second LODNetworkException.
                throw new LODNetworkException("Subpath table missing in network metadata.");
            }
            // The table is created on the first write, so callers need not create it in advance.
            if ( !isTableExist(geomTableName)) {
                createSubPathTable(geomTableName, geomColumnName);
            }
            
            String tabName = metadata.getSubPathGeomMetadata().getTableName(true);
            // Only SpatialSubPath instances carry geometry; this flag chooses between the
            // ten-column and nine-column INSERT and decides whether a tenth value is bound.
            boolean hasGeometry = (subPath instanceof SpatialSubPath);
            String sqlStr = null;
            
            if ( hasGeometry) {        
            
                // The geometry column name comes from the metadata and is joined into the SQL
                // text, so it must be a valid column name.
                sqlStr = "INSERT INTO " + tabName + 
                    " ( SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, " +
                    " START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST, " +
                    geomColumnName + " ) " +
                " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";   
            } 
            else {
                sqlStr = "INSERT INTO " + tabName + 
                    " ( SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, " +
                    " START_LINK_INDEX, END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST ) " +
                " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";           
            }
            logger.debug("SQL String 1: " + sqlStr, "LODNetworkAdaptorSDO", "writeSubPath");            
            stmt = conn.prepareStatement( sqlStr);
            
            // The index is raised before each bind, so values go to the 1-based placeholders 1
            // through 9 (10 with geometry) in the same order as the column list; a new column must
            // be added in both places at matching positions.
            int bndIndex = 0;
            
            bndIndex++;
            stmt.setLong( bndIndex, subpathId );
            
            bndIndex++;
            // The jsonFaceSpecs argument fills the second placeholder, which is the SUBPATH_NAME
            // column.
            stmt.setString( bndIndex, jsonFaceSpecs);            
            
            bndIndex++; 
            stmt.setString( bndIndex, subPathType);            
            
            bndIndex++;
            stmt.setLong( bndIndex, refPathId );

            bndIndex++; 
            stmt.setInt( bndIndex, subPath.getStartLinkIndex());
            
            bndIndex++;
            stmt.setInt( bndIndex, subPath.getEndLinkIndex() );  
            
            bndIndex++;
            stmt.setDouble( bndIndex, subPath.getStartPercentage() );     

            bndIndex++;
            stmt.setDouble( bndIndex, subPath.getEndPercentage() );  
            
            bndIndex++;
            stmt.setDouble( bndIndex, subPath.getCost() ); 
                        
            if ( hasGeometry) {
                // A subpath whose geometry is null leaves struct null, and that null is what gets
                // bound to the geometry column.
                STRUCT struct = null;
                JGeometry jgeom =    (( SpatialSubPath )subPath).getGeometry();
                
                // JGeometry.store converts the geometry into a database STRUCT through the same
                // connection used for the insert.
                if (jgeom != null)
                    struct = JGeometry.store(jgeom, conn);
                
                bndIndex++;
                stmt.setObject(bndIndex, struct);
            }
            
            // No commit is issued here. If the caller had auto-commit on, restoring it in finally
            // commits the insert, as JDBC specifies; otherwise the row stays in the caller's open
            // transaction.
            stmt.execute();          
            
        }
        catch(Exception e) {
            handleException(e, conn);
        }
        finally{
            closeStatement(stmt);
            // Runs after closeStatement, so the caller's auto-commit setting is restored on both
            // the success and the failure path.
            setAutoCommit(conn, isAutoCommit);
        }
    }
    

    /**
     * Picks the next ID as one more than getMaxSubPathId returns, for example 41 gives 42, writes
     * the row through the explicit-ID overload and returns that ID.
     */
    @Override
    public long writeSubPath(NetworkMetadata metadata, LogicalSubPath subPath, long refPathId, String jsonFaceSpecs, String subPathType) 
    throws LODNetworkException {
        
        long subpathId = (getMaxSubPathId(metadata) + 1);
        writeSubPath(metadata, subPath, subpathId, refPathId, jsonFaceSpecs, subPathType); 
        return subpathId;
    }



    /**
     * Deletes the given path IDs in three steps: subpaths whose REFERENCE_PATH_ID matches, then
     * path-link rows, then path rows. Rows that refer to the paths are removed before the path
     * rows themselves. A table whose name is null, blank or not found by isTableExist is skipped.
     */
    @Override
    public void deletePaths(NetworkMetadata metadata, long[] pathIds) 
        throws LODNetworkException {
        
        PreparedStatement stmt = null;
        PreparedStatement[] stmts = null;
        ResultSet rs = null;      
        boolean isAutoCommit =  getAutoCommit(conn);
        try {
            // Delete subpaths, having path ID as the REFERENCE_PATH_ID
            String subPathTabName = metadata.getSubPathTableName(true);
            if ( subPathTabName != null && subPathTabName.trim().length() != 0 && isTableExist(subPathTabName)) {
                
                // Auto-commit is switched off only when at least one table exists. If none exist,
                // nothing runs and the finally block writes back the same flag.
                conn.setAutoCommit(false);
                // The statement returned by QueryUtility already carries the ID list, so it is
                // executed without further binding.
                stmt = QueryUtility.prepareDeleteIDListStatement(conn, subPathTabName,  "s", "s.REFERENCE_PATH_ID"  , pathIds, null, null);
                stmt.execute();               
            } 
            
            // Delete path links
            String pathLinkTabName = metadata.getPathLinkTableName(true);
            if ( pathLinkTabName != null && pathLinkTabName.trim().length() != 0 && isTableExist(pathLinkTabName)) {
                
                conn.setAutoCommit(false);
                stmt = QueryUtility.prepareDeleteIDListStatement(conn, pathLinkTabName,  "p", "p.PATH_ID"  , pathIds, null, null);
                stmt.execute();           
                
            }

            // Delete paths
            String pathTabName = metadata.getPathTableName(true);
            if ( pathTabName != null && pathTabName.trim().length() != 0 && isTableExist(pathTabName)) {
                
                conn.setAutoCommit(false);
                stmt = QueryUtility.prepareDeleteIDListStatement(conn, pathTabName,  "p", "p.PATH_ID"  , pathIds, null, null);
                stmt.execute();                
            }
            
        }
        catch(Exception e) {
            handleException(e, conn);
        }
        finally{
            closeStatement(stmt);
            setAutoCommit(conn, isAutoCommit);           
        }
        
    }

    /**
     * Deletes subpaths by SUBPATH_ID. A missing or blank table name, or a table that is not found,
     * returns without doing anything.
     */
    @Override
    public void deleteSubPaths(NetworkMetadata metadata, long[] subpathIds)
        throws LODNetworkException{        
        PreparedStatement stmt = null;    
        PreparedStatement[] stmts = null;
        ResultSet rs = null;      
        
        boolean isAutoCommit = getAutoCommit(conn);
        
        try {
            String subPathTabName = metadata.getSubPathTableName(true);
            if ( subPathTabName == null || subPathTabName.trim().length() == 0 || !isTableExist(subPathTabName)) {
                // This return still passes through finally, which closes the null statement
                // without effect and restores the unchanged auto-commit flag.
                return;
            }
            conn.setAutoCommit(false);
            stmt = QueryUtility.prepareDeleteIDListStatement(conn, subPathTabName,  "s", "s.SUBPATH_ID"  , subpathIds, null, null);
            stmt.execute();  
        }
        catch(Exception e) {
            handleException(e, conn);
        }
        finally{
            closeStatement(stmt);
            setAutoCommit(conn, isAutoCommit);
        }
    }
    
    /**
     * Looks up a column's java.sql.Types code by table and column name, reading the table metadata
     * through readTableMetadata and then closing its result set and statement.
     */
    private int getColumnType(String tabName, String colName ) 
    throws LODNetworkException {
        
        RSMetaStmt rsMeta = readTableMetadata(tabName);
        int colType = getColumnType(rsMeta.rsMeta, colName);
        rsMeta.closeResultSet();
        rsMeta.closeStatement();
        return colType;
        
    }

    /**
     * Walks the columns from 1 to getColumnCount, as JDBC indexes them, and returns the type of
     * the first name matching case-insensitively; for example "geom" matches "GEOM". A name that
     * is not found throws LODNetworkException.
     */
    private int getColumnType(ResultSetMetaData rsMeta, String colName)
        throws LODNetworkException {
        
        try {
            for (int i=1;i<=rsMeta.getColumnCount(); i++) {
                if (rsMeta.getColumnName(i).equalsIgnoreCase(colName)) {
                    return rsMeta.getColumnType(i);
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw new LODNetworkException(e);
        }
        throw new LODNetworkException ("Column " + colName + " does not exist.");
    }
     
    /**
     * Makes sure a partition-blob row exists for the partition and level, inserting one with an
     * empty blob when readPartitionBlobEntry returns null, and then writes the node and link
     * counts and the user-data flag into it.
     */
    public void updatePartitionBlobInfo(NetworkMetadata metadata, int partId, int linkLevel, int numInodes, int numEnodes,
         int numIlinks, int numElinks, int numInlinks, int numOutlinks, boolean userDataIncluded)
        throws LODNetworkException {
    
        try {
            PartitionBlob pb = readPartitionBlobEntry(metadata, partId, linkLevel  );
            if ( pb == null) {
                insertPartitionBlob( metadata, partId, linkLevel );
            }
            updatePartitionBlobInfoInternal(metadata, partId, linkLevel, numInodes, numEnodes, numIlinks, numElinks, numInlinks, numOutlinks, userDataIncluded);
        }
        catch (Exception e) {
            handleException(e, conn);
        }
    
    }
      
    /**
     * Writes the counts and the flag into the existing partition-blob row. The values are joined
     * directly into the UPDATE text and no parameters are bound.
     */
    private void updatePartitionBlobInfoInternal(NetworkMetadata metadata, int partId, int linkLevel, int numInodes, int numEnodes,
        int numIlinks, int numElinks, int numInlinks, int numOutlinks, boolean userDataIncluded)
        throws LODNetworkException {
        
        // A link level below 1 is treated as 1, so 0 or -3 updates the row at level 1.
        if ( linkLevel < 1) linkLevel = 1;
        
        boolean isAutoCommit = false;
        PreparedStatement stmt = null;
        String fName = "updatePartitionBlobInfoInternal";
        // The boolean is stored as the single character Y or N.
        String userDataIncludedFlag = userDataIncluded ? "Y" : "N";
        try {
            
            isAutoCommit = getAutoCommit(conn);
            conn.setAutoCommit(false);
            
            String blobTabStr = metadata.getPartitionBlobTableName(true);
            String sqlStr = "UPDATE " + blobTabStr + " SET NUM_INODES = " + numInodes +
                ", NUM_ENODES = " + numEnodes + ", NUM_ILINKS = " + numIlinks + ", NUM_ELINKS = " + numElinks +
                ", NUM_INLINKS = " + numInlinks + ", NUM_OUTLINKS = " + numOutlinks +
                ", USER_DATA_INCLUDED = '" + userDataIncludedFlag + "'" +
            " WHERE PARTITION_ID = " + partId +
            " AND LINK_LEVEL = " + linkLevel;
            logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO", fName);
            stmt = conn.prepareStatement( sqlStr);
            stmt.execute(sqlStr);
        }        
        catch(Exception e) {
            handleException(e, conn);
        }
        finally{
            closeStatement(stmt);
            setAutoCommit(conn, isAutoCommit);           
        }        
    }
    
    @Override
    public void insertNodesToComponent(NetworkMetadata metadata, long[] nodeIds, 
        int compId, int linkLevel) 
        throws LODNetworkException {
    
        // Rows are sent in batches of 500. For 1200 IDs, batches run after the 500th and 1000th
        // rows, and the remaining 200 are flushed after the loop because 1200 % 500 = 200. An
        // empty array executes nothing.
        int batchSize = 500;
        PreparedStatement stmt = null;
        boolean isAutoCommit = false;
        
        try {
            isAutoCommit = getAutoCommit(conn);
            conn.setAutoCommit(false);
            
            String sqlStr = "INSERT INTO " + metadata.getComponentTableName(true) +
                " ( NODE_ID, COMPONENT_ID, LINK_LEVEL ) VALUES " +
            "(?, ?, ?)";
            stmt = conn.prepareStatement( sqlStr);
            
            for (int i = 0; i < nodeIds.length; i++) {
                
                stmt.setLong(1, nodeIds[i]);
                stmt.setInt(2, compId);
                stmt.setInt(3, linkLevel);
                stmt.addBatch();                
                if ( (i+1)%batchSize == 0) {
                    stmt.executeBatch();
                }
            }
            
            // Flushes the partial last batch; when the length is an exact multiple of 500, the
            // loop has already sent every row.
            if (nodeIds.length % batchSize != 0) {
                stmt.executeBatch();
            }
            
        } catch(Exception e) {
            handleException(e, conn);            
        } finally{
            closeStatement(stmt);
            setAutoCommit(conn, isAutoCommit);      
        }
    }


    /**
     * Inserts a partition-blob row for the partition and level with EMPTY_BLOB(), giving later
     * writes an initialised blob to work on. Unlike the update and read methods, this method does
     * not raise a level below 1.
     */
    private void insertPartitionBlob(NetworkMetadata metadata, int partId, int linkLevel) 
        throws LODNetworkException {
   
        Statement stmt = null;
        boolean isAutoCommit = false;
        try {
            
            isAutoCommit = getAutoCommit(conn);
            conn.setAutoCommit(false);
            
            String sqlStr = "INSERT INTO " + metadata.getPartitionBlobTableName(true) + 
                " (LINK_LEVEL, PARTITION_ID, BLOB ) " +
            " VALUES ( " + linkLevel + ", " + partId + ", EMPTY_BLOB())";
            
            stmt = conn.createStatement();
            
            stmt.execute(sqlStr);
        }
        catch(Exception e) {
            handleException(e, conn);
        }
        finally{
            closeStatement(stmt);
            setAutoCommit(conn, isAutoCommit);           
        }
    }
    
    /**
     * Returns the BLOB column of the matching partition-blob row, or null when no row matches. A
     * level below 1 is read as level 1.
     */
    private Blob readPartitionBlobForUpdate(NetworkMetadata metadata, int partId, int linkLevel) 
        throws LODNetworkException {
    
        if ( linkLevel < 1 ) linkLevel = 1;
        
        Blob blob = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String fName = "readPartitionBlobForUpdate";
        boolean isAutoCommit = false;
        try {
            
            isAutoCommit = getAutoCommit(conn);
            conn.setAutoCommit(false);
            
            String blobTabStr = metadata.getPartitionBlobTableName(true);
            // FOR UPDATE locks the selected row for the rest of the transaction.
            String sqlStr = "SELECT BLOB FROM " + blobTabStr + " WHERE PARTITION_ID = ?  AND LINK_LEVEL = ? FOR UPDATE";
            logger.debug("Query String: " + sqlStr + " [" + partId + "]", "LODNetworkAdaptorSDO", fName);
            stmt = conn.prepareStatement( sqlStr);
            stmt.setInt(1, partId);
            stmt.setInt(2, linkLevel);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                blob = rs.getBlob(1);
            }
        }        
        catch(Exception e) {
            handleException(e, conn);
        }
        finally{
            closeResultSet(rs);
            closeStatement(stmt);
            setAutoCommit(conn, isAutoCommit);           
        }
        return blob;
    }
    
    
    /**
     * Runs sdo_net.register_constraint on the connection passed in, not on the conn field. A
     * SQLException goes straight to the caller with no rollback, while the finally block still
     * closes the call and restores auto-commit.
     */
    @Override
    public void registerNetworkConstraint(Connection conn, String constraintName, String networkName, String tabName, String colName) 
            throws SQLException {
    
        boolean isAutoCommit = false;
        CallableStatement stmt = null;
        String functionName = "begin sdo_net.register_constraint(?,?,?,?); end;";
        try {
            isAutoCommit = getAutoCommit(conn);
            conn.setAutoCommit(false);
            
            stmt = conn.prepareCall(functionName);
            stmt.setString(1, constraintName);
            stmt.setString(2, networkName);
            stmt.setString(3, tabName);
            stmt.setString(4, colName);
            stmt.execute();
        }
        finally{
            closeStatement(stmt);
            setAutoCommit(conn, isAutoCommit);           
        }
    }
    
    
    /**
     * Runs sdo_net.deregister_constraint on the given connection and handles errors the same way
     * as registerNetworkConstraint.
     */
    @Override
    public void deregisterNetworkConstraint(Connection conn, String constraintName)
        throws SQLException {

        boolean isAutoCommit = false;
        CallableStatement stmt = null;
        String functionName = "begin sdo_net.deregister_constraint(?); end;";
        try {
            isAutoCommit = getAutoCommit(conn);
            conn.setAutoCommit(false);
            
            stmt = conn.prepareCall(functionName);        
            stmt.setString(1, constraintName);
            stmt.execute();
        }
        finally{
            closeStatement(stmt);
            setAutoCommit(conn, isAutoCommit);           
        }
    }
    
    
    /**
     * Returns the session user from SELECT USER FROM DUAL, or null when conn is null or the query
     * returns no row.
     */
    private String getUser()
        throws SQLException {
        
        if (conn == null) return null;
        
        Statement stmt = null;
        ResultSet rs = null;        
        String user = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT USER FROM DUAL");            
            if (rs.next()) {
                user = rs.getString(1);
            }
        }        
        finally{
            closeResultSet(rs);
            closeStatement(stmt);
        }
        
        return user;
    }
    
    /**
     * Returns the session's current workspace from DBMS_WM.getWorkspace, or null if the query
     * returns no row.
     */
    private String getWorkspace() 
        throws SQLException {
        
        PreparedStatement stmt = null;    
        ResultSet rs = null;        
        String wm = null;
        try {
            
            stmt = conn.prepareStatement(" Select DBMS_WM.getWorkspace() From Dual ");            
            rs = stmt.executeQuery();
            if (rs.next()) {
                wm = rs.getString(1);
            }            
        }        
        finally{
            closeStatement(stmt);
        }       
        
        return wm;
        
    }
    
    /**
     * Moves the session into the named workspace with DBMS_WM.gotoWorkspace; auto-commit is left
     * as it is.
     */
    @Override    
    public void gotoWorkspace(String wm)
        throws SQLException {        
        
        CallableStatement stmt = null;            
        try {
            
            stmt = conn.prepareCall( "{ call DBMS_WM.gotoWorkspace(?) }");            
            stmt.setString(1, wm);            
            stmt.execute();            
        }        
        finally{
            closeStatement(stmt);
        }       
        
        
    }
    
    /**
     * Moves the session to the named savepoint in its current workspace through
     * DBMS_WM.gotoSavepoint.
     */
    @Override
    public void gotoSavepoint(String savepoint) 
        throws SQLException {
        
        CallableStatement stmt = null;    
        try {
            stmt = conn.prepareCall( "{ call  DBMS_WM.gotoSavepoint(?) }");            
            stmt.setString(1, savepoint);            
            stmt.execute();            
        }        
        finally{            
            closeStatement(stmt);
        }       
    }
    
    /**
     * Creates a workspace with the given name through DBMS_WM.createWorkspace.
     */
    @Override
    public void createWorkspace(String wm) 
        throws SQLException {
        
        CallableStatement stmt = null;     
        try {
            stmt = conn.prepareCall( "begin DBMS_WM.createWorkspace(?); end;");            
            stmt.setString(1, wm);            
            stmt.execute();            
        }        
        finally{            
            closeStatement(stmt);
        }       
    }
    
    /**
     * Calls DBMS_WM.GetSessionInfo with three VARCHAR OUT parameters and returns the second one as
     * the savepoint. The first and third are read only into locals.
     */
    private String getSavepoint()
        throws SQLException {
        
        String user = null, wm = null, sp = null;        
        
        CallableStatement stmt = null;             
        try {
            stmt = conn.prepareCall( "{ call DBMS_WM.GetSessionInfo(?,?,?) } ");            
            stmt.registerOutParameter( 1, Types.VARCHAR );
            stmt.registerOutParameter( 2, Types.VARCHAR );
            stmt.registerOutParameter( 3, Types.VARCHAR );            
            stmt.execute();
            
            user = new String( stmt.getString(1));
            sp = new String(stmt.getString(2));
            wm = new String(stmt.getString(3));
        }        
        finally{            
            closeStatement(stmt);
        }
        return sp;        
    }
    
    
    /**
     * Calls DBMS_WM.SetDiffVersions with a workspace name followed by three version strings.
     * getNetworkDiff passes the base workspace, base savepoint, current workspace and current
     * savepoint in that order.
     */
    private void setDiffVersions(String wmName, String version1, String version2, String version3)
        throws SQLException {
        
        CallableStatement stmt = null;             
        boolean isAutoCommit = getAutoCommit(conn);
        // Auto-commit is switched off before the try block, and the finally block restores it with
        // a direct call whose failure reaches the caller.
        conn.setAutoCommit(false);
        try {            
            stmt = conn.prepareCall( "begin  DBMS_WM.SetDiffVersions(?,?,?,?); end; ");            
            stmt.setString(1, wmName);
            stmt.setString(2, version1);
            stmt.setString(3, version2);
            stmt.setString(4, version3);            
            stmt.execute();                        
        }        
        finally{            
            closeStatement(stmt);
            conn.setAutoCommit(isAutoCommit);
        }
    }    
    
    
    /**
     * Reads NODE_ID from the table named by appending _DIFF to the given name, for example
     * NET_NODE becomes NET_NODE_DIFF. Only rows whose WM_DIFFVER is 'DiffBase' are kept, and they
     * are returned as a long array in the order read; no rows gives an empty array.
     */
    private long[] getDiffNodes(String nodeTableName) 
        throws SQLException{
        
        String diffNodeTabName = nodeTableName + "_DIFF";
        
        Statement stmt = null;     
        ResultSet rs = null;
        long[] retValues = null;        
        
        ArrayList<Long> diffNodes =  new ArrayList<Long>();        
        try {
            
            String diffNodesStr =  "SELECT NODE_ID FROM " + diffNodeTabName + " WHERE WM_DIFFVER = 'DiffBase' ";
            stmt = conn.createStatement();
            rs=stmt.executeQuery(diffNodesStr);
            
            while (rs.next()) {
                
                diffNodes.add( rs.getLong(1));                
            }
            
            retValues = new long[diffNodes.size()];
            for (int i = 0; i < retValues.length; i++) {
                
                retValues[i] = diffNodes.get(i);                
            }
        }        
        finally {
            closeResultSet( rs);
            closeStatement(stmt);             
        }
        return retValues;
    }

    
    /**
     * Same as getDiffNodes but reads LINK_ID from the link table's _DIFF table, again keeping only
     * the 'DiffBase' rows.
     */
    private long[] getDiffLinks(String linkTableName) 
        throws SQLException{
        
        String diffLinkTabName = linkTableName + "_DIFF";
        
        Statement stmt = null;                
        ResultSet rs = null;
        long[] retValues = null;
        
        ArrayList<Long> diffLinks =  new ArrayList<Long>();        
        try {
            String sqlStr =  "SELECT LINK_ID FROM " + diffLinkTabName + " WHERE WM_DIFFVER = 'DiffBase' ";
            stmt = conn.createStatement();
            rs=stmt.executeQuery(sqlStr);
            
            while (rs.next()) {
                diffLinks.add( rs.getLong(1));                
            }
            
            retValues = new long[diffLinks.size()];
            for (int i = 0; i < retValues.length; i++) {
                retValues[i] = diffLinks.get(i);                
            }
        }        
        finally{            
            closeResultSet( rs);
            closeStatement(stmt);             
        }
        return retValues;
    }
        
    /*
        Returns the IDs of the nodes and links that differ between the base
        and the current workspace versions, keyed "DiffNodes" and "DiffLinks"
    */
    @Override
    public HashMap<String, long[]> getNetworkDiff(NetworkMetadata metadata, String baseWM, String baseSP,  String currWM, String currSP) 
        throws LODNetworkException {
        
        long[] diffNodes = null, diffLinks = null;
        HashMap<String, long[]> retValues = null;
        int asOffset = 0;        
        try {
            
            String nodeGeomTabName = metadata.getNodeGeomMetadata().getTableName(true);
            String linkGeomTabName = metadata.getLinkGeomMetadata().getTableName(true);
            
            // Both geometry table names are needed because the diff is read from their _DIFF
            // tables.
            if (nodeGeomTabName == null || linkGeomTabName == null ) {
                throw new LODNetworkException ("Network node or link table is null");
            }            
            if ( !metadata.isVersioned()) {
                throw new LODNetworkException ("Network is not versioned");
            }
            
            // The base workspace defaults to the session's workspace, read before gotoWorkspace
            // below changes it; both savepoints default to "LATEST". currWM has no default.
            if ( baseWM == null ) baseWM = getWorkspace();
            if ( baseSP == null) baseSP = "LATEST";
            if ( currSP == null ) currSP = "LATEST";

            boolean isAutoCommit = getAutoCommit(conn);
            // Auto-commit is switched off before the workspace and diff-version calls run.
            conn.setAutoCommit(false);
            
            // The order matters: the session moves to the current workspace and savepoint,
            // SetDiffVersions then defines the comparison, and only after that are the _DIFF
            // tables read.
            gotoWorkspace(currWM);
            gotoSavepoint(currSP);
            setDiffVersions(baseWM, baseSP, currWM, currSP);
      
            diffNodes = getDiffNodes(nodeGeomTabName);
            diffLinks= getDiffLinks(linkGeomTabName);
            
            retValues = new HashMap<String, long[]>();
            
            retValues.put("DiffNodes", diffNodes);
            retValues.put("DiffLinks", diffLinks);            
        }
        catch (Exception e) {
            // Passing null means no rollback happens; the exception is only logged and rethrown as
            // LODNetworkException.
            handleException(e, null);
        }        
        
        return retValues;
    }


    /*
     Splits a string into the tokens separated by the given delimiter characters
     */
    private static String[] splitString(String str, String delim )
    {
        // Null input gives null and an empty string gives an empty array. StringTokenizer drops
        // empty tokens, so "a,,b" split on "," gives ["a", "b"].
        if(str==null) return null;
        if(str.length() == 0) return new String[0];
        ArrayList<String> tokens = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(str, delim);
        while(st.hasMoreTokens())
        {
            tokens.add(st.nextToken());
        }
        return tokens.toArray(new String[0]);
    }    
    
    /**
     * Keeps the first len characters, for example ("ABCDEF", 4) gives "ABCD". A null string, or
     * one no longer than len, is returned unchanged.
     */
    public static String trimTail(String s, int len) {
        
        if (s != null && s.length() > len)
            return s.substring(0, len);
        else
            return s;
        
    }
    
    /**
     * Keeps the last len characters, for example ("ABCDEF", 4) gives "CDEF". A null string, or one
     * no longer than len, is returned unchanged.
     */
    public static String trimHead(String s, int len) {
        
        if (s != null && s.length() > len) {
            return s.substring(s.length() - len);
        }
        else {
            return s;
        }
        
    }    
    
    /**
     * Quiet close used by the finally blocks; a null statement is skipped and close failures are
     * dropped.
     */
    protected static void closeStatement(Statement stmt) {
        if ( stmt != null) {
            try {
                stmt.close();
            }
            catch (Exception e) {
                // Ignore
            }
        }
    }
    
    /**
     * Quiet close for result sets, with the same rules as closeStatement.
     */
    protected static void closeResultSet(ResultSet rs) {
        if ( rs != null) {
            try {
                rs.close();
            }
            catch (Exception e) {
                // Ignore
            }
        }
    }
    
    /**
     * Never returns normally: it logs the exception, rolls back when a connection is given, logs
     * any rollback failure, and always throws a LODNetworkException wrapping the original
     * exception.
     */
    private void handleException(Exception e, Connection conn) 
        throws LODNetworkException
    {
        logger.error(e);
        if ( conn != null) {
            try {
                conn.rollback();
            } catch(Exception ex) {
                logger.error(ex);            
            }
        }
        throw new LODNetworkException(e);
    }
    
    
    /**
     * Returns false when conn is null or the read fails, so callers that later restore the flag
     * then set auto-commit to false.
     */
    private static boolean getAutoCommit(Connection conn)
    {
        boolean rv = false;
        if ( conn != null) {
            try {
                rv = conn.getAutoCommit();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return rv;
    }
    
    /**
     * Restores the saved flag and only logs a failure. Under JDBC, switching from false to true
     * commits the pending transaction.
     */
    private static void setAutoCommit(Connection conn, boolean isAutoCommit)
    {
        if ( conn != null) {
            try {
                conn.setAutoCommit(isAutoCommit);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }
    
}
