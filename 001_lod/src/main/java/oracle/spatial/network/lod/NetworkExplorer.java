/*
 * Looks up nodes, links, partitions and partition IDs for LOD operations, letting per-level
 * NetworkUpdate overlays take precedence over what NetworkIO reads. When a requested partition has
 * an update at its level, the partition read through the reader is cloned, the update is applied
 * to the clone, and the result is cached per level in a LeveledNetworkCache so later requests
 * reuse it. A start or end point inside a link is modelled by getPointOnLink, which splits the
 * host link into two temporary links around a temporary node. updateDynamicNetworkInfo records
 * that split as a NetworkUpdate, and the tmpPath and tmpSubPath conversions map a path found over
 * temporary elements back onto the original links with start and end percentages. setNetworkUpdate
 * replaces the overlays and rebuilds the cache, so patched partitions never outlive the updates
 * that produced them.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.util.Logger;

/**
 * This class provides utility functions for retrieving network elements from
 * the database and the associated dynamic network cache.
 */
class NetworkExplorer
{
    private static final Logger logger =
                Logger.getLogger(NetworkExplorer.class.getName());

    /**
     * Constant for traversing both directions of links.
     */
    protected static final int DIRECTION_BOTH      = 0;
    /**
     * Constant for traversing links from start node to end node.
     */
    protected static final int DIRECTION_FORWARD   = 1;
    /**
     * Constant for traversing links from end node to start node.
     */
    protected static final int DIRECTION_BACKWARD  = 2;
    /**
     * Constant for indicating level 1, which is the minimum level.
     */
    protected static final int MIN_LINK_LEVEL      = 1;
    
    /**
     * Maximum number of nodes to be stored in memory while executing a LOD 
     * operation. Partitions created for a LOD operation are cached in memory
     * so that they are not fetched repeatedly; this parameter limits the
     * number of nodes buffered in that cache.
     */
    protected static int MAX_NODES_IN_CACHE          = Integer.MAX_VALUE;

    /**
     * Maximum link level in this network.
     */
    protected int maxLinkLevel                      = MIN_LINK_LEVEL;
    /**
     * Reader that reads partitions, nodes, and links from the database. 
     */
    protected NetworkIO reader                      = null;

    /**
     * Map that holds multiple levels of network updates, which take
     * precedence over the network elements read from the database. <br><br>
     * The "key" of this map represents the network level; whereas, 
     * the "value" of the map represents a NetworkUpdate object. The NetworkUpdate 
     * object for a given level contains all nodes, links, partition IDs, and 
     * deleted link IDs that belong to that level.
     */
    protected Map<Integer, NetworkUpdate> networkUpdates  = null;
    
    /**
     * This caches the updated partitions that have been used for an ongoing
     * LOD operation.
     */
    protected LeveledNetworkCache dynamicNetworkCache   = null;

    /**
     * Constructs a NetworkExplorer object using a reader.
     * @param reader    Network reader
     */
    NetworkExplorer(NetworkIO reader) throws LODNetworkException
    {
        this.reader             = reader;
        // The maximum level must be read before the cache is built, because it sets how many
        // per-level caches initDynamicLeveledNetworkCache creates.
        this.maxLinkLevel       = reader.readMaximumLinkLevel();
        this.networkUpdates     = new HashMap<Integer, NetworkUpdate>();
        // Starts with an empty update map, yet every level still receives its own cache.
        this.dynamicNetworkCache = initDynamicLeveledNetworkCache(networkUpdates);
    }
    
    /**
     * Constructs a NetworkExplorer object using a reader and network updates.
     * @param reader                Network reader
     * @param networkUpdates        Network updates per level
     * @param dynamicNetworkCache   Cache of updated partitions
     */
    NetworkExplorer(NetworkIO reader, Map<Integer, NetworkUpdate> networkUpdates, 
                                      LeveledNetworkCache dynamicNetworkCache)
    {
        // maxLinkLevel is not read here and keeps its initial value MIN_LINK_LEVEL, which sizes
        // any cache later built by setNetworkUpdate.
        this.reader             = reader;
        this.networkUpdates     = networkUpdates;
        this.dynamicNetworkCache = dynamicNetworkCache;
    }

