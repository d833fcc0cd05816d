/*
 * Flattens the link or node IDs of an array of LogicalPath objects into one primitive long array.
 * Both getters collect the IDs into a boxed ArrayList and pass it to arrayListToArray, which
 * unboxes them in order.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Iterator;

import oracle.spatial.util.Logger;

/**
 * Static helper methods used by the network analysis classes.
 */
class AnalysisUtility {

  private static final Logger logger = Logger.getLogger(
      AnalysisUtility.class.getName());

  /**
   * Should not be called.
   */
  private AnalysisUtility() {
  }

  /*
   * Converts an ArrayList(Long) to a long array.
   */
  protected static long[] arrayListToArray(ArrayList<Long> list) {
    int k = 0;
    long[] l = new long[list.size()];
    // The loop has an empty body: its update clause copies each element in list order, and a null
    // element would fail when unboxed.
    for (Iterator<Long> i = list.iterator(); i.hasNext(); l[k++] = i.next());
    return l;
  }

  /*
   * Returns an array with the link IDs that are part of a set of paths.
   */
  protected static long[] getPathLinkIds(LogicalPath[] path)
      throws LODNetworkException {
    // IDs are appended path by path, each in its path's own order, with no de-duplication, so a
    // link shared by two paths appears twice; an empty path array gives an empty result.
    ArrayList<Long> linkIds = new ArrayList<Long>();

    for (int i = 0; i < path.length; i++) {
      long[] ids = path[i].getLinkIds();
      for (int j = 0; j < ids.length; j++) {
        linkIds.add(ids[j]);
      }
    }

    return arrayListToArray(linkIds);
  }

  /*
   * Returns an array with the node IDs that are part of a set of paths.
   */
  protected static long[] getPathNodeIds(LogicalPath[] path)
      throws LODNetworkException {
    ArrayList<Long> nodeIds = new ArrayList<Long>();

    for (int i = 0; i < path.length; i++) {
      long[] ids = path[i].getNodeIds();
      for (int j = 0; j < ids.length; j++) {
        nodeIds.add(ids[j]);
      }
    }

    return arrayListToArray(nodeIds);
  }

}
