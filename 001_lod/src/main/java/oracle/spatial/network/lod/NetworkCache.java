/*
 * Holds loaded network partitions in memory, keyed by partition ID, plus lookup maps from node IDs
 * to their partition ID and from link IDs to the partition IDs they touch. setPartition is the
 * insertion path: it sums the node counts of the cached partitions, compares the total with the
 * policy's node limit, and asks the policy's CachingHandler which partitions to flush before
 * storing the new one and registering its nodes and links. Both setPartition and a successful
 * getPartition report the partition to the handler so its ranking follows use. Network-wide totals
 * and the list of all partition IDs are plain fields where -1 or null mean unknown, and clear
 * restores those values.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.util.Logger;

/**
 * This class provides caching capability for network partitions. Partitions 
 * are cached based on a given caching policy.<br><br>
 *
 * @see CachingPolicy
 * @see CachingHandler
 */
class NetworkCache
{
    /**
     * Used only for debug output when setPartition has to make room.
     */
    private static final Logger logger =
            Logger.getLogger(NetworkCache.class.getName());

    // Total number of nodes
    private int numberOfNodes                   = -1;

    // Total number of links
    private int numberOfLinks                   = -1;

    // Indicates whether the partitioned field has been set
    boolean isNetworkPartitionedSet             = false;
    
    // Indicates whether the LOD network is partitioned
    boolean isNetworkPartitioned                = false;

    // Caching policy settings
    private CachingPolicy policy;

    // For caching policy decision
    private CachingHandler handler;

    // Cached network partitions
    private Map<Integer, LogicalPartition> partitions   = 
                                            new HashMap<Integer, LogicalPartition>();

    // Maps a node ID to its partition ID 
    private Map<Long,Integer> nodePartitions            = new HashMap<Long,Integer>();

    // Maps a link ID to partition ID/s 
    private Map<Long,int[]> linkPartitions              = new HashMap<Long,int[]>();

    // Partition IDs in this cache
    private int[] partitionIds                          =null;

    /**
     * Constructs a network cache for a given LOD network with the given
     * caching policy metadata.
     * 
     * @param policy    Caching policy metadata for the LOD network
     */
    NetworkCache(CachingPolicy policy)
    {
        this.policy = policy;
        // The handler is taken from the policy once here, so the policy must not be null; every
        // later rank update and eviction choice goes through this handler.
        handler = policy.getCachingHandler();
    }

    /**
     * @return Caching policy of the LOD network
     */
    CachingPolicy getCachingPolicy()
    { return policy; }

    /**
     * Caches the partition corresponding to a given partition ID. Partitions
     * are flushed out first if the cache would exceed its maximum number of
     * nodes.

     * @param ptnId Partition ID
     * @param ptn   Partition metadata
     * @throws LODNetworkException 
     */
    void setPartition(int ptnId, LogicalPartition ptn) 
            throws LODNetworkException
    { 
        // Obtain max number of allowed nodes
        int maxNumberOfAllowedCachedNodes   = policy.getMaxNumberOfNodes();

        // Obtain number of nodes in the partition that will be cached
        int numberOfNodesPtn                = ptn.getNumberOfNodes();

        // Obtain current number of cached nodes
        int numberOfNodesCache              = getNumberOfNodesInMemory();

        // Number of nodes to be deleted from the cache
        int numberOfNodesToDelete           =
                numberOfNodesPtn - 
                (maxNumberOfAllowedCachedNodes - numberOfNodesCache);

        // Delete partition/s from cache, if needed
        if (numberOfNodesToDelete > 0)
        {
            // Logging
            logger.debug("Number of partitions in cache " + 
                    getNumberOfPartitions(), "NetworkCache", "setPartition");
            // This branch runs only when the new partition does not fit. With a limit of 1000
            // nodes, 900 cached and a new partition of 250 nodes, the count to delete is 250 -
            // (1000 - 900) = 150.
            logger.debug("Number of nodes in cache " + numberOfNodesCache, 
                    "NetworkCache", "setPartition");
            logger.debug("Max number of allowed nodes in cache " + 
                    maxNumberOfAllowedCachedNodes, "NetworkCache", "setPartition");
            
            // The handler picks which partition IDs to drop from the resident partitions and the
            // node count that must go; each returned ID is then removed through flushPartition.
            int[] ptns  = handler.getPartitionsToFlushOut(
                        policy.getResidentPartitions(), numberOfNodesToDelete);
            // A null result means nothing is flushed; the new partition is still stored afterwards
            // even if the node limit stays exceeded.
            if (ptns != null)
            {
                // Delete returned partitions
                for (int ii=0; ii<ptns.length; ii++)
                { flushPartition(ptns[ii]); }
            }
        }

        // Cache new partition
        partitions.put(ptnId, ptn);

        // Update data structures
        updateNodePartitions(ptn);
        // The maps are updated only after the partition is stored. Entries already present for the
        // same node or link ID are overwritten with the values this partition reports.
        updateLinkPartitions(ptn);

        // Update its rank
        handler.updateRank(ptn);
    }

    /**
     * Returns null on a miss without touching the handler; a hit refreshes the partition's rank
     * with the handler.
     */
    LogicalPartition getPartition(int ptnId) 
    { 
        LogicalPartition ptn    = partitions.get(ptnId);
        if (ptn != null)
        { handler.updateRank(ptn); }
        
        return ptn;
    }

    /**
     * @return Partitions currently cached in memory
     */
    Map<Integer,LogicalPartition> getPartitions()
    { return partitions; }
    
