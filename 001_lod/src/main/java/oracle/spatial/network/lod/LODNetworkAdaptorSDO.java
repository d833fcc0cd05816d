/*
 * Answers questions about a stored network by running SQL against the tables that a
 * NetworkMetadata names, over the single JDBC connection given at construction. It reports whether
 * nodes and links exist, counts nodes, links, link levels, partitions and components, and finds
 * maximum link levels and path or subpath IDs. Every query method works the same way: it resolves
 * a table name from the metadata, prepares and logs a statement, and reads the result into a
 * local. Any exception goes to handleException, and the result set and statement are closed in
 * finally. Callers set transaction boundaries through commit and rollback, which act on the shared
 * connection.
 */
package oracle.spatial.network.lod;

import java.io.OutputStream;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;
import oracle.sql.STRUCT;

/**
 * The connection passed to the constructor is the only per-instance state, and every query, commit
 * and rollback uses it.
 */
class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM {

  /**
   * Writes each SQL text at debug level just before the statement runs, and for some queries also
   * the bound values in brackets.
     * Shared by all instances; each debug message carries the class name and the calling method's
     * name so query strings can be traced to where they were built.
     * One logger shared by every instance; debug calls pass the class and method name, and error
     * calls log the caught exception.
   */
  private static final Logger logger
    = Logger.getLogger(LODNetworkAdaptorSDO.class.getName());

  private static final String METADATA_TABLE_NAME 
    = "ALL_SDO_NETWORK_METADATA";

  private static final String OPERATION_INSERT = "INS";
  private static final String OPERATION_UPDATE = "UPD";
  private static final String OPERATION_DELETE = "DEL";
  // SAMPLE takes a percentage below 100, so a sample asking for all rows or more uses this one.
  private static final double MAX_SAMPLE_PERCENT = 99.999999;

  /**
   * Lowest link level. Partition and component readers raise smaller requested levels to it, and
   * node and link counts treat any level at or below it as "no level filter". Level readers start
   * from it, or return it, when the link table has no LINK_LEVEL column.
   */
  private static final int MIN_LINK_LEVEL = 1;

  private static final int BATCH_SIZE = 500;

  private static final double TOLERANCE = 0.000001;

  /**
     * Connection used by every instance method except registerNetworkConstraint and
     * deregisterNetworkConstraint, which take their own connection as a parameter.
	 * Connection that every statement in this class is prepared on; none of the methods here
	 * assign it, so it must be set before any read call. Each method closes its own statements and
	 * result sets but leaves the connection open.
   * Connection used by every query in this class; no method here opens or closes it, only the
   * statements and result sets it creates.
     * Every statement in this class is prepared on this connection; the methods close their own
     * statements and result sets but leave the connection open.
     * Connection on which every statement in this class is prepared; the shown code closes only
     * the statements and result sets it opens, never the connection.
   */
  private Connection conn = null;
  
