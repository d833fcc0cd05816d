/*
 * Runs breadth-first traversals over one level of a partitioned network, loading each node's
 * partition through the NetworkExplorer base class as the search crosses partitions. isReachable
 * and the findConnectedNodes, findReachableNodes and findReachingNodes entry points share one
 * loop. initialize loads the start partition and, under a constraint, seeds nodeInfoMap; then
 * addConnectedNodes polls the queue, refreshes the analysis info, and lets addAdjacentNodeIds
 * enqueue and mark unvisited active neighbours. findConnectedComponents instead walks partition by
 * partition with in-partition searches, merges component IDs that meet, follows external nodes
 * into live partitions, and sorts the components by size with a local quicksort.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import oracle.spatial.util.Logger;

/**
 * Implements search functionality based on the Breadth-First algorithm.
 */
class BreadthFirstSearch extends NetworkExplorer {

  private static final Logger logger = Logger.getLogger(
      BreadthFirstSearch.class.getName());

  /**
   * Class constructor.
   * 
   * @param reader a reference to a {@link NetworkIO} object needed to
   *   read network data
   * @param updates map of network updates
   * @param cache a reference to a {@link LeveledNetworkCache} object used
   *   to cache partitions
   */
  BreadthFirstSearch(NetworkIO reader, 
                     Map<Integer, NetworkUpdate> updates,
                     LeveledNetworkCache cache) {
    super(reader, updates, cache);
  }
  
  /**
   * Checks if a node is reachable from another node, while constraints
   * are being satisfied.
   * 
   * @param startNodeId the ID of the start node
   * @param endNodeId the ID of the end node
   * @param level the level to use
   * @param con constraint to be satisfied; can be <code>null</code>
   * @return <code>true</code> if the end node can be reached from
   *   the start node while the specified constraint is met,
   *   <code>false</code> otherwise
   */
  boolean isReachable(long startNodeId, long endNodeId, int level,
                      LODNetworkConstraint con)
      throws LODNetworkException {

    // The start node is not put in visited here, so it enters visited only if some outgoing path
    // leads back to it; with equal start and end IDs the result is true only in that case.
    OrderedLongSet visited = new OrderedLongSet();
    Queue<Long> queue = new LinkedList<Long>();
    LODAnalysisInfoImpl info = new LODAnalysisInfoImpl();
    HashMap<Long, NodeInfo> nodeInfoMap = new HashMap<Long, NodeInfo> ();
    // The user-data flag decides whether partitions are loaded with user data, which only a
    // constraint asking for it needs.
    boolean requiresUserData = con != null && con.requiresUserData();

    /* Initialize */
    initialize(startNodeId, level, requiresUserData, nodeInfoMap, con,
               info);

    queue.offer(startNodeId);

    // Each pass expands exactly one queued node along its outgoing links (direction 1), so the end
    // node is detected right after the pass that first reaches it, before the rest of the network
    // is explored.
    while (!queue.isEmpty()) {
      // Traverse outgoing links only.
      addConnectedNodes(visited, queue, level, requiresUserData, 
                        nodeInfoMap, info, con, null,
                        DIRECTION_FORWARD);

      if (visited.contains(endNodeId)) {
        return true;
      }
    }

    /* Reached the end without the end node being reachable from the start
     * node.
     */
    return false;
  }

