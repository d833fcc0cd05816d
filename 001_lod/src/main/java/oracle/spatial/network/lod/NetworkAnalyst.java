/*
 * Runs analyses on a multi-level (LOD) network: shortest paths, nearest neighbours in either
 * direction, cost-bounded searches and traces, and reachability and connectivity queries. Path
 * searches above level 1 work in two stages. A level-1 search first links the given point to a
 * node on the higher search level, then a Dijkstra run continues from that node on that level, and
 * the pieces are joined with the junction node's cost charged once. The link and node cost
 * calculators held here are shared by every path search on the instance and can be swapped or
 * reset between calls. Node-set queries hand off to fresh breadth-first or depth-first search
 * objects built on the same inherited reader, pending network updates and cache.
 */
package oracle.spatial.network.lod;

import oracle.spatial.util.Logger;

/**
 * Two unrelated code sets are in use. The *Internal path methods take searchType 0 for all links,
 * 1 for outgoing and 2 for incoming. The find*Nodes methods take BREADTH_FIRST_SEARCH or
 * DEPTH_FIRST_SEARCH. Both sets start at 0, so a value must not be passed from one kind of method
 * to the other.
 */
public class NetworkAnalyst extends NetworkExplorer {

   private static final Logger logger =
   Logger.getLogger(NetworkAnalyst.class.getName());

    /**
     * Breadth-first search.
     */
    public static final int BREADTH_FIRST_SEARCH = 0;

    /**
     * Depth-first search.
     */
    public static final int DEPTH_FIRST_SEARCH = 1;

    /**
     * Default cap on connecting candidates per side in shortestPathDijkstra. When a point already
     * lies on the search level, one of these slots is taken by the point itself, so only 3 real
     * neighbours are requested for that side.
     */
    private static final int MAX_HIGH_LEVEL_NODES_TO_CONSIDER = 4;

    /**
     * Link cost model handed to every Dijkstra run this class starts. It begins as the shared
     * default calculator, and any replacement applies to all later searches on this instance.
     */
    private LinkCostCalculator lcc =
        DefaultLinkCostCalculator.getLinkCostCalculator();

    /**
     * Node cost model passed to Dijkstra and also used directly here to price junction nodes when
     * paths are joined. Its requiresUserData flag decides whether nodes and partitions are read
     * with user data.
     */
    private NodeCostCalculator ncc =
        DefaultNodeCostCalculator.getNodeCostCalculator();

    /**
     * Constructor for <code>NetworkAnalyst</code>.
     *
     * @param reader the object that reads the LOD network
     */
    NetworkAnalyst(NetworkIO reader)
	throws LODNetworkException
    {
	// The constructor is package-private, so instances are created from within this package. All
	// network access goes through the reader kept by the superclass.
	super(reader);
    }

    /**
     * Resets the cost calculators to the default values
     */
    public void resetCostCalculators ()
    {
	// Both calculators are restored together, so a custom link calculator cannot survive a reset
	// while the node calculator reverts, or the other way round.
	lcc = DefaultLinkCostCalculator.getLinkCostCalculator();

	ncc = DefaultNodeCostCalculator.getNodeCostCalculator();
    }

    /**
     * Sets a LinkCostCalculator
     */
    public void setLinkCostCalculator (LinkCostCalculator lc)
    {
	// The calculator is stored as given, with no check. Every later search reads this field when
	// it calls Dijkstra, so the change also affects searches that are already configured but not
	// yet run.
	lcc = lc;
    }

    /**
     * Gets the LinkCostCalculator
     */
    public LinkCostCalculator getLinkCostCalculator ()
    {
	return lcc;
    }

    /**
     * Sets a NodeCostCalculator
     */
    public void setNodeCostCalculator (NodeCostCalculator nc)
    {
	// Stored as given, with no check. It also changes how junction costs are added when paths are
	// joined and whether user data is loaded.
	ncc = nc;
    }

    /**
     * Gets the NodeCostCalculator
     */
    public NodeCostCalculator getNodeCostCalculator ()
    {
	return ncc;
    }

    /**
     * This method tries to find a logical subpath from the given geometric pt to
     * a logical node on the search link level. The path with the lowest cost is 
     * returned.
     */
    private LogicalSubPath connectToNodeOnLinkLevel (PointOnNet pt, int ptLinkLevel, int searchType, int searchLevel, LODNetworkConstraint constraint)
	throws LODNetworkException
    {
	LogicalSubPath result = null;
	// A connection is attempted only when the point sits below the search level; otherwise null
	// comes back. Callers treat null as a failure to reach the level.
	if (ptLinkLevel < searchLevel) {
	    // The search level passed here is 1, so the inner call goes straight to a level-1 Dijkstra
	    // neighbour search whose goal accepts nodes on searchLevel, with no further recursion. The
	    // limit of 1 asks for a single neighbour.
	    LogicalSubPath[] paths = nearestNeighborsInternal (pt, 1, searchType, MIN_LINK_LEVEL, searchLevel, constraint, null);
	    if ((paths != null) && (paths.length > 0)) {
		// Only the first entry is used; an empty or null array leaves the result null.
		result = paths[0];
	    }
	}
	return result;
    }

    /**
     * Find the shortest path between two net elements.
     *
     * @param start the start
     * @param end the end
     * @return the shortest path
     * @exception Throws LODNetworkException if something went wrong
     */
    public LogicalSubPath shortestPathDijkstra (PointOnNet start, PointOnNet end, LODNetworkConstraint constraint)
	throws LODNetworkException 
    { 
	// Level 1 sends the four-argument overload straight into a single-level Dijkstra search with
	// no connecting paths.
	return shortestPathDijkstra (start, end, MIN_LINK_LEVEL, constraint);
    }

    /**
     * Find the shortest path between two net elements at the maximum level.
     *
     * @param start the start
     * @param end the end
     * @return the shortest path
     * @exception Throws LODNetworkException if something went wrong
     */
    public LogicalSubPath shortestPathDijkstraMaxLevel (PointOnNet start, PointOnNet end, LODNetworkConstraint constraint)
	throws LODNetworkException 
    { 
	// The top level is read from the network, so the route uses the coarsest links that exist.
	// This costs one extra reader call on each invocation.
	return shortestPathDijkstra (start, end, reader.readMaximumLinkLevel (), constraint);
    }

    /**
     * Find the shortest path between two net elements.
     *
     * @param start the start
     * @param end the end
     * @return the shortest path
     * @exception Throws LODNetworkException if something went wrong
     */
    public LogicalSubPath shortestPathDijkstra (PointOnNet start, PointOnNet end, int searchLinkLevel, LODNetworkConstraint constraint)
	throws LODNetworkException 
    { 
	// Uses the class default of 4 connecting candidates per side.
	return shortestPathDijkstra (start, end, searchLinkLevel, MAX_HIGH_LEVEL_NODES_TO_CONSIDER, constraint);
    }

