/*
 * Caching settings of one link level: the class of the CachingHandler that ranks partitions, the
 * most nodes the level's cache may hold, and the partitions that must never be flushed.
 */
package oracle.spatial.network.lod.config;

import java.util.HashSet;

import oracle.spatial.network.lod.CachingHandler;

public class CachingPolicy
{
    private String cachingHandlerClassName;
    private int maxNumberOfNodes;
    private HashSet<Integer> residentPartitions = new HashSet<Integer>();

    public CachingPolicy(String cachingHandlerClassName, int maxNumberOfNodes)
    {
        this.cachingHandlerClassName = cachingHandlerClassName;
        this.maxNumberOfNodes = maxNumberOfNodes;
    }

    /**
     * @return a new handler on each call, so caches sharing this policy do not share ranks
     */
    public CachingHandler getCachingHandler()
    {
        try
        {
            return (CachingHandler) Class.forName(cachingHandlerClassName)
                    .getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Cannot create caching handler " + cachingHandlerClassName, e);
        }
    }

    public int getMaxNumberOfNodes()
    { return maxNumberOfNodes; }

    /**
     * @return the live set of partition ids that are never flushed; add ids to it to pin them
     */
    public HashSet<Integer> getResidentPartitions()
    { return residentPartitions; }
}