  /**
   * Finds all the connected components of the network at the given level.
   * <p>
   * The partition IDs of the level are read and kept in a set of live
   * (not yet visited) partitions. Starting from a live partition, the
   * components are followed across partitions through their external
   * nodes until no live partition is left.
   * The {@code visitedNodes} map is used to keep track of which nodes have
   * been added to which component. The {@code nodeComponents} map is used to
   * keep a map of each component with its contained nodes.
   *
   * @param level the level to use
   * @return an array of node ID sets, one per connected component, sorted
   *   by size in descending order
   * @exception LODNetworkException
   */
  OrderedLongSet[] findConnectedComponents(int level)
      throws LODNetworkException {

    // Partition IDs drive the walk; a level with no partition IDs is treated as a single partition
    // with ID 0.
    int partitionIds[] = reader.readPartitionIds(level);

    if (partitionIds == null || partitionIds.length == 0) {
      partitionIds = new int [1];
      partitionIds[0] = 0;
    }

    // A partition stays live until findConnectedComponentsStartFromPartition has searched it, and
    // the outer loop ends only when every partition has been searched.
    HashSet<Integer> livePartIds = new HashSet<Integer> ();
    for (int i = 0; i < partitionIds.length; i++) {
      livePartIds.add(partitionIds[i]);
    }

    // visitedNodes maps a node ID to the ID of the component that contains it.
    HashMap<Long, Integer> visitedNodes = new HashMap<Long, Integer> ();

    // nodeComponents maps a component ID to its set of member nodes.
    HashMap<Integer, HashSet<Long>> nodeComponents =
        new HashMap<Integer, HashSet<Long>> ();

    // The counter is threaded through every helper call, which returns its updated value for the
    // next call.
    int componentId = 0;
    int startPartId = partitionIds[0];

    while (!livePartIds.isEmpty()) {
      componentId = findConnectedComponentsStartFromPartition(
          startPartId, componentId, visitedNodes, nodeComponents,
                                    livePartIds, level);
      // Continue from a partition that has not been visited yet.
      if (!livePartIds.isEmpty()) {
        // HashSet iteration order is unspecified, so which live partition is searched next, and
        // thus which IDs components get, can vary; the final sets do not depend on it.
        startPartId = livePartIds.iterator().next();
      }
    }

    /* Construct an array of OrderedLongSets and save the component nodes
     * in it in each slot. Sort it in descending order.
     */
    OrderedLongSet[] componentNodeSets =
        new OrderedLongSet [nodeComponents.size()];

    Iterator<HashSet<Long>> iter;
    int k = 0;
    // Copies each component's HashSet into a presized OrderedLongSet; k follows map value order,
    // which the sort below then replaces.
    for (iter = nodeComponents.values().iterator(); iter.hasNext(); k++) {
      HashSet<Long> s = iter.next();
      componentNodeSets[k] = new OrderedLongSet(s.size());
      Iterator<Long> iter2 = s.iterator();
      while (iter2.hasNext()) {
        componentNodeSets[k].add(iter2.next());
      }
    }
    // Passing false sorts descending, so index 0 holds the component with the most nodes.
    sortBySize(componentNodeSets, false);
    return componentNodeSets;
  }