    /**
     * Creates a LeveledNetworkCache, which contains a NetworkCache object
     * for each network level up to the maximum link level.
     * @param networkUpdates    Network updates per level
     */
    private LeveledNetworkCache initDynamicLeveledNetworkCache(Map<Integer, NetworkUpdate> networkUpdates)
    {
        // Array index is level minus one: with maxLinkLevel 3 the indices 0, 1 and 2 hold the
        // caches for levels 1, 2 and 3.
        NetworkCache[] leveledCache = new NetworkCache[this.maxLinkLevel];
        for (int level = 0; level < this.maxLinkLevel; level++)
        {
            // The update map is keyed by level starting at 1, hence level + 1.
            leveledCache[level] = this.initDynamicNetworkCache(networkUpdates.get(level + 1));
        }
        return new LeveledNetworkCache(leveledCache);
    }

    private NetworkCache initDynamicNetworkCache(NetworkUpdate nu)
    {
        CachingPolicy policy = null;

        // Every level gets a policy naming the same handler class, with the node limit
        // MAX_NODES_IN_CACHE. At its default of Integer.MAX_VALUE the deletion count in
        // NetworkCache.setPartition stays negative, so nothing is flushed unless the static value
        // is lowered.
        policy  = new CachingPolicy(
                "oracle.spatial.network.lod.LRUCachingHandler", MAX_NODES_IN_CACHE);
        
        return new NetworkCache(policy);
    }
    
    /**
     * Sets the network updates and reinitializes the dynamic network cache.
     * @param networkUpdates    Network updates per level
     */
    public void setNetworkUpdate(Map<Integer, NetworkUpdate> networkUpdates)
    {
        this.networkUpdates         = networkUpdates;
        // Rebuilding drops every partition that was patched with the previous updates.
        this.dynamicNetworkCache    = initDynamicLeveledNetworkCache(networkUpdates);
    }
    
    // Returns the logical link of the given link ID from the network updates
    // if found there; otherwise, reads it from the database.
    protected LogicalLink getLogicalLink(long linkId, boolean includeDetails) 
                                        throws LODNetworkException
    {
        // Check the updateNetwork
        LogicalLink link   = null;

        if (networkUpdates != null)
        {
            // Levels are visited in the iteration order of the map, and the first update that
            // holds the link wins. A null update for a level is skipped.
            Iterator<NetworkUpdate> iter  =
                 networkUpdates.values().iterator();

            while (iter.hasNext())
            {
                NetworkUpdate ptnUpdate   = iter.next();
                if (ptnUpdate != null)
                { link = ptnUpdate.getLink(linkId); }
                if (link != null)
                { break; }
            }
        }

        // The reader is consulted only when no update holds the link, so includeDetails affects
        // only the database read.
        if (link == null)
        {
            // Read from database
            link    = reader.readLogicalLink(linkId, includeDetails);
        }

        return link;
    }

    /**
     * Returns the logical node according to the ID given.
     * @param nodeId    Node ID
     * @param includeDetails    Indicates whether details of the node will be fetched
     * @return a logical node with the given node ID
     * @throws LODNetworkException
     */
    protected LogicalNode getLogicalNode(long nodeId, boolean includeDetails)
                                        throws LODNetworkException
    {
        // Check the updateNetwork
        LogicalNode node   = null;

        if (networkUpdates != null)
        {
            // Same search as getLogicalLink: the first non-null node found in any level's update
            // is returned, and the reader is the fallback.
            Iterator<NetworkUpdate> iter  = networkUpdates.values().iterator();

            while (iter.hasNext())
            {
                NetworkUpdate ptnUpdate = iter.next();
                if (ptnUpdate != null)
                { node  = ptnUpdate.getNode(nodeId); }
                if (node != null)
                { break; }
            }
        }

        if (node == null)
        {
            // Read from database
            node = reader.readLogicalNode(nodeId, includeDetails);
        }
        
        return node;
    }