    /**
     * Find the shortest path between two net elements.
     *
     * @param start the start
     * @param end the end
     * @return the shortest path
     * @exception Throws LODNetworkException if something went wrong
     */
    public LogicalSubPath shortestPathDijkstra (PointOnNet start, PointOnNet end, int searchLinkLevel, int maxLevelNodesToConsider, LODNetworkConstraint constraint)
	throws LODNetworkException 
    {
	// finalPath stays null unless some start/end pairing yields a high-level path, and null is
	// what the method returns when every pairing fails.
	LogicalSubPath finalPath = null;
	LogicalSubPath path = null;
	LogicalSubPath[] startResults = null;
	LogicalSubPath[] endResults = null;
	// Both levels default to 1 and are overwritten below unless the method returns early for a low
	// search level.
	int startLinkLevel = 1;
	int endLinkLevel = 1;

	/* create dijkstra */
	Dijkstra d = new Dijkstra (reader, networkUpdates, dynamicNetworkCache);
	
	/* check if the search link level is less or equal to 1 */
	if (searchLinkLevel <= 1) {
	    // A search level of 0 or below is handled like 1: one plain level-1 search with no
	    // connecting stage and no candidate pairs.
	    return d.shortestPath (start, end, MIN_LINK_LEVEL, constraint, lcc, ncc);
	}

	/* get start (outgoing) and end (incoming) link level */
	startLinkLevel = getLinkLevel (start, DIRECTION_FORWARD);
	// The start is measured by its outgoing level (1) because the route leaves it. The end is
	// measured by its incoming level (2) because the route arrives at it. A point lying on a link
	// takes that link's level instead.
	endLinkLevel = getLinkLevel (end, DIRECTION_BACKWARD);

	/* Check if there are any nodes to connect the start point to the higher level */
	if (startLinkLevel < searchLinkLevel) {
	    // The start is below the search level, so up to maxLevelNodesToConsider level-1 paths from
	    // start to nodes on the search level are collected. Every entry is a real connection; none
	    // is null.
	    startResults = nearestNeighbors (start, maxLevelNodesToConsider, MIN_LINK_LEVEL, searchLinkLevel, constraint, null);
	    if ((startResults == null) || (startResults.length == 0)) {
		// With no way up to the search level, the search fails with an exception rather than
		// returning null, unlike a failed high-level run, which only skips a pair.
		throw new LODNetworkException ("Cannot find a path from the start point to the search link level.");
	    }
	}
	else {
	    // The start already reaches the search level. Slot 0 is reserved as null, meaning "begin
	    // at start itself", and up to maxLevelNodesToConsider − 1 connections fill the rest. For
	    // example, with 4 and three neighbours found, startResults is [null, p1, p2, p3].
	    LogicalSubPath[] tmpPaths = nearestNeighbors (start, maxLevelNodesToConsider - 1, MIN_LINK_LEVEL, searchLinkLevel, constraint, null);
	    if ((tmpPaths == null) || (tmpPaths.length == 0)) {
		// When no neighbours are found, the single null entry still lets the high-level search
		// begin directly at start.
		startResults = new LogicalSubPath[1];
		startResults[0] = null;
	    }
	    else {
		startResults = new LogicalSubPath[tmpPaths.length + 1];
		// Neighbours are copied from offset 1 so that the null slot stays first and the direct
		// start is tried before any connection.
		System.arraycopy (tmpPaths, 0, startResults, 1, tmpPaths.length);
	    }
	}

	/* Check if there are any nodes to connect the end point to the higher level */
	if (endLinkLevel < searchLinkLevel) {
	    // The end is mirrored with reaching neighbours along incoming links. Each result runs from
	    // a search-level node into end, and its start node becomes the high-level target.
	    endResults = nearestReachingNeighbors (end, maxLevelNodesToConsider, MIN_LINK_LEVEL, searchLinkLevel, constraint, null);
	    if ((endResults == null) || (endResults.length == 0)) {
		// As on the start side, having no link down from the search level is an error, not an
		// empty result.
		throw new LODNetworkException ("Cannot find a path from the search link level to the end point.");
	    }
	}
	else {
	    // End already lies on the search level. Slot 0 stays null, meaning "finish at end itself",
	    // followed by up to one fewer reaching neighbour.
	    LogicalSubPath[] tmpPaths = nearestReachingNeighbors (end, maxLevelNodesToConsider - 1, MIN_LINK_LEVEL, searchLinkLevel, constraint, null);
	    if ((tmpPaths == null) || (tmpPaths.length == 0)) {
		endResults = new LogicalSubPath[1];
		endResults[0] = null;
	    }
	    else {
		endResults = new LogicalSubPath[tmpPaths.length + 1];
		System.arraycopy (tmpPaths, 0, endResults, 1, tmpPaths.length);
	    }
	}

	/* try each pair of start and end connections until a path is found */
	for (int end_index = 0; end_index < endResults.length; end_index++) {

	    /* check each pair of path end */
	    for (int start_index = 0; start_index < startResults.length; start_index++) {
		// Pairs are tried end-major: end slot 0 with every start slot, then end slot 1, and so on.
		// The first pair that produces a path is returned, so the result is the first success in
		// this order and not necessarily the cheapest over all pairs.
		LogicalSubPath startResult = startResults [start_index];
		LogicalSubPath endResult = endResults [end_index];
		
		/* determine start and end */
		PointOnNet dijkstraStart = null;
		PointOnNet dijkstraEnd = null;
		// A null slot means the point itself takes part in the high-level search.
		if (startResult == null) {
		    dijkstraStart = start;
		}
		else {
		    // A start connection ends on a search-level node, so the high-level run starts at that
		    // node.
		    dijkstraStart = new PointOnNet (startResult.getReferencePath ().getEndNodeId ());
		}
		if (endResult == null) {
		    dijkstraEnd = end;
		}
		else {
		    // An end connection begins on a search-level node, so the high-level run ends at that
		    // node.
		    dijkstraEnd = new PointOnNet (endResult.getReferencePath ().getStartNodeId ());
		}

		/* do a direct high level search between the start and the end */
		path = d.shortestPath (dijkstraStart, dijkstraEnd, searchLinkLevel, constraint, lcc, ncc);
		// If no high-level path exists for this pair, the next pair is tried; no connection or
		// cost is built for a failed pair.
		if (path == null) {
		    continue;
		}

		/* we found a valid path */
		finalPath = path; 

		/* concatenate with any specified startPath and endPath */
		LogicalPath finalCompletePath = path.getReferencePath ();

		/* Check if there is a start result */
		if (startResult != null) {
		    // The junction node is read once to price it, with user data loaded only when the node
		    // calculator asks for it. This node is both the end of startResult and the start of
		    // the high-level path.
		    LogicalNode ln = reader.readLogicalNode (path.getReferencePath ().getStartNodeId (), ncc.requiresUserData ());
		    double startEndPointCost = ncc.getNodeCost (ln);
		    double startingCost = startResult.getCost () + startEndPointCost;
		    // The junction cost is added exactly once between the two legs. For example, a start
		    // connection of 5, a junction of 1 and a high-level cost of 20 give 26.
		    double finalCost = startingCost + finalPath.getCost ();

		    // The joined subpath begins where startResult began, keeping its start link index and
		    // percentage. It ends on the last link of the combined path at the high-level path's
		    // end percentage.
		    finalCompletePath = startResult.getReferencePath ().append (
											      path.getReferencePath (), startEndPointCost);

		    /* create final subpath */
		    finalPath = LODNetworkFactory.createLogicalSubPath (
									finalCompletePath, startResult.getStartLinkIndex (), 
									startResult.getStartPercentage (), 
									finalCompletePath.getLinkIds ().length - 1,
									path.getEndPercentage (),
									finalCost, null);
		}
		// Check if there is an end result
		if (endResult != null) {
		    // The end junction is the high-level path's end node, which is also the end
		    // connection's first node, and it is priced the same way, unless a high-level path
		    // without links makes it the start junction already charged.
		    LogicalNode ln = reader.readLogicalNode (path.getReferencePath ().getEndNodeId (), ncc.requiresUserData ());
		    double endEndPointCost = startResult != null && path.getReferencePath ().getLinkIds ().length == 0 ? 0 : ncc.getNodeCost (ln);
		    // This builds on whatever finalPath holds. Continuing the example, 26 + end junction 2
		    // + end connection 4 gives 32. Without a start connection, the high-level cost alone
		    // is the base.
		    double finalCost = finalPath.getCost () + endEndPointCost + endResult.getCost ();

		    // The end leg is appended to the path already extended with the start leg, if there
		    // was one, so the legs keep the order start, high-level, end.
		    finalCompletePath =  finalCompletePath.append (
								   endResult.getReferencePath (), endEndPointCost);

		    // The start index and percentage come from finalPath, so they are startResult's when a
		    // start leg was joined and the high-level path's otherwise. The end percentage is
		    // taken from the end connection.
		    finalPath = LODNetworkFactory.createLogicalSubPath (
									finalCompletePath, finalPath.getStartLinkIndex (), 
									finalPath.getStartPercentage (), 
									finalCompletePath.getLinkIds ().length - 1,
									endResult.getEndPercentage (), finalCost, null);
		}
		
		/* Do one more check to ensure a path has been found */
		if (finalPath != null) {
		    // finalPath is non-null whenever this point is reached, because path was non-null. In
		    // effect the first successful pair returns here.
		    return finalPath;
		}
	    }
	}
	// Reached only when every pair failed the high-level search, and then the result is null.
	return finalPath;
    }

