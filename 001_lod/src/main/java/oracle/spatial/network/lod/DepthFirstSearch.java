/*
 * Explores one link level of a LOD network depth first from a start node and collects the ids of
 * the nodes it reaches. The three entry points differ only in direction: 0 follows incident links,
 * 1 outgoing links and 2 incoming links. Each delegates to the private findConnectedNodes, which
 * calls initialize once and then runs addConnectedNodes until the stack is empty. Partitions come
 * from getPartitionId and getPartition, with user data loaded when the constraint or goal asks for
 * it. With a constraint, a NodeInfo map keeps each reached node's cost, depth and arriving link to
 * fill the LODAnalysisInfoImpl that the constraint checks.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import oracle.spatial.util.Logger;

/**
 * A DepthFirstSearch object can be used to perform a depth first search on a LOD network.
 *
 */

class DepthFirstSearch
    extends NetworkExplorer
{
    private static final Logger logger = Logger.getLogger(DepthFirstSearch.class.getName());

    /**
     * Constructs a new DepthFirstSearch object using the specified network
     * accessor for accessing network partitions.
     *
     * @param networkAccessor a NetworkIO object that can be used
     * for accessing network partitions.
     */
    public DepthFirstSearch(NetworkIO networkAccessor,
                            Map<Integer, NetworkUpdate> updateMap,
                            LeveledNetworkCache cache)
    {
        super(networkAccessor, updateMap, cache);
    }

    /**
     * Returns the set of nodes that are connected to the specified root node.
     * Directed graph traversals will treat the graph as if it was undirected.
     *
     * @param startNodeId a node id specifying the root node for the
     * connectivity depth first search.
     *
     * @return a Set containing the ids of nodes connected to
     * <code>startNodeId</code>.
     *
     * @throws LODNetworkException if the network cannot be read
     */
    OrderedLongSet findConnectedNodes(long startNodeId, int linkLevel,
                                      LODNetworkConstraint constraint, LODGoalNode goal)
        throws LODNetworkException
    {
        // undirected
        int direction = DIRECTION_BOTH;
        
        return findConnectedNodes(startNodeId, linkLevel, direction, false,
                                  constraint, goal);
    }

    /**
     * Returns the set of nodes that are reachable from the specified root node.
     * Directed graph traversals will exclude nodes not reachable according
     * to direction. Reachable Nodes are those who are found along original
     * link direction.
     *
     * @param startNodeId a node id specifying the root node for the
     * reachability depth first search.
     *
     * @return a Set containing the ids of nodes reachable from
     * <code>startNodeId</code>.
     *
     * @throws LODNetworkException if the network cannot be read
     */
    OrderedLongSet findReachableNodes(long startNodeId, int linkLevel,
                                      LODNetworkConstraint constraint, LODGoalNode goal)
        throws LODNetworkException
    {
        // outgoing
        int direction = DIRECTION_FORWARD;

        return findConnectedNodes(startNodeId, linkLevel, direction, false,
                                  constraint, goal);
    }

    /**
     * Returns the set of nodes that are reaching the specified root node.
     * Directed graph traversals will exclude nodes not reaching according
     * to direction. Reaching nodes are those for which original link direction
     * leads to the specified root node.
     *
     * @param startNodeId a node id specifying the root node for the
     * reaching depth first search.
     *
     * @return a Set containing the ids of nodes from which a path can be
     * reached for <code>startNodeId</code>.
     *
     * @throws LODNetworkException if the network cannot be read
     */
    OrderedLongSet findReachingNodes(long startNodeId, int linkLevel,
                                     LODNetworkConstraint constraint, LODGoalNode goal)
        throws LODNetworkException
    {
        // incoming
        int direction = DIRECTION_BACKWARD;

        return findConnectedNodes(startNodeId, linkLevel, direction, false,
                                  constraint, goal);
    }

    private OrderedLongSet findConnectedNodes(long startNodeId, int linkLevel,
                                              int direction, boolean includeStartNode,
                                              LODNetworkConstraint constraint, LODGoalNode goal)
        throws LODNetworkException
    {
        OrderedLongSet connectedNodes = new OrderedLongSet();
        Stack<Long> nodeStack = new Stack<Long>();

        HashMap<Long,NodeInfo> nodeMap = new HashMap<Long,NodeInfo>();

        LODAnalysisInfoImpl analysisInfo = new LODAnalysisInfoImpl();

        // User data is loaded with partitions only when the constraint or the goal requires it. A
        // null constraint or goal counts as not requiring it.
        boolean isUserDataRequired = (constraint != null && constraint.requiresUserData()) ||
            (goal != null && goal.requiresUserData());
        // initialize
        initialize(startNodeId, linkLevel, isUserDataRequired, nodeMap, constraint, analysisInfo);

        // Nodes are added to connectedNodes when popped, not when pushed, so an id reached by two
        // links before it is popped is pushed twice.
        nodeStack.push(Long.valueOf(startNodeId));

        while (!nodeStack.isEmpty())
        {
            addConnectedNodes(connectedNodes, nodeStack, linkLevel,
                              isUserDataRequired, nodeMap, analysisInfo,
                              constraint, goal, direction);
        }

        // The entry points pass false, so the start node is removed and the result holds only
        // other nodes. A start node with no usable links gives an empty set.
        if (!includeStartNode)
            connectedNodes.remove(startNodeId);

        return connectedNodes;
    }

    /*
     * Initializes the DepthFirstSearch. If we have a constraint for which to
     * record the analysis info we initialize also the nodeMap.
     */
    private LogicalNetNode initialize(long startNodeId, int linkLevel, boolean isUserDataRequired,
                                      HashMap<Long,NodeInfo> nodeMap,
                                      LODNetworkConstraint constraint,
                                      LODAnalysisInfoImpl analysisInfo)
        throws LODNetworkException
    {
        // The start node must be present in the partition resolved for its id. nodeMap and
        // analysisInfo are seeded only when a constraint is given, because only constraint checks
        // read them.
        int startPartitionId = getPartitionId(startNodeId, linkLevel);
        LogicalPartition startPartition = getPartition(startPartitionId, linkLevel, isUserDataRequired);
        LogicalNetNode startNode = startPartition.getNode(startNodeId);

        if (constraint != null)
        {
            // set up the nodeMap
            NodeInfo nodeInfo = new NodeInfo(0.0, 0, Long.MIN_VALUE);
            // The start node gets cost 0, depth 0 and Long.MIN_VALUE as its previous link id.
            // setCurrentAnalysisInfo sets a current link only if the partition returns one for
            // that id.
            nodeMap.put(startNodeId, nodeInfo);
        
            analysisInfo.setStartNode(startNode.toStandAloneNode());
        }

        return startNode;
    }

    /*
     * Gets the set of all connected nodes by adding the current node to the set.
     */
    private void addConnectedNodes(OrderedLongSet connectedNodes,
                                   Stack<Long> nodeStack, int linkLevel, boolean isUserDataRequired,
                                   HashMap<Long,NodeInfo> nodeMap,
                                   LODAnalysisInfoImpl analysisInfo,
                                   LODNetworkConstraint constraint,
                                   LODGoalNode goal, int direction)
        throws LODNetworkException
    {
        long currentNodeId = nodeStack.pop().longValue();
        // The partition is resolved again for each popped node, because neighbours may lie in
        // other partitions.
        int currentPartitionId = getPartitionId(currentNodeId, linkLevel);
        LogicalPartition currentPartition = getPartition(currentPartitionId, linkLevel, isUserDataRequired);
        LogicalNetNode currentNode = currentPartition.getNode(currentNodeId);

        if (goal != null && goal.isGoal(currentNode))
        {
        }

        // Marks the node as visited before its neighbours are examined, so a link leading back to
        // it is not followed.
        connectedNodes.add(currentNodeId);
        setCurrentAnalysisInfo(currentPartition, currentNode, nodeMap, analysisInfo, constraint);

        addAdjacentNodeIds(currentNode, direction, isUserDataRequired, connectedNodes,
                           nodeStack, constraint, analysisInfo, nodeMap);        
    }

    private void setCurrentAnalysisInfo(LogicalPartition currentPartition, LogicalNetNode currentNode,
                                        HashMap<Long,NodeInfo> nodeMap,
                                        LODAnalysisInfoImpl analysisInfo,
                                        LODNetworkConstraint constraint)
    {
        if (constraint != null)
        {
            analysisInfo.setCurrentNode(currentNode.toStandAloneNode());
            
            // Every node popped while a constraint is present has a NodeInfo: the start node gets
            // one from initialize, and every other node gets one before it is pushed.
            NodeInfo nodeInfo = nodeMap.get(currentNode.getId());
            analysisInfo.setCurrentCost(nodeInfo.cost);
            analysisInfo.setCurrentDepth(nodeInfo.depth);

            // set the previous link if it is found in the partition
            LogicalNetLink prevLink = currentPartition.getLink(nodeInfo.prevLinkId);
            // Without a matching link in this partition, the current link from the previous node
            // stays unchanged.
            if (prevLink != null)
                analysisInfo.setCurrentLink(prevLink.toStandAloneLink());
        }
    }

    /*
     * Adds to the nodeStack the ids of the nodes that are connected to the
     * specified <code>currentNode</code>.
     */
    private void addAdjacentNodeIds(LogicalNetNode currentNode, int direction,
                                    boolean isUserDataRequired,
                                    OrderedLongSet connectedNodes,
                                    Stack<Long> nodeStack,
                                    LODNetworkConstraint constraint,
                                    LODAnalysisInfoImpl analysisInfo,
                                    HashMap<Long,NodeInfo> nodeMap)
    {
        LogicalNetLink[] adjacentLinks = null;
        LogicalNetLink link;
        LogicalNetNode adjacentNode;
        double currentCost = 0.0;
        int currentDepth = 0;
        NodeInfo adjacentNodeInfo;        
        
        // Without a constraint, cost and depth stay 0 and are not used.
        if (constraint != null)
        {
            currentCost = analysisInfo.getCurrentCost();
            currentDepth = analysisInfo.getCurrentDepth();
        }

        // Any direction value other than 0, 1 or 2 leaves adjacentLinks null, so the node adds no
        // neighbours.
        switch (direction)
        {
            case DIRECTION_BOTH:
                adjacentLinks = currentNode.getIncidentLinks(isUserDataRequired);
                break;
            case DIRECTION_FORWARD:
                adjacentLinks = currentNode.getOutLinks(isUserDataRequired);
                break;
            case DIRECTION_BACKWARD:
                adjacentLinks = currentNode.getInLinks(isUserDataRequired);
                break;
            default:
                break;
        }

        if (adjacentLinks == null)
            return;

        for (int i = 0; i < adjacentLinks.length; i++)
        {
            link = adjacentLinks[i];
            if (link.isActive())
            {
                // The neighbour is whichever end of the link is not the current node; for an
                // incoming link this is its start node.
                if (link.getStartNodeId() == currentNode.getId())
                    adjacentNode = link.getEndNode();
                else
                    adjacentNode = link.getStartNode();

                // Inactive links and nodes are skipped, and nodes already popped are not visited
                // again.
                if (adjacentNode.isActive() && !connectedNodes.contains(adjacentNode.getId()))
                {
                    // if a constraint was specified, check it
                    if (constraint != null)
                    {
                        analysisInfo.setNextLink(link.toStandAloneLink());
                        analysisInfo.setNextNode(adjacentNode.toStandAloneNode());
                    }

                    // The constraint sees the current node's cost, depth and link together with
                    // this link and neighbour as next. A rejected neighbour is not pushed from
                    // here, but another link may still reach it.
                    if (constraint == null || constraint.isSatisfied(analysisInfo) == true)
                    {
                        // if we had a constraint specified, create a new NodeInfo object
                        // and put it in the nodeMap, for future use. 
                        if (constraint != null && !nodeMap.containsKey(adjacentNode.getId()))
                        {
                            // Only the first accepted arrival records a NodeInfo. For example,
                            // current cost 5, node cost 1 and link cost 2 at depth 3 give the
                            // neighbour cost 8, depth 4 and this link as its previous link, and a
                            // later arrival does not replace it.
                            adjacentNodeInfo =
                                new NodeInfo(currentCost + currentNode.getCost() + link.getCost(), currentDepth + 1, link.getId());
                            nodeMap.put(adjacentNode.getId(), adjacentNodeInfo);
                        }

                        nodeStack.push(Long.valueOf(adjacentNode.getId()));
                    }                    
                }
            }
        }

    }

}