  /* Helper method to findConnectedComponents(int). startPartId is the
   * starting partition ID, and the returned value is the new value of
   * the connected component counter.
   */
  private int findConnectedComponentsStartFromPartition(int startPartId,
                                                        int componentId,
                                                        HashMap<Long, Integer> visitedNodes,
                                                        HashMap<Integer, HashSet<Long>> nodeComponents,
                                                        HashSet<Integer> livePartIds,
                                                        int level)
      throws LODNetworkException {

    // External nodes that lie in live partitions, mapped to their
    // partition IDs.
    HashMap<Long, Integer> externalFrontiers = new HashMap<Long, Integer> ();
    // The per-partition index lets all frontier nodes of a partition be dropped from
    // externalFrontiers at once when that partition is searched.
    HashMap<Integer, HashSet<Long>> externalFrontiersByPart =
        new HashMap<Integer, HashSet<Long>> ();

    // Partitions are loaded without user data, since no constraint is evaluated here.
    LogicalPartition part = super.getPartition(startPartId, level, false);
    // Precondition: the starting partition must have at least one internal node, since element 0
    // is read.
    long startNodeId = part.getInternalNodeIds()[0];
    // The counter holds the last ID used, so closed takes the next one for the component the search
    // starts in, and componentId, now equal to it, is the last ID used for the helper.
    int closed = ++componentId;

    while (true) {
      /* The following call sets componentId to the ID of the last
       * component created.
       */
      componentId = findConnectedComponentsInPartition(
                    part, startNodeId, closed, componentId, visitedNodes,
                    nodeComponents);

      /* Remove the current partition as live (unvisited) and from the
       * list of partitions with external frontiers.
       */
      livePartIds.remove(startPartId);
      // The partition just searched is no longer live, so its pending frontier nodes are removed
      // from both maps; otherwise it could be chosen and searched again.
      HashSet<Long> externalFrontierIds =
          externalFrontiersByPart.get(startPartId);
      if (externalFrontierIds != null) {
        Iterator<Long> iter =
            externalFrontierIds.iterator();
        for (; iter.hasNext(); externalFrontiers.remove(iter.next()));
        externalFrontiersByPart.remove(startPartId);
      }

      /* Collect the external nodes whose partitions have not been
       * processed yet.
       */
      long[] externalNodeIds = part.getExternalNodeIds();
      // Only external nodes that the search reached and whose partitions are still live are
      // recorded; a node in an already searched partition, or one behind an inactive link, adds
      // nothing new.
      for (int i = 0; i < externalNodeIds.length; i++) {
        int partId = part.getNodePartitionId(externalNodeIds[i]);
        if (livePartIds.contains(partId) && visitedNodes.containsKey(externalNodeIds[i])) {
          externalFrontiers.put(externalNodeIds[i], partId);
          HashSet<Long> nodeIds = externalFrontiersByPart.get(partId);
          if (nodeIds == null) {
            nodeIds = new HashSet<Long> ();
            externalFrontiersByPart.put(partId, nodeIds);
          }
          nodeIds.add(externalNodeIds[i]);
        }
      }

      // With no frontier left, nothing reached so far leads into an unsearched partition, so
      // control returns to the outer loop, which picks any remaining live partition.
      if (externalFrontiers.isEmpty()) {
        /* If there are no more external frontier nodes, we've reached
         * the end of the current connected component.
         */
        return componentId;
      }

      /* Pick an external frontier node.
       */
      startNodeId = externalFrontiers.keySet().iterator().next();

      /* Continue in the component that already contains the chosen node.
       */
      closed = visitedNodes.get(startNodeId);
      // The search continues in the chosen node's partition, using the component ID that
      // visitedNodes records for that node, so the nodes found there join the component that led
      // to them.
      startPartId = externalFrontiers.get(startNodeId);

      /* New partition for the continuation of the Breadth-First
       * search.
       */
      part = super.getPartition(startPartId, level, false);
    }
  }

  /*
   * Performs a partition-specific continuation of findConnectedComponents().
   */
  private int findConnectedComponentsInPartition(
      LogicalPartition part,
      long startNodeId,
      int closed, int nextComponentId,
      HashMap<Long, Integer> visitedNodes,
      HashMap<Integer, HashSet<Long>> nodeComponents)
      throws LODNetworkException {

    // A set containing all the internal nodes of part that have not
    // been checked yet.
    HashSet<Long> internalNodeIds = new HashSet<Long> ();

    // The set tracks internal nodes not yet assigned in this call; each in-partition search
    // removes everything it finds, so every node starts at most one search.
    long[] internalNodeIdArray = part.getInternalNodeIds();
    for (int i = 0; i < internalNodeIdArray.length; i++) {
      internalNodeIds.add(internalNodeIdArray[i]);
    }

    long nodeId = startNodeId;
    // The first search uses the caller's component ID; every later search in the partition starts
    // a new ID from nextComponentId.
    int componentId = closed;

    do {
      LogicalNetNode nd = part.getNode(nodeId);

      // Missing or inactive nodes start no search and form no component.
      if (nd != null && nd.isActive()) {
        // The search uses incident links (direction 0), ignoring link direction, and includes the
        // start node so that it is assigned too.
        OrderedLongSet set =
            findConnectedNodes(nodeId, part, DIRECTION_BOTH, true);
        // The set is registered before the loop, so a merge in reassignComponentId adds into this
        // same HashSet object and the local reference stays current.
        HashSet<Long> componentSet = nodeComponents.get(componentId);
        if (componentSet == null) {
          componentSet = new HashSet<Long> ();
          nodeComponents.put(componentId, componentSet);
        }

        Iterator<Long> iter = set.iterator();
        for (; iter.hasNext();) {
          long memberNodeId = iter.next();
          Integer recordedComponentId = visitedNodes.get(memberNodeId);
          // A node found under a different ID joins two components. For example, if node 7 is
          // recorded in component 3 while component 5 is being built, all of component 3 moves
          // into 5 and key 3 disappears.
          if (recordedComponentId != null && recordedComponentId != componentId) {

            /* The node already belongs to another component; merge that
             * component into the current one.
             */
            reassignComponentId(visitedNodes, nodeComponents,
                                recordedComponentId, componentId);
          }
          // The node is recorded after any merge, so it always ends under the current ID.
          visitedNodes.put(memberNodeId, componentId);
          componentSet.add(memberNodeId);
          internalNodeIds.remove(memberNodeId);
        }
        // End for each node in set.
      }
      else {
        /* If the node does not exist or it's inactive, remove it from the
         * set of internal nodes, because there will be no reason to
         * consider it.
         */
        internalNodeIds.remove(nodeId);
      }

      // The returned value is the highest ID this call used, or the value passed in if no new
      // component was started.
      if (internalNodeIds.isEmpty()) {
        /* If there are no more internal nodes to be checked, return the
         * index of the last component.
         */
        return nextComponentId;
      }

      /* Choose another unexplored internal node.
       */
      nodeId = internalNodeIds.iterator().next();

      /* Start a new component for it.
       */
      nextComponentId++;
      // The increment comes first, so with nextComponentId passed in as 6 the first new component
      // here gets ID 7.
      componentId = nextComponentId;

    } while (true);
  }