    /**
     * This method creates a PointOnLink object based on the input arguments.
     * The created PointOnLink object includes a temporary logical node at the
     * given location and the pair of temporary logical links that split the
     * host link at that node.
     * @param linkId        Link ID    
     * @param location      Location of the point along the link
     * @param level         Link level
     * @return              A PointOnLink object
     * @throws LODNetworkException
     */
    protected PointOnLink getPointOnLink(long linkId, double location, int level)
            throws LODNetworkException
    {
        LogicalNode tmpNode = null;
        LogicalLink s_link = null;
        LogicalLink e_link = null;
        int startPartitionId, endPartitionId;

        tmpNode = LODNetworkFactory.createLogicalNode(reader.getNextTmpNodeId(),
                                0, true, (Map<String, Object>) null);

        // The host link is read without details. Its end nodes supply the two partition IDs
        // recorded in the point.
        LogicalLink mapLink =   getLogicalLink(linkId, false);

        long startNodeId    =   mapLink.getStartNodeId();

        long endNodeId      =   mapLink.getEndNodeId();

        // At the given level the two end nodes may lie in the same partition, in which case both
        // IDs are equal.
        startPartitionId    =   this.getPartitionId(startNodeId, level);

        endPartitionId      =   this.getPartitionId(endNodeId, level);

        // The host cost is split by location. With cost 10 and location 0.3, the start-side link
        // costs 3 and the end-side link costs 7. Both temporary links are created at
        // MIN_LINK_LEVEL and copy the host's direction and active flags.
        double cost         =   mapLink.getCost();

        // Temporary link from the start node to the temporary node
        s_link  = LODNetworkFactory.createLogicalLink(reader.getNextTmpLinkId(), 
                    MIN_LINK_LEVEL, 
                    mapLink.getStartNodeId(), tmpNode.getId(), 
                    cost * location, mapLink.isBidirected(), 
                    mapLink.isActive(), (Map<String, Object>) null); 

        // Temporary link from the temporary node to the end node
        e_link  = LODNetworkFactory.createLogicalLink(reader.getNextTmpLinkId(), 
                    MIN_LINK_LEVEL, tmpNode.getId(), 
                    mapLink.getEndNodeId(), 
                    cost * (1-location), mapLink.isBidirected(),
                    mapLink.isActive(), (Map<String, Object>) null);

        return new PointOnLink(mapLink, location, tmpNode, s_link, e_link, startPartitionId, endPartitionId);
    }
    

    /**
     * Returns the logical partition specified by the ID and also considers the
     * changes that exist in the updateNetwork field.
     * @param partitionId       Partition ID
     * @param level             Link level <br>
     * @param includeDetails    if details are included <br>
     * @return                  a logical partition
     * @throws                  LODNetworkException
     */
    protected LogicalPartition getPartition(int partitionId, int level, 
                        boolean includeDetails) throws LODNetworkException
    {
        LogicalPartition ptn       = null;
        PartitionUpdate ptnUpdate  = null;
        NetworkUpdate nu           = null;

        if (networkUpdates != null)
        {
            // The update for this level is looked up before the ID check, but a negative ID is
            // rejected whether or not an update exists.
            nu   = networkUpdates.get(level);
        }

        if (partitionId < 0)
        {
            throw new LODNetworkException(
                    "Partition ID cannot be negative");
        }

        if (nu != null)
        { ptnUpdate   = nu.getPartitionUpdate(partitionId); }       

        // Without an update for this partition the reader is called on every request, and nothing
        // is cached here.
        if (nu == null || ptnUpdate == null)
        {
            ptn     = reader.readLogicalPartition(partitionId, level, includeDetails);
        }
        else
        {
            // If updated partition exists in cache, return it
            ptn = 
                    this.dynamicNetworkCache.getPartition(partitionId, level);
            
            if (ptn == null)
            {
                // On a cache miss the partition is read, and the update is applied to a clone
                // rather than to the object the reader returned.
                LogicalPartition tmp = reader.readLogicalPartition(partitionId, level, includeDetails);
                
                try
                {
                    ptn = (LogicalPartitionImpl) tmp.clone();
                } catch (CloneNotSupportedException ex)
                {
                    throw new LODNetworkException(ex);
                }
        
                ptn.update(ptnUpdate);
                // Later calls for the same ID and level return this patched copy without reading
                // again, so the copy keeps the includeDetails of the first request.
                this. dynamicNetworkCache.setPartition(partitionId, ptn, level);
            }
        }

        return ptn;
    }
    
