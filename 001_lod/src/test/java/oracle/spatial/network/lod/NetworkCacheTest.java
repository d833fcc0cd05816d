/*
 * Tests which partitions NetworkCache flushes through LRUCachingHandler and PriorityQueue once a
 * level's node limit would be passed: least recently used first, never a resident one, and an
 * error when the flushable partitions cannot make room.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.util.Map;

import oracle.spatial.network.lod.config.CachingPolicy;
import org.junit.Test;

public class NetworkCacheTest {

    private static final String LRU = "oracle.spatial.network.lod.LRUCachingHandler";

    // Partition id with four internal nodes 10*id+1 .. 10*id+4.
    private static LogicalPartition partition(int id) {
        LogicalPartition p = LODNetworkFactory.createLogicalPartition("net", id);
        for (int i = 1; i <= 4; i++)
            p.addNode(LODNetworkFactory.createLogicalNetNode(10L * id + i, 1, true, (Map<String, Object>) null), id);
        return p;
    }

    private static void put(NetworkCache cache, int... ids) throws LODNetworkException {
        for (int id : ids)
            cache.setPartition(id, partition(id));
    }

    private static void assertCached(NetworkCache cache, Integer... ids) {
        assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(ids)), cache.getPartitions().keySet());
    }

    @Test
    public void flushesLeastRecentlyUsedPartitions() throws LODNetworkException {
        NetworkCache cache = new NetworkCache(new CachingPolicy(LRU, 12));
        put(cache, 1, 2, 3);
        assertNotNull(cache.getPartition(1));           // 1 is now used after 2 and 3
        put(cache, 4);
        assertCached(cache, 1, 3, 4);
        assertEquals(-1, cache.getNodePartitionId(21));  // flushed nodes are unmapped
        put(cache, 5);                                   // 3 is the oldest left, not 1
        assertCached(cache, 1, 4, 5);
        put(cache, 6);
        assertCached(cache, 4, 5, 6);
    }

    @Test
    public void neverFlushesResidentPartitions() throws LODNetworkException {
        CachingPolicy policy = new CachingPolicy(LRU, 8);
        policy.getResidentPartitions().add(1);
        NetworkCache cache = new NetworkCache(policy);
        put(cache, 1, 2, 3, 4);
        assertCached(cache, 1, 4);
        try {
            cache.setPartition(5, LODNetworkFactory.createLogicalPartition("net", 5));
            LogicalPartition big = partition(6);
            for (int i = 5; i <= 9; i++)
                big.addNode(LODNetworkFactory.createLogicalNetNode(60 + i, 1, true, (Map<String, Object>) null), 6);
            cache.setPartition(6, big);                  // needs 9 - (8 - 8) nodes, only 4 flushable
            fail();
        } catch (LODNetworkException e) {
            assertTrue(e.getMessage().startsWith("Cannot find enough partitions"));
        }
        assertTrue(cache.getPartitions().containsKey(1));
    }
}