  /*
   * Moves all the nodes of component openComponentId into component
   * closedComponentId, in both the visited map and the component map.
   */
  private void reassignComponentId(
      HashMap<Long, Integer> visitedNodes,
      HashMap<Integer, HashSet<Long>> nodeComponents,
      int openComponentId, int closedComponentId) {

    HashSet<Long> movedSet = nodeComponents.get(openComponentId);
    HashSet<Long> receivingSet = nodeComponents.get(closedComponentId);
    // If the receiving component has no set yet, the moved set object itself is reused under the
    // new key instead of being copied.
    if (receivingSet == null) {
      receivingSet = movedSet;
    } else {
      for (Iterator<Long> iter = movedSet.iterator(); iter.hasNext();) {
        receivingSet.add(iter.next());
      }
    }
    // The old key is removed before the put, and movedSet stays reachable through the local
    // variable for the relabelling loop below.
    nodeComponents.remove(openComponentId);
    nodeComponents.put(closedComponentId, receivingSet);

    // Every moved node is relabelled so that visitedNodes and nodeComponents agree on its
    // component.
    for (Iterator<Long> iter = movedSet.iterator(); iter.hasNext();) {
      visitedNodes.put(iter.next(), closedComponentId);
    }
  }

  /*
   * Finds all the nodes connected to a given node, all within the given
   * partition.
   */
  private OrderedLongSet findConnectedNodes(long nodeId,
                                            LogicalPartition nodePart,
                                            int direction,
                                            boolean includeStartNode)
      throws LODNetworkException {

    OrderedLongSet visited = new OrderedLongSet();
    Queue<Long> queue = new LinkedList<Long>();
    // This variant stays inside nodePart: neighbours are expanded through nodePart.getNode and
    // never load another partition, and no constraint or goal applies.
    LogicalNetNode startNode = nodePart.getNode(nodeId);

    if (startNode == null) {
      throw new NodeNotFoundException("Node " + nodeId + " cannot be found.");
    }

    /* If we start from a node that is inactive, there is 
     * no point in tracing it any more. The result set is empty.
     */
    if (!startNode.isActive()) {
      // An inactive start node yields an empty set, not a singleton, even when includeStartNode is
      // true.
      return visited;
    }
    // The start is marked before expansion, so cycles back to it never enqueue it again.
    visited.add(nodeId);

    queue.offer(nodeId);

    while (!queue.isEmpty()) {
      addConnectedNodes(visited, queue, nodePart, direction);
    }

    if (!includeStartNode) {
      /* Exclude the start node from the result.
       */
      visited.remove(nodeId);
    }

    return visited;
  }