    /**
     * Finds paths to the nearest neighbors along the outgoing links.
     *
     * @param start the start point
     * @param limit the maximum number of neighbors
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths to the neighbors found
     */
    public LogicalSubPath[] nearestNeighbors (PointOnNet start, int limit, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// With level 1 for both search and result, no level goal is added, and the call goes straight
	// to a single-level Dijkstra neighbour search from start.
	return nearestNeighbors (start, limit, MIN_LINK_LEVEL, MIN_LINK_LEVEL, constraint, stopNode);
    }

    /**
     * Finds paths to the nearest neighbors along the outgoing links, searching on
     * link level 1.
     *
     * @param start the start point
     * @param limit the maximum number of neighbors
     * @param resultLinkLevel the link level the neighbors must be on
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths to the neighbors found
     */
    public LogicalSubPath[] nearestNeighbors (PointOnNet start, int limit, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// The search stays on level 1, while results are limited to nodes on resultLinkLevel through
	// the goal node built in nearestNeighborsInternal.
	return nearestNeighbors (start, limit, MIN_LINK_LEVEL, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Finds paths to the nearest neighbors along the outgoing links.
     *
     * @param start the start point
     * @param limit the maximum number of neighbors
     * @param searchLinkLevel the link level to search on
     * @param resultLinkLevel the link level the neighbors must be on
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths to the neighbors found
     */
    public LogicalSubPath[] nearestNeighbors (PointOnNet start, int limit, int searchLinkLevel, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// searchType 1 follows outgoing links, so the paths lead from start to each neighbour.
	return nearestNeighborsInternal (start, limit, DIRECTION_FORWARD, searchLinkLevel, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Finds paths from the nearest neighbors along the incoming links.
     *
     * @param end the end point
     * @param limit the maximum number of neighbors
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths from the neighbors found
     */
    public LogicalSubPath[] nearestReachingNeighbors (PointOnNet end, int limit, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// This is the incoming counterpart of the four-argument nearestNeighbors and searches on level
	// 1 throughout.
	return nearestReachingNeighbors (end, limit, MIN_LINK_LEVEL, constraint, stopNode);
    }

    /**
     * Finds paths from the nearest neighbors along the incoming links, searching on
     * link level 1.
     *
     * @param end the end point
     * @param limit the maximum number of neighbors
     * @param resultLinkLevel the link level the neighbors must be on
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths from the neighbors found
     */
    public LogicalSubPath[] nearestReachingNeighbors (PointOnNet end, int limit, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// The search stays on level 1, with results limited to resultLinkLevel through the goal node.
	return nearestReachingNeighbors (end, limit, MIN_LINK_LEVEL, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Finds paths from the nearest neighbors along the incoming links.
     *
     * @param end the end point
     * @param limit the maximum number of neighbors
     * @param searchLinkLevel the link level to search on
     * @param resultLinkLevel the link level the neighbors must be on
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths from the neighbors found
     */
    public LogicalSubPath[] nearestReachingNeighbors (PointOnNet end, int limit, int searchLinkLevel, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// searchType 2 follows incoming links, so each returned path leads from a neighbour into end.
	return nearestNeighborsInternal (end, limit, DIRECTION_BACKWARD, searchLinkLevel, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Finds paths to or from the nearest neighbors. If the start point is below the
     * search link level, it is first connected to a node on that level.
     *
     * @param start the start point
     * @param limit the maximum number of neighbors
     * @param searchType 0: all links, 1: outgoing links, 2: incoming links
     * @param searchLinkLevel the link level to search on
     * @param resultLinkLevel the link level the neighbors must be on
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths found
     */
    protected LogicalSubPath[] nearestNeighborsInternal (PointOnNet start, int limit, int searchType, int searchLinkLevel, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	/* combine goalNode and link level GoalNode */
	LODGoalNode goalNode = stopNode;
	
	/* create link level goal */
	if (resultLinkLevel > 1) {
	    // Result levels above 1 are enforced by a level goal that is and-combined with the
	    // caller's stop node. At level 1 or below, the caller's goal is used unchanged and may be
	    // null.
	    LinkLevelGoalNode linkLevelGoal = new LinkLevelGoalNode (resultLinkLevel, 1);
	    goalNode = GoalNodeOperator.and (new LODGoalNode [] { linkLevelGoal, stopNode });
	}

	/* create dijkstra */
	Dijkstra d = new Dijkstra (reader, networkUpdates, dynamicNetworkCache);
	// paths holds the joined results. finalPaths is used only for the single-result case where the
	// connection alone qualifies.
	LogicalSubPath[] paths = null;
	LogicalSubPath[] finalPaths = null;

	/* check if the search link level is less or equal to 1 */
	if (searchLinkLevel <= 1) {
	    // For a search level of 1 or below, Dijkstra does all the work, starting from the point
	    // itself with no connecting stage.
	    return d.nearestNeighborsInternal (start, limit, searchType, searchLinkLevel, 
					       constraint, goalNode, lcc, ncc);
	}

	/* get start link level */
	int startLinkLevel = 1;
	if (start.isNode ()) {
	    switch (searchType) {
		case DIRECTION_BOTH:
		    // For a node, the level is the highest level among the links it can use in this search
		    // direction. A searchType outside 0..2 leaves the level at 1.
		    startLinkLevel = reader.readMaximumLinkLevel (start.getNodeId ());
		    break;
	        case DIRECTION_FORWARD:
		    startLinkLevel = reader.readMaximumOutgoingLinkLevel (start.getNodeId ());
		    break;
	        case DIRECTION_BACKWARD:
		    startLinkLevel = reader.readMaximumIncomingLinkLevel (start.getNodeId ());
		    break;
	    }
	}
	else {
	    // A point on a link takes the level of that link.
	    startLinkLevel = reader.readLogicalLink (start.getLinkId (), true).getLevel ();
	}

	/* if the start point is already a node on a link level that will be used */
	if (startLinkLevel >= searchLinkLevel) {
	    // The point can already use search-level links, so Dijkstra starts from it directly and no
	    // joining is needed.
	    return d.nearestNeighborsInternal (start, limit, searchType, searchLinkLevel, 
					       constraint, goalNode, lcc, ncc);
	}

	/* try to connect to the higher link level */
	LogicalSubPath connect = connectToNodeOnLinkLevel (start, startLinkLevel, searchType, searchLinkLevel, constraint);
	// The connection is a level-1 path from the point to one node on the search level. Failing to
	// find one raises an exception instead of returning an empty result.
	if (connect == null) {
	    throw new LODNetworkException ("Cannot find path from the start node to the search link level.");
	}
	
	/* partition of the end node of the connecting path */
	LogicalPartition partition = 
	    getPartition (getPartitionId (connect.getReferencePath ().getEndNodeId (), MIN_LINK_LEVEL), MIN_LINK_LEVEL, ncc.requiresUserData ());

	/* get the following node depending on the search type */
	LogicalNetNode followingNode = null;
	// The node's partition is loaded to get the node object whose goal status and cost are
	// checked. Outgoing searches continue from the connection's end node, while incoming searches
	// continue from its start node, since a reaching connection leads toward the point.
	switch (searchType) {
	    case DIRECTION_BOTH:
	    case DIRECTION_FORWARD:
		followingNode = partition.getNode (connect.getReferencePath ().getEndNodeId ());
		break;
	    case DIRECTION_BACKWARD:		
		partition = getPartition (getPartitionId (connect.getReferencePath ().getStartNodeId (), MIN_LINK_LEVEL), MIN_LINK_LEVEL, ncc.requiresUserData ());
		followingNode = partition.getNode (connect.getReferencePath ().getStartNodeId ());
		break;
	}
	
	/* check if the following node is a goal node */
	boolean connectPathIsResult = goalNode == null || goalNode.isGoal (followingNode);

	/* get cost of following node */
	double followingNodeCost = ncc.getNodeCost (followingNode);

	// endCost is recomputed for each joined result.
	double endCost = 0;

	// If the junction node itself meets the goal, the connection already ends at a valid
	// neighbour. It is kept as the first result, and the continued search asks for one fewer, so
	// limit 4 gives the connection plus up to 3 more.
	if (connectPathIsResult) {
	    /* the connecting path is a result itself, so search one neighbor less */
	    LogicalSubPath[] shiftLeft = 
		d.nearestNeighborsInternal (new PointOnNet (followingNode.getId ()),
						limit - 1, searchType, searchLinkLevel, constraint, 
						goalNode, lcc, ncc);
	    // When the continuation finds nothing, the connection alone is the answer.
	    if ((shiftLeft == null) || (shiftLeft.length == 0)) {
		finalPaths = new LogicalSubPath [1];
		finalPaths [0] = connect;
		return finalPaths;
	    }
	    else {
		/* fill up and recalculate cost from start node to the following node */
		paths = new LogicalSubPath [shiftLeft.length + 1];
		// The connection comes first, so later entries are shifted one place right relative to
		// shiftLeft.
		paths [0] = connect; 
		for (int i = 1; i < paths.length; i++) {
		    // Each result's cost is the connection's cost, plus the junction charged once, plus
		    // the continuation's cost. For example, 3 + 1 + 7 gives 11.
		    endCost = connect.getCost () + followingNodeCost + shiftLeft [i - 1].getCost ();
		    switch (searchType) {
			case DIRECTION_BOTH:
			case DIRECTION_FORWARD:
			    /* clone connect  */
			    LogicalPath newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).append (shiftLeft [i - 1].getReferencePath (), followingNodeCost);
			    // Each neighbour gets a fresh clone of the connection's path, so every
			    // concatenation starts from the connection alone and never from an earlier result.
			    // If append returns null, that slot is left null.
			    if (newPath != null) 
				paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										    connect.getStartLinkIndex (), 
										    connect.getStartPercentage (), 
										    newPath.getLinkIds ().length - 1,
										    1.0, endCost, null);
			    break;
			case DIRECTION_BACKWARD:
			    // For incoming searches, the continuation leads into the junction and the
			    // connection then leads to the point, so the connection is placed after it.
			    newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).prepend (shiftLeft [i - 1].getReferencePath (), followingNodeCost);
			    // The result starts at the very beginning of the prepended path. Its end index
			    // keeps the same distance from the tail as in the connection: with 7 links in
			    // total, 3 connection links and an end index of 2, it is 7 − (3 − 2) = 6.
			    if (newPath != null) 
				paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										    0, 
										    0.0, 
										    newPath.getLinkIds ().length - (connect.getReferencePath ().getLinkIds ().length - connect.getEndLinkIndex ()),
										    connect.getEndPercentage (), endCost, null);
			    break;
		    }
		}
	    }
	}
	else {
	    // The junction is not a goal, so the full limit is searched from it and the connection is
	    // used only as a prefix.
	    LogicalSubPath[] subPaths = d.nearestNeighborsInternal (new PointOnNet (followingNode.getId ()), 
						    limit, searchType, searchLinkLevel, constraint, goalNode, 
						    lcc, ncc);
	    if ((subPaths == null) || (subPaths.length == 0)) {
		// Here the connection alone does not qualify, so an empty continuation gives null instead
		// of an exception.
		return null;
	    }

	    /* recalculate the costs and concatenate the paths */
	    paths = new LogicalSubPath [subPaths.length];
	    for (int i = 0; i < paths.length; i++) {
		// The cost rule is the same as in the goal case: connection, plus junction once, plus
		// continuation.
		endCost = connect.getCost () + followingNodeCost + subPaths [i].getCost ();
		switch (searchType) {
		    case DIRECTION_BOTH:
		    case DIRECTION_FORWARD:
			/* clone connect  */
			LogicalPath newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).append (subPaths [i].getReferencePath (), followingNodeCost);
			// When the outgoing join returns a path, the result starts where the connection
			// started and runs fully (1.0) through its last link. When it returns null, the slot
			// stays null.
			if (newPath != null) 
			    paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										       connect.getStartLinkIndex (), 
										       connect.getStartPercentage (), 
										       newPath.getLinkIds ().length - 1,
										       1.0, endCost, null);
		      break;
		  case DIRECTION_BACKWARD:
		      newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).prepend (subPaths [i].getReferencePath (), followingNodeCost);
		      // The incoming join and end index work as in the goal branch above. A null prepend
		      // leaves the slot null.
		      if (newPath != null) 
			  paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										      0, 
										      0.0, 
										      newPath.getLinkIds ().length - (connect.getReferencePath ().getLinkIds ().length - connect.getEndLinkIndex ()),
										      connect.getEndPercentage (), endCost, null);
		      break;
	      }
	  }	    
      }
      // Null is returned only when no continuation was found. Otherwise the array holds one entry
      // per continuation, plus the connection when it met the goal.
      return paths;
    }

