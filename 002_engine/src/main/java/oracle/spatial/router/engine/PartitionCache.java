/*
 * Keeps a bounded set of Partitions loaded from a database table and counts how many callers hold
 * each one. obtainPartitionReference returns a cached partition or loads it. When the cache is
 * full, it evicts the least recently used partition that no caller holds, or waits if every
 * partition is held. Each obtain must be paired with releasePartitionReference, and a count
 * dropping to zero wakes the waiters. The map and the counters are guarded by the object's
 * monitor, and every load reads into one buffer sized at construction to the largest blob in the
 * table.
 */
package oracle.spatial.router.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.spatial.router.util.RouterDataSource;
import oracle.spatial.router.util.RouterVersion;
import oracle.sql.BLOB;

/**
 * This is for internal usage only by the routing engine. It will be used to build
 * a partition cache that can contain references to subnetworks that can be used
 * in memory. When the cache is full, unreferenced partitions are evicted.
 */
public class PartitionCache {

    /**
     * referenceCount is the number of obtains not yet released; lastAccessTime, in milliseconds,
     * orders eviction among entries whose count is zero.
     */
    private static class Entry {
        Partition partition;
        long lastAccessTime;
        int referenceCount;
    }

    private RouterDataSource rds;
    private RouterVersion version;
    private int cacheSizeLimit;
    /**
     * Tracks the number of entries in partitionMap, moving with every put and remove, and is never
     * above cacheSizeLimit.
     */
    private int currentCacheSize;
    private Map partitionMap; //key Integer, value Entry
    /**
     * Reused by every load; its length is the largest subnetwork blob length found at
     * construction.
     */
    private byte[] blobBuffer;
    private String partition_table_name = "partition";

    PartitionCache(RouterDataSource rds, int cacheSizeLimit, String partition_table_name) {
        super();
        // With a limit of zero, nothing could ever be loaded, and obtainPartitionReference would
        // wait forever.
        if (cacheSizeLimit < 1) {
            throw new RoutingEngineException("[REE-0113: Ridiculously low cacheSizeLimit provided to PartitionCache constructor: " + cacheSizeLimit + "]");
        }
        this.cacheSizeLimit = cacheSizeLimit;
        currentCacheSize = 0;
        this.rds = rds;

        //determine from the connection which product is used.
    	version = new RouterVersion(rds);  	
        this.partition_table_name = partition_table_name;
        // Queries the table during construction, so the table must be reachable now; an
        // SQLException becomes a RoutingEngineException.
        allocateBlobBuffer();
        // Initial capacity is twice the limit with load factor 0.5; for example, a limit of 5
        // gives 10.
        partitionMap = new HashMap((int) Math.ceil(cacheSizeLimit / 0.5), (float) 0.5);
    }

    private void allocateBlobBuffer() {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = rds.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT MAX(dbms_lob.getlength(subnetwork)) FROM " + partition_table_name);
            if (!rs.next()) {
                throw new RoutingEngineException("[REE-0115: Partition table appears to be empty.]");
            }
            blobBuffer = new byte[rs.getInt(1)];
        }
        catch (SQLException e) {
            throw new RoutingEngineException("[REE-0116: SQLException caught while trying to find out maximum partition blob size: [" + e.getMessage() + "]]");
        }
        finally {
          // Each close is tried on its own, so one failure, or a null left by an earlier failure,
          // does not skip the others.
          try { rs.close(); } catch(Exception ignore) {}
          try { stmt.close(); } catch(Exception ignore) {}
          try { conn.close(); } catch(Exception ignore) {}
        }
    }

    /**
     * A null argument is ignored, but a partition that is not cached or has no outstanding
     * reference throws. Releasing refreshes lastAccessTime, so of two idle entries, the one
     * released later is evicted later.
     */
    synchronized void releasePartitionReference(Partition partition) {
        if (partition == null)
            return;
        Entry entry =
                (Entry) partitionMap.get(new Integer(partition.getID()));
        if (entry == null) {
            throw new RoutingEngineException("[REE-0117: Trying to releasePartitionReference(), but not in cache; id: " + partition.getID() + "]");
        }
        if (entry.referenceCount <= 0) {
            throw new RoutingEngineException("[REE-0118: Trying to releasePartitionReference(), but referenceCount is invalid: " + entry.referenceCount + " for partition id " + partition.getID() + "]");
        }
        entry.lastAccessTime = System.currentTimeMillis();
        entry.referenceCount--;

        // Only the drop to zero wakes waiters, because only then can this entry be evicted.
        if (entry.referenceCount == 0) {
            //notify someone waiting to evict/load something
            notifyAll();
        }
    }

    synchronized Partition obtainPartitionReference(int partitionID) {
        Entry entry;
        Entry newEntry;
        Integer partitionIDObject = new Integer(partitionID);
        long starttime;
        long stoptime;

        // The map is checked again after every wake-up, since another thread may have loaded this
        // partition in the meantime. The loop ends with entry set when the partition is cached, or
        // with entry null once there is room.
        while ((entry = (Entry) partitionMap.get(partitionIDObject)) == null) {
            if (currentCacheSize == cacheSizeLimit) {
                //cache is full, try to evict something
                if (evictLeastRecentlyUsedWithReferenceCountOfZero()) {
                    //success!
                    break;
                } else {
                    //wait to be notified when a reference is released
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new RoutingEngineException("[REE-0119: InterruptedException caught while wait()ing in PartitionCache.obtainPartitionReference(): [" + e.getMessage() + "]]");
                    }
                }
            } else {
                break;
            }
        }

        if (entry != null) {
            entry.referenceCount++;
            entry.lastAccessTime = System.currentTimeMillis();
            return entry.partition;
        }
        // Reached only with entry null, after the loop saw room or evicted an entry, so the size
        // is below the limit here.
        if (currentCacheSize >= cacheSizeLimit) {
            throw new RoutingEngineException("[REE-0120: Severe Error in PartitionCache: currentCacheSize >= cacheSizeLimit]");
        }
        newEntry = new Entry();
        // Starts at 1 because the caller holds this reference.
        newEntry.referenceCount = 1;
        starttime = System.currentTimeMillis();