  private void addConnectedNodes(OrderedLongSet visited,
                                 Queue<Long> queue,
                                 LogicalPartition nodePart,
                                 int direction)
      throws LODNetworkException {

    // The polled node is looked up in the same partition and expanded with no constraint, goal,
    // analysis info or cost map.
    LogicalNetNode nd = nodePart.getNode(queue.poll());
    addAdjacentNodeIds(nd, direction, true, visited, queue, null,
                       null, null, null);
  }

  /**
   * Older version of {@link #findConnectedComponents(int)}.
   */
  OrderedLongSet[] findConnectedComponentsOld(int level)
      throws LODNetworkException {
    // An ArrayList of OrderedLongSets saving the node IDs of each
    // component; will be turned into an array for return.
    ArrayList<OrderedLongSet> components =
      new ArrayList<OrderedLongSet> ();
    // Unlike findConnectedComponents, this walks every node ID of the level with level-wide
    // searches and returns the components unsorted.
    OrderedLongSet component = null;

    /* Read all the node IDs of the level, and traverse the network
     * from each node, marking all the connected nodes.
     */
    long[] nodeIds = reader.readNodeIds(level);
    int count = nodeIds.length;
    HashSet<Long> nodes = new HashSet<Long> (count);
    for (int i = 0; i < count; i++) {
      nodes.add(nodeIds[i]);
    }

    while (!nodes.isEmpty()) {
      // An arbitrary remaining node seeds each search; every node a search finds is removed from
      // the working set, so each node is searched from at most once.
      long nodeId = nodes.iterator().next();

      /* Determine whether the node is active.
       */
      if (isNodeActive(nodeId, level)) {
        /* Delete all the component nodes from the working set.
         */
        OrderedLongSet connectedNodes =
            findConnectedNodes(nodeId, level, DIRECTION_BOTH, true,
                               null, null);
        // includeStartNode is true, so each component contains its seed node.
        components.add(connectedNodes);

        for (Iterator<Long> iter = connectedNodes.iterator();
            iter.hasNext(); 
            nodes.remove(iter.next()));
      } else {
        /* If the node is not active, remove it from the list. */
        nodes.remove(nodeId);
      }
    }

    /* Turn the ArrayList of sets into an array.
     */
    OrderedLongSet[] result = new OrderedLongSet [components.size()];
    components.toArray(result);
    return result;
  }

  /**
   * Finds all the nodes in the network that are connected to
   * the source node.
   *
   * @param sourceNodeId the node
   * @param level the level to use
   * @param con a network constraint to apply to network traversal; can be
   *   <code>null</code>
   * @param goal a goal filter for the source node; can be <code>null</code>
   * @return a set with the IDs of all the nodes in the network that are
   *   connected to the source node
   * @exception LODNetworkException
   */
  OrderedLongSet findConnectedNodes(long sourceNodeId, int level,
                                    LODNetworkConstraint con,
                                    LODGoalNode goal)
      throws LODNetworkException {
    // Direction 0 follows links both ways; the source itself is excluded from the result.
    return findConnectedNodes(sourceNodeId, level, DIRECTION_BOTH, 
                              false, con, goal);
  }

  /**
   * Finds all the nodes of the specified network that can be reached from
   * the source node.
   *
   * @param sourceNodeId the node
   * @param level the level to use
   * @param con a network constraint to apply to network traversal; can be
   *   <code>null</code>
   * @param goal a goal filter for the source node; can be <code>null</code>
   * @return a set with the IDs of all the nodes in the network that are
   *   reachable from the source node
   * @exception LODNetworkException
   */
  OrderedLongSet findReachableNodes(long sourceNodeId, int level,
                                    LODNetworkConstraint con,
                                    LODGoalNode goal)
      throws LODNetworkException {

    // Direction 1 follows outgoing links only; the source itself is excluded from the result.
    return findConnectedNodes(sourceNodeId, level, DIRECTION_FORWARD, 
                              false, con, goal);
  }

