/*
 * Wraps the inherited network reads so that each read checks a per-level LeveledNetworkCache
 * first, and stores what it reads. Single-value lookups (the partitioning flag, node counts, and
 * node and link partition ids) treat -1 or null from the cache as a miss. Partitions are re-read
 * when analysis needs user data that is not yet loaded. Node and link reads scan cached partitions
 * level by level from level 1, and batch reads fetch only the misses in one inherited call, then
 * merge them back in input order. updateNetworkCache applies deletions and per-partition updates
 * to the cached partitions of one level.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.util.Logger;

class CachedNetworkIOImpl
    extends NetworkIOImpl
       implements CachedNetworkIO
{
    private static final Logger logger = Logger.getLogger(CachedNetworkIOImpl.class.getName());
    /**
     * Per-level cache used by every read here and exposed through getNetworkCache. It is built
     * once in the constructor and sized by the number of link levels.
     */
    private LeveledNetworkCache cache;

    public CachedNetworkIOImpl(LODNetworkAdaptor adaptor,
                               String networkName, String cacheName,
                               NetworkMetadata networkMetadata)
        throws LODNetworkException
    {
        super(adaptor, networkName, cacheName, networkMetadata);

        // Calls the inherited method explicitly because the override below answers from cache,
        // which is not yet assigned here and would throw a NullPointerException.
        int numberOfLevels = super.readMaximumLinkLevel();
        // Caching policies come from the configuration registered under cacheName, so that
        // configuration must exist before this constructor runs.
        HashMap cachingPolicies =
            LODNetworkManager.getConfigManager().getConfig(cacheName).getCachingPolicies();

        cache =
            new LeveledNetworkCache(numberOfLevels, cachingPolicies);
    }

    /**
     * Memoizes the flag per link level: the first call for a level reads it from the network, and
     * later calls answer from the cache.
     */
    public boolean isNetworkPartitioned(int linkLevel)
        throws LODNetworkException
    {
        if (cache.isNetworkPartitionedSet(linkLevel))
            return cache.isNetworkPartitioned(linkLevel);
        else
        {
            boolean isPartitioned = super.isNetworkPartitioned(linkLevel);
            cache.setIsNetworkPartitioned(isPartitioned, linkLevel);
            return isPartitioned;
        }
    }

    public int readNumberOfNodes(int linkLevel)
        throws LODNetworkException
    {
        int nodesNo = cache.getNumberOfNodes(linkLevel);
        // -1 marks a count that is not cached, because it was never read or was reset by
        // updateNetworkCache. The count is then read again and stored.
        if (nodesNo == -1)
        {
            nodesNo = super.readNumberOfNodes(linkLevel);
            cache.setNumberOfNodes(nodesNo, linkLevel);
        }

        return nodesNo;
    }

    public int readMaximumLinkLevel()
        throws LODNetworkException
    {
        // The level count is fixed when the cache is built, so no network read happens here.
        return cache.getNumberOfLinkLevels();
    }



    
    public LogicalPartition readLogicalPartition(int partitionId, int linkLevel,
                                                 boolean forAnalysis)
        throws LODNetworkException
    {
        // Looks up the read-from-blob setting in the configuration of the global network name on
        // every call, then delegates to the cached four-argument read.
        return readLogicalPartition(partitionId, linkLevel, forAnalysis,
                               LODNetworkManager.getConfigManager().getConfig(
                                   this.getGlobalNetworkName()).isReadFromBlob());
        
    }
    

    /*
     * Reads the partition again when it is not cached, or when user data is
     * requested but not loaded while user data metadata is available.
     */
    public LogicalPartition readLogicalPartition(int partitionId, int linkLevel,
                                                 boolean forAnalysis, boolean readFromBlob)
        throws LODNetworkException
    {
        LogicalPartition partition = cache.getPartition(partitionId, linkLevel);
        // A cached partition is reused unless three things hold: analysis needs user data, none is
        // loaded, and the network defines user data metadata. For example, a partition cached by a
        // plain lookup is read again on the first analysis read, and the fresh copy replaces the
        // cached one.
        if((partition == null) || 
           (forAnalysis && (!partition.isUserDataLoaded() && 
                                getNetworkMetadata().getUserDataMetadata() != null)))
        {
            partition = super.readLogicalPartition(partitionId, linkLevel, forAnalysis, readFromBlob);
            // A null read leaves the cache unchanged and is passed to the caller.
            if (partition == null)
                return null;
            
            cache.setPartition(partitionId, partition, linkLevel);
        }

        return partition;
        
    }

    public LogicalPartition[] readLogicalPartitions(int linkLevel,
                                                    boolean forAnalysis, boolean readFromBlob)
        throws LODNetworkException
    {
        LogicalPartition[] partitions;
        // Each id goes through the cached single-partition read, so cached partitions are reused
        // and the result keeps the order of the ids.
        int[] partitionIds = readPartitionIds(linkLevel);
        partitions = new LogicalPartition[partitionIds.length];
        
        for(int i=0; i<partitionIds.length; i++)
        {
            partitions[i] = readLogicalPartition(partitionIds[i], linkLevel, forAnalysis, readFromBlob);
        }

        return partitions;
    }



    public LogicalPartition[] readLogicalPartitions(int linkLevel, boolean forAnalysis)
        throws LODNetworkException
    {
        return readLogicalPartitions(linkLevel, forAnalysis, LODNetworkManager.getConfigManager().getConfig(this.getGlobalNetworkName()).isReadFromBlob());
    }

    public SpatialPartition readSpatialPartition(int partitionId, int linkLevel, boolean forAnalysis)
        throws LODNetworkException
    {
        return readSpatialPartition(partitionId, linkLevel, forAnalysis, LODNetworkManager.getConfigManager().getConfig(this.getGlobalNetworkName()).isReadFromBlob());
    }

    public SpatialPartition readSpatialPartition(int partitionId, int linkLevel,
                                                 boolean forAnalysis, boolean readFromBlob)
        throws LODNetworkException
    {
        SpatialPartition spatialPartition = null;
        LogicalPartition partition =
            cache.getPartition(partitionId, linkLevel);
        // Only a SpatialPartition can be served from the cache. A plain LogicalPartition cached
        // under the same id is flushed and replaced by the spatial one.
        if (partition != null && partition instanceof SpatialPartition)
            spatialPartition = (SpatialPartition) partition;
        else
        {
            if (partition != null)
                cache.flushPartition(partitionId, linkLevel);
            
            // Reads the logical partition with the inherited method, skipping this class's cache
            // check, and converts it to a spatial partition before caching it.
            spatialPartition =
                super.readSpatialPartition(super.readLogicalPartition(partitionId, linkLevel,
                                                                forAnalysis, readFromBlob));
            cache.setPartition(partitionId, spatialPartition, linkLevel);
        }

        if (spatialPartition == null)
            return null;
        
        // make sure the user data is loaded
        if (forAnalysis && !spatialPartition.isUserDataLoaded())
            super.readUserData(spatialPartition, super.getUserDataIO());

        return spatialPartition;
        
    }

    public int readPartitionId(long nodeId, int linkLevel)
        throws LODNetworkException
    {
        // Delegates to readNodePartitionId, so both methods share its per-node cache entries.
        return readNodePartitionId(nodeId, linkLevel);
    }

    public int readNodePartitionId(long nodeId, int linkLevel)
        throws LODNetworkException
    {
        int partitionId = cache.getNodePartitionId(nodeId, linkLevel);
        if (partitionId == -1)
        {
            // On an unpartitioned level every node lies in partition 0, so no read is made. The
            // answer is cached either way.
            if (isNetworkPartitioned(linkLevel))
                partitionId = super.readNodePartitionId(nodeId, linkLevel);
            else
                partitionId = 0;
            
            cache.setNodePartitionId(nodeId, partitionId, linkLevel);
        }

        return partitionId;
        
    }

    public int[] readNodePartitionIds(long[] nodeIds, int linkLevel)
        throws LODNetworkException
    {
        int[] partitionIds = new int[nodeIds.length];
        // The cache answers only if every id hits. The first miss stops the scan, and the whole
        // batch is then resolved again.
        boolean isPartitionIdsCached = true;

        // try the cache
        for(int i=0; i<nodeIds.length; i++)
        {
            partitionIds[i] = cache.getNodePartitionId(nodeIds[i], linkLevel);
            if (partitionIds[i] == -1)
            {
                isPartitionIdsCached = false;
                break;
            }
        }

        if (isPartitionIdsCached == false)
        {
            // An unpartitioned level answers 0 for every node without a read.
            if (isNetworkPartitioned(linkLevel))
                partitionIds = super.readNodePartitionIds(nodeIds, linkLevel);
            else
            {
                partitionIds = new int[nodeIds.length];
                for(int i=0; i<partitionIds.length; i++)
                {
                    partitionIds[i] = 0;
                }
            }
        }
                
        // cache the retrieved ids
        for(int i=0; i<partitionIds.length; i++)
        {
            // Every id is written back, including ids already cached, so later single or batch
            // lookups hit. An empty nodeIds array returns an empty array and makes no read.
            cache.setNodePartitionId(nodeIds[i], partitionIds[i], linkLevel);
        }
        
        return partitionIds;
    }

    public int[] readLinkPartitionIds(long linkId, int linkLevel)
        throws LODNetworkException
    {
        int[] linkPartitionIds = cache.getLinkPartitionIds(linkId, linkLevel);
        if (linkPartitionIds == null)
        {
            // On an unpartitioned level both entries of a link are partition 0, so no read is
            // made.
            if (isNetworkPartitioned(linkLevel))
                linkPartitionIds = super.readLinkPartitionIds(linkId, linkLevel);
            else
            {
                linkPartitionIds = new int[2];
                linkPartitionIds[1] = 0;
                linkPartitionIds[0] = 0;
            }
            
            // The two-element result is cached per link and level. readLogicalLink and
            // readLogicalLinks later use it to find the cached partitions that may hold the link.
            cache.setLinkPartitionIds(linkId, linkPartitionIds, linkLevel);
        }

        return linkPartitionIds;
        
    }

    public int[] readPartitionIds(int linkLevel)
        throws LODNetworkException
    {
        int[] partitionIds = cache.getPartitionIds(linkLevel);
        if (partitionIds == null)
        {
            partitionIds = super.readPartitionIds(linkLevel);
            cache.setPartitionIds(partitionIds, linkLevel);
        }
     
        return partitionIds;
    }

    public LogicalNode readLogicalNode(long nodeId, boolean forAnalysis)
        throws LODNetworkException
    {
        // try to find node in cache
        LogicalNetNode cachedNode;
        int partitionId = -1;

        // Searches levels from 1 upward and returns the first cached node found. A level counts
        // only if the node's partition id and its partition are both cached and, for analysis,
        // that partition has user data loaded.
        for (int linkLevel = 1; linkLevel <= getNetworkCache().getNumberOfLinkLevels(); linkLevel ++)
        {
            partitionId = getNetworkCache().getNodePartitionId(nodeId, linkLevel);

            if (partitionId != -1)
            {
                LogicalPartition partition =
                    getNetworkCache().getPartition(partitionId, linkLevel);

                if (partition != null && (!forAnalysis || partition.isUserDataLoaded()))
                {
                    cachedNode = partition.getNode(nodeId);

                    // The node is returned in the form produced by toStandAloneNode, not as the
                    // partition's own node object.
                    if (cachedNode != null)
                        return cachedNode.toStandAloneNode();
                }
            }
        }
            
        // otherwise read it from the network
        return super.readLogicalNode(nodeId, forAnalysis);
    }

    public LogicalNode[] readLogicalNodes(long[] nodeIds, boolean forAnalysis)
        throws LODNetworkException
    {
        LogicalNode[] nodes = new LogicalNode[nodeIds.length];
        // try to find nodes in cache
        LogicalNetNode cachedNode;
        long nodeId;
        int numberOfCachedNodes = 0;
        int partitionId = -1;
        // Uses the cached level count, so the scan bound is the same for every id.
        int numberOfLinkLevels = this.readMaximumLinkLevel();

        for (int i = 0; i < nodeIds.length; i++)
        {
            nodeId = nodeIds[i];
            // Reset for each node so that a hit for one id cannot carry over to the next.
            partitionId = -1;
            for (int linkLevel = 1; linkLevel <= numberOfLinkLevels; linkLevel ++)
            {
                partitionId = getNetworkCache().getNodePartitionId(nodeId, linkLevel);

                if (partitionId != -1)
                {
                    LogicalPartition partition =
                        getNetworkCache().getPartition(partitionId, linkLevel);

                    if (partition != null && (!forAnalysis || partition.isUserDataLoaded()))
                    {
                        cachedNode = partition.getNode(nodeId);

                        if (cachedNode != null)
                        {
                            nodes[i] = cachedNode.toStandAloneNode();
                            numberOfCachedNodes++;
                            // Stops at the lowest level that holds the node. numberOfCachedNodes
                            // counts filled slots so the miss array can be sized exactly.
                            break;
                            
                        }
                    }
                }
            }
        }

        // otherwise read the un-cached nodes from the network
        // first collect the array of the un-cached nodes
        if (numberOfCachedNodes < nodeIds.length)
        {
            // Example: ids [10, 20, 30] with only 20 cached give unCachedNodeIds [10, 30] and
            // indices [0, 2], so the batch result is written to slots 0 and 2. Nodes read this way
            // are not added to the cache in this method.
            long[] unCachedNodeIds = new long[nodeIds.length - numberOfCachedNodes];
            int[] indices = new int[unCachedNodeIds.length];
            int j = 0;
            for (int i = 0; i < nodes.length; i++)
            {
                if (nodes[i] == null)
                {
                    indices[j] = i;
                    unCachedNodeIds[j] = nodeIds[i];
                    j++;
                }
            }
            // read the un-cached nodes from the network
            LogicalNode[] unCachedNodes = super.readLogicalNodes(unCachedNodeIds, forAnalysis);
            
            // add the read un-cached nodes into the result collection
            for (int i = 0; i < unCachedNodes.length; i++)
            {
                // Relies on the inherited batch read returning one entry per requested id, in the
                // same order.
                nodes[indices[i]] = unCachedNodes[i];
            }      
        }

        return nodes;       
    }

    
    public SpatialNode readSpatialNode(long nodeId, boolean forAnalysis)
        throws LODNetworkException
    {
        // try to find node in cache
        LogicalNetNode cachedNode;
        int partitionId = -1;
        int linkLevelNo = -1;

        for(int linkLevel = 1; linkLevel <= getNetworkCache().getNumberOfLinkLevels(); linkLevel++)
        {
            linkLevelNo = linkLevel;
            partitionId = getNetworkCache().getNodePartitionId(nodeId, linkLevelNo);
            // Only the lowest level with a cached partition id is used. If that level's partition
            // is missing, not spatial or lacks the node, higher levels are not tried and the node
            // is read from the network.
            if (partitionId != -1)
                break;
        }

        if (partitionId != -1)
        {
            LogicalPartition partition =
                getNetworkCache().getPartition(partitionId, linkLevelNo);

            // The cached partition must be spatial and, for analysis, have user data loaded. Any
            // other case falls through to the network read.
            if (partition != null && (partition instanceof SpatialPartition) && (!forAnalysis || partition.isUserDataLoaded()))
            {
                cachedNode = partition.getNode(nodeId);
                if (cachedNode != null)
                {
                    LogicalNode node = cachedNode.toStandAloneNode();
                    if (node instanceof SpatialNode)
                        return (SpatialNode)node;
                }
            }
        }
            
        // otherwise read it from the network
        return super.readSpatialNode(nodeId, forAnalysis); 
    }

    public LogicalLink readLogicalLink(long linkId, boolean forAnalysis)
        throws LODNetworkException
    {
        // try to find link in cache
        LogicalNetLink cachedLink = null;
        int linkLevel;
        int[] linkPartitionIds;

        // Same level-by-level search as readLogicalNode, except that a link may lie in either of
        // its cached partitions, so each cached partition id for the link is tried.
        for(linkLevel = 1; linkLevel <= cache.getNumberOfLinkLevels(); linkLevel++)
        {
            linkPartitionIds =
                getNetworkCache().getLinkPartitionIds(linkId, linkLevel);

            if (linkPartitionIds != null)
            {
                for (int i = 0; i < linkPartitionIds.length; i++)
                {
                    LogicalPartition partition =
                        getNetworkCache().getPartition(linkPartitionIds[i], linkLevel);

                    if (partition != null && (!forAnalysis || partition.isUserDataLoaded()))
                    {
                        cachedLink = partition.getLink(linkId);
                        if (cachedLink != null)
                            return cachedLink.toStandAloneLink();
                    }
                }
            }
        }

        // otherwise read it from the network
        return super.readLogicalLink(linkId, forAnalysis);        
    }


    public LogicalLink[] readLogicalLinks(long[] linkIds, boolean forAnalysis)
        throws LODNetworkException
    {
        LogicalLink[] links = new LogicalLink[linkIds.length];
        // try to find links in cache
        LogicalNetLink cachedLink;
        int[] linkPartitionIds;
        long linkId;
        int numberOfCachedLinks = 0;
        int numberOfLinkLevels = this.readMaximumLinkLevel();

        for (int i = 0; i < linkIds.length; i++)
        {
            linkId = linkIds[i];
            // stop at the first link level where the link is found
            for (int linkLevel = 1; linkLevel <= numberOfLinkLevels && links[i] == null; linkLevel ++)
            {
                linkPartitionIds = getNetworkCache().getLinkPartitionIds(linkId, linkLevel);
                
                if (linkPartitionIds != null)
                {
                    for(int j = 0; j < linkPartitionIds.length; j++)
                    {
                        LogicalPartition partition =
                            getNetworkCache().getPartition(linkPartitionIds[j], linkLevel);

                        if (partition != null && (!forAnalysis || partition.isUserDataLoaded()))
                        {
                            cachedLink = partition.getLink(linkId);
                            if (cachedLink != null)
                            {
                                links[i] = cachedLink.toStandAloneLink();
                                numberOfCachedLinks++;
                                // This break exits only the partition loop. The links[i] == null
                                // test in the level loop then ends the search for this id.
                                break;
                            }
                        }
                    }
                }
            }
        }

        // otherwise read the un-cached links from the network
        // first collect the array of the un-cached links
        if (numberOfCachedLinks < linkIds.length)
        {
            // Collects misses as readLogicalNodes does: indices maps each uncached id back to its
            // input slot.
            long[] unCachedLinkIds = new long[linkIds.length - numberOfCachedLinks];
            int[] indices = new int[unCachedLinkIds.length];
            int j = 0;
            for (int i = 0; i < links.length; i++)
            {
                if (links[i] == null)
                {
                    indices[j] = i;
                    unCachedLinkIds[j] = linkIds[i];
                    j++;
                }
            }
            // read the un-cached links from the network
            LogicalLink[] unCachedLinks = super.readLogicalLinks(unCachedLinkIds, forAnalysis);
            
            // add the read un-cached links into the result collection
            for (int i = 0; i < unCachedLinks.length; i++)
            {
                links[indices[i]] = unCachedLinks[i];
            }
        }


        return links;
    }

    public LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] paths, boolean forAnalysis)
        throws LODNetworkException
    {
        // Holds one heavy path per input path, in the same order.
        LogicalHeavyPath[] Paths = new LogicalHeavyPath[paths.length];

        // first, get all distinct link ids and node ids
        HashMap<Long,LogicalLink> links = readPathLinks(paths, forAnalysis, false);
        // Links and nodes are each read once for the distinct ids across all paths, so an id
        // shared by several paths costs one lookup. The false flag selects the logical rather than
        // the spatial reads.
        HashMap<Long,LogicalNode> nodes = this.readPathNodes(paths, forAnalysis, false);

        long[] linkIds;
        long[] nodeIds;
        LogicalNode[] Nodes;
        LogicalLink[] Links;
        LogicalHeavyPath path = null;
        
        // construct heavy paths
        for (int i = 0; i < paths.length; i++)
        {
            linkIds = paths[i].getLinkIds();
            Links = new LogicalLink[linkIds.length];
            for (int j = 0; j < linkIds.length; j++)
            {
                // An id whose read returned null has no map entry, so it leaves a null element in
                // the path's link array; the same holds for nodes below.
                Links[j] = links.get(linkIds[j]);
            }

            nodeIds = paths[i].getNodeIds();
            Nodes = new LogicalNode[nodeIds.length];
            for (int j = 0; j < nodeIds.length; j++)
            {
                Nodes[j] = nodes.get(nodeIds[j]);
            }

            // create the heavy-weighted path
            path = LODNetworkFactory.createLogicalHeavyPath(Links, Nodes, paths[i].getUserData());
            Paths[i] = path;
        }

        return Paths;
    }

    private HashMap<Long,LogicalNode> readPathNodes(LogicalPath[] lodPaths, boolean forAnalysis, boolean spatial)
        throws LODNetworkException
    {
        // first, get all distinct nodes
        long[] nodeIds = AnalysisUtility.getPathNodeIds(lodPaths);
        LogicalNode[] nodes;
        
        if (spatial == false)
            nodes = this.readLogicalNodes(nodeIds, forAnalysis);
        else
            nodes = this.readSpatialNodes(nodeIds, forAnalysis);

        // Keyed by each node's own id. Null results are dropped, so a missing node appears as an
        // absent key.
        HashMap<Long,LogicalNode> collection = new HashMap<Long,LogicalNode>();

        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] != null)
                collection.put(nodes[i].getId(), nodes[i]);
        }

        return collection;  
    }

    private HashMap<Long,LogicalLink> readPathLinks(LogicalPath[] lodPaths, boolean forAnalysis, boolean spatial)
        throws LODNetworkException
    {
        // first, get all distinct links 
        long[] linkIds = AnalysisUtility.getPathLinkIds(lodPaths);
        LogicalLink[] links;
        
        if (spatial == false)
            links = this.readLogicalLinks(linkIds, forAnalysis);
        else
            links = this.readSpatialLinks(linkIds, forAnalysis);

        HashMap<Long,LogicalLink> collection = new HashMap<Long,LogicalLink>();

        for (int i = 0; i < links.length; i++)
        {
            // Null link results are dropped, so a missing link appears as an absent key.
            if (links[i] != null)
                collection.put(links[i].getId(), links[i]);
        }

        return collection;      
    }

    /**
     * Returns the same cache object that every read here uses, so changes made through it affect
     * later reads.
     */
    public LeveledNetworkCache getNetworkCache()
    {
        return cache;
    }

    /**
     * Updates the network cache with the given update data.
     */    
    public void updateNetworkCache(int linkLevelNo, NetworkUpdate updateData)
        throws LODNetworkException
    {
        // update the cache
        LeveledNetworkCache cache = getNetworkCache();
        // Only partitions already cached at this level are updated; others are not touched. The
        // node count is reset to -1 at the end so that readNumberOfNodes reads it again.
        Map partitionMap = cache.getPartitions(linkLevelNo);

        // Every deleted id is removed from every cached partition at the level, whether or not
        // that partition holds it.
        Set deletedNodeIds = updateData.getDeletedNodeIds();
        Set deletedLinkIds = updateData.getDeletedLinkIds();
            
        // go through the cached partitions
        for (Iterator iter1 = partitionMap.values().iterator(); iter1.hasNext();)
        {
            // update each partition
            LogicalPartition partition = (LogicalPartition) iter1.next();
            // The partition's own id selects the update that applies to it in the partition update
            // step.
            int partitionId = partition.getPartitionId();
                    
            // 1. remove the nodes and links
            // 1.1 remove deleted nodes from partitions
            for (Iterator iter2 = deletedNodeIds.iterator(); iter2.hasNext();)
            {
                Long LNodeId = (Long) iter2.next();

                // remove the cached node
                partition.removeNode(LNodeId);
            }
                
            // 1.2 remove deleted links from partitions
            for (Iterator iter4 = deletedLinkIds.iterator(); iter4.hasNext();)
            {
                Long LLinkId = (Long) iter4.next();

                // remove the cached link
                partition.removeLink(LLinkId);
            }  

                
            // 2. add and/or update nodes and links
            PartitionUpdate partitionUpdate =
               updateData.getPartitionUpdate(partitionId);
                
            // 2.1. update partition
            partition.update(partitionUpdate);
                
        }

        // update the node count
        cache.setNumberOfNodes(-1, linkLevelNo);             
    }
}