System.err.print("\tLoading partition "+partitionID+" from database: ");
        // The load runs while the monitor is held, so other obtains and releases wait until it
        // ends. A failed load throws before the entry is added, leaving the size unchanged.
        newEntry.partition = loadPartitionFromDatabase(partitionID);
        stoptime = System.currentTimeMillis();
System.err.println(stoptime-starttime+" ms");
        newEntry.lastAccessTime = System.currentTimeMillis();
        partitionMap.put(partitionIDObject, newEntry);
        currentCacheSize++;
        return newEntry.partition;
    }

    private Partition loadPartitionFromDatabase(int partitionID) {
        DataInputStream dis = null;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {

            conn = rds.getConnection();
            pstmt = conn.prepareStatement("SELECT subnetwork FROM " + partition_table_name + " WHERE partition_id = ?");
            pstmt.setInt(1, partitionID);
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                throw new RoutingEngineException("[REE-0121: Could not find blob corresponding to partition " + partitionID + "]");
            }
            // Only the first actLength bytes of the shared buffer are parsed, so leftovers from a
            // larger earlier blob are ignored. Loads run only inside the synchronized
            // obtainPartitionReference.
            BLOB blob = (BLOB) rs.getBlob(1);
            int actLength = (int) blob.length();
            blob.getBytes(1, actLength, blobBuffer);
            dis = new DataInputStream(new ByteArrayInputStream(blobBuffer, 0, actLength));
            // Turn restrictions are read from the stream only when version.is10g() is false.
            return Partition.readPartition(dis, version.is10g()==false ? true : false);

        }
        catch (SQLException e) {
            throw new RoutingEngineException("[REE-0122: SQLException caught while trying to read Partition " + partitionID + " from the database: [" + e.getMessage() + "]]");
        }
        catch (IOException e) {
            throw new RoutingEngineException("[REE-0123: IOException caught while trying to read Partition " + partitionID + " from the database: [" + e.getMessage() + "]]");
        }
        finally {
          try { dis.close(); } catch(Exception ignore) {}
          try { rs.close(); } catch(Exception ignore) {}
          try { pstmt.close(); } catch(Exception ignore) {}
          try { conn.close(); } catch(Exception ignore) {}
        }

    }

    /**
     * Picks the entry with referenceCount 0 and the smallest lastAccessTime; with equal times, the
     * first one met in HashMap order wins. Returns false when every entry is held.
     */
    synchronized boolean evictLeastRecentlyUsedWithReferenceCountOfZero() {
        Entry entryToEvict = null;
        long lowestLastAccessTime = Long.MAX_VALUE;
        Iterator iterator = partitionMap.values().iterator();
        Entry e;
        while (iterator.hasNext()) {
            e = (Entry) iterator.next();
            if (e.referenceCount == 0) {
                if (e.lastAccessTime < lowestLastAccessTime) {
                    lowestLastAccessTime = e.lastAccessTime;
                    entryToEvict = e;
                }
            }
        }
        if (entryToEvict == null) {
            return false;
        }
        Partition toEvict = entryToEvict.partition;
        partitionMap.remove(new Integer(entryToEvict.partition.getID()));
        currentCacheSize--;
        // Unlinks the partition's nodes from their edges after the entry leaves the map.
        toEvict.prepareForGarbageCollection();
        return true;
    }
}