    // Returns a temporary network (updates) inserted at the vicinity of
    // startPoint and endPoint
    protected NetworkUpdate getDynamicNetworkInfo(PointOnLink startPoint, 
                                    PointOnLink endPoint)
    {
        // No need for dynamic network
        if (startPoint == null && endPoint == null)
        {
            // Callers get null when neither point is given and must handle that.
            return null;
        }

        // Create a new network update object
        NetworkUpdate nu    = new NetworkUpdate();

        // Carry out update for start point
        if (startPoint != null)
        {
            // Both points add their temporary elements to the same update, so when they share a
            // partition the changes accumulate there.
            updateDynamicNetworkInfo(nu, startPoint);
        }

        // Carry out update for end point
        if (endPoint != null)
        {
            updateDynamicNetworkInfo(nu, endPoint);
        }

        return nu;
    }

    /**
     * Returns the partition ID of a given node ID.
     * @param nodeId    Node ID
     * @param level     Link level
     * @return the partition ID of a given node ID
     * @throws LODNetworkException
     */
    protected int getPartitionId(long nodeId, int level) throws LODNetworkException
    {
        // -1 is the not-found sentinel, tested after each source.
        int partitionId = -1;
        NetworkUpdate nu = null;
        if (networkUpdates != null)
        {
            nu =networkUpdates.get(level);
        }
        // The level's update is checked first because temporary nodes are registered only there.
        if (nu != null)
        {
        // Check if update exists
        partitionId = nu.getNodePartitionId(nodeId);

        }
        if (partitionId == -1)
        {
            // Read from database otherwise
            partitionId = reader.readPartitionId(nodeId, level);
        }

        // A node unknown both to the updates and to the reader raises an exception instead of
        // returning -1.
        if (partitionId == -1)
        {
            throw new LODNetworkException(
                    "Partition ID for node " + nodeId + " cannot be found");
        }

        return partitionId;
    }
    
    // Adds to the given network update a temporary network inserted at the
    // vicinity of a point by splitting the host link
    protected void updateDynamicNetworkInfo(NetworkUpdate networkUpdate, 
                                                PointOnLink point)
    {
        // Copy fields to be used further
        int ptnId       = point.partitionId;
        // ptnId holds the partition of the host link's start node and adjPtnId that of its end
        // node; see getPointOnLink.
        int adjPtnId    = point.adjacentPartitionId;

        // Add temporary node and links to network update object
        networkUpdate.updateNode(point.tmpNode, ptnId, ptnId);
        // In the start node's partition both temporary links are added, and the host link is
        // removed so the search sees only the split version.
        networkUpdate.updateLink(point.tmpStartLink, ptnId);
        networkUpdate.updateLink(point.tmpEndLink, ptnId);

        // Delete split link from network update
        networkUpdate.deleteLink(point.originalLink.getId(), ptnId);

        // Check if another partition update is needed
        if (adjPtnId != ptnId)
        {
            // Add temporary node and links to network update object
            networkUpdate.updateNode(point.tmpNode, adjPtnId, ptnId);
            // The end node's partition receives only the end-side temporary link, the half that
            // reaches its end node, and loses the host link; the temporary node is still
            // registered with ptnId.
            networkUpdate.updateLink(point.tmpEndLink, adjPtnId);

            // Delete split link from network update
            networkUpdate.deleteLink(point.originalLink.getId(), adjPtnId);
        }
    }