  /**
   * Finds all the nodes of the network that can reach the source node.
   *
   * @param sourceNodeId the target node
   * @param level the level to use
   * @param con a network constraint to apply to network traversal; can be
   *   <code>null</code>
   * @param goal a goal filter for the source node; can be <code>null</code>
   * @return a set with the IDs of all the nodes in the network that can reach
   *   the source node
   * @exception LODNetworkException
   */
  OrderedLongSet findReachingNodes(long sourceNodeId, int level,
                                   LODNetworkConstraint con,
                                   LODGoalNode goal)
      throws LODNetworkException {
    // Direction 2 follows incoming links only; the source itself is excluded from the result.
    return findConnectedNodes(sourceNodeId, level, DIRECTION_BACKWARD, 
                              false, con, goal);
  }

  /*
   * Common implementation of findConnectedNodes, findReachableNodes and
   * findReachingNodes. traversalDirection is 0 for incident links, 1 for
   * outgoing links and 2 for incoming links.
   */
  private OrderedLongSet findConnectedNodes(long sourceNodeId,
                                            int level, 
                                            int traversalDirection, 
                                            boolean includeStartNode,
                                            LODNetworkConstraint con,
                                            LODGoalNode goal)
      throws LODNetworkException {
    OrderedLongSet visited = new OrderedLongSet();
    Queue<Long> queue = new LinkedList<Long>();
    HashMap<Long, NodeInfo> nodeInfoMap = new HashMap<Long, NodeInfo> ();
    LODAnalysisInfoImpl infoObj = new LODAnalysisInfoImpl();
    // User data is loaded when either the constraint or the goal asks for it; && binds tighter
    // than ||, so each null check guards its own call.
    boolean requiresUserData = con != null && con.requiresUserData() ||
                               goal != null && goal.requiresUserData();

    /* Initialize */
    LogicalNetNode sourceNode =
        initialize(sourceNodeId, level, requiresUserData, nodeInfoMap, con,
                   infoObj);

    /* An inactive source node is connected to nothing.
     */
    if (!sourceNode.isActive()) {
      // An inactive source returns an empty set before anything is queued.
      return visited;
    }

    queue.offer(sourceNodeId);

    // The goal only decides whether the source is pre-marked as visited. When it is not, a link
    // leading back to the source can add it to visited and the queue later.
    if (goal == null || goal.isGoal(sourceNode)) {
      visited.add(sourceNodeId);
    }

    // Each pass expands one node, whose partition may differ from the previous one, so the search
    // can cross partitions at this level.
    while (!queue.isEmpty()) {
      addConnectedNodes(visited, queue, level, requiresUserData, nodeInfoMap,
                        infoObj, con, goal, traversalDirection);
    } // end while

    // All three public callers pass false, so the source never appears in their results, even when
    // a cycle reaches it.
    if (!includeStartNode) {
      /* Exclude the start node from the result.
       */
      visited.remove(sourceNodeId);
    }

    return visited;
  }

  private  LogicalNetNode initialize(long nodeId, int level,
      boolean requiresUserData, HashMap<Long, NodeInfo> nodeInfoMap,
      LODNetworkConstraint con, LODAnalysisInfoImpl infoObj)
      throws LODNetworkException {
    // The start node's partition is found and loaded first, so its node object can be returned to
    // the caller.
    int nodePartId = getPartitionId(nodeId, level);
    LogicalPartition nodePart = getPartition(nodePartId, level,
                                             requiresUserData);
    LogicalNetNode startNode = nodePart.getNode(nodeId);

    /* infoObj, cost, and nodeInfoMap are only needed for when we have a
     * network constraint.
     */
    if (con != null) {
      // The start entry has zero cost and depth and Long.MIN_VALUE as its previous link ID;
      // setCurrentAnalysisInfo reads this entry when the start node is expanded.
      NodeInfo nodeInfo = new NodeInfo(0.0, 0, Long.MIN_VALUE); // double cost
      /* Default initialization is for the start node.
       */
      nodeInfoMap.put(nodeId, nodeInfo);
      // The start node is stored in the analysis info only under a constraint, as constraints are
      // the only readers of that info here.
      infoObj.setStartNode(startNode.toStandAloneNode());
    }

    return startNode;
  }
  
