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
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;
import oracle.sql.STRUCT;

/**
 * LODNetworkAdaptorSDO which implements the LODNetworkAdaptorWM interface.
 */
class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM {    
    private static final Logger logger = Logger.getLogger(LODNetworkAdaptorSDO.class.getName()); 


    /**
     * Connection on which every statement in this class is prepared; the shown code closes only
     * the statements and result sets it opens, never the connection.
     */
    private Connection conn;
    
    /**
     * Keeps the column metadata together with the statement and result set that produced it,
     * because the metadata is read from the still-open result set and the owner has to close both
     * later.
     */
    private class RSMetaStmt {
       private ResultSetMetaData rsMeta;
       private Statement stmt;
       private ResultSet rs;

       RSMetaStmt ( ResultSetMetaData rsMeta, Statement stmt, ResultSet rs ) {
          this.rsMeta = rsMeta;  this.stmt = stmt; this.rs = rs; }
 
       /**
        * Close errors are swallowed so that destroy always attempts both closes.
        */
       private void closeStatement() { if (stmt != null) try { stmt.close(); } catch (Exception e) { } }
       private void closeResultSet() { if (rs != null) try { rs.close(); } catch (Exception e) { } }

       /**
        * Closes the result set before the statement that produced it; whoever receives an
        * RSMetaStmt from readTableMetadata must call this once it is done with the metadata.
        */
       public void destroy () { closeResultSet(); closeStatement(); }
    }

   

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
       if ( linkLevel < 1 ) linkLevel = 1;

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
       if ( linkLevel < 1 ) linkLevel = 1;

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
       if ( linkLevel < 1 ) linkLevel = 1;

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
       if ( linkLevel < 1 ) linkLevel = 1;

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
      if ( linkLevel < 1 ) linkLevel = 1;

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
     * geometry column; linkColumn is simply the key column name, used for both nodes and links.
     */
    private Map<Long, JGeometry> readGeometries(String table, String geomColumn, String linkColumn, long[] ids) throws LODNetworkException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Initial capacity is the number of ids requested; the map can end up smaller.
        Map<Long, JGeometry> retValue = new HashMap<Long, JGeometry> (ids.length);
        
        try {
            // create a statement
            String select = linkColumn + ", " + geomColumn;
            String where = "a." + linkColumn;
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
        if ( linkLevel < 1 ) linkLevel = 1;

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
        if ( linkLevel < 1 ) linkLevel = 1;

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
              JGeometry linkGeom = (JGeometry)linkGeoms.get(link.getId());  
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
                 JGeometry linkGeom = (JGeometry)linkGeoms.get(link.getId());  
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

}