    /**
     * Converts the temporary path to a sub path. Temporary paths are created 
     * based on the temporary or virtual links created for the start or end 
     * points that are embedded within a link. Thus, temporary paths cannot be
     * directly sent back to the user since they might be referencing temporary 
     * links. Thus, a temporary path needs to be converted to a permanent sub path 
     * before it can be sent to the user. 
     * @param path          Temporary path
     * @param startPoint    Start point on link, or null
     * @param endPoint      End point on link, or null
     * @param calc  LinkCostCalculator object for calculating link cost.
     * @return the sub path, or null if the path is null
     */
    protected LogicalSubPath tmpPathToSubPath(LogicalPath path,
                        PointOnLink startPoint, 
                        PointOnLink endPoint, LinkCostCalculator calc)
    {
        // If no path returned, return null
        if (path == null)
        {
            return null;
        }

        // Path details
        double cost = path.getCost();
        // lCost becomes the cost of the rewritten reference path, which covers the whole host
        // links. The returned sub path keeps the original cost.
        double lCost = cost;
        long[] links = path.getLinkIds();
        long[] nodes = path.getNodeIds();
        double startPerc = 0, endPerc = 1;

        // Update first and last elements of path
        if (startPoint != null)
        {
            // A path starting on the start-side temporary link leaves the temporary node toward
            // the host's start node. It is rewritten to begin at the other end of the host link,
            // with the end-side half's cost added. With host cost 10 and location 0.3 that adds 7,
            // and startPerc 0.7 marks where the temporary node sits, measured from the new first
            // node.
            if (links[0] == startPoint.tmpStartLink.getId())
            {
                startPerc = 1 - startPoint.location;

                if (nodes[0] == startPoint.tmpEndLink.getStartNodeId())
                {
                    nodes[0] = startPoint.tmpEndLink.getEndNodeId();
                }
                else
                {
                    nodes[0] = startPoint.tmpEndLink.getStartNodeId();
                }

                lCost += calc.getLinkCost(startPoint.tmpEndLink, nodes[0]);
            }
            else
            {
                // Otherwise the path left along the end-side link, so it is rewritten to begin at
                // the host's start node and the start-side half is added; startPerc equals
                // location, for example 0.3.
                startPerc = startPoint.location;

                if (nodes[0] == startPoint.tmpStartLink.getEndNodeId())
                {
                    nodes[0] = startPoint.tmpStartLink.getStartNodeId();
                }
                else
                {
                    nodes[0] = startPoint.tmpStartLink.getEndNodeId();
                }

                lCost += calc.getLinkCost(startPoint.tmpStartLink, nodes[0]);
            }
        }

        // The node array holds one more entry than the link array, so nodes[idx] is the last node
        // of the path.
        int idx = links.length;
        if (endPoint != null)
        {
            // A path ending on the start-side temporary link arrived from the host's start node,
            // so endPerc equals location. The last node is moved to the far end of the host link
            // and the end-side half's cost is added.
            if (links[idx - 1] == endPoint.tmpStartLink.getId())
            {
                endPerc = endPoint.location;

                if (nodes[idx] == endPoint.tmpEndLink.getStartNodeId())
                {
                    nodes[idx] = endPoint.tmpEndLink.getEndNodeId();
                }
                else
                {
                    nodes[idx] = endPoint.tmpEndLink.getStartNodeId();
                }

                lCost += calc.getLinkCost(endPoint.tmpEndLink, nodes[idx-1]);
            }
            else
            {
                // Otherwise the path arrived along the end-side link, so endPerc is 1 - location
                // and the start-side half is added.
                endPerc = 1 - endPoint.location;

                if (nodes[idx] == endPoint.tmpStartLink.getStartNodeId())
                {
                    nodes[idx] = endPoint.tmpStartLink.getEndNodeId();
                }
                else
                {
                    nodes[idx] = endPoint.tmpStartLink.getStartNodeId();
                }

                lCost += calc.getLinkCost(endPoint.tmpStartLink, nodes[idx-1]);
            }
        }

        if (startPoint != null)
        {
            // Temporary link IDs are replaced only after the comparisons above, which need them.
            links[0] = startPoint.originalLink.getId();
        }

        if (endPoint != null)
        {
            links[idx - 1] = endPoint.originalLink.getId();
        }

        LogicalPath lPath = LODNetworkFactory.createLogicalPath(links, nodes, lCost, path.getUserData());

        // The sub path spans the first to the last link of the reference path at the computed
        // percentages, while its cost is still that of the temporary path.
        return LODNetworkFactory.createLogicalSubPath(lPath, 0, startPerc, 
                    lPath.getLinkIds().length-1, endPerc, cost, null);
    }