    /**
     * Keeps column metadata together with the statement and result set it came from, so the caller
     * can read the metadata first and close both afterwards.
     * Bundles table metadata with the statement and result set that produced it, so a caller can
     * read the metadata first and release the JDBC resources afterwards.
     * Keeps the column metadata together with the statement and result set that produced it,
     * because the metadata is read from the still-open result set and the owner has to close both
     * later.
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
         * Any exception from close is swallowed, so a failed close never stops the remaining
         * cleanup; a null statement is skipped.
        * Close errors are swallowed so that destroy always attempts both closes.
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
         * Closes the result set before its statement, the usual JDBC order, since closing the
         * statement first would already invalidate the result set.
        * Closes the result set before the statement that produced it; whoever receives an
        * RSMetaStmt from readTableMetadata must call this once it is done with the metadata.
         */
        public void destroy()
        {
            closeResultSet();
            closeStatement();
        }


    }

  /**
   * Pairs the built spatial paths with the link-geometry map that produced them, so subpath
   * clipping can look up each link's shape without reading it again; linkGeoms is whatever
   * readLinkGeometries returned, so it is null when paths were built from node points.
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
      this.linkGeoms = linkGeoms;
    }
  }

  /**
   * A position on a merged path line: index is the ordinate (vertex) where a segment begins, and
   * ratio is the fraction of the way along that segment.
     * Pairs an int index with a double ratio as a plain value holder; its fields are
     * package-visible so the enclosing class reads them directly.
   */
  private class OrdinateIndexRatio
  {
    int index;
    double ratio;

    private OrdinateIndexRatio(int index, double ratio)
    {
      this.index = index;
      this.ratio = ratio;
    }
  }
  
  /**
   * Constructor
   *
   * @param   conn       Database connection.
   */
  public LODNetworkAdaptorSDO(Connection conn) {
    // Nothing is checked here. A null connection goes unnoticed until the first method uses it.
    this.conn = conn;
  }

  //-------------------------------------------------------------
  // General/Metadata methods
  //-------------------------------------------------------------

  /**
   * Gets a Java database connection object.
   *
   * @return  Database connection.
   */
  public Connection getConnection() {
    // Returns the same shared connection, so statements a caller runs on it share the adaptor's
    // transaction state.
    return conn;
  }

  /** 
   * Calls the database COMMIT method.
   */
  public void commit() throws LODNetworkException {
    try {
      // Commits everything done on the shared connection, including work callers did through
      // getConnection. A SQLException is wrapped so callers only deal with LODNetworkException.
      conn.commit();
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  /** 
   * Calls the database ROLLBACK method.
   */
  public void rollback() throws LODNetworkException {
    try {
      // Undoes all uncommitted work on the shared connection, not just work done through this
      // adaptor.
      conn.rollback();
    } catch (SQLException e) {
      throw new LODNetworkException(e);
    }
  }

  //-------------------------------------------------------------
  // Node and Link methods
  //-------------------------------------------------------------

  /**
   * Calls the <code>hasNodes</code> method.
   */
  public boolean[] isNodesExist(NetworkMetadata metadata, long[] nodeIDs) 
    throws LODNetworkException {

    // Delegates unchanged, so both names give identical answers.
    return hasNodes(metadata, nodeIDs);
  }

  /**
   * Determines whether a network contains the specified nodes.
   *
   * @param  metadata The network of interest.
   * @param  nodeIDs  The IDs of the nodes to search for.
   * @return  True (existing) or false (non-existent) for each node.
   */
  public boolean[] hasNodes(NetworkMetadata metadata, long[] nodeIDs) 
    throws LODNetworkException {

    // A null ID array gives null, and an empty one gives an empty array, in both cases without
    // touching the database.
    if (nodeIDs == null) {
      return null;
    } else if (nodeIDs.length == 0) {
      return new boolean[0];
    }

    // The answer array lines up index-for-index with nodeIDs. Each entry stays false unless the
    // query returned that ID.
    boolean[] ret = new boolean[nodeIDs.length];
    // Holds the IDs the query returned, so row order doesn't matter and duplicates in the input
    // are answered consistently. For example, nodeIDs {5, 9, 5} with only 5 stored gives {true,
    // false, true}.
    HashSet foundSet  = new HashSet();
    PreparedStatement sql = null; 
    ResultSet rset = null;
    try {
      // A blank or missing node table name is rejected before any statement is prepared.
      String nodeTableName = metadata.getNodeGeomMetadata().getTableName(true);
      if (nodeTableName == null || nodeTableName.trim().length() == 0) {
        throw new LODNetworkException("Invalid node table name: " + nodeTableName);
      }

      // The loop below reads column 1 of each returned row as a node ID.
      sql = QueryUtility.prepareIDListStatement(conn, nodeTableName, "n", 
                "n.NODE_ID", "n.NODE_ID", nodeIDs, null, null);

      rset = sql.executeQuery();
      while (rset.next()) {
        // The ID is boxed so that contains compares by value against boxed input IDs.
        foundSet.add(Long.valueOf(rset.getLong(1)));
      }

      for (int i = 0; i < nodeIDs.length; i++) {
        ret[i] = foundSet.contains(Long.valueOf(nodeIDs[i]));
      }
    } catch (Exception e) {
      // Every failure, including the invalid-name exception above, is routed here. ret is returned
      // only if handleException returns normally.
      handleException(e, null);
    } finally {
      // Closing in finally releases the cursor and statement on both the success path and the
      // failure path.
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return ret;
  }

  /**
   * Calls the <code>hasLinks</code> method.
   */
  public boolean[] isLinksExist(NetworkMetadata metadata, long[] linkIDs) 
    throws LODNetworkException {

    // Delegates unchanged to hasLinks.
    return hasLinks(metadata, linkIDs);
  }

  /**
   * Determines whether a network contains the specified links.
   *
   * @param  metadata The network of interest.
   * @param  linkIDs  The IDs of the links to search for.
   * @return  True (existing) or false (non-existent) for each link.
   */
  public boolean[] hasLinks(NetworkMetadata metadata, long[] linkIDs) 
    throws LODNetworkException {

    // Same contract as hasNodes, applied to the link table: null gives null and empty gives an
    // empty array, with no query.
    if (linkIDs == null) {
      return null;
    } else if (linkIDs.length == 0) {
      return new boolean[0];
    }

    // Positions match linkIDs. Duplicates get the same answer because lookups go through the found
    // set.
    boolean[] ret = new boolean[linkIDs.length];
    HashSet foundSet  = new HashSet();
    PreparedStatement sql = null; 
    ResultSet rset = null;
    try {
      // The link table name comes from the link geometry metadata, and a blank name is rejected
      // before querying.
      String linkTableName = metadata.getLinkGeomMetadata().getTableName(true);
      if (linkTableName == null || linkTableName.trim().length() == 0) {
        throw new LODNetworkException("Invalid link table name: " + linkTableName);
      }

      // Uses alias l and LINK_ID. Column 1 of each row is read as a link ID.
      sql = QueryUtility.prepareIDListStatement(conn, linkTableName, "l", 
                "l.LINK_ID", "l.LINK_ID", linkIDs, null, null);

      rset = sql.executeQuery();
      while (rset.next()) {
        foundSet.add(Long.valueOf(rset.getLong(1)));
      }

      for (int i = 0; i < linkIDs.length; i++) {
        ret[i] = foundSet.contains(Long.valueOf(linkIDs[i]));
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return ret;
  }

  //-------------------------------------------------------------
  // Read network related methods
  //-------------------------------------------------------------

  /**
   * Retrieves the {@link NetworkMetadata metadata} for a network.
   *
   * @param  networkName The name of the network.
   * @return  The {@link NetworkMetadata metadata} for the network.
   */
  public NetworkMetadata readMetadata(String networkName) 
    throws LODNetworkException {

    NetworkMetadata ret = null;
    try {
      // Metadata is read through NetworkManager on the shared connection. If handleException
      // returns instead of throwing, null is returned.
      ret = NetworkManager.readNetworkMetadata(conn, networkName);
    } catch (Exception e) {
      handleException(e, null);
    }
    return ret;
  }

  /**
   * Checks the data dictionary for a table given either as a bare name or as an owner-qualified
   * name, and returns true when the count is positive.
   */
  private boolean isTableExist(String tableName) throws LODNetworkException {
    boolean ret = false;
    String[] ss = splitString(tableName, ".");
    // If splitting yields no pieces, false is returned without querying.
    if (ss.length == 0) {
      return ret;
    }

    PreparedStatement sql = null;
    ResultSet rset = null;
    String sqlStr = null;
    String vstr = null;
    String tstr = null;
    try {
      // With one piece, only the current user's tables are searched.
      if (ss.length == 1) {
        // Upper-cased before the = comparison, so that a mixed-case name given by a caller matches
        // upper-case dictionary entries.
        tstr = ss[0].toUpperCase();
        sqlStr = "SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = ?";
        logger.debug("Query String: " + sqlStr + " [" + tstr + "]", 
                     "LODNetworkAdaptorSDO", "isTableExist");
        sql = conn.prepareStatement(sqlStr);
        sql.setString(1, tstr);
      } else {
        // With two or more pieces, ss[0] is taken as the owner and ss[1] as the table name,
        // searched in ALL_TABLES. Any further pieces are ignored.
        vstr = ss[0].toUpperCase();
        tstr = ss[1].toUpperCase();
        sqlStr = "SELECT COUNT(*) FROM ALL_TABLES " +
                 " WHERE OWNER = ? AND TABLE_NAME = ?";
        logger.debug("Query String: " + sqlStr + " [" + vstr + "," +tstr + "]", 
                     "LODNetworkAdaptorSDO", "isTableExist");
        sql = conn.prepareStatement(sqlStr);
        sql.setString(1, vstr);
        sql.setString(2, tstr);
      }
      rset = sql.executeQuery();
      // COUNT(*) yields one row. t stays 0 if no row is read, and any count above 0 means the
      // table exists.
      int t = 0;
      if (rset.next()) {
        t = rset.getInt(1);
      }
      if (t > 0) {
        ret = true;
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return ret;
  }

  /**
   * Obtains the IDs of all partitions associated with a network.
   *
   * @param  metadata The network of interest.
   * @param  linkLevel The link level of interest
   * @return An array with the partition IDs.
   */
  public int[] readPartitionIds(NetworkMetadata metadata, int linkLevel) 
    throws LODNetworkException {

    // Levels below the minimum are read as the minimum, so 0 or -3 both become 1.
    if (linkLevel < MIN_LINK_LEVEL) {
      linkLevel = MIN_LINK_LEVEL;
    }

    ArrayList idList = new ArrayList();
    int[] ids = null;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      // No partition table configured gives null. An empty array instead means the table exists
      // but has no rows at this level.
      String partitionTable = metadata.getPartitionTableName(true);
      if (partitionTable == null || partitionTable.trim().length() == 0) {
        return null;
      }

      // The table name is concatenated because identifiers can't be bind variables. Only the level
      // is bound, and it must match exactly.
      String sqlStr = "SELECT DISTINCT PARTITION_ID FROM " + partitionTable +
                      " WHERE LINK_LEVEL = ?";
      logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                   "readPartitionIds");
      sql = conn.prepareStatement(sqlStr);
      sql.setInt(1, linkLevel);
      rset = sql.executeQuery();
      while (rset.next()) {
        idList.add(Integer.valueOf(rset.getInt(1)));
      }

      // IDs are copied in the order the database returns them. DISTINCT prevents duplicates, but
      // with no ORDER BY the order is not fixed.
      ids = new int[idList.size()];
      for (int i = 0; i < idList.size(); i++) {
        ids[i] = ((Integer)idList.get(i)).intValue();
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return ids;
  }

  /**
   * Calls the <code>readLogicalPartition</code> method for partition 0.
   */
  public LogicalBasicNetwork readLogicalNetwork(NetworkMetadata metadata, int linkLevel, LODUserDataIO udio) 
    throws LODNetworkException {

    // The whole-network read is expressed as partition ID 0. What that ID selects is up to
    // readLogicalPartition.
    return readLogicalPartition(metadata, 0, linkLevel, udio);
  }

  /**
   * Obtains the number of nodes in a network.
   *
   * @param  metadata The network of interest.
   * @param  linkLevel The link level of interest
   * @return The number of nodes.
   */
  public int readNumberOfNodes(NetworkMetadata metadata, int linkLevel) 
    throws LODNetworkException {

    // -1 means no count was read, which is what is returned if handleException returns after a
    // failure.
    int n = -1;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
      String sqlStr = null;

      // At or below the minimum level, every node counts. Above it, a node counts only if it ends
      // at least one link at that level or higher.
      if (linkLevel <= MIN_LINK_LEVEL) {
        sqlStr = "SELECT COUNT(*) FROM " + nodeTable;
        sql = conn.prepareStatement(sqlStr);
      } else {
        String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
        // A node at both ends of several qualifying links is counted once, because of UNIQUE. For
        // example, at level 2 with link A-B at level 2 and link B-C at level 1, only A and B
        // qualify, giving 2.
        sqlStr = "SELECT COUNT( UNIQUE n.NODE_ID ) FROM " + nodeTable + " n, " +
                 linkTable + " l " + 
                 " WHERE l.LINK_LEVEL >= ? " + 
                 " AND ( n.NODE_ID = l.START_NODE_ID OR n.NODE_ID = l.END_NODE_ID )";
        sql = conn.prepareStatement(sqlStr);
        sql.setInt(1, linkLevel);
      }
      logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                   "readNumberOfNodes");
      rset = sql.executeQuery();
      if (rset.next()) {
        n = rset.getInt(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }

  /**
   * Obtains the number of links in a network.
   *
   * @param  metadata The network of interest.
   * @param  linkLevel The link level of interest
   * @return The number of links.
   */
  public int readNumberOfLinks(NetworkMetadata metadata, int linkLevel) 
    throws LODNetworkException {

    // -1 means no count was read.
    int n = -1;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      String sqlStr = null;
      // At or below the minimum level every link counts. Otherwise links at the given level or
      // higher count. For example, links at levels 1, 2, 2, 3 give 3 for level 2.
      if (linkLevel <= MIN_LINK_LEVEL) {
        sqlStr = "SELECT COUNT(*) FROM " + linkTable;
        sql = conn.prepareStatement(sqlStr);
      } else {
        sqlStr = "SELECT COUNT(*) FROM " + linkTable 
                + " WHERE LINK_LEVEL >= ?";
        sql = conn.prepareStatement(sqlStr);
        sql.setInt(1, linkLevel);
      }

      logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                   "readNumberOfLinks");
      rset = sql.executeQuery();
      if (rset.next()) {
        n = rset.getInt(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }

  /**
   * Obtains the number of link levels for a network.
   *
   * @param  metadata The network of interest.
   * @return The number of link levels.
   */
  public int readNumberOfLinkLevels(NetworkMetadata metadata) 
    throws LODNetworkException {

    // Starts at the minimum, so a link table without a LINK_LEVEL column reports one level.
    int n = MIN_LINK_LEVEL;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      boolean linkLevelCol = isColumnExist(linkTable, "LINK_LEVEL");
      if (linkLevelCol) {
        // Counts distinct level values, not the highest level. Levels {1, 3} give 2.
        String sqlStr = "SELECT COUNT(UNIQUE LINK_LEVEL) FROM " + linkTable;
        sql = conn.prepareStatement(sqlStr);
        logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                     "readNumberOfLinkLevels");
        rset = sql.executeQuery();
        if (rset.next()) {
          n = rset.getInt(1);
        }
      }
      // An empty link table counts 0 levels, which is raised here so callers always get at least
      // the minimum.
      if (n < MIN_LINK_LEVEL) {
        n = MIN_LINK_LEVEL;
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }

  /**
   * Obtains the maximum link level for a network.
   *
   * @param  metadata The network of interest.
   * @return The maximum link level.
   */
  public int readMaximumLinkLevel(NetworkMetadata metadata)
    throws LODNetworkException {

    // Without a LINK_LEVEL column, the minimum level is returned without querying.
    int n = MIN_LINK_LEVEL;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      boolean linkLevelCol = isColumnExist(linkTable, "LINK_LEVEL");
      if (linkLevelCol) {
        // Negative levels are excluded from the maximum. If no row qualifies, MAX is NULL, getInt
        // reads it as 0, and 0 is returned; unlike readNumberOfLinkLevels, nothing raises it to
        // the minimum.
        String sqlStr = "SELECT MAX(LINK_LEVEL) " + 
                        " FROM " + linkTable + " WHERE LINK_LEVEL > -1";
        sql = conn.prepareStatement(sqlStr);
        logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                     "readMaximumLinkLevel");
        rset = sql.executeQuery();
        if (rset.next()) {
          n = rset.getInt(1);
        }
      } else {
        n = MIN_LINK_LEVEL;
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }

  /**
   * Obtains the maximum link level for all links for a node.
   *
   * @param  metadata The network of interest.
   * @param  nodeId   The ID of the node of interest.
   * @return The maximum link level.
   */
  public int readMaximumLinkLevel(NetworkMetadata metadata, long nodeId)
    throws LODNetworkException {

    // Direction is ignored: any link with this node at either end contributes its level.
    int n = MIN_LINK_LEVEL;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      boolean linkLevelCol = isColumnExist(linkTable, "LINK_LEVEL");
      if (linkLevelCol) {
        // The same ID is bound twice, once for each endpoint. A node with no links makes MAX
        // return NULL, which getInt reads as 0.
        String sqlStr = "SELECT MAX(LINK_LEVEL) " +
                        " FROM " + linkTable +
                        " WHERE START_NODE_ID = ? OR END_NODE_ID = ?";
        sql = conn.prepareStatement(sqlStr);
        sql.setLong(1, nodeId);
        sql.setLong(2, nodeId);
        logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                     "readMaximumLinkLevel");
        rset = sql.executeQuery();
        if (rset.next()) {
          n = rset.getInt(1);
        }
      } else {
        n = MIN_LINK_LEVEL;
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }
  /**
   * Obtains the maximum link level for incoming links for a node.
   *
   * @param  metadata The network of interest.
   * @param  nodeId   The ID of the node of interest.
   * @return The maximum link level.
   */

  public int readMaximumIncomingLinkLevel(NetworkMetadata metadata, long nodeId)
    throws LODNetworkException {

    // Which links count as arriving at the node depends on whether the network is directed and
    // whether the link table has a BIDIRECTED column.
    int n = MIN_LINK_LEVEL;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      boolean linkLevelCol = isColumnExist(linkTable, "LINK_LEVEL");
      // Without a LINK_LEVEL column, every link is treated as being on the minimum level, so no
      // query runs.
      if (!linkLevelCol) {
        return MIN_LINK_LEVEL;
      }

      boolean isDirected = metadata.isDirected();
      boolean isBidirectedCol = isColumnExist(linkTable, "BIDIRECTED");
      String sqlStr;
      // Directed: a link enters at its end node. If the BIDIRECTED column exists, a link flagged
      // 'Y' also enters at its start node.
      if (isDirected) {
        if (isBidirectedCol) {
          sqlStr = "SELECT MAX(LINK_LEVEL) " +
                   " FROM " + linkTable +
                   " WHERE END_NODE_ID = ? " +
                   " OR ( START_NODE_ID = ? AND BIDIRECTED = 'Y' ) ";
          sql = conn.prepareStatement(sqlStr);
          sql.setLong(1, nodeId);
          sql.setLong(2, nodeId);
        } else {
          sqlStr = "SELECT MAX(LINK_LEVEL) " +
                   " FROM " + linkTable +
                   " WHERE END_NODE_ID = ?";
          sql = conn.prepareStatement(sqlStr);
          sql.setLong(1, nodeId);
        }
      } else {
        // Undirected with flags: any touching link counts, except a link flagged 'N', which counts
        // only at its end node. A NULL flag satisfies neither comparison under SQL three-valued
        // logic, so that link is left out.
        if (isBidirectedCol) {
          sqlStr = "SELECT MAX(LINK_LEVEL) " +
                   " FROM " + linkTable +
                   " WHERE ( ( END_NODE_ID = ? OR START_NODE_ID = ? ) AND BIDIRECTED <> 'N' ) " + 
                   " OR ( END_NODE_ID = ? AND BIDIRECTED = 'N' )";
          sql = conn.prepareStatement(sqlStr);
          sql.setLong(1, nodeId);
          sql.setLong(2, nodeId);
          sql.setLong(3, nodeId);
        } else {
          // Undirected without flags: every link touching the node counts.
          sqlStr = "SELECT MAX(LINK_LEVEL) " +
                   " FROM " + linkTable +
                   " WHERE END_NODE_ID = ? OR START_NODE_ID = ?";
          sql = conn.prepareStatement(sqlStr);
          sql.setLong(1, nodeId);
          sql.setLong(2, nodeId);
        }
      }

      logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                   "readMaximumIncomingLinkLevel");
      rset = sql.executeQuery();
      if (rset.next()) {
        // If no link qualifies, MAX is NULL and getInt reads it as 0.
        n = rset.getInt(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }
  /**
   * Obtains the maximum link level for outgoing links for a node.
   *
   * @param  metadata The network of interest.
   * @param  nodeId   The ID of the node of interest.
   * @return The maximum link level.
   */

  public int readMaximumOutgoingLinkLevel(NetworkMetadata metadata, long nodeId)
    throws LODNetworkException {

    // Mirror of readMaximumIncomingLinkLevel with start and end swapped.
    int n = MIN_LINK_LEVEL;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      String linkTable = metadata.getLinkGeomMetadata().getTableName(true);
      boolean linkLevelCol = isColumnExist(linkTable, "LINK_LEVEL");
      if (!linkLevelCol) {
        return MIN_LINK_LEVEL;
      }

      boolean isDirected = metadata.isDirected();
      boolean isBidirectedCol = isColumnExist(linkTable, "BIDIRECTED");
      String sqlStr;
      // Directed: a link leaves from its start node. A link flagged 'Y' also leaves from its end
      // node.
      if (isDirected) {
        if (isBidirectedCol) {
          sqlStr = "SELECT MAX(LINK_LEVEL) " +
                   " FROM " + linkTable +
                   " WHERE START_NODE_ID = ? " +
                   " OR ( END_NODE_ID = ? AND BIDIRECTED = 'Y' ) ";
          sql = conn.prepareStatement(sqlStr);
          sql.setLong(1, nodeId);
          sql.setLong(2, nodeId);
        } else {
          sqlStr = "SELECT MAX(LINK_LEVEL) " +
                   " FROM " + linkTable +
                   " WHERE START_NODE_ID = ?";
          sql = conn.prepareStatement(sqlStr);
          sql.setLong(1, nodeId);
        }
      } else {
        // Undirected with flags: any touching link counts, except that an 'N' link counts only at
        // its start node. A NULL flag matches neither clause.
        if (isBidirectedCol) {
          sqlStr = "SELECT MAX(LINK_LEVEL) " +
                   " FROM " + linkTable +
                   " WHERE ( ( END_NODE_ID = ? OR START_NODE_ID = ? ) AND BIDIRECTED <> 'N' ) " +
                   " OR ( START_NODE_ID = ? AND BIDIRECTED = 'N' )";
          sql = conn.prepareStatement(sqlStr);
          sql.setLong(1, nodeId);
          sql.setLong(2, nodeId);
          sql.setLong(3, nodeId);
        } else {
          // Undirected without flags: this is the same query as the incoming case, because
          // direction plays no part.
          sqlStr = "SELECT MAX(LINK_LEVEL) " +
                   " FROM " + linkTable +
                   " WHERE END_NODE_ID = ? OR START_NODE_ID = ?";
          sql = conn.prepareStatement(sqlStr);
          sql.setLong(1, nodeId);
          sql.setLong(2, nodeId);
        }
      }

      logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                   "readMaximumOutgoingLinkLevel");
      rset = sql.executeQuery();
      if (rset.next()) {
        n = rset.getInt(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }

  /**
   * Returns the highest stored path ID. It returns 0 when there is no path geometry metadata, no
   * table name, no such table, or no rows; MAX then yields NULL, which getLong reads as 0.
   */
  private long getMaxPathId(NetworkMetadata metadata) 
    throws LODNetworkException {

    long n = 0;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {

      GeometryMetadata pathGeomMetadata = metadata.getPathGeomMetadata();
      if (pathGeomMetadata == null) {
        return 0;
      }

      String pathTable = pathGeomMetadata.getTableName(true);
      // Checking that the table exists before querying avoids a SQL error when a path table is
      // configured but was never created.
      if (pathTable == null || pathTable.trim().length() == 0 ||
          !isTableExist(pathTable)) {
        return 0;
      }

      String sqlStr = "SELECT MAX(PATH_ID) FROM " + pathTable;
      sql = conn.prepareStatement(sqlStr);
      logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                   "getMaxPathId");
      rset = sql.executeQuery();
      if (rset.next()) {
        n = rset.getLong(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }

  /**
   * Same rules as getMaxPathId, applied to the subpath table and SUBPATH_ID. Any missing piece or
   * an empty table gives 0.
   */
  private long getMaxSubPathId(NetworkMetadata metadata) 
    throws LODNetworkException {

    long n = 0;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      GeometryMetadata subPathGeomMetadata = metadata.getSubPathGeomMetadata();
      if (subPathGeomMetadata == null) {
        return 0;
      }

      String subPathTable = subPathGeomMetadata.getTableName(true);
      if (subPathTable == null || subPathTable.trim().length() == 0 ||
          !isTableExist(subPathTable)) {
        return 0;
      }

      String sqlStr = "SELECT MAX(SUBPATH_ID) FROM " + subPathTable;
      sql = conn.prepareStatement(sqlStr);
      logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                   "getMaxSubPathId");
      rset = sql.executeQuery();
      if (rset.next()) {
        n = rset.getLong(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }

  /** 
   * Obtains the number of partitions for a network.
   *
   * @param  metadata The network of interest.
   * @param  linkLevel The link level of interest
   * @return The number of partitions.
   */
  public int readNumberOfPartitions(NetworkMetadata metadata, int linkLevel) 
    throws LODNetworkException {

    // Levels below the minimum are raised to it, as in readPartitionIds.
    if (linkLevel < MIN_LINK_LEVEL) {
      linkLevel = MIN_LINK_LEVEL;
    }

    int n = -1;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      String partitionTable = metadata.getPartitionTableName(true);
      // Here an unconfigured partition table reports 0 partitions, whereas readPartitionIds
      // returns null for the same case.
      if (partitionTable == null || partitionTable.trim().length() == 0) {
        return 0;
      }

      // Counts distinct partition IDs at exactly this level, using = rather than the >= used by
      // the link and node counts.
      String sqlStr = "SELECT COUNT(UNIQUE PARTITION_ID) FROM " + 
                      partitionTable + " WHERE LINK_LEVEL = ?";
      logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                   "readNumberOfPartitions");
      sql = conn.prepareStatement(sqlStr);
      sql.setInt(1, linkLevel);

      rset = sql.executeQuery();
      if (rset.next()) {
        n = rset.getInt(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }

  /** 
   * Obtains the number of connected components for a network.
   *
   * @param  metadata The network of interest.
   * @param  linkLevel The link level of interest
   * @return The number of connected components.
   */
  public int readNumberOfConnectedComponents(NetworkMetadata metadata, int linkLevel) 
    throws LODNetworkException {

    // Levels below the minimum are raised to it.
    if (linkLevel < MIN_LINK_LEVEL) {
      linkLevel = MIN_LINK_LEVEL;
    }

    int n = -1;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      String componentTable = metadata.getComponentTableName(true);
      // An unconfigured component table returns -1, the same value as a failed read. The partition
      // count returns 0 in the matching case.
      if (componentTable == null || componentTable.trim().length() == 0) {
        return -1;
      }

      // Counts distinct component IDs recorded at exactly this level.
      String sqlStr = "SELECT COUNT(UNIQUE COMPONENT_ID) FROM " +
                      componentTable + " WHERE LINK_LEVEL = ?";
      logger.debug("Query String: " + sqlStr + "[" + linkLevel + "]", "LODNetworkAdaptorSDO",
                   "readNumberOfConnectedComponents");
      sql = conn.prepareStatement(sqlStr);
      sql.setInt(1, linkLevel);
      rset = sql.executeQuery();
      if (rset.next()) {
        n = rset.getInt(1);
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return n;
  }

  /**
   * Obtains the IDs of all connected components for a network.
   *
   * @param  metadata The network of interest.
   * @param  linkLevel The link level of interest
   * @return An array with connected component IDs.
   */
  public int[] readComponentIds(NetworkMetadata metadata, int linkLevel) 
    throws LODNetworkException {

    // Levels below the minimum are raised to it.
    if (linkLevel < MIN_LINK_LEVEL) {
      linkLevel = MIN_LINK_LEVEL;
    }

    ArrayList idList = new ArrayList();
    int[] ids = null;
    PreparedStatement sql = null;
    ResultSet rset = null;
    try {
      String componentTable = metadata.getComponentTableName(true);
      // No component table gives null. A configured table with nothing at this level gives an
      // empty array.
      if (componentTable == null || componentTable.trim().length() == 0) {
        return null;
      }

      // DISTINCT removes repeated IDs. With no ORDER BY, the returned order is whatever the
      // database produces.
      String sqlStr = "SELECT DISTINCT COMPONENT_ID FROM " + componentTable + 
                      " WHERE LINK_LEVEL = ?";
      logger.debug("Query String: " + sqlStr, "LODNetworkAdaptorSDO",
                   "readComponentIds");
      sql = conn.prepareStatement(sqlStr);
      sql.setInt(1, linkLevel);
      rset = sql.executeQuery();
      while (rset.next()) {
        idList.add(Integer.valueOf(rset.getInt(1)));
      }

      // Unboxed into a primitive array of the same length and order as the collected list.
      ids = new int[idList.size()];
      for (int i = 0; i < idList.size(); i++) {
        ids[i] = ((Integer)idList.get(i)).intValue();
      }
    } catch (Exception e) {
      handleException(e, null);
    } finally {
      closeResultSet(rset); rset = null;
      closeStatement(sql); sql = null;
    }
    return ids;
  }

/*
 * Reads a level-of-detail network's nodes and links from the database tables named in a
 * NetworkMetadata, over the JDBC connection held in conn. Every read method builds a SQL string
 * from the metadata's table and column names, binds level or count values, walks the result set,
 * and returns either plain ids or LogicalNode and LogicalLink objects built by LODNetworkFactory.
 * Optional ACTIVE, LINK_LEVEL and BIDIRECTED columns are probed with isColumnExist, so both the
 * select list and the index used to read each value shift with the table layout. A level of 1 or
 * less reads a whole table; a higher level keeps only links at or above that level and the nodes
 * at their ends. Errors go to handleException, and every result set and statement is passed to
 * closeResultSet and closeStatement in a finally block.
 */
	/**
	 * Looks up the component id of one node at one link level by joining the node table to the
	 * component table on NODE_ID. Only the first matching row is used.
	 */
	public int readComponentId(NetworkMetadata md, long nodeId, int level) 
        throws LODNetworkException {
        
		// Levels below 1 are raised to 1, so a level of 0 or -3 queries LINK_LEVEL = 1.
		if( level < MIN_LINK_LEVEL )
		    level = MIN_LINK_LEVEL;
		    
		int compId = -1 ;
        
        PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			String node_geom_tn = md.getNodeGeomMetadata().getTableName(true);
			String component_tn = md.getComponentTableName(true);
			// With no component table configured (null or blank name), every node is reported as
			// component 0 and no query runs.
			if ((component_tn == null) || (component_tn.trim().length() == 0))
			    return 0;
			    
			String Query = "SELECT c.COMPONENT_ID"
						 + " FROM " + node_geom_tn + " n, "
						 + component_tn + " c "
						 + " WHERE n.NODE_ID = ? "
						 + " AND n.NODE_ID = c.NODE_ID"
						 + " AND c.LINK_LEVEL = ?";
			logger.debug("Query String: " + Query + " [" + nodeId + 
					     ", " + level + "]", "LODNetworkAdaptorSDO",
					    "readComponentId");
			pstmt = conn.prepareStatement(Query);
			
			pstmt.setLong(1, nodeId);
			pstmt.setLong(2, level);
			
			rs = pstmt.executeQuery();
			
			if( rs.next() ) {
				return rs.getInt(1);
			} else {
				// This exception is raised inside the try, so it is caught by the catch below and
				// passed to handleException like any SQL error.
				throw new LODNetworkException("Node " + nodeId + 
				                              " does not exist");
			}
		} catch (Exception e) {
			// If handleException returns instead of throwing, the caller gets -1, which is
			// distinct from both the 0 used for "no component table" and any id read from a row.
			handleException(e, null);
			return compId;
		} finally {
			closeResultSet(rs);
			closeStatement(pstmt);
		}
	}

	/**
	 * Returns NODE_ID values as a long array, copied from a list because the row count is not
	 * known in advance. An empty table yields an empty array.
	 */
	public long[] readNodeIds(NetworkMetadata md, int level) 
	    throws LODNetworkException {
		long [] nodeIds = null;
		
		ArrayList aList = new ArrayList();
        
        PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			String node_geom_tn = md.getNodeGeomMetadata().getTableName(true);
			String Query;
			if( level <= MIN_LINK_LEVEL ) {
				Query = "SELECT NODE_ID"
					  + " FROM " + node_geom_tn;
				logger.debug("Query String: " + Query, "LODNetworkAdaptorSDO",
				             "getNodeIds");
				pstmt = conn.prepareStatement(Query);
			} else {
				String link_geom_tn = md.getLinkGeomMetadata().getTableName(true);
				// The join yields one row per qualifying link end. A node at the end of three
				// links with LINK_LEVEL >= level therefore appears three times in the returned
				// array, since nothing here removes duplicates.
				Query = "SELECT n.NODE_ID"
					  + " FROM " + node_geom_tn + " n, "
					  + link_geom_tn + " l "
					  + " WHERE l.LINK_LEVEL >= ? " 
					  + " AND ( n.NODE_ID = l.START_NODE_ID"
					  + " OR n.NODE_ID = l.END_NODE_ID )";
				logger.debug("Query String: " + Query + "[" + level + "]", 
				             "LODNetworkAdaptorSDO", "getNodeIds");
				pstmt = conn.prepareStatement(Query);
				pstmt.setInt(1, level);
			}
			
			rs = pstmt.executeQuery();
			while( rs.next() ) {
				aList.add(rs.getLong(1));
			}
			nodeIds = new long[aList.size()];
			int cpt = 0;
			for( Iterator it = aList.iterator(); it.hasNext(); ) {
				nodeIds[cpt++] = (Long) it.next();
			}
		} catch (Exception e) {
			handleException(e, null);
		} finally {
			closeResultSet(rs);
			closeStatement(pstmt);
		}

		// Stays null when an exception was passed to handleException and it returned, because the
		// array is only allocated after the query succeeds.
		return nodeIds;
	}

	/**
	 * Returns LINK_ID values, filtered by LINK_LEVEL only when level is above 1. The list-to-array
	 * copy and the null result on handled failure follow readNodeIds.
	 */
	public long[] readLinkIds(NetworkMetadata md, int level)
	    throws LODNetworkException {
		long [] linkIds = null;
		
		ArrayList aList = new ArrayList();
        
        PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			String link_geom_tn = md.getLinkGeomMetadata().getTableName(true);
			
			String Query;
			if( level <= MIN_LINK_LEVEL ) {
				Query = "SELECT LINK_ID"
					  + " FROM " + link_geom_tn;
				logger.debug("Query String: " + Query, "LODNetworkAdaptorSDO",
				             "readLinkIds");
				pstmt = conn.prepareStatement(Query);
			} else {
				Query = "SELECT LINK_ID"
					  + " FROM " + link_geom_tn
					  + " WHERE LINK_LEVEL >= ? ";
				logger.debug("Query String: " + Query + "[" + level + "]",
				             "LODNetworkAdaptorSDO", "getLinkIds");
				pstmt = conn.prepareStatement(Query);
				pstmt.setInt(1, level);
			}
			rs = pstmt.executeQuery();
			while( rs.next() ) {
				aList.add(rs.getLong(1));
			}
			linkIds = new long[aList.size()];
			int cpt = 0;
			for( Iterator it = aList.iterator(); it.hasNext(); ) {
				linkIds[cpt++] = (Long) it.next();
			}
		} catch (Exception e) {
			handleException(e, null);
		} finally {
			closeResultSet(rs);
			closeStatement(pstmt);
		}
		
		return linkIds;
	}

	/**
	 * Builds one LogicalNode per distinct NODE_ID, with cost from the metadata's node cost column
	 * and the active flag taken from the ACTIVE column when it exists. User data is attached
	 * afterwards through udIO.
	 */
	public LogicalNode[] readLogicalNodes(NetworkMetadata md, int level, LODUserDataIO udIO) 
	    throws LODNetworkException {
		LogicalNode [] nodes = null;
		HashMap map = new HashMap();
		LogicalNode node;
		
		String node_geom_tn;
		String link_geom_tn;
		
		long nodeId;
		Map userData;
        
        PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			node_geom_tn = md.getNodeGeomMetadata().getTableName(true);
			String cost_cn = md.getNodeCostColumn();
			// The select list only includes ACTIVE when the column is present, so the row-reading
			// loop must use the same flag to know whether a third column exists.
			boolean active_exist = isColumnExist(node_geom_tn, "ACTIVE");
			String active_cn = "";
			if( active_exist ) {
				active_cn = ", n.ACTIVE";
			}
			
			String Query;
			if( level <= MIN_LINK_LEVEL) {
				Query = "SELECT n.NODE_ID, n." + cost_cn + active_cn
					  + " FROM " + node_geom_tn + " n";
				logger.debug("Query String: " + Query, "LODNetworkAdaptorSDO",
				             "readLogicalNodes");
				pstmt = conn.prepareStatement(Query);
			} else {			
				link_geom_tn = md.getLinkGeomMetadata().getTableName(true);
				
				// Same link-level join as readNodeIds. Here the HashMap keyed by node id collapses
				// the repeated rows, so each node appears once in the result.
				Query = "SELECT n.NODE_ID, n." + cost_cn + active_cn
					  + " FROM " + node_geom_tn + " n, "
					  + link_geom_tn + " l "
					  + " WHERE l.LINK_LEVEL >= ? " 
					  + " AND ( n.NODE_ID = l.START_NODE_ID"
					  + " OR n.NODE_ID = l.END_NODE_ID )";				  
				logger.debug("Query String: " + Query + "[" + level + "]", 
				             "LODNetworkAdaptorSDO", "getLogicalNodes");
				pstmt = conn.prepareStatement(Query);
				pstmt.setInt(1, level);
			}
			
			rs = pstmt.executeQuery();
			
			int cpt;
			// The index is rebuilt per row: id is column 1 and cost column 2. When ACTIVE exists,
			// cpt goes from 1 to 2 and the flag is read from column 3.
			while( rs.next() ) {
				cpt = 0;
				nodeId = rs.getLong(cpt +1);
				double cost = rs.getDouble(cpt + 2);
				cpt = cpt + 1;
				boolean active = true;
				if( active_exist ) {
					cpt++;
					// Only "N" in either case marks a node inactive; "Y", any other text, or SQL
					// NULL (which getString returns as null) leaves it active.
					if( "N".equalsIgnoreCase(rs.getString(cpt + 1)) ) {
						active = false;
					}
				}
				// Nodes are created without user data; it is attached in the batch step below so
				// udIO is called once rather than once per row.
				node = LODNetworkFactory.createLogicalNode(nodeId, cost, active, (LODUserDataIO) null);
				map.put(Long.valueOf(nodeId), node);
			}
			closeResultSet(rs); 
			
			// The id array is sized from the deduplicated map. It is filled only when udIO is
			// present, because it is only needed for the user-data request.
			long [] ids = new long[map.size()];
			int cptNode = 0;
			if( udIO != null ) {				
				for( Iterator it = map.keySet().iterator(); it.hasNext(); ) {
					ids[cptNode++] = (Long) it.next();
				}
				// readUserData must return its maps in the same order as ids, because entry i is
				// attached to the node whose id is ids[i].
				Map [] userDatas = udIO.readUserData("NODE", ids);
				if( userDatas != null ) {
					for( int i = 0; i < userDatas.length; i++ ) {
						userData = userDatas[i];
						node = (LogicalNode) map.get(ids[i]);
						node.setUserData(userData);
					}
				}
			}
			
			// The array follows HashMap iteration order, so nodes are not sorted by id or by row
			// order.
			nodes = new LogicalNode[ids.length];
			cptNode = 0;
			for( Iterator it = map.values().iterator(); it.hasNext(); ) {
				nodes[cptNode++] = (LogicalNode) it.next();
			}
		} catch (Exception e) {
			handleException(e, null);
		} finally {
			closeResultSet(rs);
			closeStatement(pstmt);
		}
		
		return nodes;
	}

	/**
	 * Builds one LogicalLink per distinct LINK_ID with start and end nodes, cost, level, direction
	 * and active flag. Optional columns fall back to defaults when absent.
	 */
	public LogicalLink[] readLogicalLinks(NetworkMetadata md, int level, LODUserDataIO udIO) 
	    throws LODNetworkException {
		LogicalLink [] links = null;
		HashMap map = new HashMap();
		LogicalLink link;
		
		String link_geom_tn;
		long linkId, startNodeId, endNodeId;
		boolean bidirected;
		Map userData;
        
        PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			link_geom_tn = md.getLinkGeomMetadata().getTableName(true);			
		    
			String cost_cn = md.getLinkCostColumn();
			// The three probes decide the order of the optional columns in the select: LINK_LEVEL,
			// then BIDIRECTED, then ACTIVE. The reading loop depends on that order.
			boolean level_exist = isColumnExist(link_geom_tn, "LINK_LEVEL");
			String level_cn = "";
			if( level_exist ) {
				level_cn = ", LINK_LEVEL";
			}			
			boolean bidirected_exist = isColumnExist(link_geom_tn, "BIDIRECTED");
			String bidirected_cn = "";
			if( bidirected_exist ) 		
				bidirected_cn = ", BIDIRECTED";
			boolean active_exist = isColumnExist(link_geom_tn, "ACTIVE");
			String active_cn = "";
			if( active_exist ) 		
				active_cn = ", ACTIVE";
				
			String query;
			if( level <= MIN_LINK_LEVEL ) {
				query = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, " + cost_cn
					  + level_cn + bidirected_cn + active_cn
					  + " FROM " + link_geom_tn;
				logger.debug("Query String: " + query, "LODNetworkAdaptorSDO",
				             "readLogicalLinks");
				pstmt = conn.prepareStatement(query);
			} else {
				// The WHERE clause names LINK_LEVEL directly, so for levels above 1 the column
				// must exist even though the select list treats it as optional.
				query = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, " + cost_cn
					  + level_cn + bidirected_cn + active_cn
					  + " FROM " + link_geom_tn
					  + " WHERE LINK_LEVEL >= ?";
				logger.debug("Query String: " + query, "LODNetworkAdaptorSDO",
				             "readLogicalLinks");				  
				pstmt = conn.prepareStatement(query);				  
				pstmt.setInt(1, level);
			}
			rs = pstmt.executeQuery();
			
			int cpt;
			// Fixed columns are 1 to 4: id, start node, end node, cost. Each optional column
			// present takes the next index. With all three present, level is column 5, bidirected
			// 6 and active 7; with only BIDIRECTED present, it is read from column 5.
			while( rs.next() ) {		
				cpt = 0;
				linkId = rs.getLong(cpt + 1);
				startNodeId = rs.getLong(cpt + 2);
				endNodeId = rs.getLong(cpt + 3);
				cpt = cpt + 3;
				double cost = rs.getDouble(cpt + 1);
				// Defaults used when the matching column is missing: level 1 and active true.
				int level_link = 1;
				boolean active = true;
				if( level_exist ) {
					cpt++;
					level_link = rs.getInt(cpt + 1);
				}
				if( bidirected_exist ) {
					cpt++;
					if( "Y".equalsIgnoreCase(rs.getString(cpt + 1)) ) {
						bidirected = true;
					} else {
						bidirected = false;
					}
				} else {
					// Without a BIDIRECTED column, every link takes its direction from the
					// network, so an undirected network gives bidirected links.
					bidirected = !md.isDirected();
				}
				if( active_exist ) {
					cpt++;
					if( "N".equalsIgnoreCase(rs.getString(cpt + 1)) ) {
						active = false;
					}
				}
				link = LODNetworkFactory.createLogicalLink(linkId, level_link,
				        startNodeId, endNodeId, cost, bidirected, active, (HashMap) null);
				map.put(Long.valueOf(linkId), link);
			}
			closeResultSet(rs); 
			
			// Unlike readLogicalNodes, the ids are filled even when udIO is null. Entry i of the
			// user data is matched to link ids[i] by position.
			long [] ids = new long[map.size()];
			int cptLink = 0;
			for( Iterator it = map.keySet().iterator(); it.hasNext(); ) {
				ids[cptLink++] = (Long) it.next();
			}
			
			if( udIO != null ) {
				Map [] userDatas = udIO.readUserData("LINK", ids);
				if( userDatas != null ) {
					for( int i = 0; i < userDatas.length; i++ ) {
						userData = userDatas[i];
						link = (LogicalLink) map.get(ids[i]);
						link.setUserData(userData);
					}
				}
			}
			
			// Order is HashMap iteration order, not LINK_ID order.
			links = new LogicalLink[ids.length];
			cptLink = 0;
			for( Iterator it = map.values().iterator(); it.hasNext(); ) {			
				links[cptLink++] = (LogicalLink) it.next();
			}
		} catch (Exception e) {
			handleException(e, null);
		} finally {
			closeResultSet(rs);
			closeStatement(pstmt);
		}
		
		return links;
	}

	/**
	 * Draws a sample of node ids whose expected size is NoN. For example, NoN 50 over 2000 nodes
	 * gives 50*100/2000 = 2.5 percent. The node count is read before the try, so an exception from
	 * readNumberOfNodes goes straight to the caller rather than through handleException.
	 */
	public long[] readRandomNodeIds(NetworkMetadata md, int NoN)
	    throws LODNetworkException {
	    
		// sample percentage expected to return about NoN rows
		double percent = Math.min(((double)NoN * 100) / 
		                 readNumberOfNodes(md, MIN_LINK_LEVEL), MAX_SAMPLE_PERCENT);
		                 
		long [] nodeIds = null;
        
        PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			String node_geom_tn = md.getNodeGeomMetadata().getTableName(true);
			
			String Query = "SELECT NODE_ID"
						 + " FROM " + node_geom_tn + " SAMPLE(?)";
			logger.debug("Query String: " + Query, "LODNetworkAdaptorSDO",
			                 "readRandomNodeIds");
			pstmt = conn.prepareStatement(Query);
			pstmt.setDouble(1, percent);
			rs = pstmt.executeQuery();
			ArrayList aList = new ArrayList();
			
			while( rs.next() ) {
				aList.add(rs.getLong(1));
			}
			
			nodeIds = new long[aList.size()];
			int cpt = 0;
			for( Iterator it = aList.iterator(); it.hasNext(); ) {
				nodeIds[cpt++] = (Long) it.next();
			}
		} catch (Exception e) {
			handleException(e, null);
		} finally {
			closeResultSet(rs);
			closeStatement(pstmt);
		}
		
		return nodeIds;
	}

	/**
	 * Samples link ids. The percentage divides NoL by the count from readNumberOfLinks(md, 1), so
	 * NoL 30 with a count of 600 samples 5 percent of the link rows.
	 */
	public long[] readRandomLinkIds(NetworkMetadata md, int NoL)
	    throws LODNetworkException {
	    
		double percent = Math.min(((double)NoL * 100) / 
		                 readNumberOfLinks(md, MIN_LINK_LEVEL), MAX_SAMPLE_PERCENT);
		                 
		long [] linkIds = null;
        
        PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			String link_geom_tn = md.getLinkGeomMetadata().getTableName(true);
			
			String Query = "SELECT LINK_ID"
						 + " FROM " + link_geom_tn + " SAMPLE(?)";
			logger.debug("Query String: " + Query, "LODNetworkAdaptorSDO",
			             "readRandomLinkIds");
			pstmt = conn.prepareStatement(Query);
			pstmt.setDouble(1, percent);
			rs = pstmt.executeQuery();
			ArrayList aList = new ArrayList();
			
			while( rs.next() ) {
				aList.add(rs.getLong(1));
			}
			
			linkIds = new long[aList.size()];
			int cpt = 0;
			for( Iterator it = aList.iterator(); it.hasNext(); ) {
				linkIds[cpt++] = (Long) it.next();
			}
		} catch (Exception e) {
			handleException(e, null);
		} finally {
			closeResultSet(rs);
			closeStatement(pstmt);
		}
		
		return linkIds;
	}

	/**
	 * Sampled counterpart of readLogicalNodes: same cost and ACTIVE handling and the same ordered
	 * user-data matching, but rows come from a percentage sample of the whole node table instead
	 * of a level filter.
	 */
	public LogicalNode[] readRandomLogicalNodes(NetworkMetadata md, int NoN,
	     LODUserDataIO udIO) throws LODNetworkException {
		double percent = Math.min(((double)NoN * 100) / 
		                 readNumberOfNodes(md, MIN_LINK_LEVEL), MAX_SAMPLE_PERCENT);
		LogicalNode [] nodes = null;
		Map userData;
		
		LogicalNode node;
        
        PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			String node_geom_tn = md.getNodeGeomMetadata().getTableName(true);
			String cost_cn = md.getNodeCostColumn();
			boolean active_exist = isColumnExist(node_geom_tn, "ACTIVE");
			String active_cn = "";
			if( active_exist ) 		
				active_cn = ", ACTIVE";
			
			// There is only one table here, so column names are used without the n. alias that the
			// level queries need.
			String query = "SELECT NODE_ID, " + cost_cn
						 + active_cn
						 + " FROM " + node_geom_tn + " SAMPLE(?)";
			 logger.debug("Query String: " + query, "LODNetworkAdaptorSDO", 
			              "readRandomLogicalNodes");
			pstmt = conn.prepareStatement(query);
			pstmt.setDouble(1, percent);
			rs = pstmt.executeQuery();
			Map map = new HashMap();
			
			int cpt;
			while( rs.next() ) {
				cpt = 0;
				long nodeId = rs.getLong(cpt + 1);
				double cost = rs.getDouble(cpt + 2);
				cpt = cpt + 1;
				boolean active = true;
				if( active_exist ) {
					cpt++;
					if( "N".equalsIgnoreCase(rs.getString(cpt + 1)) ) {
						active = false;
					}
				}
				node = LODNetworkFactory.createLogicalNode(nodeId, cost, active, (LODUserDataIO) null);
				// Keying by node.getId() relies on the factory keeping the id it was given, since
				// the map lookup during user-data attachment uses ids read from this map.
				map.put(node.getId(), node);
			}
			
			long [] ids = new long[map.size()];
			if( udIO != null ) {
				cpt = 0;
				for( Iterator it = map.keySet().iterator(); it.hasNext(); ) {
					ids[cpt++] = (Long) it.next();
				}				
				Map [] userDatas = udIO.readUserData("NODE", ids);
				if( userDatas != null ) {
					for( int i = 0; i < userDatas.length; i++ ) {
						userData = userDatas[i];
						node = (LogicalNode) map.get(ids[i]);
						node.setUserData(userData);
					}
				}
			}
			
			// Passing a zero-length array lets toArray allocate an array of exactly the map's
			// size; an empty sample yields an empty array.
			nodes = new LogicalNode[0];
			nodes = (LogicalNode []) map.values().toArray(nodes);
		} catch (Exception e) {
			handleException(e, null);
		} finally {
			closeResultSet(rs);
			closeStatement(pstmt);
		}
		
		return nodes;
	}

	/**
	 * Sampled counterpart of readLogicalLinks, with the same optional-column probing, column-index
	 * stepping and fallbacks. The percentage is computed from the link count as in
	 * readRandomLinkIds.
	 */
	public LogicalLink[] readRandomLogicalLinks(NetworkMetadata md, int NoL, 
	    LODUserDataIO udIO) throws LODNetworkException {
	    
		double percent = Math.min(((double)NoL * 100) / 
		                 readNumberOfLinks(md, MIN_LINK_LEVEL), MAX_SAMPLE_PERCENT);
		                 
		LogicalLink [] links = null;
		HashMap map = new HashMap();
		LogicalLink link;
		Map userData;
        
        PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {		
		    
			String link_geom_tn = md.getLinkGeomMetadata().getTableName(true);
			String cost_cn = md.getLinkCostColumn();
			boolean level_exist = isColumnExist(link_geom_tn, "LINK_LEVEL");
			String level_cn = "";
			if( level_exist ) 		
				level_cn = ", LINK_LEVEL";
			boolean bidirected_exist = isColumnExist(link_geom_tn, "BIDIRECTED");
			String bidirected_cn = "";
			if( bidirected_exist ) 		
				bidirected_cn = ", BIDIRECTED";
			boolean active_exist = isColumnExist(link_geom_tn, "ACTIVE");
			String active_cn = "";
			if( active_exist ) 		
				active_cn = ", ACTIVE";

			String query = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, " + cost_cn
						 + level_cn + bidirected_cn + active_cn
						 + " FROM " + link_geom_tn + " SAMPLE(?)";
			logger.debug("Query String: " + query, "LODNetworkAdaptorSDO", 
			                 "readRandomLogicalLinks");
			pstmt = conn.prepareStatement(query);
			pstmt.setDouble(1, percent);
			rs = pstmt.executeQuery();
			
			int cpt;
			while( rs.next() ) {		
				cpt = 0;
				long linkId = rs.getLong(cpt + 1);
				long startNodeId = rs.getLong(cpt + 2);
				long endNodeId = rs.getLong(cpt + 3);
				cpt = cpt + 3;
				double cost = rs.getDouble(cpt + 1);
				int level_link = 1;
				boolean active = true;
				if( level_exist ) {
					cpt++;
					level_link = rs.getInt(cpt + 1);
				}
				// This initial true is always overwritten by one of the two branches below.
				boolean bidirected = true;
				if( bidirected_exist ) {
					cpt++;
					if( "Y".equalsIgnoreCase(rs.getString(cpt + 1)) ) {
						bidirected = true;
					} else {
						bidirected = false;
					}
				} else {
					bidirected = !md.isDirected();
				}
				if( active_exist ) {
					cpt++;
					if( "N".equalsIgnoreCase(rs.getString(cpt + 1)) ) {
						active = false;
					}
				}
				link = LODNetworkFactory.createLogicalLink(linkId, level_link,
				        startNodeId, endNodeId, cost, bidirected, active, (HashMap) null);
				map.put(linkId, link);
			}
			
			// The id array stays zero-filled when udIO is null; it is only read inside the same
			// branch, so that causes no lookups.
			long [] ids = new long[map.size()];
			if( udIO != null ) {
				int cptLink = 0;
				for( Iterator it = map.keySet().iterator(); it.hasNext(); ) {
					ids[cptLink++] = (Long) it.next();
				}
				Map [] userDatas = udIO.readUserData("LINK", ids);
				if( userDatas != null ) {
					for( int i = 0; i < userDatas.length; i++ ) {
						userData = userDatas[i];
						link = (LogicalLink) map.get(ids[i]);
						link.setUserData(userData);
					}
				}
			}
			
			links = new LogicalLink[0];
			links = (LogicalLink []) map.values().toArray(links);
		} catch (Exception e) {
			handleException(e, null);
		} finally {
			closeResultSet(rs);
			closeStatement(pstmt);
		}
		
		return links;
	}

	/**
	 * Returns up to NoN nodes without sampling, taken in whatever order the database produces,
	 * optionally limited to nodes touching links at or above level.
	 */
	public LogicalNode[] readArbitraryLogicalNodes(NetworkMetadata md,
	    int level, int NoN, LODUserDataIO udIO) throws LODNetworkException {
	    
		LogicalNode [] nodes = null;
        PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			String node_geom_tn = md.getNodeGeomMetadata().getTableName(true);
			String cost_cn = md.getNodeCostColumn();
			// The n. prefix is only added to a non-null cost column name, because the select list
			// mixes it with the aliased n.NODE_ID.
			if( cost_cn != null )
				cost_cn = "n." + cost_cn;
				
			boolean active_exist = isColumnExist(node_geom_tn, "ACTIVE");
			String active_cn = "";
			if( active_exist ) 		
				active_cn = ", n.ACTIVE";
			
			String query;
			if( level <= MIN_LINK_LEVEL ) {
				// ROWNUM caps the rows the database returns, so NoN 100 returns at most 100 nodes
				// from a table of any size.
				query = "SELECT n.NODE_ID, "  + cost_cn + active_cn
					  + " FROM " + node_geom_tn + " n"
					  + " WHERE ROWNUM <= ?";
				logger.debug("Query String: " + query, "LODNetworkAdaptorSDO",
				             "readArbitraryLogicalNodes");
				pstmt = conn.prepareStatement(query);
				pstmt.setInt(1, NoN);
			} else {
				String link_geom_tn = md.getLinkGeomMetadata().getTableName(true);				
				// The row cap applies to joined rows, before the map removes repeated nodes, so a
				// node shared by several qualifying links uses several of the NoN slots and fewer
				// distinct nodes may come back.
				query = "SELECT n.NODE_ID, "  + cost_cn + active_cn
					  + " FROM " + node_geom_tn + " n, "
					  + link_geom_tn + " l "
					  + " WHERE l.LINK_LEVEL >= ? " 
					  + " AND ( n.NODE_ID = l.START_NODE_ID"
					  + " OR n.NODE_ID = l.END_NODE_ID ) "
					  + " AND ROWNUM <= ?";			  
				logger.debug("Query String: " + query + "[" + level + "]",
				             "LODNetworkAdaptorSDO", "readArbitraryLogicalNodes");				  
				pstmt = conn.prepareStatement(query);
				// Bind order follows the placeholders in the SQL text: the level filter first,
				// then the ROWNUM limit.
				pstmt.setInt(1, level);
				pstmt.setInt(2, NoN);
			}
			
			rs = pstmt.executeQuery();
			Map map = new HashMap();
			
			int cpt;
			while( rs.next() ) {
				cpt = 0;
			    long nodeId = rs.getLong(cpt + 1);
			    double cost = rs.getDouble(cpt + 2);
				cpt = cpt + 1;
				boolean active = true;
				if( active_exist ) {
					cpt++;
					if( "N".equalsIgnoreCase(rs.getString(cpt + 1)) ) {
						active = false;
					}
				}
				LogicalNode nodeRead = LODNetworkFactory.createLogicalNode(nodeId, cost, active, (LODUserDataIO) null);
				map.put(nodeRead.getId(), nodeRead);
			}
			
			long [] ids = new long[map.size()];
			if( udIO != null ) {
				cpt = 0;
				for( Iterator it = map.keySet().iterator(); it.hasNext(); ) {
					ids[cpt++] = (Long) it.next();
				}				
				Map [] userDatas = udIO.readUserData("NODE", ids);
				if( userDatas != null ) {
					for( int i = 0; i < userDatas.length; i++ ) {
						Map userData = userDatas[i];
					    LogicalNode node = (LogicalNode) map.get(ids[i]);
					    node.setUserData(userData);
					}
				}
			}
			
			nodes = new LogicalNode[0];
			nodes = (LogicalNode []) map.values().toArray(nodes);
		} catch (Exception e) {
			handleException(e, null);
		} finally {
			closeResultSet(rs);
			closeStatement(pstmt);
		}
		
		return nodes;
	}

/*
 * Loads network elements (links, nodes, paths, sub-paths and partition blob rows) from database
 * tables over one JDBC connection and turns each row into an object built by LODNetworkFactory.
 * Table and column names come from NetworkMetadata, and the optional LINK_LEVEL, BIDIRECTED and
 * ACTIVE columns are probed with isColumnExist so the SELECT list and the column cursor stay in
 * step. The by-id readers put rows in a map keyed by id and then lay them out in requested-id
 * order, attaching user data from the passed LODUserDataIO by the same index. Path reads chain
 * further queries: link ids in sequence order, then those links to derive node order, and
 * sub-paths reload their reference path. Every reader routes exceptions to handleException and
 * closes its result set and statement in finally.
 */
/**
 * Database-backed adaptor whose public read methods are thin wrappers over private readLinks,
 * readNodes, readPaths and readSubPaths, which take a hasGeometry flag choosing between logical
 * and spatial objects.
 */
  /**
   * Read an arbitrary set of logical links, at most maxNumber of them. When
   * levelTo is greater than 1, only links whose link level is greater than or
   * equal to levelTo are read.
   * @param metadata
   * @param levelTo
   * @param maxNumber
   * @param userIO
   * @return
   * @throws LODNetworkException
   */
  public LogicalLink[] readArbitraryLogicalLinks(
	  NetworkMetadata metadata,
	  int levelTo,
	  int maxNumber,
      LODUserDataIO userIO)
    throws LODNetworkException
  {
    LogicalLink[] links = null;
    // Rows are collected by LINK_ID so user data can later be matched by id; a repeated id would
    // keep only the last row.
    HashMap<Long, LogicalLink> mapIdToLogicalLinks
      = new HashMap<Long, LogicalLink>();
    
    String query = null;   
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try
    {
  	  GeometryMetadata linkGeomMetadata = metadata.getLinkGeomMetadata();
  	  String linkTableName = linkGeomMetadata.getTableName(true); 

  	  String linkCostColName = metadata.getLinkCostColumn();
  	  
  	  // Each optional column found adds a ", NAME" fragment to the SELECT list, and the same
  	  // boolean later decides whether the row reader advances the column cursor for it.
  	  boolean isLinkLvlColPresent = isColumnExist(linkTableName, "LINK_LEVEL");
  	  String selectLinkLvlCol = "";
  	  if (isLinkLvlColPresent)
  	    selectLinkLvlCol = ", LINK_LEVEL";
  	  
  	  boolean isBidicColPresent = isColumnExist(linkTableName, "BIDIRECTED");
  	  String selectBidicCol = "";
  	  if (isBidicColPresent)
  		selectBidicCol = ", BIDIRECTED";
  	  
	  boolean isActiveColPresent = isColumnExist(linkTableName, "ACTIVE");
  	  String selectActiveCol = "";
  	  if (isActiveColPresent)
  	    selectActiveCol = ", ACTIVE";
      
  	  // A levelTo of 1 or less applies no level filter and only caps the row count with ROWNUM;
  	  // for example levelTo 3 and maxNumber 50 bind 3 to LINK_LEVEL and 50 to ROWNUM.
  	  if (levelTo <= MIN_LINK_LEVEL)
      {
        query
          = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "
              + linkCostColName
              + selectLinkLvlCol 
              + selectBidicCol
              + selectActiveCol
              + " FROM " + linkTableName
              + " WHERE ROWNUM <= ?";
        logger.debug("Query String: " + query, "LODNetworkAdaptorSDO", "readArbitraryLogicalLinks");
        pstmt = conn.prepareStatement(query);
        pstmt.setInt(1, maxNumber);
      }
      else
      {
        query 
          = "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, "
              + linkCostColName 
              + selectLinkLvlCol 
              + selectBidicCol
              + selectActiveCol
              + " FROM " + linkTableName
              + " WHERE LINK_LEVEL >= ? "
              + " AND ROWNUM <= ?";
        logger.debug("Query String: " + query, "LODNetworkAdaptorSDO", "readArbitraryLogicalLinks");
        pstmt = conn.prepareStatement(query);
        pstmt.setInt(1, levelTo);
        pstmt.setInt(2, maxNumber);
      }
      
      // Rows come back in whatever order the database returns them, since no ORDER BY is used.
      rs = pstmt.executeQuery();
      while (rs.next())
      {
        // Column positions are counted with a pre-increment cursor; the optional reads below must
        // stay in the same order as the fragments appended to the SELECT list (cost, level,
        // bidirected, active), or later values land in the wrong fields.
        int colIdx = 0;
        long linkId = rs.getLong(++colIdx);       
        long startNodeId = rs.getLong(++colIdx);
        long endNodeId = rs.getLong(++colIdx);
        double cost = rs.getDouble(++colIdx);
        
        // Defaults for a table without the optional columns: level 1 and active; bidirection is
        // decided just below.
        int level = 1;
        boolean isBidirected = false;
        boolean isActive = true;
        
        if (isLinkLvlColPresent)
    	  level = rs.getInt(++colIdx);
        
        if (isBidicColPresent)
          isBidirected = "Y".equalsIgnoreCase(rs.getString(++colIdx));
        else
          isBidirected = !metadata.isDirected(); //No BIDIRECTED column: direction follows the network
        
        // Only an explicit N (any case) marks a link inactive; because the comparison is called on
        // the literal, a NULL ACTIVE value also counts as active.
        if (isActiveColPresent)
    	  isActive = !("N".equalsIgnoreCase(rs.getString(++colIdx)));
        
        LogicalLink link = LODNetworkFactory.createLogicalLink(
      		  linkId,
      		  level,
      		  startNodeId,
      		  endNodeId,
      		  cost,
        	  isBidirected,
      		  isActive,
  			  (HashMap)null);
        
		mapIdToLogicalLinks.put(
  	              linkId,
  	              link);
      }
      
      // The result set is closed here so the user data read below runs without it; the finally
      // block calls close again on the same object.
      closeResultSet(rs);
      
      // Ids are copied out of the map, so this array follows the map's key iteration order rather
      // than the query's row order.
      long[] linkIds = new long[mapIdToLogicalLinks.size()];
      int i = 0;
      for (long linkId : mapIdToLogicalLinks.keySet())
      {
        linkIds[i++] = linkId;
      }
      
      // User data is matched by position: entry cnt of the returned array belongs to linkIds[cnt].
      if (userIO != null)
      {
        Map<String, Object>[] linkData = userIO.readUserData(
          "LINK", linkIds);
        int cnt = 0;
        if (linkData != null)
        {
          for (cnt = 0; cnt < linkData.length; cnt++)
          { 
            mapIdToLogicalLinks.get(linkIds[cnt])
          		.setUserData(linkData[cnt]);
          }
        }
      }
      // The returned array is filled from the map's values, so its order is the map's iteration
      // order, not the database row order or any level order.
      links = new LogicalLink[linkIds.length];
      int k = 0;
      for (LogicalLink link : mapIdToLogicalLinks.values())
      {
    	links[k++] = link;
      }
    }
    catch (Exception e)
    {
      // Any SQL or runtime failure is handed to handleException; if that returns, the method
      // returns whatever links holds, which is null unless the array was already built.
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return links;
  }
  
  /**
   * Read logical links
   */
  public LogicalLink[] readLogicalLinks(
      NetworkMetadata metadata,
      long[] requestedLinkIds, 
      LODUserDataIO userIO)
    throws LODNetworkException
  {
    return readLinks(metadata, requestedLinkIds, userIO, false);
  }
  
  
  
  private LogicalLink[] readLinks(
	  NetworkMetadata metadata,
	  long[] requestedLinkIds, 
	  LODUserDataIO userIO,
	  boolean hasGeometry
  )
	  throws LODNetworkException
  {
    // A null id array yields null and an empty one yields an empty array, both without touching
    // the database.
    if (requestedLinkIds == null)
    {
      return null;
    }
    
    if (requestedLinkIds.length == 0)
    {
    	return new LogicalLink[0];
    }
    
    LogicalLink[] links = null;
    HashMap<Long, LogicalLink> mapIdToLogicalLinks
      = new HashMap<Long, LogicalLink>();
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    try
    {
  	  GeometryMetadata linkGeomMetadata = metadata.getLinkGeomMetadata();
 	  String linkTableName = linkGeomMetadata.getTableName(true);
 	  String linkGeomColName = linkGeomMetadata.getColumnName();
      
 	  String linkCostColName = metadata.getLinkCostColumn();
 	  
 	  boolean isLinkLvlColPresent = isColumnExist(linkTableName, "LINK_LEVEL");
	  String selectLinkLvlCol = "";
	  if (isLinkLvlColPresent)
		selectLinkLvlCol = ", LINK_LEVEL";
	  
	  boolean isBidicColPresent = isColumnExist(linkTableName, "BIDIRECTED");
	  String selectBidicCol = "";
	  if (isBidicColPresent)
		selectBidicCol = ", BIDIRECTED";
	  
	  boolean isActiveColPresent = isColumnExist(linkTableName, "ACTIVE");
  	  String selectActiveCol = "";
  	  if (isActiveColPresent)
  	    selectActiveCol = ", ACTIVE";
      
      // Built once so the same attribute list drives both the statement and the cursor order
      // below; geometry, when wanted, is always the last column.
      String selectAttributes = "LINK_ID, START_NODE_ID, END_NODE_ID, "
        + linkCostColName
        + selectLinkLvlCol 
        + selectBidicCol 
        + selectActiveCol;
      
      if (hasGeometry)
        selectAttributes = selectAttributes
          + ", " + linkGeomColName;
        
      // The statement is built from the link table with alias l, the attribute list and l.LINK_ID
      // as the id column for the requested ids; how the ids are bound is left to QueryUtility.
      pstmt = QueryUtility.prepareIDListStatement(
        conn, 
        linkTableName, 
        "l", 
        selectAttributes, 
        "l.LINK_ID", 
        requestedLinkIds, 
        null,
        null);
      
      rs = pstmt.executeQuery();
      while (rs.next())
      {
        int colIdx = 0;
        long linkId = rs.getLong(++colIdx);       
        long startNodeId = rs.getLong(++colIdx);
        long endNodeId = rs.getLong(++colIdx);
        double cost = rs.getDouble(++colIdx);
        
        int level = 1;
        boolean isBidirected = false;
        boolean isActive = true;
        
        if (isLinkLvlColPresent)
    	  level = rs.getInt(++colIdx);
        
        if (isBidicColPresent)
          isBidirected = "Y".equalsIgnoreCase(rs.getString(++colIdx));
        else
          isBidirected = !metadata.isDirected(); //No BIDIRECTED column: direction follows the network
        
        if (isActiveColPresent)
    	  isActive = !("N".equalsIgnoreCase(rs.getString(++colIdx)));
        
        LogicalLink link = null;
        // The geometry is read as an Oracle STRUCT and converted with JGeometry.load; a NULL
        // geometry column gives a spatial link with a null geometry.
        if (hasGeometry)
        {
          JGeometry geom = null;
          STRUCT struct = (STRUCT)rs.getObject(++colIdx);
          
          if (struct != null)
            geom = JGeometry.load(struct);
          
          link = LODNetworkFactory.createSpatialLink(
        		  linkId,
        		  level,
        		  startNodeId,
        		  endNodeId,
        		  cost,
                  isBidirected,
        		  isActive,
        		  geom,
    			  (HashMap)null);
        }
        else
        {
          link = LODNetworkFactory.createLogicalLink(
          		  linkId,
          		  level,
          		  startNodeId,
          		  endNodeId,
          		  cost,
        		  isBidirected,
          		  isActive,
      			  (HashMap)null);
        }
        
        mapIdToLogicalLinks.put(
          linkId, 
          link);
      }
      
      // User data is requested for the caller's id array, and its result is applied by index to
      // the link with the same id; an id with no row has no link to take it.
      if (userIO != null)
      {
        Map<String, Object>[] linkData = userIO.readUserData(
          "LINK", requestedLinkIds);
        int cnt = 0;
        if (linkData != null)
        {
          for (cnt = 0; cnt < linkData.length; cnt++)
          { 
            LogicalLink baseLink = mapIdToLogicalLinks.get(requestedLinkIds[cnt]);
            if (baseLink != null)
              baseLink.setUserData(linkData[cnt]);
          }
        }
      }
      
      // Output follows requestedLinkIds exactly: an id with no row gives a null slot, and an id
      // requested twice gives the same object twice; for ids {7, 3} the result is {link 7, link 3}
      // regardless of row order.
      links = new LogicalLink[requestedLinkIds.length];
      for (int cnt = 0; cnt < requestedLinkIds.length; cnt++)
      {
  		links[cnt] = mapIdToLogicalLinks.get(requestedLinkIds[cnt]);
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return links;
  }

  /**
   * Read paths
   * @param metadata
   * @param requestedPathIds
   * @param userIO
   * @param hasGeometry
   * @return
   * @throws LODNetworkException
   */
  private LogicalPath[] readPaths(
      NetworkMetadata metadata,
      long[] requestedPathIds, 
      LODUserDataIO userIO, 
      boolean hasGeometry)
    throws LODNetworkException
  {
    LogicalPath[] paths = null;
    HashMap<Long, LogicalPath> mapIdToPaths
      = new HashMap<Long, LogicalPath>();
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    try
    {
  	  GeometryMetadata pathGeomMetadata = metadata.getPathGeomMetadata();
 	  String pathTableName = pathGeomMetadata.getTableName(true);
 	  String pathGeomColName = pathGeomMetadata.getColumnName();
      
 	  // Path rows supply only id, start node and cost; the link and node sequences come from
 	  // separate queries per row.
 	  String selectAttributes = "PATH_ID, START_NODE_ID, COST";
    
      if (hasGeometry)
        selectAttributes = selectAttributes
          + ", " + pathGeomColName;

      pstmt = QueryUtility.prepareIDListStatement(
        conn, 
        pathTableName, 
        "p", 
        selectAttributes, 
        "p.PATH_ID", 
        requestedPathIds, 
        null,
        null);
      
      rs = pstmt.executeQuery();
      while (rs.next())
      {
        int colIdx = 0;
        long pathId = rs.getLong(++colIdx);       
        long startNodeId = rs.getLong(++colIdx);
        double cost = rs.getDouble(++colIdx);
        JGeometry geom = null;
        
        if (hasGeometry)
        {
          STRUCT struct = (STRUCT)rs.getObject(++colIdx);
          if (struct != null)
          {
            geom = JGeometry.load(struct);
          }
        }

        // Two extra round trips per path row: link ids in SEQ_NO order, then a link read that
        // derives the node sequence from startNodeId.
        long[] linkIds = readLinkIdsOnPath(metadata, pathId);
        long[] nodeIds = readNodeIdsOnPath(metadata, linkIds, startNodeId);
        // Create the basic paths
		if (hasGeometry)
		{
		  mapIdToPaths.put(
		    pathId,
		    LODNetworkFactory.createSpatialPath(
		      linkIds,
		      nodeIds,
		      cost,
		      geom,
		      null)); 
		}
		else
		{
		  mapIdToPaths.put(
		    pathId,
		    LODNetworkFactory.createLogicalPath(
		      linkIds,
		      nodeIds,
		      cost,
		      null));
		}
      }
      
      // Same positional matching as for links: pathData[cnt] goes to the path whose id is
      // requestedPathIds[cnt].
      if (userIO != null)
      {
        Map<String, Object>[] pathData = userIO.readUserData(
          "PATH", requestedPathIds);
        int cnt = 0;
        if (pathData != null)
        {
          for (cnt = 0; cnt < pathData.length; cnt++)
          { 
            LogicalPath basePath = mapIdToPaths.get(requestedPathIds[cnt]);
            if (basePath != null)
              basePath.setUserData(pathData[cnt]);
          }
        }
      }
      
      // Result order matches requestedPathIds, with null for ids not found in the path table.
      paths = new LogicalPath[requestedPathIds.length];
      for (int cnt = 0; cnt < requestedPathIds.length; cnt++)
      {
  		paths[cnt] = mapIdToPaths.get(requestedPathIds[cnt]);
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return paths;
  }
  /**
   * Read the logical paths
   */
  public LogicalPath[] readLogicalPaths(
      NetworkMetadata metadata,
      long[] requestedPathIds, 
      LODUserDataIO userIO)
    throws LODNetworkException
  {
    return readPaths(metadata, requestedPathIds, userIO, false);
  }
  
  private LogicalSubPath[] readSubPaths(
      NetworkMetadata metadata,
      long[] requestedSubPathIds, 
      LODUserDataIO userIO,
      boolean hasGeometry)
    throws LODNetworkException
  {
    LogicalSubPath[] paths = null;
    HashMap<Long, LogicalSubPath> mapIdToSubPaths
      = new HashMap<Long, LogicalSubPath>();
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    try
    {
  	  GeometryMetadata subPathGeomMetadata = metadata.getSubPathGeomMetadata();
 	  String subPathTableName = subPathGeomMetadata.getTableName(true);
 	  String subPathGeomColName = subPathGeomMetadata.getColumnName();
      
 	  // Columns are read in exactly this order below, with geometry appended last when hasGeometry
 	  // is set.
 	  String selectAttributes = "SUBPATH_ID, REFERENCE_PATH_ID, START_LINK_INDEX,  END_LINK_INDEX, START_PERCENTAGE, END_PERCENTAGE, COST";
    
      if (hasGeometry)
        selectAttributes = selectAttributes
          + ", " + subPathGeomColName;

      pstmt = QueryUtility.prepareIDListStatement(
        conn, 
        subPathTableName, 
        "s", 
        selectAttributes, 
        "s.SUBPATH_ID", 
        requestedSubPathIds, 
        null,
        null);
      
      rs = pstmt.executeQuery();
      while (rs.next())
      {
        int colIdx = 0;
        long subPathId = rs.getLong(++colIdx);       
        long refPathId = rs.getLong(++colIdx);
        int startLinkIdx = rs.getInt(++colIdx);
        int endLinkIdx = rs.getInt(++colIdx);
        double startPct = rs.getDouble(++colIdx);
        double endPct = rs.getDouble(++colIdx);
        double cost = rs.getDouble(++colIdx);
        JGeometry geom = null;
        
        if (hasGeometry)
        {
          STRUCT struct = (STRUCT)rs.getObject(++colIdx);
          if (struct != null)
          {
            geom = JGeometry.load(struct);
          }
        }

        //Get the ref path
        LogicalPath[] referencePath = readPaths(
            metadata,
            new long[]{refPathId},
            userIO,
            hasGeometry);
		
		// The reference path is loaded with the same userIO and hasGeometry flags, so it gets its
		// own user data and is spatial whenever the sub-path is; this exception is raised inside
		// the try and so goes to handleException like any other failure.
		if (referencePath == null || referencePath.length < 1)
		{
		  throw new LODNetworkException(
		    "Reference path " + refPathId + " does not exist for sub path " + subPathId);
		}
		
		// Create the sub-paths
		if (hasGeometry)
		{
		  // The cast to SpatialPath relies on readPaths having taken its createSpatialPath branch,
		  // which the shared hasGeometry flag guarantees here.
		  mapIdToSubPaths.put(
		    subPathId,
		    LODNetworkFactory.createSpatialSubPath(
			  (SpatialPath)(referencePath[0]), 
			  startLinkIdx, 
			  endLinkIdx,
			  startPct,
			  endPct, 
			  cost,
			  geom,
			  null)); 
		}
		else
		{
		  // The two factory methods take their arguments in different orders: the spatial one
		  // takes both link indexes then both percentages, the logical one pairs each index with
		  // its percentage.
		  mapIdToSubPaths.put(
		    subPathId,
		    LODNetworkFactory.createLogicalSubPath(
			  referencePath[0], 
			  startLinkIdx,  
			  startPct,
			  endLinkIdx,
			  endPct, 
			  cost,
			  null));
		}
      }
      
      // Sub-path user data is matched to requestedSubPathIds by position, as for links and paths.
      if (userIO != null)
      {
        Map<String, Object>[] subPathData = userIO.readUserData(
          "SUBPATH", requestedSubPathIds);
        int cnt = 0;
        if (subPathData != null)
        {
          for (cnt = 0; cnt < subPathData.length; cnt++)
          { 
            LogicalSubPath baseSubPath = mapIdToSubPaths.get(requestedSubPathIds[cnt]);
            if (baseSubPath != null)
              baseSubPath.setUserData(subPathData[cnt]);
          }
        }
      }
      
      paths = new LogicalSubPath[requestedSubPathIds.length];
      for (int cnt = 0; cnt < requestedSubPathIds.length; cnt++)
      {
  		paths[cnt] = mapIdToSubPaths.get(requestedSubPathIds[cnt]);
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return paths;
  }

  /**
   * Read the logical sub paths
   */
  public LogicalSubPath[] readLogicalSubPaths(
      NetworkMetadata metadata,
      long[] requestedSubPathIds, 
      LODUserDataIO userIO)
    throws LODNetworkException
  {
    return readSubPaths(metadata, requestedSubPathIds, userIO, false);
  }
  
  /*
   * For a given logical path, the function returns node Ids
   * in the path in the order of their occuring in the 
   * path
   * @param metadata
   * @param linkIds
   * @param startNodeId
   * @return
   * @throws LODNetworkException
   */
 private long[] readNodeIdsOnPath(
  NetworkMetadata metadata,
  long[] linkIds,
  long startNodeId)
  throws LODNetworkException
 {
   // readLinks lays links out in the order of linkIds, which is the SEQ_NO order from
   // readLinkIdsOnPath, so the node walk below follows the path.
   LogicalLink[] links = readLogicalLinks(metadata, linkIds, null);
   
   // A path of n links visits n + 1 nodes; an empty link list gives just the start node.
   long[] nodeIds = new long[links.length + 1];
   
   nodeIds[0] = startNodeId; // The first node
   
   for (int lIdx = 0; lIdx < links.length; lIdx++)
   {
	 LogicalLink link = links[lIdx];
	 long startId = link.getStartNodeId();
	 // Each link is oriented by which end touches the previous node: if its start matches, the
	 // next node is its end, otherwise its start. For start node 10 with links 10→20 then 30→20,
	 // the walk gives 10, 20, 30.
	 if (startId == nodeIds[lIdx])
	 {
	   nodeIds[lIdx + 1] = link.getEndNodeId();
	 }
	 else
	 {
	   nodeIds[lIdx + 1] = startId;
	 }
   }
   
   return nodeIds;
 }
 
 /*
  * A path contains an ordered collection of link ids
  * 
  */
 private long[] readLinkIdsOnPath(
   NetworkMetadata metadata,
   long pathId
  )
  throws LODNetworkException
 {
   ArrayList<Long> linkIds = new ArrayList<Long>();
   PreparedStatement pstmt = null;
   ResultSet rs = null;
   
   try
   {
	 String pathLinksTableName = metadata.getPathLinkTableName(true);
	 
	 
	 // SEQ_NO ordering is what makes the returned ids a traversal order rather than an arbitrary
	 // set.
	 String query
	   = "SELECT LINK_ID " +
	   		" FROM " + pathLinksTableName +
	   		" WHERE PATH_ID = ? " +
	   		" ORDER BY SEQ_NO";
	 pstmt = conn.prepareStatement(query);
	 pstmt.setLong(1, pathId);
	 logger.debug(
       "Query String: " + query, 
	   "LODNetworkAdaptorSDO",
	   "readLinkIdsOnPath[" + pathId + "]");
	 rs = pstmt.executeQuery();
	 
	 while (rs.next())
	 {
	   int colIdx = 0;
	   long linkId = rs.getLong(++colIdx);
	   linkIds.add(linkId);
	 }
   }	 
   catch (Exception e)
   {
     handleException(e, null);
   }
   finally
   {
     closeResultSet(rs);
     closeStatement(pstmt);
   }
   
   // The array is built after the finally block, so it holds whatever ids were read before any
   // failure handled above; a path with no rows gives an empty array.
   long[] linkIdArray = new long[linkIds.size()];
   int k = 0;
   for (long linkId : linkIds)
   {
	 linkIdArray[k++] = linkId;
   }
   
   return linkIdArray;
 }
 
  /**
   * Read the spatial links
   */
  public SpatialLink[] readSpatialLinks(
      NetworkMetadata metadata,
      long[] requestedLinkIds,
      LODUserDataIO userIO)
    throws LODNetworkException
  {
    // The true flag makes readLinks use createSpatialLink, which is what lets each element be cast
    // to SpatialLink; null slots for missing ids stay null after the cast.
    LogicalLink[] logicalLinks = readLinks(metadata, requestedLinkIds, userIO, true);
    SpatialLink[] links = new SpatialLink[logicalLinks.length];
    for (int i = 0; i < logicalLinks.length; i++)
    {
      links[i] = (SpatialLink)logicalLinks[i];
    }
    return links;
  }
  
  /**
   * Read the logical nodes
   * @param userIO 
   */    
  public LogicalNode[] readLogicalNodes(
      NetworkMetadata metadata,
      long[] requestedNodeIds, 
      LODUserDataIO userIO)
    throws LODNetworkException
  {
    return readNodes(metadata, requestedNodeIds, userIO, false);
  }

  /**
   * Read the spatial nodes
   * @param userIO 
   */    
  public SpatialNode[] readSpatialNodes(
      NetworkMetadata metadata,
      long[] requestedNodeIds,
      LODUserDataIO userIO)
    throws LODNetworkException
  {
    // With hasGeometry true readNodes builds nodes through createSpatialNode, so each cast holds,
    // and missing ids stay null.
    LogicalNode[] logicalNodes = readNodes(metadata, requestedNodeIds, userIO, true);
    SpatialNode[] nodes = new SpatialNode[logicalNodes.length];
    for (int i = 0; i < logicalNodes.length; i++)
    {
      nodes[i] = (SpatialNode)logicalNodes[i];
    }
    return nodes;
  }
  
  
  /**
   * Basic functionality to read nodes. "hasGeometry" flag is used to 
   * decide if geometry needs to be fetched as well.
   * @param metadata
   * @param requestedNodeIds
   * @param userIO
   * @param hasGeometry
   * @return
   * @throws LODNetworkException
   */
  private LogicalNode[] readNodes(
	  NetworkMetadata metadata,
	  long[] requestedNodeIds, 
	  LODUserDataIO userIO,
	  boolean hasGeometry)
	throws LODNetworkException
  {
    // Null ids give null and an empty array gives an empty array, without a query.
    if (requestedNodeIds == null)
    {
      return null;
    }
    
    if (requestedNodeIds.length == 0)
    {
    	return new LogicalNode[0];
    }
    
    LogicalNode[] nodes = null;
    HashMap<Long, LogicalNode> mapIdToNodes = new HashMap<Long, LogicalNode>();
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    try
    {
  	  GeometryMetadata nodeGeomMetadata = metadata.getNodeGeomMetadata();
 	  String nodeTableName = nodeGeomMetadata.getTableName(true);
 	  String nodeGeomColName = nodeGeomMetadata.getColumnName();
      
 	  String nodeCostColName = metadata.getNodeCostColumn();
 	  
 	  boolean isActiveColPresent = isColumnExist(nodeTableName, "ACTIVE");
  	  String selectActiveCol = "";
  	  if (isActiveColPresent)
  	    selectActiveCol = ", ACTIVE";
      
      // Select order is NODE_ID, the metadata's cost column, optional ACTIVE, then geometry last
      // when requested; the reads below follow the same order.
      String selectAttributes = "NODE_ID, " + nodeCostColName
      	+ selectActiveCol;
      
      if (hasGeometry)
        selectAttributes = selectAttributes + ", " + nodeGeomColName;
      
      pstmt = QueryUtility.prepareIDListStatement(
        conn,
        nodeTableName, 
        "n", 
        selectAttributes, 
        "n.NODE_ID",
        requestedNodeIds, 
        null,
        null);
      
      rs = pstmt.executeQuery();
      while (rs.next())
      {
        int colIdx = 0;
        long nodeId = rs.getLong(++colIdx);       
        double cost = rs.getDouble(++colIdx);
        
        boolean isActive = true;
        // As for links, any value other than N (including NULL) leaves the node active.
        if (isActiveColPresent)
    	  isActive = !("N".equalsIgnoreCase(rs.getString(++colIdx)));
        
        LogicalNode node = null;
        if (hasGeometry)
        {
          // Geometry comes after ACTIVE, so its position shifts by one depending on whether the
          // ACTIVE column exists.
          STRUCT struct = (STRUCT)rs.getObject(++colIdx);
          JGeometry geom = null;
          if (struct != null)
          {
            geom = JGeometry.load(struct);
          }
          node = LODNetworkFactory.createSpatialNode(
        		  nodeId,
        		  cost,
        		  isActive,
        		  geom,
    			  (LODUserDataIO)null
          );
        }
        else
        {
          node = LODNetworkFactory.createLogicalNode(
        		  nodeId,
        		  cost,
        		  isActive,
    			  (LODUserDataIO)null);
        }
        
        mapIdToNodes.put(
  	    nodeId,
  	    node);
      }
      
      
      // Node user data is matched to requestedNodeIds by position.
      if (userIO != null)
      {
    	Map<String, Object>[] nodeData = userIO.readUserData(
          "NODE", requestedNodeIds);
        int cnt = 0;
        if (nodeData != null)
        {
          for (cnt = 0; cnt < nodeData.length; cnt++)
          { 
            LogicalNode baseNode = mapIdToNodes.get(requestedNodeIds[cnt]);
            if (baseNode != null)
              baseNode.setUserData(nodeData[cnt]);
          }
        }
      }
      // Result order follows requestedNodeIds, with null where an id had no row.
      nodes = new LogicalNode[requestedNodeIds.length];
      for (int cnt = 0; cnt < requestedNodeIds.length; cnt++)
      {
  		nodes[cnt] = mapIdToNodes.get(requestedNodeIds[cnt]);
      }
    }
    catch (Exception e)
    {
      handleException(e, null);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(pstmt);
    }
    return nodes;
  }

	/**
	 * For each path, heavy path is constructed from it. A map is maintained
	 * for a node id and the node objects. Similarly, link id and the link
	 * objects. A heavy path is constructed from a normal path object by making
	 * use of the above two maps. The 'getUserData' method of the path object 
	 * is called to get the user data associated with the heavy path.
	 * @param metadata
	 * @param paths
	 * @param userIO
	 * @return an array containing heavy path objects
	 * @throws LODNetworkException
	 */
    public LogicalHeavyPath[] readLogicalHeavyPaths(
      NetworkMetadata metadata,
      LogicalPath[] paths,
      LODUserDataIO userIO)
      throws LODNetworkException
    {
	    // The paths array must be non-null; each heavy path is filled in the same index position
	    // as its source path.
	    LogicalHeavyPath[] heavyPaths = new LogicalHeavyPath[paths.length];
	
	    //Read the links along the paths
	    HashMap<Long, LogicalLink> mapLIdToLink
	      = readPathLinks(metadata, paths, userIO, false);
	
	    //Read the nodes along the paths
	    HashMap<Long, LogicalNode> mapNIdToNode 
	      = readPathNodes(metadata, paths, userIO, false);
	    
	    //Construct heavy paths from the above maps.
	    for (int pIdx = 0; pIdx < paths.length; pIdx++)
	    {
	      //Add the links which occur in this path
	      long[] lIds = paths[pIdx].getLinkIds();
	      // Links are looked up by id in the shared map, so the heavy path keeps the path's link
	      // order and an id absent from the map gives a null entry.
	      LogicalLink[] plinks = new LogicalLink[lIds.length];
	      for (int lIdx = 0; lIdx < lIds.length; lIdx++)
	      {
	        plinks[lIdx] = mapLIdToLink.get(lIds[lIdx]);
	      }
	      
	      //Add the nodes which occur in the path
	      long[] nIds = paths[pIdx].getNodeIds();
	      // Node ids come from the path in traversal order and are resolved the same way as the
	      // links.
	      LogicalNode[] pnodes = new LogicalNode[nIds.length];
	      for (int nIdx = 0; nIdx < nIds.length; nIdx++)
	      {
	        pnodes[nIdx] = mapNIdToNode.get(nIds[nIdx]);
	      }
	      
	      // The heavy path reuses the source path's user data rather than reading new user data
	      // for the path itself.
	      heavyPaths[pIdx] = LODNetworkFactory.createLogicalHeavyPath(
	        plinks, 
	        pnodes, 
	        paths[pIdx].getUserData()
	        );
	    }
	    return heavyPaths;
    	
    }
    
	public PartitionBlob readPartitionBlobEntry(
		NetworkMetadata metadata,
		int partitionId, 
		int linkLevel)
		throws LODNetworkException
	{
		// Levels below 1 are raised to 1, so a request for level 0 or -2 reads the level 1 entry.
		if (linkLevel < MIN_LINK_LEVEL)
		  	linkLevel = MIN_LINK_LEVEL;
		
		PartitionBlob pBlob = null;
	  
	 	String query = null;
	 	
	 	PreparedStatement pstmt = null;
	 	ResultSet rs = null;
	 	try
	 	{
	 	  String partitionTableName = metadata.getPartitionBlobTableName(true);
	 	  // One row is expected per PARTITION_ID and LINK_LEVEL pair; the columns are read by
	 	  // position in this listed order.
	 	  query 
	 	    = "SELECT BLOB, NUM_INODES, NUM_ENODES, NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, USER_DATA_INCLUDED  FROM "
	 	      + partitionTableName
	 	      + " WHERE PARTITION_ID = ? AND LINK_LEVEL = ?"
	 	        ;
	 	  logger.debug(
	         "Query String: " + query + " [" + partitionId + "," + linkLevel + "]",
	 	     "LODNetworkAdaptorSDO",
	 	     "readPartitionBlobEntry");
	 	  pstmt = conn.prepareStatement(query);
	 	  pstmt.setInt(1, partitionId);
	 	  pstmt.setInt(2, linkLevel);
	 	  rs = pstmt.executeQuery();
	 	  
	 	  // Only the first row is used; when no row matches, the method returns null.
	 	  if (rs.next())
	 	  {
	 	    int column = 0;
	 	    Blob blob = rs.getBlob(++column);
	 	    
	 	    int nInodes = rs.getInt(++column);
	 	    int nEnodes = rs.getInt(++column);
	 	    
	 	    int nIlinks = rs.getInt(++column);
	 	    int nElinks = rs.getInt(++column);

	 	    int nInlinks = rs.getInt(++column);
	 	    int nOutlinks = rs.getInt(++column);
	 	    
	 	    boolean isUserDataIncluded = false;
	 	    // User data is counted as included only for a Y value in any case; N or NULL gives
	 	    // false.
	 	    if ("Y".equalsIgnoreCase(rs.getString(++column)))
	 	      isUserDataIncluded = true;
	 	    
	 	    
	 	    pBlob = new PartitionBlob(
	 	      partitionId,
	 	      blob, 
	 	      nInodes,
	 	      nEnodes, 
	 	      nIlinks,
	 	      nElinks,
	 	      nInlinks,
	 	      nOutlinks,
	 	      isUserDataIncluded);
	 	  }
	 	}
	 	catch (Exception e)
	 	{
	 	  handleException(e, null);
	 	}
	 	finally
	 	{
	 	  closeResultSet(rs);
	 	  closeStatement(pstmt);
	 	}
	 	// Null when no row was found, or when a failure was passed to handleException and that
	 	// call returned.
	 	return pBlob;
	}

/*
 * Reads level-of-detail network data from database tables over one JDBC connection and builds
 * partition blob entries, logical partitions and network updates from it. readLogicalPartition
 * drives the main path: addInternalNodes loads the partition's own nodes, addLinksAndExternalNodes
 * loads the links touching them and the outside endpoint nodes, and readUserData attaches per-node
 * and per-link maps. Queries adapt to each table at run time: isColumnExist probes table metadata
 * for optional ACTIVE, BIDIRECTED and LINK_LEVEL columns, and the select lists and the positional
 * column reads are built to the same order. Partition ID 0 stands for the whole network, levels
 * below 1 are treated as level 1, and every database failure is handed to handleException while
 * statements and result sets are closed in finally blocks.
 */
/**
 * Provides access to Network LOD metadata and data, primarily from the
 * database.
 */
    /**
     * Loads partition blob entries from the DB for the network identified 
     * by metadata.
     */
    public PartitionBlob[] readPartitionBlobEntries(NetworkMetadata metadata,
        int linkLevel) throws LODNetworkException
    {
        // Levels below 1 are read as level 1, so a caller passing 0 or -3 gets the level-1 entries
        // rather than an empty result.
        if (linkLevel < MIN_LINK_LEVEL)
        {
            linkLevel = MIN_LINK_LEVEL;
        }

        PartitionBlob[] pbList = null;

        String sql = null;
        int numRows = 0;

        int partitionId = 0;
        Blob blob = null;
        int originalInodes = 0;
        int originalEnodes = 0;
        int totalOutlinks = 0;
        int totalInlinks = 0;
        int originalIlinks = 0;
        int originalElinks = 0;
        boolean hasUserData = false;

        List<PartitionBlob> list = new ArrayList<PartitionBlob>();

        String pbTable = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            pbTable = metadata.getPartitionBlobTableName(true);
            sql = "SELECT PARTITION_ID, BLOB, NUM_INODES, NUM_ENODES, " + 
                  "NUM_ILINKS, NUM_ELINKS, NUM_INLINKS, NUM_OUTLINKS, "
                + " USER_DATA_INCLUDED "
                + " FROM " + pbTable 
                + " WHERE LINK_LEVEL = ?";
            // Because the level is bound as a parameter rather than concatenated, the logged SQL
            // shows a placeholder and the bound value is appended in brackets.
            logger.debug("Query String: " + sql + " [" + linkLevel + "]", 
                         "LODNetworkAdaptorSDO", "readPartitionBlobEntries");

            // Only the table name is concatenated into the SQL; the link level goes in as a bind
            // parameter.
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, linkLevel);
            rs = pstmt.executeQuery();

            // Columns are read by position, so each increment below must stay in step with the
            // SELECT list; colIdx is reset to 0 at the end of every row.
            int colIdx = 0;
            while (rs.next())
            {
                numRows++;

                colIdx++;
                partitionId = rs.getInt(colIdx);

                colIdx++;
                blob = rs.getBlob(colIdx);

                colIdx++;
                originalInodes = rs.getInt(colIdx);

                colIdx++;
                originalEnodes = rs.getInt(colIdx);

                colIdx++;
                originalIlinks = rs.getInt(colIdx);

                colIdx++;
                originalElinks = rs.getInt(colIdx);

                colIdx++;
                totalInlinks = rs.getInt(colIdx);

                colIdx++;
                totalOutlinks = rs.getInt(colIdx);
            
                colIdx++;  // USER_DATA_INCLUDED
                // The comparison is case-insensitive and called on the literal, so "y" also counts
                // and a NULL column reads as false instead of throwing.
                if ("Y".equalsIgnoreCase(rs.getString(colIdx)))
                {
                    hasUserData = true;
                }
                else
                {
                    hasUserData = false;
                }

                list.add(new PartitionBlob(partitionId, blob, originalInodes,
                    originalEnodes, originalIlinks, originalElinks, 
                    totalInlinks, totalOutlinks, hasUserData));
                // Resetting here lets the next row start again from column 1.
                colIdx = 0;
            }  // End while (rs.next())

            // The list is copied into an array of exactly its size, so a level with no rows yields
            // an empty array, not null.
            pbList = new PartitionBlob[list.size()];
            int i = 0;
            for (PartitionBlob pb : list)
            {
                pbList[i++] = pb;
            }
        }
        catch (Exception e)
        {
            handleException(e, null);
        }
        finally
        {
            // Runs whether or not the query failed, closing the result set before its statement.
            closeResultSet(rs);
            closeStatement(pstmt);
        }

        return pbList;
    } 

    /**
     * Loads logical partitions for the network identified by metadata.
     */
    public LogicalPartition[] readLogicalPartitions(NetworkMetadata metadata,
      int linkLevel, LODUserDataIO userDataIO) throws LODNetworkException
    {
        // NOTE: Each logical partition returned by readLogicalPartition()
        // already includes user data for its nodes and links, if available.
        int[] partitionIds = readPartitionIds(metadata, linkLevel);
        // One entry per partition ID, in the order readPartitionIds returned them; each partition
        // is loaded by its own set of queries.
        LogicalPartition[] lpList = new LogicalPartition[partitionIds.length];

        for (int i = 0; i < partitionIds.length; i++)
        {
            lpList[i] = readLogicalPartition(metadata, partitionIds[i], 
                                             linkLevel, userDataIO);
        }

        return lpList;
    } 

    /**
     * Reads user data identified by user data I/O class for the given logical
     * partition, and loads it into the partition.
     *  
     * @param partition Logical partition.
     * @param userDataIO User data I/O handler.
     * @throws LODNetworkException If errors occur.
     */
    public void readUserData(LogicalPartition partition,
                             LODUserDataIO userDataIO)
        throws LODNetworkException
    {
        try
        {
            Map[] userDatas;
            // The returned maps are matched to IDs by position: userDatas[i] belongs to
            // nodeIds[i].
            long[] nodeIds = partition.getNodeIds();
            // A null return from the handler means no node user data, and the partition is then
            // left unmarked by this step.
            userDatas = userDataIO.readUserData("NODE", nodeIds);
            if (userDatas != null)
            {
                for (int i = 0; i < nodeIds.length; i++)
                {
                    // Each map is attached to the partition's node object, so the partition must
                    // already hold every node whose ID it reports.
                    partition.getNode(nodeIds[i]).setUserData(userDatas[i]);
                }

                // Set as soon as either nodes or links received data, so a partition with node
                // data but no link data still reports user data as loaded.
                partition.setIsUserDataLoaded(true);
            }

            // Dropping the node arrays before the link pass lets them be collected before the link
            // user data is read.
            nodeIds = null;
            userDatas = null;
        
            // Only a hint to the JVM to reclaim the released node data before the possibly large
            // link data is loaded.
            System.gc();

            long[] linkIds = partition.getLinkIds();
            // Same positional matching as for nodes: userDatas[i] belongs to linkIds[i].
            userDatas = userDataIO.readUserData("LINK", linkIds);
            if (userDatas != null)
            {
                for (int i = 0; i < linkIds.length; i++)
                {
                    partition.getLink(linkIds[i]).setUserData(userDatas[i]);
                }

                partition.setIsUserDataLoaded(true);
            }
        }
        catch (Exception e)
        {
            handleException(e, null);
        }
    } 

    /**
     * Reads a network update containing the logical nodes and links among
     * the provided updatedNodeIdsIn and updatedLinkIdsIn that still exist in
     * the DB; the IDs that no longer exist are treated as deleted.
     * 
     * @param metadata NetworkMetadata instance.
     * @param userDataIO User Data I/O implementation.
     * @param partitionLevel Partition level for loading data.
     * @param updatedNodeIdsIn Array of node IDs that have been updated.
     * @param updatedLinkIdsIn Array of link IDs that have been updated.
     * @return NetworkUpdate instance that contains the update.
     * @throws LODNetworkException If errors are encountered.
     */
    public NetworkUpdate readNetworkUpdate(NetworkMetadata metadata,
      LODUserDataIO userDataIO, int partitionLevel,
      long[] updatedNodeIdsIn, long[] updatedLinkIdsIn)
      throws LODNetworkException
    {
        // hasNodes returns one flag per input ID, in input order; an ID whose flag is false is
        // treated as deleted.
        boolean[] result = hasNodes(metadata, updatedNodeIdsIn);
        List<Long> existingIds = new ArrayList<Long>();
        List<Long> deletedIds = new ArrayList<Long>();
        for (int i = 0; i < result.length; i++)
        {
            if (result[i])
            {
                existingIds.add(updatedNodeIdsIn[i]);
            }
            else
            {
                deletedIds.add(updatedNodeIdsIn[i]);
            }
        }
        // Converts the boxed lists to primitive arrays in the same order; for input {4, 7, 9} with
        // flags {true, false, true} this gives updated {4, 9} and deleted {7}.
        int i = 0;
        long[] updatedNodeIds = new long[existingIds.size()];
        for (Long id : existingIds)
        {
            updatedNodeIds[i++] = id.longValue();
        }
        i = 0;
        long[] deletedNodeIds = new long[deletedIds.size()];
        for (Long id : deletedIds)
        {
            deletedNodeIds[i++] = id.longValue();
        }

        // The two lists are reused for links, so they are cleared before the second split.
        result = hasLinks(metadata, updatedLinkIdsIn);
        existingIds.clear();
        deletedIds.clear();
        for (i = 0; i < result.length; i++)
        {
            if (result[i])
            {
                existingIds.add(updatedLinkIdsIn[i]);
            }
            else
            {
                deletedIds.add(updatedLinkIdsIn[i]);
            }
        }
        i = 0;
        long[] updatedLinkIds = new long[existingIds.size()];
        for (Long id : existingIds)
        {
            updatedLinkIds[i++] = id.longValue();
        }
        i = 0;
        long[] deletedLinkIds = new long[deletedIds.size()];
        for (Long id : deletedIds)
        {
            deletedLinkIds[i++] = id.longValue();
        }

        // Delegates to the overload that takes explicit deleted arrays; the split above guarantees
        // the updated and deleted sets here never overlap.
        return readNetworkUpdate(metadata, userDataIO, partitionLevel,
                                 updatedNodeIds, deletedNodeIds,
                                 updatedLinkIds, deletedLinkIds);
    }

    /**
     * Reads a network update containing the given updated logical nodes and
     * links from the DB, together with the given deleted nodes and links.
     * 
     * @param metadata NetworkMetadata instance.
     * @param userDataIO User Data I/O implementation.
     * @param partitionLevel Partition level for loading data.
     * @param updatedNodeIds Array of node IDs that have been updated.
     * @param deletedNodeIds Array of node IDs that have been deleted.
     * @param updatedLinkIds Array of link IDs that have been updated.
     * @param deletedLinkIds Array of link IDs that have been deleted.
     * @return NetworkUpdate instance that contains the update.
     * @throws LODNetworkException If errors are encountered.
     */
    public NetworkUpdate readNetworkUpdate(NetworkMetadata metadata,
      LODUserDataIO userDataIO, int partitionLevel, long[] updatedNodeIds,
      long[] deletedNodeIds, long[] updatedLinkIds, long[] deletedLinkIds)
      throws LODNetworkException
    {
        int[] partitionIdsForNodes;

        // Check whether the same node/link is in both the added and deleted
        // arrays and if so, throw exception
        HashSet added = new HashSet();
        // Long IDs are autoboxed into the set, and the deleted IDs are boxed the same way for
        // contains, so equal values match; for updated {3, 5} and deleted {5} the method throws
        // before reading anything.
        for (int i = 0; i < updatedNodeIds.length; i++)
        {
            added.add(updatedNodeIds[i]);
        }
        for (int j = 0; j < deletedNodeIds.length; j++)
        {
            if (added.contains(deletedNodeIds[j]))
            {
                throw new LODNetworkException("Invalid input: "
                  + "updated and deleted nodes cannot overlap!");
            }
        }
        // The same set is reused for the link check, so it must be emptied first or node IDs would
        // be tested against link IDs.
        added.clear();
        for (int i = 0; i < updatedLinkIds.length; i++)
        {
            added.add(updatedLinkIds[i]);
        }
        for (int j = 0; j < deletedLinkIds.length; j++)
        {
            if (added.contains(deletedLinkIds[j]))
            {
                throw new LODNetworkException("Invalid input: "
                    + "updated and deleted links cannot overlap!");
            }
        }

        // OK to proceed now
        NetworkUpdate networkUpdate = new NetworkUpdate();

        // Only the updated node IDs are read; deleted IDs are recorded later by ID alone, without
        // any database lookup.
        LogicalNode[] nodes = 
            readLogicalNodes(metadata, updatedNodeIds, userDataIO);

        // get partition IDs for the nodes that exist
        partitionIdsForNodes = null;
        // In an unpartitioned network every node is assigned partition 0; otherwise the IDs come
        // from the partition table at the given level.
        if (isNetworkPartitioned(metadata, partitionLevel))
        {
            partitionIdsForNodes =
                readNodePartitionIds(metadata, updatedNodeIds, partitionLevel);
        }
        else
        {
            // Sized by the nodes actually read, so partitionIdsForNodes[i] lines up with nodes[i]
            // by position.
            partitionIdsForNodes = new int[nodes.length];
            for (int i = 0; i < partitionIdsForNodes.length; i++)
            {
                partitionIdsForNodes[i] = 0;
            }
        }

        // Maps each node ID to the partition IDs it is adjacent to at this level; lookups below
        // use the node's own ID, not its array position.
        Map<Long, int[]> adjIdMap = readAdjacentPartitionIdsForNodes(metadata,
            updatedNodeIds, partitionLevel);

        int[] adjacentIds = null;
        LogicalNode n = null;
        for (int i = 0; i < nodes.length; i++)
        {
            n = nodes[i];
            adjacentIds = adjIdMap.get(n.getId());
            // The node is registered once per adjacent partition, so a node adjacent to partitions
            // 2 and 7 is added to the update twice, each time with its own partition ID.
            for (int j = 0; j < adjacentIds.length; j++)
            {
                networkUpdate.updateNode(n, adjacentIds[j],
                                         partitionIdsForNodes[i]);
            }
        }
        nodes = null;

        // The node array is released first, so the nodes and the links need not be held together.
        LogicalLink[] links = readLogicalLinks(metadata, updatedLinkIds,
                                               userDataIO);

        adjIdMap = readAdjacentPartitionIdsForLinks(metadata, updatedLinkIds,
            partitionLevel);

        // Links are registered once per adjacent partition, like nodes, but without an owning
        // partition ID.
        for (int i = 0; i < links.length; i++)
        {
            LogicalLink l = links[i];
            adjacentIds = adjIdMap.get(l.getId());
            for (int j = 0; j < adjacentIds.length; j++)
            {
                networkUpdate.updateLink(l, adjacentIds[j]);
            }
        }
        links = null;

        // Deletions are added after all updates and carry only the ID.
        for (int i = 0; i < deletedNodeIds.length; i++)
        {
            networkUpdate.deleteNode(deletedNodeIds[i]);
        }
        for (int i = 0; i < deletedLinkIds.length; i++)
        {
            networkUpdate.deleteLink(deletedLinkIds[i]);
        }

        return networkUpdate;
    } 

    /**
     * Loads the logical partition with the given ID at the given partition
     * level: its internal nodes, its links and the external nodes they
     * reach, plus user data if a user data I/O handler is given.
     *
     * @param metadata NetworkMetadata instance.
     * @param partitionId Partition ID.
     * @param partitionLevel Partition level.
     * @param userDataIO User data I/O handler, or null to skip user data.
     * @return The loaded logical partition.
     * @throws LODNetworkException If errors occur.
     */
    public LogicalPartition readLogicalPartition(NetworkMetadata metadata,
      int partitionId, int partitionLevel, LODUserDataIO userDataIO)
      throws LODNetworkException
    {
        // The partition object is created before any query, so even when loading fails or finds no
        // nodes the caller still gets a partition carrying this network name and ID.
        LogicalPartition partition = LODNetworkFactory.createLogicalPartition(
            metadata.getName(), partitionId);
        try
        {
            // Table and column names are resolved once here and passed down, so the helper queries
            // all use the same names.
            String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
            String nodeCostColumn = metadata.getNodeCostColumn();
            String partitionTable = metadata.getPartitionTableName(true);
            String linkTable = metadata.getLinkGeomMetadata().getTableName(true);

            // Nodes must be loaded first, because the link step decides which endpoints are
            // external by looking them up in the partition.
            addInternalNodes(partition, nodeTable, nodeCostColumn, linkTable,
                             partitionTable, partitionLevel);
            // With no internal nodes the link and user data steps are skipped and the empty
            // partition is returned at once.
            if (partition.getNumberOfNodes() == 0)
            {
                logger.debug("return empty partition", 
                             "LODNetworkAdaptorSDO", "readPartition");
                return partition;
            }

            // The link cost column and the directed flag come from metadata; per-link columns,
            // where present, override the directed flag inside the helper.
            addLinksAndExternalNodes(partition, linkTable,
                metadata.getLinkCostColumn(), metadata.isDirected(),
                nodeTable, nodeCostColumn, partitionTable, partitionLevel);

            // A null handler means the caller wants the partition without user data.
            if (userDataIO != null)
            {
                readUserData(partition, userDataIO);
            }
        }
        catch (Exception e)
        {
            handleException(e, null);
        }
        return partition;
    }

    /**
     * Loads internal nodes for the network identified by metadata into
     * partition.  For partition 0, all nodes are loaded at partition level 1,
     * and at higher levels the nodes of links whose link level is at least
     * the partition level; for other partitions, the nodes mapped to the
     * partition at the given level in the partition table are loaded.
     *
     * @param partition Input: Partition for which internal nodes are
     *  to be added, from the DB.
     * @param nodeTable Node table name.
     * @param nodeCostColumn Cost column name in the node table.
     * @param linkTable Link table name.
     * @param partitionTable Network partition mapping table name.
     * @param partitionLevel Specific level to load the associated partition.
     */
    private void addInternalNodes(
      LogicalPartition partition, String nodeTable,
      String nodeCostColumn, String linkTable, String partitionTable,
      int partitionLevel) throws LODNetworkException
    {
        // Levels of 1 or less are treated as 1, so 0 and negative values select the same rows as
        // level 1.
        if (partitionLevel <= MIN_LINK_LEVEL)
        {
            partitionLevel = MIN_LINK_LEVEL;
        }

        long nodeId = -1;
        double nodeCost = -1;
        boolean isActive = true;
        int partitionId = partition.getPartitionId();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // Without a cost column the query selects a literal null in its place, keeping the cost at
        // column 2; getDouble then returns 0 for that null.
        String costString = (nodeCostColumn != null) ? 
            ", n." + nodeCostColumn : ", null";

        // The ACTIVE column is optional, so its presence decides both whether it is selected and
        // whether a third column is read per row.
        boolean hasActiveColumn = isColumnExist(nodeTable, "ACTIVE");
        String activeString = "";
        if (hasActiveColumn)
        {
            activeString = ", n.ACTIVE";
        }

        try
        {
            String sql = null;
            // Partition 0 is the whole network: at level 1 every node in the node table is loaded.
            if (partitionId == 0)
            {
                if (partitionLevel <= MIN_LINK_LEVEL)
                {
                    sql = "SELECT n.NODE_ID " + costString + activeString
                        + " FROM " + nodeTable + " n";
                    pstmt = conn.prepareStatement(sql);
                }
                else
                {
                    // At higher levels of partition 0 only endpoints of links with LINK_LEVEL at
                    // or above the level are kept, and unique removes nodes shared by several
                    // links; for level 2, a level-3 link from node 5 to node 9 contributes nodes 5
                    // and 9 once each.
                    sql = "SELECT unique n.NODE_ID " + costString + activeString
                        + " FROM " + nodeTable + " n, "
                        + linkTable + " l "
                        + " WHERE l.LINK_LEVEL >= ? "
                        + " AND " 
                        + "( n.NODE_ID = l.START_NODE_ID OR "
                        + "n.NODE_ID = l.END_NODE_ID )"; 
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setInt(1, partitionLevel);
                }
            }
            else
            {
                // Any other partition takes its nodes from the partition table rows for that
                // partition ID at exactly this level.
                sql = "SELECT n.NODE_ID " + costString + activeString
                    + " FROM " + nodeTable + " n, "
                    + partitionTable + " p "
                    + " WHERE p.PARTITION_ID = ? "
                    + " AND n.NODE_ID = p.NODE_ID "
                    + " AND p.LINK_LEVEL = ? ";

                pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, partitionId);
                pstmt.setInt(2, partitionLevel);
            }
            logger.debug("Query String: " + sql, 
                         "LODNetworkAdaptorSDO", "addInternalNodes");

            // Asks the driver to fetch 100 rows per round trip, which helps when a partition holds
            // many nodes.
            pstmt.setFetchSize(100);
            rs = pstmt.executeQuery();
            int colIdx = 0;
            while (rs.next())
            {
                // Reset at the start of every row, so node ID is always column 1 and cost column
                // 2.
                colIdx = 0;
                colIdx++;
                nodeId = rs.getLong(colIdx);
                colIdx++;
                nodeCost = rs.getDouble(colIdx);
                isActive = true;
                if (hasActiveColumn)
                {
                    colIdx++;
                    // Only an explicit "N", in either case, marks a node inactive; NULL or any
                    // other value leaves it active.
                    if ("N".equalsIgnoreCase(rs.getString(colIdx)))
                    {
                       isActive = false;
                    }
                }
                // Internal nodes are added with this partition's own ID and no user data; user
                // data is attached later by readUserData.
                partition.addNode(
                    LODNetworkFactory.createLogicalNetNode(nodeId, nodeCost,
                        isActive, (Map)null), partitionId);
            }  // End while (rs.next())
        }  // End try
        catch (Exception e)
        {
            handleException(e, null);
        }
        finally
        {
            closeResultSet(rs);
            closeStatement(pstmt);
        }
    } 

    /**
     * Adds all links to partition that have at least one endpoint node 
     * belonging to partition, for the given link level per the specified
     * partition table, together with the endpoint nodes not yet in the
     * partition as external nodes.
     * 
     * User data associated with the added links are not automatically 
     * loaded/added in this method; instead, call the utility method 
     * readUserData().
     * 
     * NOTE: This function does not add geometry for the links!
     * 
     * @param partition Partition for which the links are to be added
     *  from the DB.
     * @param linkTable Link table name.
     * @param linkCostColumn Link cost column name in the link table.
     * @param directed Whether the network is directed.
     * @param nodeTable Node table name.
     * @param nodeCostColumn Node cost column name in the node table.
     * @param partitionTable Network partition mapping table name.
     * @param partitionLevel Partition level. 
     */
    private void addLinksAndExternalNodes(
      LogicalPartition partition, String linkTable,
      String linkCostColumn, boolean directed, String nodeTable,
      String nodeCostColumn, String partitionTable, 
      int partitionLevel) throws LODNetworkException
    {
        // The partition's own ID decides whether links are chosen from the whole network (ID 0) or
        // through the partition table.
        int partitionId = partition.getPartitionId();
        long linkId;
        double linkCost;
        boolean biDirected;

        long startNodeId;
        long stopNodeId;
        int linkLevel = MIN_LINK_LEVEL;
        boolean isActive = true;

        ResultSet rs = null;
        LogicalNetLink netLink = null;
        // Links are held back in this list and turned into partition links only after the external
        // nodes have been loaded.
        ArrayList<LogicalLink> linkList = new ArrayList<LogicalLink>();

        // node external to partition
        ArrayList<Long> nidList = new ArrayList<Long>();

        // These flags decide both which optional columns the link query selects and how many
        // columns each row is read across.
        boolean hasBidirectedColumn = false;
        boolean hasActiveColumn = false;
        boolean hasLinkLevelColumn = false;

        PreparedStatement pstmt = null;

        try
        {  // Part 1: Get the links
            // Information in bidirected and active columns takes precedence
            // over network's default directed/active settings.
            hasBidirectedColumn = isColumnExist(linkTable, "BIDIRECTED");
            hasActiveColumn = isColumnExist(linkTable, "ACTIVE");
            hasLinkLevelColumn = isColumnExist(linkTable, "LINK_LEVEL");

            // The statement's select list is LINK_ID, START_NODE_ID, END_NODE_ID, cost, then
            // LINK_LEVEL, BIDIRECTED and ACTIVE when present, which is the order the loop below
            // reads them in.
            pstmt = getLinkQueryStatement(conn, linkTable, linkCostColumn,
                hasBidirectedColumn, hasActiveColumn, hasLinkLevelColumn,
                nodeTable, partitionTable, partitionLevel, partitionId); 
        
            pstmt.setFetchSize(100);
            rs = pstmt.executeQuery();

            int colIdx = 0;
            while (rs.next())
            {
                // Reset at the start of each row so the optional columns shift positions
                // consistently; with only ACTIVE present it sits at column 5.
                colIdx = 0;

                colIdx++;
                linkId = rs.getLong(colIdx);
                colIdx++;
                startNodeId = rs.getLong(colIdx);
                colIdx++;
                stopNodeId = rs.getLong(colIdx);
                colIdx++;
                linkCost = rs.getDouble(colIdx);

                // Without a LINK_LEVEL column every link is treated as level 1.
                linkLevel = MIN_LINK_LEVEL;
                if (hasLinkLevelColumn)
                {
                    colIdx++;
                    linkLevel = rs.getInt(colIdx);
                }

                // A per-link BIDIRECTED value takes precedence: "Y" in any case means two-way, any
                // other value one-way.
                if (hasBidirectedColumn)
                {
                    colIdx++;
                    if ("Y".equalsIgnoreCase(rs.getString(colIdx)))
                    {
                        biDirected = true;
                    }
                    else
                    {
                        biDirected = false;
                    }
                }
                else
                {
                    // Without the column every link follows the network default, two-way exactly
                    // when the network is undirected.
                    biDirected = !directed;  // i.e. !isLinkDirected
                }

                // Only an explicit "N" marks the link inactive; NULL or any other value leaves it
                // active.
                isActive = true;
                if (hasActiveColumn)
                {
                    colIdx++;
                    if ("N".equalsIgnoreCase(rs.getString(colIdx)))
                    {
                       isActive = false;
                    }
                }

                // Start/stop nodes not in the partition are loaded below
                // as external nodes
                LogicalNetNode node = partition.getNode(startNodeId);
                // An endpoint not yet in the partition is queued for the external node query; an
                // endpoint shared by several links can be queued more than once.
                if (node == null)
                {
                    nidList.add(Long.valueOf(startNodeId));
                }
                node = partition.getNode(stopNodeId);
                if (node == null)
                {
                    nidList.add(Long.valueOf(stopNodeId));
                }

                // The plain logical link is stored by node IDs only; it is not attached to the
                // partition until after the external nodes are in place.
                linkList.add(
                    LODNetworkFactory.createLogicalLink(linkId, linkLevel,
                        startNodeId, stopNodeId, linkCost, biDirected, 
                        isActive, (HashMap)null));
            }  // End while (rs.next())
        }  // End first try-block for getting links information
        catch (Exception e)
        {
            handleException(e, null);
        }
        finally
        {
            closeResultSet(rs);
            closeStatement(pstmt);
        }

        try
        {
            // Get external nodes
            if (nidList.size() > 0)
            {
                // The external node query is skipped altogether when every endpoint is already
                // internal.
                long[] nodeIds = AnalysisUtility.arrayListToArray(nidList);

                // The node table is probed separately, since the link table's ACTIVE flag says
                // nothing about the node table.
                hasActiveColumn = isColumnExist(nodeTable, "ACTIVE");

                // The query joins each requested node to its partition table row at this level, so
                // each external node is stored with the ID of the partition it belongs to.
                pstmt = getExternalNodeQueryStatement(nodeTable, nodeCostColumn, 
                    hasActiveColumn, nodeIds, partitionTable, partitionLevel);

                pstmt.setFetchSize(100);
                rs = pstmt.executeQuery();

                int colIdx = 0;
                int externalPartitionId = 0;
                while (rs.next())
                {
                    // Columns are node ID, cost, optional ACTIVE, then partition ID, so the
                    // partition ID is column 3 or 4 depending on the flag.
                    colIdx = 0;
                    colIdx++;
                    long nodeId = rs.getLong(colIdx);
                    colIdx++;
                    double nodeCost = rs.getDouble(colIdx);
                    isActive = true;
                    if (hasActiveColumn)
                    {
                        // ACTIVE is 3rd column in SELECT statement
                        colIdx++;
                        if ("N".equalsIgnoreCase(rs.getString(colIdx)))
                        {
                           isActive = false;
                        }
                    }
                    colIdx++;
                    externalPartitionId = rs.getInt(colIdx);

                    // External nodes are added with their own partition ID, which lets the
                    // partition tell them apart from its internal nodes.
                    partition.addNode(LODNetworkFactory.createLogicalNetNode(
                        nodeId, nodeCost, isActive, (Map)null), 
                        externalPartitionId);
                }  // End while (rs.next())
            }  // End if (nidList.size() > 0)
        }  // End second try-block for getting external nodes
        catch (Exception e)
        {
            handleException(e, null);
        }
        finally
        {
            closeResultSet(rs);
            closeStatement(pstmt);
        }

        // Runs after the external-node query, so the partition already holds every endpoint node
        // the queries returned; links whose conversion returns null are left out.
        for (LogicalLink l : linkList)
        {
            netLink = l.toLogicalNetLink(partition);
            if (netLink != null)
            {
                partition.addLink(netLink);
            }
        }
    } 

    private PreparedStatement getExternalNodeQueryStatement(
      String nodeTable, String nodeCostColumn, boolean hasActiveColumn,
      long[] nodeIds, String partitionTable, int partitionLevel)
      throws SQLException
    {   
        // Levels below 1 are read as level 1, matching the clamping in the other readers.
        if (partitionLevel < MIN_LINK_LEVEL)
        {
            partitionLevel = MIN_LINK_LEVEL;
        }

        // A null or blank cost column selects a literal NULL, so the partition ID still falls at
        // the position the caller expects.
        String costString = null;
        if ((nodeCostColumn == null) || 
             (nodeCostColumn.trim().length() == 0))
        {
            costString = ", NULL";
        }
        else
        {
            costString = ", n." + nodeCostColumn;
        }

        String activeString = "";
        String activeStringDeclare = "";
        String activeStringAccess = "";

        if (hasActiveColumn)
        {
            activeString = ", n.ACTIVE";
            activeStringDeclare = " AS ACTIVE";
            activeStringAccess = ", a.ACTIVE";
        }

        // This is only the select list; the ID filter and the FROM clause are supplied by
        // QueryUtility from the arguments below.
        String sql = 
            "n.NODE_ID " + costString + activeString 
            + ", p.PARTITION_ID, " 
            + 1;

        // The node table gets alias n, the partition table p is added to the join, and the level
        // is concatenated into the join condition as an integer.
        return QueryUtility.prepareIDListStatement(conn, nodeTable, "n",
            sql, "n.NODE_ID", nodeIds, 
            partitionTable + " p ",
                "AND n.NODE_ID = p.NODE_ID " + 
                "AND p.LINK_LEVEL = " + partitionLevel);
    }

    private String getExternalNodeQueryStringOld(String nodeTable, 
      String nodeCostColumn, boolean hasActiveColumn, String nodeIdList,
      String partitionTable, int partitionLevel)
      throws SQLException
    {
        String sql = null;

        String costString = null;
        if ((nodeCostColumn == null) || 
             (nodeCostColumn.trim().length() == 0))
        {
            costString = ", NULL";
        }
        else
        {
            costString = ", n." + nodeCostColumn;
        }
        String activeString = "";
        if (hasActiveColumn)
        {
            activeString = ", n.ACTIVE";
        }

        if (partitionLevel < 1)
        {
            partitionLevel = 1;
        }

        // Get external nodes
        sql = "SELECT n.NODE_ID " + costString + activeString 
            + ", p.PARTITION_ID "
            + " FROM " + nodeTable 
            + " n, " + partitionTable + " p " 
            + " WHERE n.NODE_ID IN (" + nodeIdList + ") "
            + " AND n.NODE_ID = p.NODE_ID " 
            + " AND p.LINK_LEVEL = " + partitionLevel;

        logger.debug("Query String 2: " + sql, 
                     "LODNetworkAdaptorSDO", "addLinksAndExternalNodes");

        return sql;
    }

    private PreparedStatement getLinkQueryStatement(Connection conn,
      String linkTable, String linkCostColumnIn,
      boolean hasBidirectedColumn, boolean hasActiveColumn,
      boolean hasLinkLevelColumn, String nodeTable, String partitionTable, 
      int partitionLevel, int partitionId) throws SQLException
    {
        PreparedStatement pstmt = null;
        String sql = null;

        boolean usePartition = true;
        // Partition 0 means the whole network, so the partition table is not joined at all.
        if (partitionId == 0)
        {
            usePartition = false;
        }

        // A null or blank cost column selects NULL so that the optional columns keep their
        // positions after the cost.
        String costString = null;
        if ((linkCostColumnIn == null) || 
             (linkCostColumnIn.trim().length() == 0))
        {
            costString = ", NULL";
        }
        else
        {
            costString = ", l." + linkCostColumnIn;
        }

        // The optional columns are appended in the order LINK_LEVEL, BIDIRECTED, ACTIVE; the
        // reader in addLinksAndExternalNodes depends on this order.
        String linkLevelString = "";
        if (hasLinkLevelColumn)
        {
            linkLevelString = ", l.LINK_LEVEL";
        }

        String biString = "";
        if (hasBidirectedColumn)
        {
            biString = ", l.BIDIRECTED";
        }

        String activeString = "";
        if (hasActiveColumn)
        {
            activeString = ", l.ACTIVE";
        }

        if (!usePartition)
        {
            // For partition 0 at level 1 or below every link is returned; above that only links
            // whose LINK_LEVEL is at or above the level.
            if (partitionLevel <= MIN_LINK_LEVEL)
            {
                // i.e., when link level of 1 and partition 0, use all links
                sql = "SELECT l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
                    + costString + linkLevelString + biString + activeString 
                    + " FROM " + linkTable + " l ";
                pstmt = conn.prepareStatement(sql);
            }
            else
            {
                sql = "SELECT l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
                    + costString + linkLevelString + biString + activeString 
                    + " FROM " + linkTable + " l "
                    + " WHERE l.LINK_LEVEL >= ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, partitionLevel);
            }
        }
        else 
        {
            if (partitionLevel <= MIN_LINK_LEVEL)
            {
                // For a real partition, a link qualifies when either endpoint is mapped to the
                // partition at this level; UNIQUE keeps a link with both endpoints inside from
                // appearing twice.
                sql = "SELECT UNIQUE l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
                    + costString + linkLevelString + biString + activeString 
                    + " FROM " + linkTable + " l, "
                    + partitionTable + " p "
                    + " WHERE p.PARTITION_ID = ? "
                    + " AND (l.START_NODE_ID = p.NODE_ID OR l.END_NODE_ID = p.NODE_ID)"
                    + " AND p.LINK_LEVEL = ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, partitionId);
                pstmt.setInt(2, partitionLevel);
            }
            else
            {
                // The same join plus a minimum link level; the level is bound twice, once as the
                // link level floor and once as the partition table level.
                sql = "SELECT UNIQUE l.LINK_ID, l.START_NODE_ID, l.END_NODE_ID "
                    + costString + linkLevelString + biString + activeString 
                    + " FROM " + linkTable + " l, "
                    + partitionTable + " p "
                    + " WHERE p.PARTITION_ID = ? "
                    + " AND l.LINK_LEVEL >= ? "
                    + " AND (l.START_NODE_ID = p.NODE_ID OR l.END_NODE_ID = p.NODE_ID)"
                    + " AND p.LINK_LEVEL = ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, partitionId);
                pstmt.setInt(2, partitionLevel);
                pstmt.setInt(3, partitionLevel);
            }
        }
        // The bound partition ID and level are appended in brackets, since the SQL itself holds
        // only placeholders.
        logger.debug("Query String: " + sql
            + "[" + partitionId + ", " + partitionLevel + "]", 
            "LODNetworkAdaptorSDO", "getLinkQueryStatement");

        return pstmt;
    }

    /**
     * Checks if a column exists in a DB table.  
     * 
     * @param table Input: Table to examine.
     * @param column Input: Column to examine.
     * @return True if the column exists, false otherwise.
     */
    private boolean isColumnExist(String table, String column)
      throws LODNetworkException
    {
        boolean isExist = false;
        // The probe reads the table's result set metadata through a statement that must be
        // released once the check is done.
        RSMetaStmt rsMetaStmt = readTableMetadata(table); 
        isExist = isColumnExist(rsMetaStmt.rsMeta, column);
        // The result set is closed before its statement, in the same order as destroy.
        rsMetaStmt.closeResultSet();
        rsMetaStmt.closeStatement();
        return isExist;
    }

    /**
     * Checks if a column exists in a resultset.  
     * 
     * @param rsmd Metadata of the result set to examine.
     * @param column Column name.
     * @return True if the column exists, false otherwise.
     */
    private boolean isColumnExist(
      ResultSetMetaData rsmd, String column) throws LODNetworkException
    {
        boolean isExist = false;
        try
        {
            int numColumns = rsmd.getColumnCount();
            // JDBC metadata columns are numbered from 1 to the column count inclusive.
            for (int i = 1; i <= numColumns; i++)
            {
                // Names are compared case-insensitively, so "active" matches a column reported as
                // ACTIVE; the loop stops at the first match.
                if (rsmd.getColumnName(i).equalsIgnoreCase(column))
                {
                    isExist = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // On a metadata failure the exception goes to handleException, and if that returns,
            // the column is reported as absent.
            handleException(e, null);
        }
        return isExist;
    }

/*
 * Reads partition membership, neighbouring partitions, geometries and partition bounding boxes of
 * a network from database tables over a JDBC connection, and turns logical networks and partitions
 * into spatial ones. Table and column names come from NetworkMetadata and are concatenated into
 * the SQL text; ids and levels are either bound as parameters or handed to
 * QueryUtility.prepareIDListStatement for ID-list queries. Every public read clamps a link level
 * below 1 up to 1 and closes its result set and statement in a finally block. Failures go to
 * handleException, and if that call returns, the method returns whatever it has built so far.
 * Building a spatial network or partition reads geometries first, adds all nodes and only then the
 * links, because each link looks up its end nodes in the structure being filled.
 */
/**
 * LODNetworkAdaptorSDO which implements the LODNetworkAdaptorWM interface.
 */
// Get the column metadata of the table, keeping the statement and result set open
    private RSMetaStmt readTableMetadata(String tableName) throws LODNetworkException {
        // ROWNUM < 2 fetches at most one row, because only the column metadata of the result is
        // wanted, not the data.
        String query = "SELECT * FROM " + tableName +
                          " WHERE 1 < 2 AND ROWNUM < 2";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSetMetaData rsMeta = null;

        try {
            // create a statement
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            rsMeta = rs.getMetaData();
            // On success the statement and result set stay open, and ownership passes to the
            // returned RSMetaStmt.
            return ( new RSMetaStmt( rsMeta, stmt, rs ) );
        } catch (SQLException sqle) {
            logger.error(sqle);
            // On failure there is no wrapper to close them later, so both are closed here before
            // the wrapped exception is thrown.
            closeResultSet(rs);
            closeStatement(stmt);
            throw new LODNetworkException(sqle);
        }
    }

    
    /**
     * Returns false only for the value 2; every other value, including 0 and negatives, counts as
     * undirected.
     */
    private boolean isNetworkUndirected(int linkDirection) {
        if (linkDirection == 2)
            return false;
        else
            return true;
    }
    
    
    /**
     * Delegates to readNodePartitionIds, so the level is clamped and the result is laid out
     * exactly as there.
     */
    public int[] readPartitionIds(NetworkMetadata metadata, long nodeIds[], int partitionLevel) throws LODNetworkException {
        return readNodePartitionIds(metadata, nodeIds, partitionLevel);    
    }    
        
    
    public boolean isNetworkPartitioned ( NetworkMetadata metadata, int linkLevel ) throws LODNetworkException {

       String query;
       PreparedStatement stmt = null;
       ResultSet rs = null;
       // Levels below 1 are raised to 1, so 0 or -3 both query level 1.
       if ( linkLevel < MIN_LINK_LEVEL ) linkLevel = MIN_LINK_LEVEL;

       try {
          String partitionTable = metadata.getPartitionTableName(true);
          // A missing or blank partition table name means unpartitioned, and the database is not
          // queried at all.
          if ((partitionTable == null) || (partitionTable.trim ().length () == 0))
                return(false);
        
          // ROWNUM = 1 stops after the first match, since only whether any row exists at this
          // level matters.
          query = "SELECT p.PARTITION_ID FROM " + partitionTable + " p "
                       + " WHERE p.LINK_LEVEL = ? AND ROWNUM = 1";
                  
          logger.debug("Query String: " + query, 
                "LODNetworkAdaptorSDO", "isNetworkPartitioned");

          stmt = conn.prepareStatement(query);    
          stmt.setInt(1, linkLevel);
          rs = stmt.executeQuery();
             
          if (rs.next())
             return(true);
          return ( false );
      } 
      catch (Exception e) { handleException( e, null ); return ( false ); }
      finally { closeResultSet(rs);  closeStatement(stmt); }
    }

    
    /**
     * Return partition id corresponding to input node ids.
     * @param metadata network metadata information
     * @param nodeIds node ids to search
     * @param linkLevel link level
     * @return int[] partition ids 
     * @throws LODNetworkException
     */
    public int[] readNodePartitionIds(NetworkMetadata metadata, long nodeIds[], int linkLevel) throws LODNetworkException {
       if ( linkLevel < MIN_LINK_LEVEL ) linkLevel = MIN_LINK_LEVEL;

       // Stays null if an exception occurs before the array is allocated, and that null is what
       // the catch path then returns.
       int[] pids = null;
       // Keys are the node ids read back, autoboxed to Long, so lookups with nodeIds[i] (also
       // boxed to Long) find them.
       HashMap nodePartIdMap = new HashMap();
       PreparedStatement ps = null;
       ResultSet rs = null;
       try{
          String partTable = metadata.getPartitionTableName(true);
          String columns = "NODE_ID, PARTITION_ID";
          String keyCol = "p.NODE_ID";
          // The clamped level is appended as a literal into the extra WHERE clause that is passed
          // to the ID-list statement.
          String extraWhere = " AND LINK_LEVEL = " + linkLevel;

          ps = QueryUtility.prepareIDListStatement(conn, partTable, "p", columns, 
                              keyCol, nodeIds, null, extraWhere);                                 
          rs = ps.executeQuery();
          while (rs.next()){
             long nid = rs.getLong(1);
             int pid = rs.getInt(2);
             // If a node has several rows at this level, the last one read wins.
             nodePartIdMap.put(nid, pid);
          }
          // The result is positional: pids[i] belongs to nodeIds[i], and -1 marks a node with no
          // partition row at this level. For example, nodeIds {5, 7} with only node 5 in partition
          // 3 gives {3, -1}. Duplicate ids get the same value.
          pids = new int[nodeIds.length];
          for (int i = 0; i < nodeIds.length; i++){
             Integer pidInt = (Integer)nodePartIdMap.get(nodeIds[i]);
             if (pidInt != null)
                pids[i] = pidInt.intValue();
             else
                pids[i] = -1;
          }               
       } 
       catch (Exception e) { handleException( e, null ); return ( pids ); }
       finally { closeResultSet(rs); closeStatement(ps); }
       return(pids);
    }
    
   
    /**
     * Read partition Ids for link start/end nodes
     * Start node pid is in position 0, 2, 4, 6..
     * end node pid in  is in position 1, 3, 5, 7..
     */
    public int[] readLinkPartitionIds(NetworkMetadata metadata, long linkIds[], int linkLevel) throws LODNetworkException {
       if ( linkLevel < MIN_LINK_LEVEL ) linkLevel = MIN_LINK_LEVEL;

       int[] pids = null;
       HashMap startNodePartMap = new HashMap();
       HashMap endNodePartMap = new HashMap();
       PreparedStatement ps = null;
       ResultSet rs = null;
       try{
          String partTable = metadata.getPartitionTableName(true);
          String linkTable = metadata.getLinkTableName(true);
          String columns = "l.LINK_ID, p.PARTITION_ID";
          String keyCol = "l.LINK_ID";
          String fromTbl = partTable + " p ";
          // Joins the link table (alias l) with the partition table (alias p) on the start node,
          // which yields each link's start-node partition.
          String extraWhere = " AND l.START_NODE_ID = p.NODE_ID " + 
                           " AND p.LINK_LEVEL = " + linkLevel;

          ps = QueryUtility.prepareIDListStatement(conn, linkTable, "l", columns, 
                              keyCol, linkIds, fromTbl, extraWhere);                                 
          rs = ps.executeQuery();
          while (rs.next()){
             long lid = rs.getLong(1);
             int pid = rs.getInt(2);
             startNodePartMap.put(lid, pid);
          }             
          // The first query's result set and statement are closed before the variables are reused,
          // because the finally block only sees the second pair.
          closeResultSet(rs);
          closeStatement(ps);
           
          columns = "l.LINK_ID, p.PARTITION_ID";
          keyCol = "l.LINK_ID";
          fromTbl = partTable + " p ";
          // The second query is the same, but joined on the end node.
          extraWhere = " AND l.END_NODE_ID = p.NODE_ID " + 
                           " AND p.LINK_LEVEL = " + linkLevel;

          ps = QueryUtility.prepareIDListStatement(conn, linkTable, "l", columns, 
                              keyCol, linkIds, fromTbl, extraWhere);                                 
          rs = ps.executeQuery();
          while (rs.next()){
             long lid = rs.getLong(1);
             int pid = rs.getInt(2);
             endNodePartMap.put(lid, pid);
          }               
           
          // Two slots per link: the start partition goes at 2i and the end partition at 2i+1. For
          // example, links {10, 11}, where 10 runs from partition 1 to 2 and 11 starts at an
          // unlisted node and ends in 4, give {1, 2, -1, 4}.
          pids = new int[linkIds.length * 2];
          for (int i = 0; i < linkIds.length; i++){
             Integer pidInt = (Integer)startNodePartMap.get(linkIds[i]);
             if (pidInt != null)              
                pids[2 * i] = pidInt.intValue();              
             else
                pids[2 * i] = -1;
              
             pidInt = (Integer)endNodePartMap.get(linkIds[i]);
             if (pidInt != null)
                pids[2 * i + 1] = pidInt.intValue();
             else
                pids[2 * i + 1] = -1;
           } 
       } 
       catch (Exception e) { handleException( e, null ); return ( pids ); }
       finally { closeResultSet(rs); closeStatement(ps); }
       return(pids);
    }
    
   
    
    public Map<Long, int[]> readAdjacentPartitionIdsForNodes(NetworkMetadata metadata, long nodeIds[], int linkLevel) 
      throws LODNetworkException{
       String query;
       if ( linkLevel < MIN_LINK_LEVEL ) linkLevel = MIN_LINK_LEVEL;

       Map<Long, int[]> retValue = new HashMap<Long, int[]>();
      
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try{
          String partitionTable = metadata.getPartitionTableName(true);
          String linkTable = metadata.getLinkGeomMetadata().getTableName(true);

          // Partitioned here means a partition table name exists and has at least one row at this
          // level, as checked by isNetworkPartitioned on its own statement.
          boolean isNetworkPartitioned = isNetworkPartitioned(metadata, linkLevel);
          // an unpartitioned network puts every node into partition 0
          if (!isNetworkPartitioned)  {
             for(int i=0; i<nodeIds.length; i++) {
                 int[] pids2 = new int[1];
                 pids2[0] = 0;
                 retValue.put(new Long (nodeIds[i]), pids2);
             }

             return ( retValue );
          }
 
          // Buffer that is reused and cleared for each node, collecting that node's partition ids.
          ArrayList l = new ArrayList();
          for(int i=0; i<nodeIds.length; i++) {

              // Selects the distinct partitions of the nodes at the other end of every link
              // touching nodeIds[i], in either direction. The node's own partition appears only if
              // such a neighbour shares it, and a node with no links gets an empty array.
              query = "SELECT UNIQUE p.PARTITION_ID FROM " + partitionTable + " p"
                      + ", " + linkTable + " l "
                      + " WHERE ( ( l.END_NODE_ID = ? AND l.START_NODE_ID = p.NODE_ID ) "
                      + "      OR ( l.START_NODE_ID = ? AND l.END_NODE_ID = p.NODE_ID ) ) "
                      + "   AND p.LINK_LEVEL = ? ";
              
              logger.debug("Query String: " + query + "[" + nodeIds[i] + ", " + nodeIds[i] + ", " + linkLevel + "]", 
                  "LODNetworkAdaptorSDO", "readPartitionIds");
              // The previous iteration's result set and statement are closed before a new
              // statement is prepared for this node; the last pair is closed in finally.
              closeResultSet(rs);
              closeStatement(stmt);
              stmt = conn.prepareStatement(query);
              stmt.setLong(1, nodeIds[i]);
              stmt.setLong(2, nodeIds[i]);
              stmt.setInt(3, linkLevel);
              rs = stmt.executeQuery();
              l.clear();
              while(rs.next()) { l.add(new Integer (rs.getInt(1))); }

              // Copies the boxed list into an int array in query order; UNIQUE rules out repeats
              // but fixes no ordering.
              int[] pids2 = new int[l.size()];
              int index = 0;
              for(Iterator litr = l.iterator(); litr.hasNext(); ) {
                  pids2[index++] = ((Integer) litr.next()).intValue();
              }
              // A repeated id in nodeIds overwrites its entry with the same result.
              retValue.put(new Long (nodeIds[i]), pids2);
          }               
       } 
       catch (Exception e) { handleException( e, null ); return ( retValue ); }
       finally { closeResultSet(rs); closeStatement(stmt); }
       return(retValue);

    }


    public Map<Long, int[]> readAdjacentPartitionIdsForLinks(NetworkMetadata metadata, long linkIds[], int linkLevel) 
      throws LODNetworkException {

      String query;
      if ( linkLevel < MIN_LINK_LEVEL ) linkLevel = MIN_LINK_LEVEL;

      Map<Long, int[]> retValue = new HashMap<Long, int[]>();
   
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try{
         // Unlike readAdjacentPartitionIdsForNodes, this method only checks that a partition table
         // name is set, not that the table holds rows at this level.
         String partitionTable = metadata.getPartitionTableName(true);
         String linkTable = metadata.getLinkGeomMetadata().getTableName(true);


         // without a partition table every link is in partition 0
         if ((partitionTable == null) || (partitionTable.trim ().length () == 0)) {
             for(int i=0; i<linkIds.length; i++) {
                  int[] pids2 = new int[1];
                  pids2[0] = 0;
                  retValue.put(new Long (linkIds[i]), pids2);
             }

             return ( retValue );
         }
 
         ArrayList l = new ArrayList();
         for(int i=0; i<linkIds.length; i++) {

              // Collects the distinct partitions of the link's start and end nodes at this level.
              // Each array holds one value when both ends share a partition, two when the ends are
              // in different partitions, and none when neither node has a row.
              query = "SELECT UNIQUE p.PARTITION_ID FROM " + partitionTable + " p"
                      + ", " + linkTable + " l "
                      + " WHERE l.LINK_ID = ? \n"
                      + "      AND ( l.START_NODE_ID = p.NODE_ID "
                      + "           OR l.END_NODE_ID = p.NODE_ID ) \n"
                      + "      AND p.LINK_LEVEL = ? ";
              
              logger.debug("Query String: " + query + "[" + linkIds[i] + ", " + linkLevel + "]", 
                  "LODNetworkAdaptorSDO", "readPartitionIds");
              // Closes the statement from the previous link before preparing the next one, as in
              // the node variant.
              closeResultSet(rs);
              closeStatement(stmt);
              stmt = conn.prepareStatement(query);
              stmt.setLong(1, linkIds[i]);
              stmt.setInt(2, linkLevel);
              rs = stmt.executeQuery();
              l.clear();
              while(rs.next()) { l.add(new Integer (rs.getInt(1))); }

              int[] pids2 = new int[l.size()];
              int index = 0;
              for( Iterator litr = l.iterator(); litr.hasNext(); ) {
                  pids2[index++] = ((Integer) litr.next()).intValue();
              }
              retValue.put(new Long (linkIds[i]), pids2);

         }
      } 
      catch (Exception e) { handleException( e, null ); return ( retValue ); }
      finally { closeResultSet(rs); closeStatement(stmt); }
      return(retValue);

    }

   
    public SpatialBasicNetwork readSpatialNetwork(NetworkMetadata metadata, 
                                      LogicalBasicNetwork net) throws LODNetworkException{
          
 
        // Geometries for every node of the logical network are read in one ID-list query.
        long[] nodeIds = net.getNodeIds();
        Map geometries = readNodeGeometries(metadata, nodeIds);
     
        SpatialBasicNetwork spatialNet = LODNetworkFactory.createSpatialBasicNetwork(
                                                       net.getName(), net.getNumberOfNodes(), net.getNumberOfLinks());
        
        JGeometry geom;
        // All nodes are added before any link, because each spatial link is built from end nodes
        // looked up in spatialNet.
        for(int i=0; i<nodeIds.length; i++) {
            LogicalNetNode node = net.getNode(nodeIds[i]);
            // A null map means the node table has no geometry column, and a missing key means that
            // row had no geometry; both give the node a null geometry.
            if (geometries != null)
               geom = (JGeometry) geometries.get(new Long (nodeIds[i]));
            else
               geom = null;
           
            // Get and set node coordinates
            spatialNet.addNode(LODNetworkFactory.createSpatialNetNode(node.getId(), node.getCost(), 
                                                        node.isActive(), geom,null));            
        }
        
        long[] linkIds = net.getLinkIds();
        Map linkGeoms = readLinkGeometries(metadata, linkIds);
        
        for(int i=0; i<linkIds.length; i++) {
            LogicalNetLink link = net.getLink(linkIds[i]);
            if (linkGeoms != null)
               geom = (JGeometry) linkGeoms.get(new Long (linkIds[i]));
            else
               geom = null;
            
            // Link user data is passed as null; both end nodes must be among the nodes added
            // above.
            spatialNet.addLink(
                LODNetworkFactory.createSpatialNetLink(link.getId(), 
                    (SpatialNetNode) spatialNet.getNode(link.getStartNode().getId()), 
                    (SpatialNetNode) spatialNet.getNode(link.getEndNode().getId()), 
                    link.getCost(), link.isBidirected(), link.isActive(), geom, 
                    (LODUserDataIO) null));
        }

        return spatialNet;                                  
    }

    
    /**
     * Returns null rather than an empty map when the node geometry metadata has no column name,
     * which lets callers tell "no geometry column" apart from "no rows".
     */
    private Map<Long, JGeometry> readNodeGeometries(NetworkMetadata metadata, long[] ids) throws LODNetworkException {
        if (metadata.getNodeGeomMetadata().getColumnName() != null) {
            return readGeometries(metadata.getNodeGeomMetadata().getTableName(true),
                                  metadata.getNodeGeomMetadata().getColumnName(), "NODE_ID", ids);
        } else
            return null;
    }
    
    /**
     * Same contract as readNodeGeometries, keyed on LINK_ID and using the link geometry metadata.
     */
    private Map<Long, JGeometry> readLinkGeometries(NetworkMetadata metadata, long[] ids) throws LODNetworkException {
        String geomColumn = metadata.getLinkGeomMetadata().getColumnName();
        if (geomColumn != null) {
            return readGeometries(metadata.getLinkGeomMetadata().getTableName(true),
                                  geomColumn, "LINK_ID", ids);
        } else
            return null;
    }
            
    /**
     * Builds an ID-list query over the table with alias a, selecting the key column and then the
     * geometry column.
     */
    private Map<Long, JGeometry> readGeometries(String table, String geomColumn, String idColumn, long[] ids) throws LODNetworkException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Initial capacity is the number of ids requested; the map can end up smaller.
        Map<Long, JGeometry> retValue = new HashMap<Long, JGeometry> (ids.length);
        
        try {
            // create a statement
            String select = idColumn + ", " + geomColumn;
            String where = "a." + idColumn;
            stmt = QueryUtility.prepareIDListStatement(conn, table, "a", 
                                         select, where, ids, null, null);
            
            rs = stmt.executeQuery();
         
            while (rs.next()) {
                long id = rs.getLong(1);
                Object obj = rs.getObject(2);
                
                // Rows whose geometry is NULL are skipped, so the map holds only ids with a stored
                // geometry; JGeometry.load converts the database object.
                if ( obj != null ){
                  JGeometry geom = JGeometry.load((STRUCT) obj);
                  retValue.put(new Long (id), geom);
                  logger.finest("link " + id + " geom: " + geom.toStringFull());
                }
            }
        } catch (Exception e) { 
           // If handleException returns, the geometries loaded before the failure are returned.
           handleException( e, null );
           return ( retValue ); 
        } finally {
           closeResultSet(rs);
           closeStatement(stmt);
        }
        return retValue;
    }
    
    
    
    public SpatialPartition readSpatialPartition(NetworkMetadata metadata, 
                                LogicalPartition partition) throws LODNetworkException {

        // Read spatial geometries from the database
        long[] nodeIds = partition.getNodeIds();
        Map nodeGeoms = readNodeGeometries(metadata, nodeIds);
        long[] linkIds = partition.getLinkIds();
        Map linkGeoms = readLinkGeometries(metadata, linkIds);
    
         
        // Geometry may come from either table. With neither, an exception is thrown. With only
        // one, the other map is derived from it, so both maps exist before the nodes and links are
        // built.
        if (nodeGeoms == null && linkGeoms == null)
            throw new LODNetworkException("No geometry information is associated to the logical network");
        else 
            if (nodeGeoms == null && linkGeoms != null)
                 nodeGeoms = computeNodeGeomFromLinkGeom(partition, linkGeoms);
            else 
                if (nodeGeoms != null && linkGeoms == null)
                    linkGeoms = computeLinkGeomFromNodeGeom(partition, nodeGeoms);
        
        // Put geometries into an in-memory spatial partition
        SpatialPartition spatPar = LODNetworkFactory.createSpatialPartition( partition.getName(), 
               partition.getPartitionId(), partition.getNumberOfInternalNodes(), partition.getNumberOfExternalNodes(),
               partition.getNumberOfInternalLinks(), partition.getNumberOfBoundaryLinks());
        
        SpatialNetNode spatNode;
        SpatialNetLink spatLink;
        
        for(int i=0; i<nodeIds.length; i++) {
            LogicalNetNode node = partition.getNode(nodeIds[i]);
            spatNode = LODNetworkFactory.createSpatialNetNode(node.getId(), node.getCost(), 
                                                        node.isActive(), (JGeometry) nodeGeoms.get(new Long (nodeIds[i])), 
                                                        node.getUserData());
            
            // Each node is added with the partition id the logical partition records for that
            // node.
            spatPar.addNode(spatNode, partition.getNodePartitionId(nodeIds[i]));
        }
        for(int i=0; i<linkIds.length; i++) {
            LogicalNetLink link = partition.getLink(linkIds[i]);
            // End nodes are looked up in spatPar, so every node referenced by a link must have
            // been added in the loop above.
            SpatialNetNode startNode = (SpatialNetNode) spatPar.getNode(link.getStartNode().getId());
            SpatialNetNode endNode = (SpatialNetNode) spatPar.getNode(link.getEndNode().getId());
            spatLink = LODNetworkFactory.createSpatialNetLink(link.getId(), startNode, 
                    endNode, link.getCost(), link.isBidirected(), link.isActive(),
                    (JGeometry) linkGeoms.get((linkIds[i])), link.getUserData());
            spatPar.addLink(spatLink);
        }
        
        return spatPar;
    }
    
    
    
    /*
     * Read partition MBR for the given partition id and link level
     */
    public JGeometry readSpatialPartitionMBR (NetworkMetadata metadata,
           int partitionId, int linkLevel) throws LODNetworkException {
         
        // Levels below 1 are raised to 1.
        if ( linkLevel < MIN_LINK_LEVEL ) linkLevel = MIN_LINK_LEVEL;

        JGeometry mbr = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
           String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
           String partitionTable = metadata.getPartitionTableName(true);
           String geomColumn = metadata.getNodeGeomMetadata().getColumnName();

           // The box is the minimum and maximum of the SDO_POINT coordinates of all nodes in the
           // partition at this level, so it covers node positions only, not link shapes. Nodes
           // whose SDO_POINT is unset give NULL coordinates, which the aggregates ignore.
           String query = 
              "SELECT MIN(n." +  geomColumn + ".SDO_POINT.X) MIN_X, " +
                         "MIN(n." + geomColumn + ".SDO_POINT.Y) MIN_Y, " +
                         "MAX(n." + geomColumn + ".SDO_POINT.X) MAX_X, " + 
                         "MAX(n." + geomColumn + ".SDO_POINT.Y) MAX_Y  " +
              "FROM " +  nodeTable + " n, " + partitionTable + " p " + 
              "WHERE n.NODE_ID = p.NODE_ID " + 
              "AND p.PARTITION_ID = ? " +  
              "AND p.LINK_LEVEL = ?";      


           logger.debug("Query String: " + query + "[" + partitionId + "]", 
             "LODNetworkAdaptorSDO", "readSpatialPartitionMBR");
        
           stmt = conn.prepareStatement(query);    
           stmt.setInt(1, partitionId);
           stmt.setInt(2, linkLevel);
           rs = stmt.executeQuery();
       
           // An aggregate query without GROUP BY always returns one row; if no node matches, the
           // values are NULL, getDouble yields 0, and the box becomes (0, 0, 0, 0).
           if (rs.next()) {
              double xmin = rs.getDouble(1);
              double ymin = rs.getDouble(2);
              double xmax = rs.getDouble(3);
              double ymax = rs.getDouble(4);
              // The rectangle takes its SRID from the node geometry metadata.
              mbr = new JGeometry(xmin, ymin, xmax, ymax, metadata.getNodeGeomMetadata().getSrid());
           }
        } 
        catch (Exception e) { 
           handleException( e, null );
           return ( mbr );
        } 
        finally {
           closeResultSet(rs);
           closeStatement (stmt);
        }

        return mbr;
    }


    /**
     * Returns all partitions (MBR) of the given link (net) level.
     */
    public LinkedHashMap<Integer, JGeometry> readSpatialPartitionMBRs (NetworkMetadata metadata, 
           int linkLevel) throws LODNetworkException {
        
        // Levels below 1 are raised to 1.
        if ( linkLevel < MIN_LINK_LEVEL ) linkLevel = MIN_LINK_LEVEL;

        LinkedHashMap<Integer, JGeometry> mbrs = new LinkedHashMap<Integer, JGeometry>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
           String nodeTable = metadata.getNodeGeomMetadata().getTableName(true);
           String partitionTable = metadata.getPartitionTableName(true);
           String geomColumn = metadata.getNodeGeomMetadata().getColumnName();

           // Grouping by partition gives one box per partition that has at least one node at this
           // level; the ORDER BY plus the LinkedHashMap keep the result in ascending partition
           // order.
           String query = 
              "SELECT p.PARTITION_ID, MIN(n." + geomColumn + ".SDO_POINT.X) MIN_X, " +
                         "MIN(n." + geomColumn + ".SDO_POINT.Y) MIN_Y, " +
                         "MAX(n." + geomColumn + ".SDO_POINT.X) MAX_X, " + 
                         "MAX(n." + geomColumn + ".SDO_POINT.Y) MAX_Y  " +
              "FROM " + nodeTable + " n, " + partitionTable + " p " + 
              "WHERE n.NODE_ID = p.NODE_ID " +
              "AND p.LINK_LEVEL = ?" + 
              "GROUP BY p.PARTITION_ID " + 
              "ORDER BY p.PARTITION_ID";      

           logger.debug("Query String: " + query, "LODNetworkAdaptorSDO", "readSpatialPartitionMBR");
           stmt = conn.prepareStatement(query);    
           stmt.setInt(1, linkLevel);
           rs = stmt.executeQuery();
           JGeometry mbr = null;
           while (rs.next()) {
              int pid = rs.getInt(1);
              double xmin = rs.getDouble(2);
              double ymin = rs.getDouble(3);
              double xmax = rs.getDouble(4);
              double ymax = rs.getDouble(5);
              mbr = new JGeometry(xmin, ymin, xmax, ymax, metadata.getNodeGeomMetadata().getSrid());
              // A partition id cannot repeat, because the query groups by it, so each put adds a
              // new entry.
              mbrs.put(pid, mbr);
           }
        } 
        catch (Exception e) { handleException( e, null ); return ( mbrs ); } 
        finally { closeResultSet(rs); closeStatement (stmt); }
        return mbrs;
    } 
    

    /**
     * compute node geometry from the node's first in link, or its first out link if it has no in links
     */
    private Map<Long, JGeometry> computeNodeGeomFromLinkGeom(LogicalPartition partition, Map<Long, JGeometry> linkGeoms ) {
        HashMap nodeGeoms = new HashMap();
    
        LogicalNetNode[] nodes = partition.getNodes();
           
        // Each node is placed at an end point of one of its links: the first in link if there is
        // one, otherwise the first out link. Nodes with neither get no entry, so their geometry
        // later comes out null.
        for ( int i=0; i<nodes.length; i++ ) {
           LogicalNetNode node = nodes[i];

           LogicalNetLink[] links = node.getInLinks(false);
           if ( (links != null) && ( links.length > 0 ) ) {
              LogicalNetLink link = links[0];
              // Precondition: the chosen link has an entry in linkGeoms, because its first or last
              // point is read without a check.
              JGeometry linkGeom = linkGeoms.get(link.getId());  
              // use the link end point that touches the node as node location
              double[] pt;
              // The end that touches the node is chosen. For example, a link from A to B drawn
              // from (0,0) to (5,5) places B at (5,5) and A at (0,0).
              if ( link.getEndNode().getId() == node.getId() )
                 pt = linkGeom.getLastPoint();
              else
                 pt = linkGeom.getFirstPoint();

              // The point keeps the link geometry's dimensions and SRID.
              JGeometry nodeGeom = JGeometry.createPoint (pt,
                     linkGeom.getDimensions(), linkGeom.getSRID());
              nodeGeoms.put(node.getId(), nodeGeom);
           } else {
              // Reached only when the node has no in links; the same end-point rule is applied to
              // its first out link.
              links = node.getOutLinks(false);
              if (( links != null) && (links.length > 0 )) {
                 LogicalNetLink link = links[0];
                 JGeometry linkGeom = linkGeoms.get(link.getId());  
                 // use the link end point that touches the node as node location
                 double[] pt;
                 if ( link.getEndNode().getId() == node.getId() )
                    pt = linkGeom.getLastPoint();
                 else
                    pt = linkGeom.getFirstPoint();
                    
                 JGeometry nodeGeom = JGeometry.createPoint ( pt,
                 linkGeom.getDimensions(), linkGeom.getSRID());
                 nodeGeoms.put(node.getId(), nodeGeom);
                 }
            }
        }

        return ( nodeGeoms );
    }

/*
 * Builds path geometry from node and link geometries stored in the database, and writes paths back
 * to it, using the single JDBC connection in conn. Logical paths become spatial paths in several
 * steps: their distinct link and node ids are collected, those geometries are read, and each
 * path's line is built. The line comes from link geometries anchored at the start node, or, when
 * no link geometries come back, by joining node points. A subpath reuses its reference path's line
 * and clips it, after turning link index and percentage into an ordinate index and ratio on that
 * merged line. Writing a path inserts one row in the path table, then one row per link in the
 * path-link table in batches, with auto-commit switched off for each phase and restored
 * afterwards.
 */
/**
 * Every statement in this class is created on the conn field, so it must hold an open connection
 * before any read or write here is called.
 */
  /**
   * For each link in the partition, joins the start and end node points found in nodesInfo into
   * one geometry keyed by link id; a node missing from nodesInfo puts a null into the pair handed
   * to connectPoints.
   */
  private Map<Long, JGeometry> computeLinkGeomFromNodeGeom(LogicalPartition partition, Map<Long, JGeometry> nodesInfo)
  {
    Map<Long, JGeometry> linkGeoms = new HashMap<Long, JGeometry>();
    LogicalNetLink[] nls = partition.getLinks();
    for (int i = 0; i < nls.length; i ++)
    {
      LogicalNetLink nl = nls[i];
        
      long stid = nl.getStartNode().getId();
      long edid = nl.getEndNode().getId();
      JGeometry[] jgar = new JGeometry[2];
      jgar[0] = nodesInfo.get(stid);
      jgar[1] = nodesInfo.get(edid);
      JGeometry ng = JGeometryUtility.connectPoints(jgar);
      linkGeoms.put(nl.getId(), ng);

    }
    return linkGeoms;
  }

  private SpatialPath readSpatialPath(NetworkMetadata metadata, LogicalPath path) throws LODNetworkException
  {
    // Same default tolerance as the public readSpatialPaths overload, passed on to the link-based
    // geometry builder.
    return readSpatialPath(metadata, path, TOLERANCE);
  }

  private SpatialPath readSpatialPath(NetworkMetadata metadata, LogicalPath path, double tolerance) throws LODNetworkException
  {
    // Wraps the single path in an array so the batch reader runs one round of geometry reads.
    return readSpatialPaths(metadata, new LogicalPath[] { path }, tolerance)[0];
  }

  public SpatialPath[] readSpatialPaths(NetworkMetadata metadata, long[] pathIds, LODUserDataIO userDataIO) throws LODNetworkException
  {
    // The final true asks readPaths for spatial objects; the cast below throws ClassCastException
    // if any returned path is not a SpatialPath.
    LogicalPath[] logicalPaths = readPaths(metadata, pathIds, userDataIO, true);
    SpatialPath[] spatialPaths = new SpatialPath[logicalPaths.length];
    for (int i = 0; i < logicalPaths.length; i ++)
    {
      spatialPaths[i] = (SpatialPath) logicalPaths[i];
    }
    return spatialPaths;
  }

  public SpatialPath[] readSpatialPaths(NetworkMetadata metadata, LogicalPath[] paths) throws LODNetworkException
  {
    return readSpatialPaths(metadata, paths, TOLERANCE);
  }

  public SpatialSubPath[] readSpatialSubPaths(NetworkMetadata metadata, long[] subPathIds, LODUserDataIO userDataIO) throws LODNetworkException
  {
    // As with paths, the true flag must yield SpatialSubPath instances or the cast below fails.
    LogicalSubPath[] subPaths = readSubPaths(metadata, subPathIds, userDataIO, true);
    SpatialSubPath[] spatialSubPaths = new SpatialSubPath[subPaths.length];
    for(int i = 0; i<subPaths.length; i++)
    {
      spatialSubPaths[i] = (SpatialSubPath)subPaths[i];
    }
    return spatialSubPaths;
  }

  public SpatialSubPath[] readSpatialSubPaths(NetworkMetadata metadata, LogicalSubPath[] paths) throws LODNetworkException
  {
    return readSpatialSubPaths(metadata, paths, TOLERANCE);
  }

  /**
   * Reads all reference-path geometries in one batch, then builds each subpath from them. A full
   * subpath keeps the whole reference geometry, while a partial one is clipped to its start and
   * end link index and percentage.
   */
  private SpatialSubPath[] readSpatialSubPaths(NetworkMetadata metadata, LogicalSubPath[] paths, double tolerance) throws LODNetworkException
  {
    SpatialSubPath[] subPathsResult = new SpatialSubPath[paths.length];
    LogicalPath[] refPaths = new LogicalPath[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      refPaths[i] = paths[i].getReferencePath();
    }
    SpatialPathsAndLinkGeoms pathsAndLinkGeoms = readSpatialPathsAndLinkGeoms(metadata, refPaths, tolerance);
    SpatialPath[] referencePaths = pathsAndLinkGeoms.spatialPaths;
    Map<Long, JGeometry> linkGeomInfo = null;
    for (int i = 0; i < referencePaths.length; i++)
    {
      int startLinkIdx = paths[i].getStartLinkIndex();
      int endLinkIdx = paths[i].getEndLinkIndex();
      double startLinkPercentage = paths[i].getStartPercentage();
      double endLinkPercentage = paths[i].getEndPercentage();
      double cost = paths[i].getCost();
      Map userData = paths[i].getUserData();
      JGeometry geometry = referencePaths[i].getGeometry();
      if (!paths[i].isFullPath())
      {
        // Clip the reference path geometry
        Map<Long, JGeometry> linkGeoms = pathsAndLinkGeoms.linkGeoms;
        long[] linkIdsOfRefPath = paths[i].getReferencePath().getLinkIds();
        // Link geometries are gathered in path order, because their point counts are what map a
        // link index to an ordinate index on the merged line.
        JGeometry[] refPathLinkGeoms = linkGeoms == null ? null : new JGeometry[linkIdsOfRefPath.length];
        for (int j = 0; linkGeoms != null && j < refPathLinkGeoms.length; j++)
        {
          refPathLinkGeoms[j] = linkGeoms.get(linkIdsOfRefPath[j]);
        }
        geometry = clipGeometry(geometry, refPathLinkGeoms, startLinkIdx, startLinkPercentage, endLinkIdx, endLinkPercentage);
      }
      subPathsResult[i] = LODNetworkFactory.createSpatialSubPath(referencePaths[i], startLinkIdx, endLinkIdx,
          startLinkPercentage, endLinkPercentage, cost, geometry, null);
      // The factory is given null for the last argument, so the logical subpath's user data is
      // copied on afterwards.
      subPathsResult[i].setUserData(userData);
    }
    return subPathsResult;
  }

  /**
   * Validates the range, then clips a LineString. With link geometries the valid link index range
   * is 0 to the link count (3 links gives ordinateCount 4, so 0..3 pass); without them the bound
   * is the point count and index and percentage are used directly as ordinate index and ratio.
   * Start must not exceed end.
   */
  private JGeometry clipGeometry(JGeometry geometry, JGeometry[] refPathLinkGeoms, int startLinkIdx,
                                 double startLinkPercentage, int endLinkIdx, double endLinkPercentage) throws LODNetworkException
  {
    // Only LineString geometry is supported in this implementation
    if (JGeometryUtility.isLineStringGeometry(geometry))
    {
      int ordinateCount = geometry.getNumPoints();
      if (refPathLinkGeoms != null) // n-link path
        ordinateCount = refPathLinkGeoms.length + 1;

      // index error checking
      if (startLinkIdx < 0 || startLinkIdx >= ordinateCount
              || endLinkIdx < 0 || endLinkIdx >= ordinateCount
              || startLinkIdx > endLinkIdx)
      {
        logger.error("Link index error: StartLinkIndex = " + startLinkIdx + ", EndLinkIndex = " + endLinkIdx);
        throw new LODNetworkException("Link index error!");
      }
      // percentage error checking
      if (startLinkPercentage < 0 || startLinkPercentage > 1
              || endLinkPercentage < 0 || endLinkPercentage > 1)
      {
        logger.error("Link percentage error: StartPercentage = " + startLinkPercentage + ", EndPercentage = " + endLinkPercentage);
        throw new LODNetworkException("Percentage information error!");
      }

      int startOrdIndex = startLinkIdx;
      int endOrdIndex = endLinkIdx;
      double startRatio = startLinkPercentage;
      double endRatio = endLinkPercentage;
      if (refPathLinkGeoms != null)
      {
        OrdinateIndexRatio oAndRatio =
                linkToOrdinateIndexRatio(startLinkIdx, startLinkPercentage, refPathLinkGeoms);
        startOrdIndex = oAndRatio.index;
        startRatio = oAndRatio.ratio;

        oAndRatio = linkToOrdinateIndexRatio(endLinkIdx, endLinkPercentage, refPathLinkGeoms);
        endOrdIndex = oAndRatio.index;
        endRatio = oAndRatio.ratio;

      }
      geometry = JGeometryUtility.clipGeometry(geometry, startOrdIndex, startRatio, endOrdIndex, endRatio);
    }
    else
    {
      throw new LODNetworkException("Only LineString geometry is supported in clipping!");
    }
    return geometry;
  }

  /**
   * Finds the first ordinate of link linkIdx by adding (points − 1) for each earlier link, since
   * neighbouring links share their joining point. With links of 3, 2 and 4 points, linkIdx 2
   * starts at ordinate (3−1)+(2−1)=3. Ratio 0 stays on that ordinate; ratio 1 points at the link's
   * last segment with ratio 1.
   */
  private OrdinateIndexRatio linkToOrdinateIndexRatio(int linkIdx, double ratio, JGeometry[] refPathLinkGeoms)
  {
    if (refPathLinkGeoms == null) // 1 link path
    {
      return new OrdinateIndexRatio(linkIdx, ratio);
    }
    // n-link path 
    int ratioOrdIdx = 0; // ratio ordinate
    double retRatio = ratio;
    for (int i = 0; i < linkIdx; i++)
    {
      ratioOrdIdx = ratioOrdIdx + refPathLinkGeoms[i].getNumPoints() - 1;
    }
    // Index linkIdx == link count is the path's end point, where no link follows to take a ratio.
    if (ratio == 0.0 || linkIdx == refPathLinkGeoms.length)
    {
      return new OrdinateIndexRatio(ratioOrdIdx, retRatio);
    }
    int HowManyOrdinatesOnRatioLink = refPathLinkGeoms[linkIdx].getNumPoints();
    if (ratio == 1.0)
    {
      return new OrdinateIndexRatio(ratioOrdIdx + HowManyOrdinatesOnRatioLink - 2, retRatio);
    }
    // A two-point link has one segment, so the link ratio already is the segment ratio; otherwise
    // the ratio is by length. For segments of length 2 and 6 at ratio 0.5, the target is 4; the
    // cumulative length reaches 8 ≥ 4 at segment 1, leaving 4 − 2 = 2, so the result is ordinate
    // +1 with ratio 2/6.
    if (HowManyOrdinatesOnRatioLink > 2) // more than two ordinate on a link, 
    {
      double[] ca = refPathLinkGeoms[linkIdx].getOrdinatesArray();
      int nOrd = refPathLinkGeoms[linkIdx].getDimensions();
      double[] distances = new double[HowManyOrdinatesOnRatioLink - 1];
      double totalDistance = 0.0;
      for (int i = 0; i < HowManyOrdinatesOnRatioLink - 1; i++)
      {
        double distance = 0.0;
        for (int nd = 0; nd < nOrd; nd++) // calculate distance by ordinate
        {
          // Ordinates are interleaved with nOrd values per point, so point i starts at i*nOrd;
          // distance is Euclidean over all dimensions.
          double dmin = ca[i * nOrd + nd] - ca[(i + 1) * nOrd + nd];
          distance = distance + dmin * dmin;
        }
        distance = Math.sqrt(distance);
        distances[i] = distance;
        totalDistance = totalDistance + distance;
      }
      double distanceToBeMeet = totalDistance * ratio;
      double distanceBreath = 0.0;
      int distanceIdx = 0;
      for (distanceIdx = 0; distanceIdx < HowManyOrdinatesOnRatioLink - 1; distanceIdx++)
      {
        distanceBreath = distanceBreath + distances[distanceIdx];
        if (distanceBreath >= distanceToBeMeet) break;
      }
      ratioOrdIdx = ratioOrdIdx + distanceIdx;
      double distanceRemain = distanceToBeMeet - (distanceBreath - distances[distanceIdx]);
      retRatio = distanceRemain / distances[distanceIdx];
    }
    return new OrdinateIndexRatio(ratioOrdIdx, retRatio);
  }

  public SpatialHeavyPath[] readSpatialHeavyPaths(NetworkMetadata md, LogicalPath[] paths, LODUserDataIO userDataIO) throws LODNetworkException
  {
    // Default tolerance for the link-based geometry builder.
    return readSpatialHeavyPaths(md, paths, userDataIO, TOLERANCE);
  }


  /**
   * Distinct start and end node ids over all paths, enough to anchor link-based geometries; the
   * HashSet merges duplicates and leaves the order unspecified.
   */
  private long[] getStartEndNodeIds(LogicalPath[] paths)
  {
    Set<Long> nodeIdSet = new HashSet<Long>();
    for (int i = 0; i < paths.length; i++)
    {
      nodeIdSet.add(paths[i].getStartNodeId());
      nodeIdSet.add(paths[i].getEndNodeId());
    }
    long[] nodeIds = new long[nodeIdSet.size()];
    int i = 0;
    for (long nodeId : nodeIdSet)
    {
      nodeIds[i++] = nodeId;
    }
    return nodeIds;
  }

  private long[] getLinkIds(LogicalPath[] paths)
  {
    return getLinkOrNodeIds(paths, true);
  }

  private long[] getNodeIds(LogicalPath[] paths)
  {
    return getLinkOrNodeIds(paths, false);
  }

  /**
   * Union of link ids or node ids over all paths, deduplicated so each geometry is read only once;
   * the result order is unspecified.
   */
  private long[] getLinkOrNodeIds(LogicalPath[] paths, boolean isLink)
  {
    Set<Long> linkOrNodeIdSet = new HashSet<Long>();
    for (int i = 0; i < paths.length; i++)
    {
      long[] linkOrNodeIds = isLink ? paths[i].getLinkIds() : paths[i].getNodeIds();
      for (int j = 0; j < linkOrNodeIds.length; j++)
      {
        linkOrNodeIdSet.add(linkOrNodeIds[j]);
      }
    }
    long[] linkOrNodeIds = new long[linkOrNodeIdSet.size()];
    int i = 0;
    for (long id : linkOrNodeIdSet)
    {
      linkOrNodeIds[i++] = id;
    }
    return linkOrNodeIds;
  }

  private SpatialPath[] readSpatialPaths(NetworkMetadata metadata, LogicalPath[] paths, double tolerance) throws LODNetworkException
  {
    return readSpatialPathsAndLinkGeoms(metadata, paths, tolerance).spatialPaths;
  }

  /**
   * Reads link geometries first. If there are any, only start and end nodes are read to anchor
   * each chain; if not, every node on the paths is read and the points are joined. A null node map
   * throws, since neither method can then build a line.
   */
  private SpatialPathsAndLinkGeoms readSpatialPathsAndLinkGeoms(NetworkMetadata metadata, LogicalPath[] paths, double tolerance) throws LODNetworkException
  {
    long[] linkIds = getLinkIds(paths);
    Map<Long, JGeometry> linksInfo = readLinkGeometries(metadata, linkIds);
    long[] nodeIds = null;
    if (linksInfo != null)
    {
      nodeIds = getStartEndNodeIds(paths);
    }
    else
    {
      nodeIds = getNodeIds(paths);
    }
    Map<Long, JGeometry> nodesInfo = readNodeGeometries(metadata, nodeIds);
    if (nodesInfo == null)
    {
      throw new LODNetworkException("Geometry information cannot be found for the nodes.");
    }
    SpatialPath[] spatialPaths = new SpatialPath[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      LogicalPath path = paths[i];
      JGeometry oldG = null;
      if (linksInfo != null)
      {
        JGeometry startNodeG = nodesInfo.get(path.getStartNodeId());
        oldG = JGeometryUtility.computePathGeometryFromLinks(path.getLinkIds(), linksInfo, startNodeG, tolerance);
      }
      else // using NODE_GEOM
      {
        oldG = JGeometryUtility.computePathGeometryFromNodes(path.getNodeIds(), nodesInfo);
      }
      // Link ids, node ids and cost come from the logical path; only the geometry is new.
      spatialPaths[i] = LODNetworkFactory.createSpatialPath(path.getLinkIds(), path.getNodeIds(), path.getCost(), oldG, null);
    }
    return new SpatialPathsAndLinkGeoms(spatialPaths, linksInfo);
  }

  /**
   * Takes geometry from readSpatialPaths and reads full node and link objects once for all paths
   * into maps keyed by id. It then places them in each path's order. An id missing from a map
   * leaves a null in that position.
   */
  public SpatialHeavyPath[] readSpatialHeavyPaths(NetworkMetadata metadata, LogicalPath[] paths, LODUserDataIO userDataIO, double tolerance) throws LODNetworkException
  {
    SpatialPath[] spatialPaths = readSpatialPaths(metadata, paths, tolerance);
    SpatialHeavyPath[] spatialHeavyPaths = new SpatialHeavyPath[spatialPaths.length];
    HashMap<Long, LogicalNode> pathNodeMap = readPathNodes(metadata, paths, userDataIO, true);
    HashMap<Long, LogicalLink> pathLinkMap = readPathLinks(metadata, paths, userDataIO, true);
    for (int i = 0; i < spatialPaths.length; i++)
    {
      long[] linkIds = spatialPaths[i].getLinkIds();
      SpatialLink[] pathLinks = new SpatialLink[linkIds.length];
      for (int j = 0; j < linkIds.length; j++)
      {
        pathLinks[j] = (SpatialLink) pathLinkMap.get(linkIds[j]);
      }
      long[] nodeIds = spatialPaths[i].getNodeIds();
      SpatialNode[] pathNodes = new SpatialNode[nodeIds.length];
      for (int j = 0; j < nodeIds.length; j++)
      {
        pathNodes[j] = (SpatialNode) pathNodeMap.get(nodeIds[j]);
      }
      spatialHeavyPaths[i] = LODNetworkFactory.createSpatialHeavyPath(pathLinks, pathNodes,
          spatialPaths[i].getGeometry(), paths[i].getUserData());
    }
    return spatialHeavyPaths;
  }

  /**
   * Reads logical or spatial nodes for every path node id and indexes them by id; null results are
   * skipped, so ids that could not be read are just absent from the map.
   */
  private HashMap<Long, LogicalNode> readPathNodes(NetworkMetadata md, LogicalPath[] paths, LODUserDataIO userDataIO, boolean spatial)
      throws LODNetworkException
  {
    long[] pathNodeIds = AnalysisUtility.getPathNodeIds(paths);
    LogicalNode[] pathNodes = null;
    if (!spatial)
    {
      pathNodes = readLogicalNodes(md, pathNodeIds, userDataIO);
    }
    else
    {
      pathNodes = readSpatialNodes(md, pathNodeIds, userDataIO);
    }
    HashMap<Long, LogicalNode> pathNodeMap = new HashMap<Long, LogicalNode>();
    for (int i = 0; i < pathNodes.length; i++)
    {
      if (pathNodes[i] != null)
        pathNodeMap.put(pathNodes[i].getId(), pathNodes[i]);
    }
    return pathNodeMap;
  }

  /**
   * Link counterpart of readPathNodes, with the same null-skipping and indexing by id.
   */
  private HashMap<Long, LogicalLink> readPathLinks(NetworkMetadata md, LogicalPath[] paths, LODUserDataIO userDataIO, boolean spatial)
      throws LODNetworkException
  {
    long[] pathLinkIds = AnalysisUtility.getPathLinkIds(paths);
    LogicalLink[] pathLinks = null;
    if (!spatial)
    {
      pathLinks = readLogicalLinks(md, pathLinkIds, userDataIO);
    }
    else
    {
      pathLinks = readSpatialLinks(md, pathLinkIds, userDataIO);
    }
    HashMap<Long, LogicalLink> pathLinkMap = new HashMap<Long, LogicalLink>();
    for (int i = 0; i < pathLinks.length; i++)
    {
      if (pathLinks[i] != null)
        pathLinkMap.put(pathLinks[i].getId(), pathLinks[i]);
    }
    return pathLinkMap;
  }

  /**
   * Makes sure a partition BLOB row exists for this partition and level, inserting it if
   * absent, then reads it for update and returns a stream over it. If any step fails and
   * handleException returns, os stays null and null is returned.
   */
  public OutputStream openPartitionBlobOutputStream(NetworkMetadata metadata, int partitionId, int level)
      throws LODNetworkException
  {
    OutputStream os = null;
    try
    {
      PartitionBlob partitionBlob = readPartitionBlobEntry(metadata, partitionId, level);
      if (partitionBlob == null)
      {
        insertPartitionBlob(metadata, partitionId, level);
      }
      Blob blob = readPartitionBlobForUpdate(metadata, partitionId, level);
      // Emptying the BLOB first keeps bytes from an older, longer content from remaining after the
      // new write.
      blob.truncate(0);
      os = blob.setBinaryStream(1);
    }
    catch (Exception e)
    {
      handleException(e, conn);
    }
    return os;
  }

  /**
   * Calls the sdo_net.create_path_table procedure with the table name and geometry column; the
   * statement is closed whether or not the call succeeds.
   */
  private void createPathTable(String pathTVN, String geomColumn) throws LODNetworkException
  {
    CallableStatement cstmt = null;
    try
    {
      cstmt = conn.prepareCall("{call sdo_net.create_path_table(?, ?)}");
      cstmt.setString(1, pathTVN);
      cstmt.setString(2, geomColumn);
      cstmt.execute();
    }
    catch (Exception e)
    {
      logger.error(e);
      throw new LODNetworkException(e);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  /**
   * Calls sdo_net.create_subpath_table; unlike its path counterparts, failures go through
   * handleException.
   */
  private void createSubPathTable(String subPathTVN, String geomColumn) throws LODNetworkException
  {
    CallableStatement cstmt = null;
    try
    {
      cstmt = conn.prepareCall("{call sdo_net.create_subpath_table(?, ?)}");
      cstmt.setString(1, subPathTVN);
      cstmt.setString(2, geomColumn);
      cstmt.execute();
    }
    catch (Exception e)
    {
      handleException(e, conn);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  /**
   * Calls sdo_net.create_path_link_table; failures are logged and rethrown as LODNetworkException.
   */
  private void createPathLinkTable(String pathLinkTVN) throws LODNetworkException
  {
    CallableStatement cstmt = null;
    try
    {
      cstmt = conn.prepareCall("{call sdo_net.create_path_link_table(?)}");
      cstmt.setString(1, pathLinkTVN);
      cstmt.execute();
    }
    catch (Exception e)
    {
      logger.error(e);
      throw new LODNetworkException(e);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  /**
   * Write a path to the database by inserting a record in the
   * path and path_link tables.
   *
   * @param metadata Network Metadata object
   * @param path  Logical or Spatial path object to be stored
   *              in the database
   * @param pathId Path ID to be stored for this path.
   * @param pathName Path Name to be stored for this path.
   * @param pathType Path Type to be stored for this path.
   * @throws LODNetworkException
   */
  public void writePath(NetworkMetadata metadata, LogicalPath path, long pathId,
                        String pathName, String pathType) throws LODNetworkException
  {
    boolean tmpAutoCommit = false;
    PreparedStatement pstmt = null;
    String pathTVN = null;
    String geomColumn = null;
    GeometryMetadata geomMetadata = metadata.getPathGeomMetadata();
    try
    {
      // The caller's auto-commit setting is saved so both finally blocks can put it back after
      // each phase runs with auto-commit off.
      tmpAutoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      if (geomMetadata != null)
      {
        pathTVN = geomMetadata.getTableName(true);
        geomColumn = geomMetadata.getColumnName();
      }

      if (pathTVN == null || pathTVN.trim().length() == 0)
      {
        throw new LODNetworkException("Path table missing in network metadata.");
      }

      // The path table is created on demand, so the first write to a new network sets up its
      // schema.
      if (!isTableExist(pathTVN))
      {
        createPathTable(pathTVN, geomColumn);
      }

      String qPathTVN = metadata.getPathGeomMetadata().getTableName(true);
      String sql = null;

      // Only spatial paths add the geometry column and its extra bind parameter to the insert.
      boolean isSpatial = path instanceof SpatialPath;
      if (isSpatial)
      {
        sql = "INSERT INTO " + qPathTVN + " ( PATH_ID, PATH_NAME, PATH_TYPE, " +
            "START_NODE_ID, END_NODE_ID, COST, SIMPLE, " + geomColumn + ") " +
            " VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
      }
      else
      {
        sql = "INSERT INTO " + qPathTVN + " ( PATH_ID, PATH_NAME, PATH_TYPE, " +
            "START_NODE_ID, END_NODE_ID, COST, SIMPLE ) " +
            " VALUES (?, ?, ?, ?, ?, ?, ? )";
      }

      logger.debug("SQL String 1: " + sql, "LODNetworkAdaptorSDO", "writePath");

      pstmt = conn.prepareStatement(sql);
      int idx = 0;
      // Store path_id.
      pstmt.setLong(++idx, pathId);
      // Store path_name.
      pstmt.setString(++idx, pathName);
      // Store Path Type.
      pstmt.setString(++idx, pathType);
      // Store start node id
      pstmt.setLong(++idx, path.getStartNodeId());
      // Store end node id.
      pstmt.setLong(++idx, path.getEndNodeId());
      // Store cost
      pstmt.setDouble(++idx, path.getCost());
      // Store Simple
      if (path.isSimple())
        pstmt.setString(++idx, "Y");
      else
        pstmt.setString(++idx, "N");

      if (isSpatial)
      {
        // Store geometry, or null if the path has none.
        STRUCT stGeom = null;
        JGeometry geom = ((SpatialPath) path).getGeometry();
        // A spatial path with no geometry binds null for the geometry column.
        if (geom != null)
          stGeom = JGeometry.store(geom, conn);
        pstmt.setObject(++idx, stGeom);
      }
      pstmt.execute();
    }
    catch (Exception e)
    {
      handleException(e, conn);
    }
    finally
    {
      closeStatement(pstmt);
      setAutoCommit(conn, tmpAutoCommit);
    }

    // Second phase: one path-link row per link, with a 1-based SEQ_NO that keeps the link order of
    // the path.
    Statement stmt = null;
    try
    {
      conn.setAutoCommit(false);
      String pathLinkTVN = metadata.getPathLinkTableName(true);
      if (pathLinkTVN == null || "".equals(pathLinkTVN))
      {
        throw new LODNetworkException("Path link table missing in network metadata.");
      }
      if (!isTableExist(pathLinkTVN))
      {
        createPathLinkTable(pathLinkTVN);
      }
      String qPathLinkTVN = metadata.getPathLinkTableName(true);
      long[] linkIds = path.getLinkIds();
      stmt = conn.createStatement();
      for (int i = 0; i < linkIds.length; i++)
      {
        String insertSQL = "INSERT INTO " + qPathLinkTVN + " ( PATH_ID, LINK_ID, SEQ_NO ) " +
            "VALUES (" + pathId + ", " + linkIds[i] + ", " + (i + 1) + " )";
        stmt.addBatch(insertSQL);
        // Flushes every 500 rows. With 1200 links it flushes at 500 and 1000, and the remaining
        // 200 go after the loop. With exactly 1000 links, or none, nothing is left and the final
        // flush is skipped.
        if ((i + 1) % BATCH_SIZE == 0)
          stmt.executeBatch();
      }
      if (linkIds.length % BATCH_SIZE != 0)
        stmt.executeBatch();
    }
    catch (Exception e)
    {
      handleException(e, conn);
    }
    finally
    {
      closeStatement(stmt);
      setAutoCommit(conn, tmpAutoCommit);
    }
  }

  /**
   * Write a path to the database using a new auto generated path ID.
   * The new ID is the current maximum path ID plus one.
   *
   * @param metadata Network Metadata object
   * @param path     Logical or Spatial path object to be stored
   *              in the database
   * @param pathName Path Name to be stored for this path.
   * @param pathType Path Type to be stored for this path.
   *
   * @return The newly generated ID for the stored path.
   *
   * @throws LODNetworkException
   */
  public long writePath(NetworkMetadata metadata, LogicalPath path, String pathName,
                        String pathType) throws LODNetworkException
  {
    // The new id is the current maximum plus one: a maximum of 41 gives 42.
    long baseId = getMaxPathId(metadata);
    long pathId = baseId + 1;
    writePath(metadata, path, pathId, pathName, pathType);
    return pathId;
  }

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
     /**
      * Inserts one subpath row with the given ID and creates the subpath table first if it is
      * absent. A SpatialSubPath also binds its geometry into the column named by the subpath
      * geometry metadata. Any failure is rolled back and rethrown as LODNetworkException.
      */
     @Override
    public void writeSubPath(NetworkMetadata metadata, LogicalSubPath subPath, long subpathId, long refPathId, String subPathName, String subPathType ) 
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
            stmt.setString( bndIndex, subPathName);            
            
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
    public long writeSubPath(NetworkMetadata metadata, LogicalSubPath subPath, long refPathId, String subPathName, String subPathType) 
    throws LODNetworkException {
        
        long subpathId = (getMaxSubPathId(metadata) + 1);
        writeSubPath(metadata, subPath, subpathId, refPathId, subPathName, subPathType); 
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
                closeStatement(stmt);
                stmt = QueryUtility.prepareDeleteIDListStatement(conn, pathLinkTabName,  "p", "p.PATH_ID"  , pathIds, null, null);
                stmt.execute();           
                
            }

            // Delete paths
            String pathTabName = metadata.getPathTableName(true);
            if ( pathTabName != null && pathTabName.trim().length() != 0 && isTableExist(pathTabName)) {
                
                conn.setAutoCommit(false);
                closeStatement(stmt);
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
        
        RSMetaStmt rsMetaStmt = readTableMetadata(tabName);
        int colType = getColumnType(rsMetaStmt.rsMeta, colName);
        rsMetaStmt.closeResultSet();
        rsMetaStmt.closeStatement();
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
        if ( linkLevel < MIN_LINK_LEVEL) linkLevel = MIN_LINK_LEVEL;
        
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
    
    @Override
    public void insertNodesToComponent(NetworkMetadata metadata, long[] nodeIds, 
        int compId, int linkLevel) 
        throws LODNetworkException {
    
        // Rows are sent in batches of 500. For 1200 IDs, batches run after the 500th and 1000th
        // rows, and the remaining 200 are flushed after the loop because 1200 % 500 = 200. An
        // empty array executes nothing.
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
                if ( (i+1)%BATCH_SIZE == 0) {
                    stmt.executeBatch();
                }
            }
            
            // Flushes the partial last batch; when the length is an exact multiple of 500, the
            // loop has already sent every row.
            if (nodeIds.length % BATCH_SIZE != 0) {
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
     * writes an initialised blob to work on. Like the update and read methods, this method raises
     * a level below 1 to 1.
     */
    private void insertPartitionBlob(NetworkMetadata metadata, int partId, int linkLevel) 
        throws LODNetworkException {
   
        if ( linkLevel < MIN_LINK_LEVEL ) linkLevel = MIN_LINK_LEVEL;
        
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
    
        if ( linkLevel < MIN_LINK_LEVEL ) linkLevel = MIN_LINK_LEVEL;
        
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
     * Calls DBMS_WM.SetDiffVersions with a workspace, a savepoint, a workspace and a savepoint.
     * getNetworkDiff passes the base workspace, base savepoint, current workspace and current
     * savepoint in that order.
     */
    private void setDiffVersions(String baseWM, String baseSP, String currWM, String currSP)
        throws SQLException {
        
        CallableStatement stmt = null;             
        boolean isAutoCommit = getAutoCommit(conn);
        // Auto-commit is switched off before the try block, and the finally block restores it with
        // a direct call whose failure reaches the caller.
        conn.setAutoCommit(false);
        try {            
            stmt = conn.prepareCall( "begin  DBMS_WM.SetDiffVersions(?,?,?,?); end; ");            
            stmt.setString(1, baseWM);
            stmt.setString(2, baseSP);
            stmt.setString(3, currWM);
            stmt.setString(4, currSP);            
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
        boolean isAutoCommit = getAutoCommit(conn);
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
        finally{
            setAutoCommit(conn, isAutoCommit);           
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
}  // End LODNetworkAdaptorSDO
