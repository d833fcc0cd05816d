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
package oracle.spatial.network.lod;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.util.Logger;

/**
 * Provides access to Network LOD metadata and data, primarily from the
 * database.
 */
class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM
{
    /**
     * Shared by all instances; each debug message carries the class name and the calling method's
     * name so query strings can be traced to where they were built.
     */
    private final static Logger logger =
        Logger.getLogger(LODNetworkAdaptorSDO.class.getName());

    /**
     * Every statement in this class is prepared on this connection; the methods close their own
     * statements and result sets but leave the connection open.
     */
    private Connection conn;

    /**
     * Bundles table metadata with the statement and result set that produced it, so a caller can
     * read the metadata first and release the JDBC resources afterwards.
     */
    private class RSMetaStmt
    {
        private ResultSetMetaData rsMeta;
        private Statement stmt;
        private ResultSet rs;
        
        RSMetaStmt(ResultSetMetaData rsMeta, Statement stmt, ResultSet rs)
        {
            this.rsMeta = rsMeta;
            this.stmt = stmt;
            this.rs = rs;
        }
        
        /**
         * Any exception from close is swallowed, so a failed close never stops the remaining
         * cleanup; a null statement is skipped.
         */
        private void closeStatement()
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        private void closeResultSet()
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        
        /**
         * Closes the result set before its statement, the usual JDBC order, since closing the
         * statement first would already invalidate the result set.
         */
        public void destroy()
        {
            closeResultSet();
            closeStatement();
        }
    }
    
    /**
     * Loads partition blob entries from the DB for the network identified 
     * by metadata.
     */
    public PartitionBlob[] readPartitionBlobEntries(NetworkMetadata metadata,
        int linkLevel) throws LODNetworkException
    {
        // Levels below 1 are read as level 1, so a caller passing 0 or -3 gets the level-1 entries
        // rather than an empty result.
        if (linkLevel < 1)
        {
            linkLevel = 1;
        }

        PartitionBlob[] pbList = null;

        String sql = null;
        int numRows = 0;

        int partitionId = 0;
        Blob blob = null;
        int originalInodes = 0;
        int originalEnodes = 0;
        int originalInlinks = 0;
        int originalElinks = 0;
        int totalInlinks = 0;
        int totalOutlinks = 0;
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
                // From here the values are taken in SELECT order, NUM_ILINKS, NUM_ELINKS,
                // NUM_INLINKS, NUM_OUTLINKS, and stored in the variables in the order they are
                // passed to the PartitionBlob constructor.
                totalInlinks = rs.getInt(colIdx);

                colIdx++;
                totalOutlinks = rs.getInt(colIdx);

                colIdx++;
                originalElinks = rs.getInt(colIdx);

                colIdx++;
                originalInlinks = rs.getInt(colIdx);
            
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
                    originalEnodes, totalInlinks, totalOutlinks, 
                    originalElinks, originalInlinks, hasUserData));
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
        if (partitionLevel <= 1)
        {
            partitionLevel = 1;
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
                if (partitionLevel <= 1)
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
        int linkLevel = 1;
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
                linkLevel = 1;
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
                    if (rs.getString(colIdx).equalsIgnoreCase("Y"))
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
        if (partitionLevel < 1)
        {
            partitionLevel = 1;
        }

        PreparedStatement pstmt = null;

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
        pstmt = QueryUtility.prepareIDListStatement(conn, nodeTable, "n",
            sql, "n.NODE_ID", nodeIds, 
            partitionTable + " p ",
                "AND n.NODE_ID = p.NODE_ID " + 
                "AND p.LINK_LEVEL = " + partitionLevel);

        return pstmt;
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
            if (partitionLevel <= 1)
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
            if (partitionLevel <= 1)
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
}  // End LODNetworkAdaptorSDO
