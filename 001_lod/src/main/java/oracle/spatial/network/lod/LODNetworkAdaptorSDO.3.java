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
package oracle.spatial.network.lod;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;
import oracle.sql.STRUCT;

/**
 * Database-backed adaptor whose public read methods are thin wrappers over private readLinks,
 * readNodes, readPaths and readSubPaths, which take a hasGeometry flag choosing between logical
 * and spatial objects.
 */
class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM
{
  /**
   * Connection used by every query in this class; no method here opens or closes it, only the
   * statements and result sets it creates.
   */
  private Connection conn;
  private final static Logger logger = Logger.getLogger(LODNetworkAdaptorSDO.class.getName());

  
  /**
   * Read an arbitrary set of logical links, at most maxNumber of them. When
   * levelTo is greater than 1, only links whose link level is greater than or
   * equal to levelTo are read.
   * @param metadata
   * @param levelTo
   * @param maxNumber
   * @param nullIO
   * @return
   * @throws LODNetworkException
   */
  public LogicalLink[] readArbitraryLogicalLinks(
	  NetworkMetadata metadata,
	  int levelTo,
	  int maxNumber,
      LODUserDataIO nullIO)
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
  	  if (levelTo <= 1)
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
          isBidirected = (rs.getString(++colIdx)).equalsIgnoreCase("Y");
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
      if (nullIO != null)
      {
        Map<String, Object>[] linkData = nullIO.readUserData(
          "LINK", linkIds);
        int cnt = 0;
        if (linkData != null)
        {
          for (cnt = 0; cnt < linkData.length; cnt++)
          { 
            ((LogicalLink)mapIdToLogicalLinks.get(linkIds[cnt]))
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
      LODUserDataIO nullIO)
    throws LODNetworkException
  {
    return readLinks(metadata, requestedLinkIds, nullIO, false);
  }
  
  
  
  private LogicalLink[] readLinks(
	  NetworkMetadata metadata,
	  long[] requestedLinkIds, 
	  LODUserDataIO nullIO,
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
          isBidirected = (rs.getString(++colIdx)).equalsIgnoreCase("Y");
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
      // the link with the same id.
      if (nullIO != null)
      {
        Map<String, Object>[] linkData = nullIO.readUserData(
          "LINK", requestedLinkIds);
        int cnt = 0;
        if (linkData != null)
        {
          for (cnt = 0; cnt < linkData.length; cnt++)
          { 
            LogicalLink baseLink = mapIdToLogicalLinks.get(requestedLinkIds[cnt]);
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
   * @param nullIO
   * @param hasGeometry
   * @return
   * @throws LODNetworkException
   */
  private LogicalPath[] readPaths(
      NetworkMetadata metadata,
      long[] requestedPathIds, 
      LODUserDataIO nullIO, 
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
      if (nullIO != null)
      {
        Map<String, Object>[] pathData = nullIO.readUserData(
          "PATH", requestedPathIds);
        int cnt = 0;
        if (pathData != null)
        {
          for (cnt = 0; cnt < pathData.length; cnt++)
          { 
            LogicalPath basePath = mapIdToPaths.get(requestedPathIds[cnt]);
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
      LODUserDataIO nullIO)
    throws LODNetworkException
  {
    return readPaths(metadata, requestedPathIds, nullIO, false);
  }
  
  private LogicalSubPath[] readSubPaths(
      NetworkMetadata metadata,
      long[] requestedSubPathIds, 
      LODUserDataIO nullIO,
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
            nullIO,
            hasGeometry);
		
		// The reference path is loaded with the same nullIO and hasGeometry flags, so it gets its
		// own user data and is spatial whenever the sub-path is; this exception is raised inside
		// the try and so goes to handleException like any other failure.
		if (referencePath == null || referencePath.length < 1)
		{
		  LODNetworkException e = new LODNetworkException(
		    "Reference path " + refPathId + " does not exist for sub path " + subPathId);
		  throw e;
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
      if (nullIO != null)
      {
        Map<String, Object>[] subPathData = nullIO.readUserData(
          "SUBPATH", requestedSubPathIds);
        int cnt = 0;
        if (subPathData != null)
        {
          for (cnt = 0; cnt < subPathData.length; cnt++)
          { 
            LogicalSubPath baseSubPath = mapIdToSubPaths.get(requestedSubPathIds[cnt]);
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
      LODUserDataIO nullIO)
    throws LODNetworkException
  {
    return readSubPaths(metadata, requestedSubPathIds, nullIO, false);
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
   * @param nullIO
   * @param hasGeometry
   * @return
   * @throws LODNetworkException
   */
  private LogicalNode[] readNodes(
	  NetworkMetadata metadata,
	  long[] requestedNodeIds, 
	  LODUserDataIO nullIO,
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
      if (nullIO != null)
      {
    	Map<String, Object>[] nodeData = nullIO.readUserData(
          "NODE", requestedNodeIds);
        int cnt = 0;
        if (nodeData != null)
        {
          for (cnt = 0; cnt < nodeData.length; cnt++)
          { 
            LogicalNode baseNode = mapIdToNodes.get(requestedNodeIds[cnt]);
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
		if (linkLevel < 1)
		  	linkLevel = 1;
		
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

}
