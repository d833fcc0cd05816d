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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;

/**
 * The connection passed to the constructor is the only per-instance state, and every query, commit
 * and rollback uses it.
 */
class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM {

  /**
   * Writes each SQL text at debug level just before the statement runs, and for some queries also
   * the bound values in brackets.
   */
  private static final Logger logger
    = Logger.getLogger(LODNetworkAdaptorSDO.class.getName());

  private static final String METADATA_TABLE_NAME 
    = "ALL_SDO_NETWORK_METADATA";

  private static final String OPERATION_INSERT = "INS";
  private static final String OPERATION_UPDATE = "UPD";
  private static final String OPERATION_DELETE = "DEL";

  /**
   * Lowest link level. Partition and component readers raise smaller requested levels to it, and
   * node and link counts treat any level at or below it as "no level filter". Level readers start
   * from it, or return it, when the link table has no LINK_LEVEL column.
   */
  private static final int MIN_LINK_LEVEL = 1;

  private static final int BATCH_SIZE = 500;

  private static final double TOLERANCE = 0.000001;

  private Connection conn = null;
  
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

}