  private void addConnectedNodes(OrderedLongSet visited, Queue<Long> queue,
                                 int level, boolean requiresUserData,
                                 HashMap<Long, NodeInfo> nodeInfoMap,
                                 LODAnalysisInfoImpl infoObj,
                                 LODNetworkConstraint con, LODGoalNode goal,
                                 int traversalDirection)
      throws LODNetworkException {

    // The queue must be non-empty; callers loop only while it has entries.
    long nodeId = queue.poll();
    /* Load the partition of the node that is being expanded.
     */
    int nodePartStartId = getPartitionId(nodeId, level);
    // The node's partition is looked up and loaded for every expansion, because the queue may hold
    // nodes from any partition.
    LogicalPartition curPart = getPartition(nodePartStartId, level,
                                            requiresUserData);
    LogicalNetNode nd = curPart.getNode(nodeId);
    /* If a network constraint has been specified, update the analysis
     * info with the current node and the link that brought us here.
     */
    setCurrentAnalysisInfo(curPart, nd, nodeInfoMap, infoObj, con);
    addAdjacentNodeIds(nd, traversalDirection,
                       true,
                       visited, queue, con, goal, infoObj, nodeInfoMap);
  }

  private void setCurrentAnalysisInfo(LogicalPartition curPart,
                                      LogicalNetNode nd,
                                      HashMap<Long, NodeInfo> nodeInfoMap,
                                      LODAnalysisInfoImpl infoObj,
                                      LODNetworkConstraint con) {

    // Without a constraint, nodeInfoMap holds nothing and the analysis info is left untouched.
    if (con != null) {
      infoObj.setCurrentNode(nd.toStandAloneNode());
      // Every node expanded under a constraint has an entry, since initialize maps the start node
      // and addAdjacentNodeIds maps each node before queueing it.
      NodeInfo info = nodeInfoMap.get(nd.getId());
   
      infoObj.setCurrentCost(info.cost);
      infoObj.setCurrentDepth(info.depth);

      // The previous link is looked up in the current node's partition, and the current link in
      // infoObj is only updated when getLink returns a link.
      LogicalNetLink prevLink = curPart.getLink(info.prevLinkId);
      if (prevLink != null) {
        infoObj.setCurrentLink(prevLink.toStandAloneLink());
      }
    }
  }
  
