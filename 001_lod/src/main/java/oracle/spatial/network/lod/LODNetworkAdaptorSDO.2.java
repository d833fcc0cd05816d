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
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.util.Logger;

class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM {    
	
	private static final Logger logger = Logger.getLogger(LODNetworkAdaptorSDO.class.getName());
	/**
	 * Connection that every statement in this class is prepared on; none of the methods here
	 * assign it, so it must be set before any read call. Each method closes its own statements and
	 * result sets but leaves the connection open.
	 */
	private Connection conn;


	/**
	 * Looks up the component id of one node at one link level by joining the node table to the
	 * component table on NODE_ID. Only the first matching row is used.
	 */
	public int readComponentId(NetworkMetadata md, long nodeId, int level) 
        throws LODNetworkException {
        
		// Levels below 1 are raised to 1, so a level of 0 or -3 queries LINK_LEVEL = 1.
		if( level < 1 )
		    level = 1;
		    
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
			if( level <= 1 ) {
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
				pstmt.setInt(1, Integer.valueOf(level));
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
			if( level <= 1 ) {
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
				pstmt.setInt(1, Integer.valueOf(level));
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
			if( level <= 1) {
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
				pstmt.setInt(1, Integer.valueOf(level));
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
			if( level <= 1 ) {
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
				pstmt.setInt(1, Integer.valueOf(level));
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
				int bidirected_link = 0;
				boolean active = true;
				if( level_exist ) {
					cpt++;
					level_link = rs.getInt(cpt + 1);
				}
				if( bidirected_exist ) {
					cpt++;
					if( rs.getString(cpt + 1).equalsIgnoreCase("Y") ) {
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
				Map [] userDatas = udIO.readUserData("NODE", ids);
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
		double percent = ((double)NoN * 100) / 
		                 (double)readNumberOfNodes(md, 1);
		                 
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
	 * Samples link ids. The percentage divides NoL by the count from readNumberOfNodes(md, 1), so
	 * NoL 30 with a count of 600 samples 5 percent of the link rows.
	 */
	public long[] readRandomLinkIds(NetworkMetadata md, int NoL)
	    throws LODNetworkException {
	    
		double percent = ((double)NoL * 100) / 
		                 (double)readNumberOfNodes(md, 1);
		                 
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
		double percent = ((double)NoN * 100) / 
		                 (double)readNumberOfNodes(md, 1);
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
	 * stepping and fallbacks. The percentage is computed from the node count as in
	 * readRandomLinkIds.
	 */
	public LogicalLink[] readRandomLogicalLinks(NetworkMetadata md, int NoL, 
	    LODUserDataIO udIO) throws LODNetworkException {
	    
		double percent = ((double)NoL * 100) / 
		                 (double)readNumberOfNodes(md, 1);
		                 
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
				int bidirected_link = 0;
				boolean active = true;
				if( level_exist ) {
					cpt++;
					level_link = rs.getInt(cpt + 1);
				}
				// This initial true is always overwritten by one of the two branches below.
				boolean bidirected = true;
				if( bidirected_exist ) {
					cpt++;
					if( rs.getString(cpt + 1).equalsIgnoreCase("Y") ) {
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
				Map [] userDatas = udIO.readUserData("NODE", ids);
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
			if( level <= 1 ) {
				// ROWNUM caps the rows the database returns, so NoN 100 returns at most 100 nodes
				// from a table of any size.
				query = "SELECT n.NODE_ID, "  + cost_cn + active_cn
					  + " FROM " + node_geom_tn + " n"
					  + " WHERE ROWNUM <= ?";
				logger.debug("Query String: " + query, "LODNetworkAdaptorSDO",
				             "readArbitraryLogicalNodes");
				pstmt = conn.prepareStatement(query);
				pstmt.setInt(1, Integer.valueOf(NoN));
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
				pstmt.setInt(1, Integer.valueOf(level));
				pstmt.setInt(2, Integer.valueOf(NoN));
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
}