    // Converts the temporary sub path to a sub path
    protected LogicalSubPath tmpSubPathToSubPath(LogicalSubPath subPath,
            PointOnLink startPoint, PointOnLink endPoint, LinkCostCalculator calc)
    {
        // Sub path details
        double cost = subPath.getCost();
        double lCost = subPath.getReferencePath().getCost();
        long[] links = subPath.getReferencePath().getLinkIds();
        long[] nodes = subPath.getReferencePath().getNodeIds();
        int startIdx = subPath.getStartLinkIndex();
        int endIdx = subPath.getEndLinkIndex();
        double startPerc = subPath.getStartPercentage();
        double endPerc = subPath.getEndPercentage();

        // Update start of sub path
        if (startPoint != null && startIdx == 0 && startPerc == 0)
        {
            if (links[0] == startPoint.tmpStartLink.getId())
            {
                startPerc = 1 - startPoint.location;

                if (nodes[0] == startPoint.tmpEndLink.getStartNodeId())
                {
                    nodes[0] = startPoint.tmpEndLink.getEndNodeId();
                }
                else
                {
                    nodes[0] = startPoint.tmpEndLink.getStartNodeId();
                }

                lCost += calc.getLinkCost(startPoint.tmpEndLink, nodes[0]);
            }
            else
            {
                startPerc = startPoint.location;

                if (nodes[0] == startPoint.tmpStartLink.getEndNodeId())
                {
                    nodes[0] = startPoint.tmpStartLink.getStartNodeId();
                }
                else
                {
                    nodes[0] = startPoint.tmpStartLink.getEndNodeId();
                }

                lCost += calc.getLinkCost(startPoint.tmpStartLink, nodes[0]);
            }
        }

        // Update end of sub path
        int idx = links.length;
        // Likewise, the end is rewritten only when the sub path ends at 100% of the last reference
        // link.
        if (endPoint != null && endIdx == subPath.getReferencePath().
                getLinkIds().length - 1 && endPerc == 1)
        {
            if (links[idx - 1] == endPoint.tmpStartLink.getId())
            {
                endPerc = endPoint.location;

                if (nodes[idx] == endPoint.tmpEndLink.getStartNodeId())
                {
                    nodes[idx] = endPoint.tmpEndLink.getEndNodeId();
                }
                else
                {
                    nodes[idx] = endPoint.tmpEndLink.getStartNodeId();
                }

                lCost += calc.getLinkCost(endPoint.tmpEndLink, nodes[idx-1]);
            }
            else
            {
                endPerc = 1 - endPoint.location;

                if (nodes[idx] == endPoint.tmpStartLink.getStartNodeId())
                {
                    nodes[idx] = endPoint.tmpStartLink.getEndNodeId();
                }
                else
                {
                    nodes[idx] = endPoint.tmpStartLink.getStartNodeId();
                }

                lCost += calc.getLinkCost(endPoint.tmpStartLink, nodes[idx-1]);
            }
        }

        if (startPoint != null)
        {
            links[0] = startPoint.originalLink.getId();
        }

        if (endPoint != null)
        {
            links[idx - 1] = endPoint.originalLink.getId();
        }

        LogicalPath path = LODNetworkFactory.createLogicalPath(links, nodes, lCost, subPath.getUserData());

        // The start and end link indices are kept from the input sub path. Only the percentages
        // and the reference path's nodes, links and cost change.
        return LODNetworkFactory.createLogicalSubPath(path, startIdx, startPerc, endIdx, 
							endPerc, cost, null);
    }