  private void addAdjacentNodeIds(LogicalNetNode nd, int traversalDirection,
                                  boolean activeOnly, OrderedLongSet visited,
                                  Queue<Long> queue, LODNetworkConstraint con,
                                  LODGoalNode goal, LODAnalysisInfoImpl infoObj,
                                  HashMap<Long, NodeInfo> nodeInfoMap) {
    
    LogicalNetLink[] adjLinks = null;
    double nodeCost = 0.0;
    int nodeDepth = 0;
    // Under a constraint, cost and depth come from the info set for this node by
    // setCurrentAnalysisInfo just before this call; without one they stay zero and are never used.
    if (con != null) {
      /* Cost and depth reached at the current node.
       */
      nodeCost = infoObj.getCurrentCost();
      nodeDepth = infoObj.getCurrentDepth();
    }

    // Direction 0 takes incident links, 1 outgoing and 2 incoming; any other value leaves adjLinks
    // null and expands nothing.
    switch (traversalDirection) {
    case DIRECTION_BOTH:
      adjLinks = nd.getIncidentLinks(activeOnly);
      break;
    case DIRECTION_FORWARD:
      adjLinks = nd.getOutLinks(activeOnly);
      break;
    case DIRECTION_BACKWARD:
      adjLinks = nd.getInLinks(activeOnly);
    }

    if (adjLinks == null) {
      return;
    }

    for (int i = 0; i < adjLinks.length; i++) {
      LogicalNetLink adjLink = adjLinks[i];
      // Inactive links and inactive opposite nodes are skipped, so the traversal never passes
      // through inactive elements.
      if (!adjLink.isActive()) {
        continue;
      }

      LogicalNetNode oppNd;
      // The opposite node is the end node when this node is the link's start and otherwise the
      // start node; for a link with both ends on this node the opposite node is the node itself.
      if (adjLink.getStartNodeId() == nd.getId()) {
        oppNd = adjLink.getEndNode();
      } else {
        oppNd = adjLink.getStartNode();
      }
      if (!oppNd.isActive()) {
        continue;
      }
      // Nodes are marked visited when enqueued, not when expanded, so each node other than an
      // unmarked start is queued at most once.
      if (visited.contains(oppNd.getId())) {
        continue;
      }

      /* Network constraint evaluation. */
      if (con != null) {
        // The next link and node are set before isSatisfied, which judges the step from the
        // current state in infoObj.
        LogicalLink nextLink = adjLink.toStandAloneLink();
        LogicalNode nextNode = oppNd.toStandAloneNode();

        /* Update infoObject.
         */
        infoObj.setNextLink(nextLink);
        infoObj.setNextNode(nextNode);
      }

      /* If the constraint is satisfied, mark the node in the visited
       * set.
       */
      if (con == null || con.isSatisfied(infoObj)) {

        /* If a network constraint has been specified, add the cost,
         * depth and previous link to the NodeInfo map.
         */
        if (con != null) {
          /* See if the adjacent node has been mapped. If not, add a
           * mapping.
           */
          if (!nodeInfoMap.containsKey(oppNd.getId())) {
            // Cost accumulates the node's own cost and the link cost. For example, reaching the
            // current node at 4.0, with node cost 1.0 and link cost 2.5, the neighbour gets 7.5 at
            // depth + 1. The figure is that of the first accepting path, not necessarily the
            // cheapest.
            double curCost = nodeCost + nd.getCost() + adjLink.getCost();
            NodeInfo nodeInfo = new NodeInfo(curCost, nodeDepth + 1,
                                             adjLink.getId());

            // An existing entry is never overwritten, so a start node reached again keeps its zero
            // cost and depth.
            nodeInfoMap.put(oppNd.getId(), nodeInfo);
          } // Condition of opposite node not already mapped.
        }

        /* Add node to queue for future consideration for traversal. */
        queue.offer(oppNd.getId());

        if (goal != null && goal.isGoal(oppNd)) {
        }

        /* Mark node as visited. */
        visited.add(oppNd.getId());
      } // Condition of satisfying network constraints.
    }
  }
  
  /*
   * Sorts the components by size: ascending if order is true,
   * descending if order is false.
   */
  private static void sortBySize(OrderedLongSet[] components, boolean order) {
    // true sorts ascending, false descending; an empty array gives right = -1 and returns at once.
    quickSort(components, 0, components.length - 1, order);
  }

  private static void quickSort(OrderedLongSet[] components, int left,
                                int right, boolean order) {
    if (left >= right) {
      return;
    }
    int index = splitArray(components, left, right, order);
    quickSort(components, left, index - 1, order);
    quickSort(components, index + 1, right, order);
  }

  private static int splitArray(OrderedLongSet[] components, int left,
                                int right, boolean order) {
    // Lomuto partition with the last element as pivot. For sizes [3, 8, 5] descending, only 8
    // beats pivot 5, giving [8, 3, 5]; the final swap yields [8, 5, 3] and returns index 1.
    OrderedLongSet pivot = components[right];
    int pivotSize = pivot.size();
    int index = left - 1;
    int elemSize;

    // Elements equal in size to the pivot stay to its right, so components of equal size keep no
    // particular order.
    for (int i = left; i < right; i++) {
      elemSize = components[i].size();
      if ((order && elemSize < pivotSize) ||
          (!order && elemSize > pivotSize)) {
        index++;
        swap(components, index, i);
      }
    }
    // After the loop, slots left through index hold elements that beat the pivot, so the pivot
    // moves to index + 1, its final position.
    index++;
    swap(components, index, right);
    return index;
  }

  private static void swap(OrderedLongSet[] r, int i, int j) {
    if (i == j) {
      return;
    }
    OrderedLongSet temp = r[i];
    r[i] = r[j];
    r[j] = temp;
  }

}