    //Updates the node map with the new partition
    private void updateNodePartitions(LogicalPartition ptn) throws LODNetworkException
    {
        // Get the new set of nodes and update the map
        LogicalNetNode[] nodes  = ptn.getNodes();

        for (int ii=0; ii<nodes.length; ii++)
        {
            long nodeId = nodes[ii].getId();
            // The stored value is whatever ID the partition reports for the node, not the ptnId
            // passed to setPartition.
            nodePartitions.put(nodeId, ptn.getNodePartitionId(nodeId));
        }
    }

    // Updates the link map with the new partition
    private void updateLinkPartitions (LogicalPartition ptn) throws LODNetworkException
    {
        // Get the new set of links and update the map
        LogicalNetLink[] links  = ptn.getLinks ();

        for (int ii=0; ii<links.length; ii++)
        {
            long linkId =   links[ii].getId();

            // A link can touch more than one partition, so the partition supplies an array of IDs.
            linkPartitions.put(linkId, ptn.getLinkPartitionIds(linkId));
        }

    }

    /**
     * @param nodeId    Node ID
     * @return Partition ID for a given node ID from cached network partitions
     */
    int getNodePartitionId(long nodeId)
    {
        Integer ptnId   =
        nodePartitions.get(nodeId);

        // -1 signals that no partition is mapped for the node.
        if (ptnId != null)
        { return ptnId; }
        else
        { return -1; }
    }

    /**
     * Sets the partition ID for a given node ID.

     * @param nodeId    Node ID
     * @param ptnId     Partition ID
     */
    void setNodePartitionId(long nodeId, int ptnId)
    { nodePartitions.put(nodeId, ptnId); }

    /**
     * Returns the partition ID(s) for a given link.
     * @param linkId    Link ID
     * @return Partition ID(s) for a given link ID from cached network
     *         partitions
     */
    int[] getLinkPartitionIds(long linkId)
    { return linkPartitions.get(linkId); }

    /**
     * Sets the partition ID(s) for a given link.

     * @param linkId    Link ID
     * @param ptnIds    Array of partition IDs
     */
    void setLinkPartitionIds(long linkId, int[] ptnIds)
    { linkPartitions.put(linkId, ptnIds); }

    /**
     * @return Total number of links in the partitioned LOD network
     */
    int getNumberOfLinks()
    { return numberOfLinks; }

    /**
     * @return Total number of nodes in the partitioned LOD network
     */
    int getNumberOfNodes()
    { return numberOfNodes; }

    /**
     * @return Current number of nodes loaded in memory
     */
    int getNumberOfNodesInMemory()
    {
        // Number of loaded nodes in memory
        int numberOfNodesInMemory = 0;

        // Iterate over partitions
        Iterator<LogicalPartition> it   = partitions.values().iterator();
        // The total is recomputed on every call by walking all cached partitions; setPartition
        // calls this once for each insertion.
        while(it.hasNext())
        {
            numberOfNodesInMemory += it.next().getNumberOfNodes();
        }

        return numberOfNodesInMemory;
    }

    /**
     * @return Current number of partitions cached in memory
     */
    int getNumberOfPartitions()
    { return partitions.size(); }
    
    /**
     * Sets the total number of links in the partitioned LOD network.

     * @param nLinks Total number of links
     */
    void setNumberOfLinks(int nLinks)
    { this.numberOfLinks = nLinks; }

    /**
     * Sets the total number of nodes in the partitioned LOD network.

     * @param nNodes Total number of nodes
     */
    void setNumberOfNodes(int nNodes)
    { this.numberOfNodes = nNodes; }

    /**
     * Sets the IDs of all partitions in the partitioned LOD network.

     * @param ptnIds    All partition IDs
     */
    void setPartitionIds(int[] ptnIds)
    { this.partitionIds = ptnIds; }

    /**
     * @return All partition IDs
     */
    int[] getPartitionIds()
    { return partitionIds; }

    /**
     * @return True if the LOD network is partitioned
     */
    boolean isNetworkPartitioned()
    { return isNetworkPartitioned; }

    /**
     * Returns if the partitioned field of the LOD network has been set.
     * @return Partitioned field presence
     */
    boolean isNetworkPartitionedSet()
    { return isNetworkPartitionedSet; }

    /**
     * Sets the partitioned field of the LOD network.

     * @param isPartitioned Partitioned field
     */
    void setIsNetworkPartitioned(boolean isPartitioned)
    { 
        isNetworkPartitioned    = isPartitioned; 
        // The second flag records that a value was set explicitly, so callers can tell a stored
        // false from one never set.
        isNetworkPartitionedSet = true;
    }

    /**
     * Removes a cached partition. Also removes the node map entries of its
     * internal non-boundary nodes.

     * @param ptnId Partition ID
     */
    void flushPartition(int ptnId)
    {
        // If partition is cached
        if (partitions.containsKey(ptnId))
        {
            // Remove references to nodes in this partition from node map
            long[] nodes    =
                partitions.get(ptnId).getInternalNonBoundaryNodeIds();

            // Only the partition's internal non-boundary nodes are unmapped; entries for its
            // boundary nodes remain in nodePartitions.
            for (int ii=0; ii<nodes.length; ii++)
            { nodePartitions.remove(nodes[ii]); }

            // Release memory object for partition
            partitions.remove(ptnId);

            // Attempt to GC
            System.gc();
        }
    }

    /**
     * Clears the cached partitions, node map and partition counts.
     */
    void clear()
    {
        // -1 restores the unknown state that the getters return before any count is set.
        this.numberOfNodes      = -1;
        this.numberOfLinks      = -1;

        // Clear partition elements
        partitions.clear();
        
        // The partitioned flags are left as they are.
        nodePartitions.clear();

        // Clear partition IDs
        this.partitionIds       = null;
    }
}