    // For a logical path, creates corresponding logical sub path
    protected LogicalSubPath pathToSubPath(LogicalPath path)
    {
        // The sub path covers the whole path, from 0% of link 0 to 100% of the last link, and
        // carries the path's cost and user data.
        return LODNetworkFactory.createLogicalSubPath(path, 0, 0, path.getLinkIds().length - 1, 1, 
                path.getCost(), path.getUserData());
    }

    // For an array of logical paths, creates corresponding array of logical sub paths
    protected LogicalSubPath[] pathsToSubPaths(LogicalPath[] paths)
    {
        LogicalSubPath[] subPaths = new LogicalSubPath[paths.length];

        for (int ii = 0; ii < paths.length; ++ii)
        {
            subPaths[ii] = pathToSubPath(paths[ii]);
        }

        return subPaths;
    }

    // Checks if a logical node is active at the given link level
    protected boolean isNodeActive(long nodeId, int level)
            throws LODNetworkException
    {
        // Resolving the node may read a partition and, when an update exists at this level, cache
        // a patched copy.
        int ptnId   = getPartitionId(nodeId, level);
        LogicalPartition ptn   =
                getPartition(ptnId, level, false);
        return ptn.getNode(nodeId).isActive();
    }
    
    /**
     * The Point on link class for storing a temporary point on link.
     * <p>
     * During the cost-based search, locations of start and end points are 
     * temporarily inserted in the dynamic in-memory network.<br><br>
     * 
     * In this class, a temporary pair of links (the host link split by the
     * temporary point) and a temporary node connecting them are created to 
     * imitate the split of the host link.<br><br>
     * 
     * When the resulting path is converted to a sub path, these temporary
     * links and node are replaced by the original host link. <br><br>
     */
    protected class PointOnLink
    {
        LogicalLink originalLink; 
        /**
         * Fraction of the host link's cost from its start node to the point. For example, 0.25
         * gives temporary links costing a quarter and three quarters of the host cost.
         */
        double location; 
        LogicalNode tmpNode; 
        LogicalLink tmpStartLink; 
        LogicalLink tmpEndLink;
        /**
         * partitionId holds the partition of the host's start node and adjacentPartitionId that of
         * its end node. updateDynamicNetworkInfo compares them to decide whether a second
         * partition needs changes.
         */
        int partitionId;
        int adjacentPartitionId;

        PointOnLink(LogicalLink originalLink, double location, 
                LogicalNode node, LogicalLink sLink, LogicalLink eLink, 
                int partitionId, int adjacentPartitionId)
        {
            this.originalLink = originalLink;
            this.location = location;
            this.tmpNode = node;
            this.tmpStartLink = sLink;
            this.tmpEndLink = eLink;
            this.partitionId = partitionId;
            this.adjacentPartitionId = adjacentPartitionId;
        }
    }

    /**
     * This class is for storing the necessary information about a node
     * during a search.
     */
    protected class NodeInfo
    {
        /**
         * Cost to reach the node.
         */
        double cost;
        /**
         * Number of advances in the incremental path computation.
         */
        int depth;
        /**
         * ID of the previous link in the incremental path.
         */
        long prevLinkId;

        NodeInfo(double cost, int depth, long prevLinkId)
        {
            this.cost = cost;
            this.depth = depth;
            this.prevLinkId = prevLinkId;
        }
    }
}
