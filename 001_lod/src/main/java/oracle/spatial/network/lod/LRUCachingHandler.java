/*
 * Picks which cached partitions to evict, choosing those loaded or refreshed longest ago first.
 * Every partition passed to updateRank gets a PartitionScore stamped with the next value of a
 * rising counter; the same object is kept in queue, ordered lowest score first, and in
 * partitionScores by partition id. getPartitionsToFlushOut takes the lowest scores until their
 * node counts cover the request, and restamps resident partitions with fresh counter values so
 * they move behind the rest instead of being evicted. updateRank must be called for each partition
 * as it enters the cache, so that recency is tracked.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import oracle.spatial.util.Logger;

/**
 * The LRUCachingHandler class determines which partitions to overwrite when the network
 * manager cache is full and more partitions need to be brought in.
 * The partition that has not been used for the longest time will be chosen for replacement
 * when the cache is full.
 *
 */
public class LRUCachingHandler implements CachingHandler {
  Logger logger = Logger.getLogger(LRUCachingHandler.class.getName());

  private PriorityQueue queue;
  private HashMap<Integer, PartitionScore> partitionScores;
  /**
   * Each stamp takes the next value, so a larger score always means a more recent load or refresh.
   */
  int counter;

  public LRUCachingHandler() {
    queue = new PriorityQueue(10);
    partitionScores = new HashMap<Integer, PartitionScore>();
    counter = 0;
  }

  /**
   * Get the partitions that should be overwritten first when the cache is full,
   * i.e. the partitions that have not been used for the longest period of time.
   * Resident partitions are never chosen.
   *
   * @param residentPartitions Partitions that cannot be flushed out
   * @param numOfNodesNeeded Total partition size (number of nodes) to be freed
   * @return An array with the partition IDs that will be overwritten first
   */
  @Override
  public int[] getPartitionsToFlushOut(HashSet<Integer> residentPartitions, 
    int numOfNodesNeeded) throws LODNetworkException {

    // Example: p1 (40 nodes, score 1), resident p2 (score 2), p3 (70 nodes, score 3), need 100: p1
    // is taken (sum 40), p2 is restamped to 4 and reinserted, p3 is taken (sum 110), and the
    // result is {p1, p3}.
    int sumOfFlushableCacheSize = 0;
    ArrayList flushOutPartitions = new ArrayList();
    ArrayList<PartitionScore> residents = new ArrayList<PartitionScore>();
    PartitionScore score = null;
    while (sumOfFlushableCacheSize < numOfNodesNeeded &&
            (score = (PartitionScore) queue.deleteMin()) != null) {
      int partitionId = score.getPartitionId();
      // A resident partition gets the newest score, so it sorts after every non-resident partition
      // still queued; it goes back into the queue after the loop, so the loop cannot meet it again.
      if (!residentPartitions.contains(partitionId)) {
        flushOutPartitions.add(partitionId);
        sumOfFlushableCacheSize += score.getPartitionSize();
      } else {
        counter++;
        score.setScore(counter);  
        residents.add(score);
        partitionScores.put(partitionId,score);
      }
    }
    for (PartitionScore s : residents)
      queue.insert(s);
    
    // Reached when the queue empties before enough nodes are found; the partitions already taken
    // off the queue stay off it.
    if (sumOfFlushableCacheSize < numOfNodesNeeded) {         
      throw new LODNetworkException("Cannot find enough partitions to flush out. Note resident partitions cannot be flushed out.");
    }

    int[] ret = new int[flushOutPartitions.size()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = (Integer) flushOutPartitions.get(i);
      logger.debug("Partition " + ret[i] + " is to be flushed out.", "LRUCachingHandler", "getPartitionsToFlushOut");
    }

    return ret;
  }

  /**
   * Update ranks based on the specified partition ID that has just been brought into the cache
   * @param pt Partition that has just been brought into the cache.
   */
  public void updateRank(LogicalPartition pt) {
    
    PartitionScore score = null;
    // An existing score is removed from the queue before it is restamped, so the queue order
    // reflects the new score once it is reinserted; a partition seen for the first time gets a new
    // score sized by its node count.
    int ptId = pt.getPartitionId();
    score = partitionScores.get(ptId);
    if (score != null) {
      int index = queue.findElementIndex(score);
      if (index != 0)
        queue.deleteElementAt(index);
      counter++;
      score.setScore(counter);
    }
    else {
      counter++;
      score = new PartitionScore(ptId, pt.getNumberOfNodes(),counter);
    }
    // insert this partition score  
    queue.insert(score);
    // The map and the queue hold the same PartitionScore object, so changing its score through
    // either one affects both.
    partitionScores.put(ptId,score);
  }

  /* Internal class to associate priority score with each partition
   * Lowest priority (i.e., lowest score) indicates the partition
   * to be overwritten next when the query engine needs to load
   * more partitions
   */
  private class PartitionScore implements Comparable<PartitionScore> {
    /**
     * Size is the node count given at creation; the score is stored as a double but only ever
     * receives counter values.
     */
    private int partitionId;
    private int partitionSize;
    private double score;

    PartitionScore(int partitionId, int size, double score) {
      this.partitionId = partitionId;
      this.partitionSize = size;
      this.score = score;
    }

    /**
     * Compares this partition to the input partition
     */
    public int compareTo(PartitionScore pc) {
      // Orders by score only, lowest first; partitions with equal scores compare as equal.
      if (this.score > pc.score) return 1;
      if (this.score == pc.score) return 0;
      return -1;
    }

    int getPartitionId() {
      return this.partitionId;
    }

    int getPartitionSize() {
      return this.partitionSize;
    }

    double getScore() {
      return this.score;
    }

    void setScore(double score) {
      this.score = score;
    }
  }  


}
