/*
 * One NetworkCache per link level: caches[level-1] holds level `level` (levels below 1 count as
 * level 1). Each call names its level last and goes to that level's cache; a level beyond the
 * last gets a new cache with an unlimited LRU policy, so a lookup there is a plain miss; the
 * number of link levels stays the one given at construction.
 */
package oracle.spatial.network.lod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.network.lod.config.CachingPolicy;

public class LeveledNetworkCache
{
    private NetworkCache[] caches;
    private final int numberOfLevels;

    LeveledNetworkCache(NetworkCache[] caches)
    {
        this.caches = caches;
        numberOfLevels = caches.length;
    }

    /**
     * @param numberOfLevels   highest link level
     * @param cachingPolicies  CachingPolicy per Integer level; levels without one get the default
     */
    LeveledNetworkCache(int numberOfLevels, HashMap cachingPolicies)
    {
        this.numberOfLevels = numberOfLevels;
        caches = new NetworkCache[Math.max(1, numberOfLevels)];
        for (int i = 0; i < caches.length; i++)
        {
            CachingPolicy policy = (CachingPolicy) cachingPolicies.get(i + 1);
            caches[i] = policy != null ? new NetworkCache(policy) : newDefaultCache();
        }
    }

    private static NetworkCache newDefaultCache()
    {
        return new NetworkCache(new CachingPolicy(
                "oracle.spatial.network.lod.LRUCachingHandler", Integer.MAX_VALUE));
    }

    private NetworkCache at(int level)
    {
        int i = Math.max(level, 1) - 1;
        if (i >= caches.length)
        {
            int n = caches.length;
            caches = Arrays.copyOf(caches, i + 1);
            for (; n <= i; n++)
                caches[n] = newDefaultCache();
        }
        return caches[i];
    }

    public int getNumberOfLinkLevels()
    { return numberOfLevels; }

    public boolean isNetworkPartitionedSet(int level)
    { return at(level).isNetworkPartitionedSet(); }

    public boolean isNetworkPartitioned(int level)
    { return at(level).isNetworkPartitioned(); }

    public void setIsNetworkPartitioned(boolean isPartitioned, int level)
    { at(level).setIsNetworkPartitioned(isPartitioned); }

    public int getNumberOfNodes(int level)
    { return at(level).getNumberOfNodes(); }

    public void setNumberOfNodes(int nNodes, int level)
    { at(level).setNumberOfNodes(nNodes); }

    public LogicalPartition getPartition(int ptnId, int level)
    { return at(level).getPartition(ptnId); }

    public void setPartition(int ptnId, LogicalPartition ptn, int level) throws LODNetworkException
    { at(level).setPartition(ptnId, ptn); }

    public void flushPartition(int ptnId, int level)
    { at(level).flushPartition(ptnId); }

    public Map<Integer, LogicalPartition> getPartitions(int level)
    { return at(level).getPartitions(); }

    public int getNodePartitionId(long nodeId, int level)
    { return at(level).getNodePartitionId(nodeId); }

    public void setNodePartitionId(long nodeId, int ptnId, int level)
    { at(level).setNodePartitionId(nodeId, ptnId); }

    public int[] getLinkPartitionIds(long linkId, int level)
    { return at(level).getLinkPartitionIds(linkId); }

    public void setLinkPartitionIds(long linkId, int[] ptnIds, int level)
    { at(level).setLinkPartitionIds(linkId, ptnIds); }

    public int[] getPartitionIds(int level)
    { return at(level).getPartitionIds(); }

    public void setPartitionIds(int[] ptnIds, int level)
    { at(level).setPartitionIds(ptnIds); }
}