    /**
     * Finds the paths along outgoing links within the given cost.
     *
     * @param start the start point
     * @param weight the cost limit
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] withinCost (PointOnNet start, double weight, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// Level 1 for search and result means a direct single-level Dijkstra cost search.
	return withinCost (start, weight, MIN_LINK_LEVEL, constraint, stopNode);
    }

    /**
     * Finds the paths along outgoing links within the given cost, searching on
     * link level 1.
     *
     * @param start the start point
     * @param weight the cost limit
     * @param resultLinkLevel the link level the result nodes must be on
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] withinCost (PointOnNet start, double weight, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// The search stays on level 1, and result nodes are limited to resultLinkLevel through the
	// goal node.
	return withinCost (start, weight, MIN_LINK_LEVEL, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Finds the paths along outgoing links within the given cost.
     *
     * @param start the start point
     * @param weight the cost limit
     * @param searchLinkLevel the link level to search on
     * @param resultLinkLevel the link level the result nodes must be on
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] withinCost (PointOnNet start, double weight, int searchLinkLevel, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// searchType 1 follows outgoing links from start.
	return withinCostInternal (start, weight, DIRECTION_FORWARD, searchLinkLevel, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Finds the paths along incoming links within the given cost.
     *
     * @param end the end point
     * @param weight the cost limit
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] withinReachingCost (PointOnNet end, double weight, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// This is the incoming counterpart: paths that reach end within the cost.
	return withinReachingCost (end, weight, MIN_LINK_LEVEL, constraint, stopNode);
    }

    /**
     * Finds the paths along incoming links within the given cost, searching on
     * link level 1.
     *
     * @param end the end point
     * @param weight the cost limit
     * @param resultLinkLevel the link level the result nodes must be on
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] withinReachingCost (PointOnNet end, double weight, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// The search stays on level 1, with results limited by level through the goal node.
	return withinReachingCost (end, weight, MIN_LINK_LEVEL, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Finds the paths along incoming links within the given cost.
     *
     * @param end the end point
     * @param weight the cost limit
     * @param searchLinkLevel the link level to search on
     * @param resultLinkLevel the link level the result nodes must be on
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] withinReachingCost (PointOnNet end, double weight, int searchLinkLevel, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// searchType 2 follows incoming links, so paths lead into end.
	return withinCostInternal (end, weight, DIRECTION_BACKWARD, searchLinkLevel, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Finds the paths within the given cost. If the start point is below the
     * search link level, it is first connected to a node on that level.
     *
     * @param start the start point
     * @param weight the cost limit
     * @param searchType 0: all links, 1: outgoing links, 2: incoming links
     * @param searchLinkLevel the link level to search on
     * @param resultLinkLevel the link level the result nodes must be on
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    protected LogicalSubPath[] withinCostInternal (PointOnNet start, double weight, int searchType, int searchLinkLevel, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	LODGoalNode goalNode = stopNode;
	
	/* create link level goal */
	if (resultLinkLevel > 1) {
	    LinkLevelGoalNode linkLevelGoal = new LinkLevelGoalNode (resultLinkLevel, 1);
	    // As in the neighbour search, a result level above 1 becomes a level goal and-combined
	    // with the caller's stop node.
	    goalNode = GoalNodeOperator.and (new LODGoalNode [] { linkLevelGoal, stopNode });
	}

