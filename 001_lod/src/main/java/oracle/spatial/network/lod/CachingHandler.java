/*
 * Declares the callbacks a cache uses to rank a partition on each access and to choose which
 * partition ids to evict, leaving the actual removal to the caller.
 */
package oracle.spatial.network.lod;

import java.util.HashSet;

public interface CachingHandler
{
    /**
     * Updates the rank and the caching algorithm placement of the partition so as
     * to reflect that it was accessed now.
     */                        
    void updateRank(LogicalPartition partition);
    
    /**
     * Get the list of partitions that should be flushed out of the cache.<br>
     * NOTE: This function does not alter the cache after the release! That should
     * be done elsewhere after the flush.
     */                
    int[] getPartitionsToFlushOut(HashSet<Integer> residentPartitions, int numOfNodesNeeded)
        throws LODNetworkException;    
}