	/* create dijkstra */
	Dijkstra d = new Dijkstra (reader, networkUpdates, dynamicNetworkCache);
	LogicalSubPath[] paths = null;
	LogicalSubPath[] finalPaths = null;

	/* check if the search link level is less or equal to 1 */
	if (searchLinkLevel <= 1) {
	    // For search level 1 or below, Dijkstra handles the whole cost search from the point.
	    return d.withinCostInternal (start, weight, searchType, searchLinkLevel, 
					 constraint, goalNode, lcc, ncc);
	}

	/* get start link level */
	int startLinkLevel = 1;
	if (start.isNode ()) {
	    switch (searchType) {
		case DIRECTION_BOTH:
		    // The level is chosen by direction as in nearestNeighborsInternal, and unknown
		    // searchType values leave it at 1.
		    startLinkLevel = reader.readMaximumLinkLevel (start.getNodeId ());
		    break;
	        case DIRECTION_FORWARD:
		    startLinkLevel = reader.readMaximumOutgoingLinkLevel (start.getNodeId ());
		    break;
	        case DIRECTION_BACKWARD:
		    startLinkLevel = reader.readMaximumIncomingLinkLevel (start.getNodeId ());
		    break;
	    }
	}
	else {
	    startLinkLevel = reader.readLogicalLink (start.getLinkId (), true).getLevel ();
	}

	/* if the start point is already a node on a link level that will be used */
	if (startLinkLevel >= searchLinkLevel) {
	    // The point already reaches the search level, so no connection is needed.
	    return d.withinCostInternal (start, weight, searchType, searchLinkLevel, 
					 constraint, goalNode, lcc, ncc);
	}

	/* try to connect to the higher link level */
	LogicalSubPath connect = connectToNodeOnLinkLevel (start, 1, searchType, searchLinkLevel, constraint);
	// The point's level is passed as the literal 1 here, not startLinkLevel. Since searchLinkLevel
	// is above 1 at this point, the check in connectToNodeOnLinkLevel always lets the connection
	// search run.
	if (connect == null) {
	    throw new LODNetworkException ("Cannot find path from the start point on link to the search link level.");
	}
	
	/* partition of the end node of the connecting path */
	LogicalPartition partition = 
	    getPartition (getPartitionId (connect.getReferencePath ().getEndNodeId (), MIN_LINK_LEVEL), MIN_LINK_LEVEL, ncc.requiresUserData ());

	/* get the following node depending on the search type */
	LogicalNetNode followingNode = null;
	// Outgoing searches continue from the connection's end node and incoming ones from its start
	// node, as in the neighbour search.
	switch (searchType) {
	    case DIRECTION_BOTH:
	    case DIRECTION_FORWARD:
		followingNode = partition.getNode (connect.getReferencePath ().getEndNodeId ());
		break;
	    case DIRECTION_BACKWARD:		
		partition = getPartition (getPartitionId (connect.getReferencePath ().getStartNodeId (), MIN_LINK_LEVEL), MIN_LINK_LEVEL, ncc.requiresUserData ());
		followingNode = partition.getNode (connect.getReferencePath ().getStartNodeId ());
		break;
	}
	
	/* check if the following node is a goal node */
	boolean connectPathIsResult = goalNode == null || goalNode.isGoal (followingNode);

	/* get cost of following node */
	double followingNodeCost = ncc.getNodeCost (followingNode);

	double endCost = 0;

	// Nothing is within the weight if the connection alone exceeds it. The continuation gets the
	// weight left after the connection and the junction, whose costs are added to each result.
	if (connect.getCost () > weight)
	    return null;
	weight -= connect.getCost () + followingNodeCost;
	if (connectPathIsResult) {
	    LogicalSubPath[] shiftLeft = 
		d.withinCostInternal (new PointOnNet (followingNode.getId ()),
				      weight, searchType, searchLinkLevel, constraint, 
				      goalNode, lcc, ncc);
	    // If nothing lies within the weight beyond the junction, the connection alone is returned.
	    if ((shiftLeft == null) || (shiftLeft.length == 0)) {
		finalPaths = new LogicalSubPath [1];
		finalPaths [0] = connect;
		return finalPaths;
	    }
	    else {
		/* fill up and recalculate cost from start node to the following node */
		paths = new LogicalSubPath [shiftLeft.length + 1];
		// The connection is kept as the first result because the junction met the goal.
		paths [0] = connect; 
		for (int i = 1; i < paths.length; i++) {
		    // The cost is the connection, plus the junction once, plus the continuation. For
		    // example, 2 + 0.5 + 6 gives 8.5.
		    endCost = connect.getCost () + followingNodeCost + shiftLeft [i - 1].getCost ();
		    switch (searchType) {
			case DIRECTION_BOTH:
			case DIRECTION_FORWARD:
			    /* clone connect  */
			    LogicalPath newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).append (shiftLeft [i - 1].getReferencePath (), followingNodeCost);
			    // Outgoing join on a cloned path: the result starts at the connection's start and
			    // ends fully on the last link. A null append leaves the slot null.
			    if (newPath != null) 
				paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										    connect.getStartLinkIndex (), 
										    connect.getStartPercentage (), 
										    newPath.getLinkIds ().length - 1,
										    1.0, endCost, null);
			    break;
			case DIRECTION_BACKWARD:
			    newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).prepend (shiftLeft [i - 1].getReferencePath (), followingNodeCost);
			    // In an incoming join, the end index keeps the connection's distance from the tail
			    // of the combined path. A null prepend leaves the slot null.
			    if (newPath != null) 
				paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										    0, 
										    0.0, 
										    newPath.getLinkIds ().length - (connect.getReferencePath ().getLinkIds ().length - connect.getEndLinkIndex ()),
										    connect.getEndPercentage (), endCost, null);
			    break;
		    }
		}
	    }
	}
	else {
	    // The junction is not a goal, so only continuation results count, each carrying the
	    // connection as a prefix.
	    LogicalSubPath[] subPaths = d.withinCostInternal (new PointOnNet (followingNode.getId ()), 
					  weight, searchType, searchLinkLevel, constraint, goalNode, 
					  lcc, ncc);
	    if ((subPaths == null) || (subPaths.length == 0)) {
		// An empty continuation gives null here; the connection is not returned on its own.
		return null;
	    }

	    /* recalculate the costs and concatenate the paths */
	    paths = new LogicalSubPath [subPaths.length];
	    for (int i = 0; i < paths.length; i++) {
		// The cost is built the same way as in the goal branch.
		endCost = connect.getCost () + followingNodeCost + subPaths [i].getCost ();
		switch (searchType) {
		    case DIRECTION_BOTH:
		    case DIRECTION_FORWARD:
			/* clone connect  */
			LogicalPath newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).append (subPaths [i].getReferencePath (), followingNodeCost);
			// Outgoing join: the result begins where the connection began and runs to the end of
			// the last link.
			if (newPath != null) 
			    paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										       connect.getStartLinkIndex (), 
										       connect.getStartPercentage (), 
										       newPath.getLinkIds ().length - 1,
										       1.0, endCost, null);
		      break;
		  case DIRECTION_BACKWARD:
		      newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).prepend (subPaths [i].getReferencePath (), followingNodeCost);
		      // Incoming join: the result starts at index 0, 0.0 and ends at the connection's
		      // original end position.
		      if (newPath != null) 
			  paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										      0, 
										      0.0, 
										      newPath.getLinkIds ().length - (connect.getReferencePath ().getLinkIds ().length - connect.getEndLinkIndex ()),
										      connect.getEndPercentage (), endCost, null);
		      break;
	      }
	  }	    
      }
      // Either null, or one entry per continuation plus the connection when the junction met the
      // goal.
      return paths;
    }

    /**
     * Traces the paths along outgoing links within the given cost.
     *
     * @param start the start point
     * @param weight the cost limit
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] traceOut (PointOnNet start, double weight, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// Level 1 for search and result means a direct single-level Dijkstra trace.
	return traceOut (start, weight, MIN_LINK_LEVEL, constraint, stopNode);
    }

    /**
     * Traces the paths along outgoing links within the given cost, searching on
     * link level 1.
     *
     * @param start the start point
     * @param weight the cost limit
     * @param resultLinkLevel the link level the result nodes must be on
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] traceOut (PointOnNet start, double weight, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// The trace stays on level 1, and results are limited to resultLinkLevel by the goal node.
	return traceOut (start, weight, MIN_LINK_LEVEL, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Traces the paths along outgoing links within the given cost.
     *
     * @param start the start point
     * @param weight the cost limit
     * @param searchLinkLevel the link level to search on
     * @param resultLinkLevel the link level the result nodes must be on
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] traceOut (PointOnNet start, double weight, int searchLinkLevel, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// searchType 1 traces along outgoing links.
	return traceOutInternal (start, weight, DIRECTION_FORWARD, searchLinkLevel, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Traces the paths along incoming links within the given cost.
     *
     * @param end the end point
     * @param weight the cost limit
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] traceIn (PointOnNet end, double weight, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// The incoming trace works on level 1 throughout.
	return traceIn (end, weight, MIN_LINK_LEVEL, constraint, stopNode);
    }

    /**
     * Traces the paths along incoming links within the given cost, searching on
     * link level 1.
     *
     * @param end the end point
     * @param weight the cost limit
     * @param resultLinkLevel the link level the result nodes must be on
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] traceIn (PointOnNet end, double weight, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// The trace stays on level 1, with results limited by level.
	return traceIn (end, weight, MIN_LINK_LEVEL, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Traces the paths along incoming links within the given cost.
     *
     * @param end the end point
     * @param weight the cost limit
     * @param searchLinkLevel the link level to search on
     * @param resultLinkLevel the link level the result nodes must be on
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    public LogicalSubPath[] traceIn (PointOnNet end, double weight, int searchLinkLevel, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// The incoming trace shares traceOutInternal and is switched to incoming links by searchType
	// 2.
	return traceOutInternal (end, weight, DIRECTION_BACKWARD, searchLinkLevel, resultLinkLevel, constraint, stopNode);
    }

    /**
     * Traces the paths within the given cost. If the start point is below the
     * search link level, it is first connected to a node on that level.
     *
     * @param start the start point
     * @param weight the cost limit
     * @param searchType 0: all links, 1: outgoing links, 2: incoming links
     * @param searchLinkLevel the link level to search on
     * @param resultLinkLevel the link level the result nodes must be on
     * @return the paths found
     * @exception throws LODNetworkException if something went wrong
     */
    protected LogicalSubPath[] traceOutInternal (PointOnNet start, double weight, int searchType, int searchLinkLevel, int resultLinkLevel, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	LODGoalNode goalNode = stopNode;
	
	/* create link level goal */
	if (resultLinkLevel > 1) {
	    LinkLevelGoalNode linkLevelGoal = new LinkLevelGoalNode (resultLinkLevel, 1);
	    // A result level above 1 adds a level goal and-combined with the caller's stop node.
	    goalNode = GoalNodeOperator.and (new LODGoalNode [] { linkLevelGoal, stopNode });
	}

	/* create dijkstra */
	Dijkstra d = new Dijkstra (reader, networkUpdates, dynamicNetworkCache);
	LogicalSubPath[] paths = null;
	LogicalSubPath[] finalPaths = null;

	/* check if the search link level is less or equal to 1 */
	if (searchLinkLevel <= 1) {
	    // For search level 1 or below, Dijkstra performs the whole trace from the point.
	    return d.traceOutInternal (start, weight, searchType, searchLinkLevel, 
				       constraint, goalNode, lcc, ncc);
	}

	/* get start link level */
	int startLinkLevel = 1;
	if (start.isNode ()) {
	    switch (searchType) {
		case DIRECTION_BOTH:
		    // The level is chosen by direction, and a searchType outside 0..2 leaves it at 1.
		    startLinkLevel = reader.readMaximumLinkLevel (start.getNodeId ());
		    break;
	        case DIRECTION_FORWARD:
		    startLinkLevel = reader.readMaximumOutgoingLinkLevel (start.getNodeId ());
		    break;
	        case DIRECTION_BACKWARD:
		    startLinkLevel = reader.readMaximumIncomingLinkLevel (start.getNodeId ());
		    break;
	    }
	}
	else {
	    startLinkLevel = reader.readLogicalLink (start.getLinkId (), true).getLevel ();
	}

	/* if the start point is already a node on a link level that will be used */
	if (startLinkLevel >= searchLinkLevel) {
	    // The point can already use search-level links, so the trace starts from it directly.
	    return d.traceOutInternal (start, weight, searchType, searchLinkLevel, 
				       constraint, goalNode, lcc, ncc);
	}

	/* try to connect to the higher link level */
	LogicalSubPath connect = connectToNodeOnLinkLevel (start, 1, searchType, searchLinkLevel, constraint);
	// The connection search is given 1 as the point's level, so its level check always passes
	// here. A missing connection is an error.
	if (connect == null) {
	    throw new LODNetworkException ("Cannot find path from the start point on link to the search link level.");
	}
	
	/* partition of the end node of the connecting path */
	LogicalPartition partition = 
	    getPartition (getPartitionId (connect.getReferencePath ().getEndNodeId (), MIN_LINK_LEVEL), MIN_LINK_LEVEL, ncc.requiresUserData ());

	/* get the following node depending on the search type */
	LogicalNetNode followingNode = null;
	// The trace continues from the connection's end node for outgoing searches and from its start
	// node for incoming ones.
	switch (searchType) {
	    case DIRECTION_BOTH:
	    case DIRECTION_FORWARD:
		followingNode = partition.getNode (connect.getReferencePath ().getEndNodeId ());
		break;
	    case DIRECTION_BACKWARD:		
		partition = getPartition (getPartitionId (connect.getReferencePath ().getStartNodeId (), MIN_LINK_LEVEL), MIN_LINK_LEVEL, ncc.requiresUserData ());
		followingNode = partition.getNode (connect.getReferencePath ().getStartNodeId ());
		break;
	}
	
	/* check if the following node is a goal node */
	boolean connectPathIsResult = goalNode == null || goalNode.isGoal (followingNode);

	/* get cost of following node */
	double followingNodeCost = ncc.getNodeCost (followingNode);

	double endCost = 0;

	// A junction that meets the goal makes the connection a result of its own. Nothing is traced if
	// the connection alone exceeds the weight; the continuation gets the weight left after the
	// connection and the junction, whose costs are added to each result.
	if (connect.getCost () > weight)
	    return null;
	weight -= connect.getCost () + followingNodeCost;
	if (connectPathIsResult) {
	    LogicalSubPath[] shiftLeft = 
		d.traceOutInternal (new PointOnNet (followingNode.getId ()),
				    weight, searchType, searchLinkLevel, constraint, 
				    goalNode, lcc, ncc);
	    // With nothing traced beyond the junction, the connection alone is returned.
	    if ((shiftLeft == null) || (shiftLeft.length == 0)) {
		finalPaths = new LogicalSubPath [1];
		finalPaths [0] = connect;
		return finalPaths;
	    }
	    else {
		/* fill up and recalculate cost from start node to the following node */
		paths = new LogicalSubPath [shiftLeft.length + 1];
		// The connection comes first, followed by one joined path per traced continuation.
		paths [0] = connect; 
		for (int i = 1; i < paths.length; i++) {
		    // The connection cost, the junction cost once and the continuation cost are summed for
		    // each result.
		    endCost = connect.getCost () + followingNodeCost + shiftLeft [i - 1].getCost ();
		    switch (searchType) {
			case DIRECTION_BOTH:
			case DIRECTION_FORWARD:
			    /* clone connect  */
			    LogicalPath newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).append (shiftLeft [i - 1].getReferencePath (), followingNodeCost);
			    // Each outgoing join uses its own clone of the connection's path. A null result
			    // leaves the slot null.
			    if (newPath != null) 
				paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										    connect.getStartLinkIndex (), 
										    connect.getStartPercentage (), 
										    newPath.getLinkIds ().length - 1,
										    1.0, endCost, null);
			    break;
			case DIRECTION_BACKWARD:
			    // For incoming traces, the continuation is prepended, so the combined path starts
			    // at the traced node and ends at the point.
			    newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).prepend (shiftLeft [i - 1].getReferencePath (), followingNodeCost);
			    if (newPath != null) 
				paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										    0, 
										    0.0, 
										    newPath.getLinkIds ().length - (connect.getReferencePath ().getLinkIds ().length - connect.getEndLinkIndex ()),
										    connect.getEndPercentage (), endCost, null);
			    break;
		    }
		}
	    }
	}
	else {
	    // The junction is not a goal, so results come only from the continuation, each prefixed by
	    // the connection.
	    LogicalSubPath[] subPaths = d.traceOutInternal (new PointOnNet (followingNode.getId ()), 
					weight, searchType, searchLinkLevel, constraint, goalNode, 
					lcc, ncc);
	    if ((subPaths == null) || (subPaths.length == 0)) {
		// An empty trace gives null, not an array holding only the connection.
		return null;
	    }

	    /* recalculate the costs and concatenate the paths */
	    paths = new LogicalSubPath [subPaths.length];
	    for (int i = 0; i < paths.length; i++) {
		// The costs are recomputed as connection, plus junction, plus continuation.
		endCost = connect.getCost () + followingNodeCost + subPaths [i].getCost ();
		switch (searchType) {
		    case DIRECTION_BOTH:
		    case DIRECTION_FORWARD:
			/* clone connect  */
			LogicalPath newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).append (subPaths [i].getReferencePath (), followingNodeCost);
			// Outgoing join: the result starts at the connection's start and runs fully through
			// the last link.
			if (newPath != null) 
			    paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										       connect.getStartLinkIndex (), 
										       connect.getStartPercentage (), 
										       newPath.getLinkIds ().length - 1,
										       1.0, endCost, null);
		      break;
		  case DIRECTION_BACKWARD:
		      newPath = ((LogicalPath) ((LogicalPathImpl) connect.getReferencePath ()).clone ()).prepend (subPaths [i].getReferencePath (), followingNodeCost);
		      // Incoming join: the end index keeps the connection's distance from the tail, and
		      // the end percentage is the connection's.
		      if (newPath != null) 
			  paths [i] = LODNetworkFactory.createLogicalSubPath (newPath, 
										      0, 
										      0.0, 
										      newPath.getLinkIds ().length - (connect.getReferencePath ().getLinkIds ().length - connect.getEndLinkIndex ()),
										      connect.getEndPercentage (), endCost, null);
		      break;
	      }
	  }	    
      }

      // Null only when the trace found nothing; otherwise one entry per continuation, with the
      // connection first when the junction met the goal.
      return paths;
    }

    /**
     * Finds the nodes connected to the start node.
     *
     * @param searchType DEPTH_FIRST_SEARCH or BREADTH_FIRST_SEARCH
     * @param startNodeId the start node
     * @param limit the maximum number of nodes
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the connected nodes
     */
    public OrderedLongSet findConnectedNodes (int searchType, long startNodeId, int limit, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// Any value other than DEPTH_FIRST_SEARCH, including unknown codes, falls through to
	// breadth-first. The cost calculators are not passed, so they have no effect on node-set
	// queries, and the searches run on link level 1 whatever the limit.
	switch (searchType) {
	    case DEPTH_FIRST_SEARCH:
		// A new search object is created on each call, sharing the inherited reader, network
		// updates and cache, so no search state carries over between calls.
		return new DepthFirstSearch (reader, networkUpdates, 
					     dynamicNetworkCache).findConnectedNodes (startNodeId, MIN_LINK_LEVEL, constraint, stopNode);
	    default:
		return new BreadthFirstSearch (reader, networkUpdates,
					       dynamicNetworkCache).findConnectedNodes (startNodeId, MIN_LINK_LEVEL, constraint, stopNode);
    	}
    }

    /**
     * Finds the nodes reachable from the start node.
     *
     * @param searchType DEPTH_FIRST_SEARCH or BREADTH_FIRST_SEARCH
     * @param startNodeId the start node
     * @param limit the maximum number of nodes
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the reachable nodes
     */
    public OrderedLongSet findReachableNodes (int searchType, long startNodeId, int limit, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// As with findConnectedNodes, only DEPTH_FIRST_SEARCH selects depth-first, and every other
	// value runs breadth-first.
	switch (searchType) {
	    case DEPTH_FIRST_SEARCH:
		return new DepthFirstSearch (reader, networkUpdates, 
					     dynamicNetworkCache).findReachableNodes (startNodeId, MIN_LINK_LEVEL, constraint, stopNode);
	    default:
		return new BreadthFirstSearch (reader, networkUpdates,
					       dynamicNetworkCache).findReachableNodes (startNodeId, MIN_LINK_LEVEL, constraint, stopNode);
    	}
    }

    /**
     * Finds the nodes that can reach the start node.
     *
     * @param searchType DEPTH_FIRST_SEARCH or BREADTH_FIRST_SEARCH
     * @param startNodeId the start node
     * @param limit the maximum number of nodes
     * @param constraint the network constraint or null
     * @param stopNode the goal node or null
     * @return the reaching nodes
     */
    public OrderedLongSet findReachingNodes (int searchType, long startNodeId, int limit, LODNetworkConstraint constraint, LODGoalNode stopNode)
	throws LODNetworkException
    {
	// The same dispatch rule applies: unknown codes run breadth-first, and a fresh search object
	// is used on each call.
	switch (searchType) {
	    case DEPTH_FIRST_SEARCH:
		return new DepthFirstSearch (reader, networkUpdates, 
					     dynamicNetworkCache).findReachingNodes (startNodeId, MIN_LINK_LEVEL, constraint, stopNode);
	    default:
		return new BreadthFirstSearch (reader, networkUpdates,
					       dynamicNetworkCache).findReachingNodes (startNodeId, MIN_LINK_LEVEL, constraint, stopNode);
    	}
    }

    /**
     * Checks whether the end node is reachable from the start node.
     *
     * @param startNodeId the start node
     * @param endNodeId the end node
     * @param maxNodes the maximum number of nodes
     * @param constraint the network constraint or null
     * @return true if the end node is reachable
     */
    public boolean isReachable (long startNodeId, long endNodeId, int maxNodes, LODNetworkConstraint constraint )
	throws LODNetworkException
    {
	// Always breadth-first on link level 1, whatever the class constants offer; maxNodes is not
	// used.
	return new BreadthFirstSearch (reader, networkUpdates,
				       dynamicNetworkCache).isReachable (startNodeId, endNodeId, MIN_LINK_LEVEL, constraint);
    }

    /**
     * Finds the connected components of the network.
     *
     * @param maxComponent the maximum number of components
     * @return the node sets of the components
     */
    public OrderedLongSet[] findConnectedComponents (int maxComponent)
	throws LODNetworkException
    {
	// Always breadth-first on link level 1; maxComponent is not used.
	return new BreadthFirstSearch (reader, networkUpdates,
				       dynamicNetworkCache).findConnectedComponents (MIN_LINK_LEVEL);
    }

    /* searchType 0: all links, 1: outgoing links, 2: incoming links */
    private int getLinkLevel (PointOnNet pt, int searchType)
	throws LODNetworkException
    {
	// A node's level depends on direction: 0 means all links, 1 outgoing and 2 incoming. Any other
	// code leaves the default of 1.
	int linkLevel = 1;
	if (pt.isNode ()) {
	    switch (searchType) {
		case DIRECTION_BOTH:
		    linkLevel = reader.readMaximumLinkLevel (pt.getNodeId ());
		    break;
	        case DIRECTION_FORWARD:
		    linkLevel = reader.readMaximumOutgoingLinkLevel (pt.getNodeId ());
		    break;
	        case DIRECTION_BACKWARD:
		    linkLevel = reader.readMaximumIncomingLinkLevel (pt.getNodeId ());
		    break;
	    }
	}
	else {
	    // A point on a link takes that link's level, whatever the direction. shortestPathDijkstra
	    // relies on this to size its start and end candidate lists.
	    linkLevel = reader.readLogicalLink (pt.getLinkId (), false).getLevel ();
	}
	return linkLevel;
    }
}
