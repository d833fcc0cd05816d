/*
 * Cost-ordered (Dijkstra) searches on one link level of a LOD network: the shortest path between
 * two points, the nearest neighbours of a point, the nodes within a cost of it and the trace of
 * the paths within a cost. The cost of a path is the sum of its link costs plus the costs of its
 * intermediate nodes. A point inside a link becomes a temporary split of that link, laid over
 * private copies of the partitions it touches, so nothing of it reaches the network updates or the
 * cache shared with the caller; the paths found are mapped back onto the original links as sub
 * paths. searchType 2 follows incoming links and returns paths that lead into the point.
 */
package oracle.spatial.network.lod;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;

class Dijkstra extends NetworkExplorer
{
    private static final int SHORTEST = 0, NEAREST = 1, WITHIN = 2, TRACE = 3;

    Dijkstra(NetworkIO reader, Map<Integer, NetworkUpdate> networkUpdates,
             LeveledNetworkCache dynamicNetworkCache)
    {
        super(reader, networkUpdates, dynamicNetworkCache);
    }

    // Shortest path from start to end along outgoing links, or null if end cannot be reached
    LogicalSubPath shortestPath(PointOnNet start, PointOnNet end, int linkLevel,
            LODNetworkConstraint constraint, LinkCostCalculator lcc, NodeCostCalculator ncc)
            throws LODNetworkException
    {
        LogicalSubPath[] paths = search(SHORTEST, start, end, 1, Double.POSITIVE_INFINITY,
                DIRECTION_FORWARD, linkLevel, constraint, null, lcc, ncc);
        return paths.length == 0 ? null : paths[0];
    }

    // Paths to (or, for searchType 2, from) the limit nearest goal nodes, in ascending cost
    LogicalSubPath[] nearestNeighborsInternal(PointOnNet start, int limit, int searchType,
            int linkLevel, LODNetworkConstraint constraint, LODGoalNode goal,
            LinkCostCalculator lcc, NodeCostCalculator ncc) throws LODNetworkException
    {
        return search(NEAREST, start, null, limit, Double.POSITIVE_INFINITY, searchType,
                linkLevel, constraint, goal, lcc, ncc);
    }

    // Paths to every goal node whose cost is at most maxCost, in ascending cost
    LogicalSubPath[] withinCostInternal(PointOnNet start, double maxCost, int searchType,
            int linkLevel, LODNetworkConstraint constraint, LODGoalNode goal,
            LinkCostCalculator lcc, NodeCostCalculator ncc) throws LODNetworkException
    {
        return search(WITHIN, start, null, Integer.MAX_VALUE, maxCost, searchType, linkLevel,
                constraint, goal, lcc, ncc);
    }

    // The maximal paths within maxCost: paths to the goal nodes within the cost that no other
    // such path passes through
    LogicalSubPath[] traceOutInternal(PointOnNet start, double maxCost, int searchType,
            int linkLevel, LODNetworkConstraint constraint, LODGoalNode goal,
            LinkCostCalculator lcc, NodeCostCalculator ncc) throws LODNetworkException
    {
        return search(TRACE, start, null, Integer.MAX_VALUE, maxCost, searchType, linkLevel,
                constraint, goal, lcc, ncc);
    }

    private LogicalSubPath[] search(int mode, PointOnNet start, PointOnNet end, int limit,
            double maxCost, int searchType, int linkLevel, LODNetworkConstraint c,
            LODGoalNode goal, LinkCostCalculator lcc, NodeCostCalculator ncc)
            throws LODNetworkException
    {
        if (limit <= 0)
        {
            return new LogicalSubPath[0];
        }
        PointOnLink startPl = start.isNode() ? null
                : getPointOnLink(start.getLinkId(), start.getPercentage(), linkLevel);
        PointOnLink endPl = end == null || end.isNode() ? null
                : getPointOnLink(end.getLinkId(), end.getPercentage(), linkLevel);
        NetworkUpdate tmp = getDynamicNetworkInfo(startPl, endPl);
        LogicalSubPath[] paths = run(mode, start, end, startPl, endPl, tmp, limit, maxCost,
                searchType, linkLevel, c, goal, lcc, ncc);
        // Two splits of one link do not join the two points, so the piece between them is
        // weighed here.
        if (startPl != null && endPl != null
                && startPl.originalLink.getId() == endPl.originalLink.getId())
        {
            LogicalSubPath direct = directPath(startPl, endPl, c, lcc);
            if (direct != null && (paths.length == 0 || direct.getCost() <= paths[0].getCost()))
            {
                paths = new LogicalSubPath[] { direct };
            }
        }
        return paths;
    }

    private LogicalSubPath[] run(int mode, PointOnNet start, PointOnNet end, PointOnLink startPl,
            PointOnLink endPl, NetworkUpdate tmp, int limit, double maxCost, int searchType,
            int linkLevel, LODNetworkConstraint c, LODGoalNode goal, LinkCostCalculator lcc,
            NodeCostCalculator ncc) throws LODNetworkException
    {
        boolean userData = (c != null && c.requiresUserData())
                || (goal != null && goal.requiresUserData())
                || lcc.requiresUserData() || ncc.requiresUserData();
        long source = startPl != null ? startPl.tmpNode.getId() : start.getNodeId();
        long target = endPl != null ? endPl.tmpNode.getId() : end != null ? end.getNodeId() : 0;
        Map<Integer, LogicalPartition> partitions = new HashMap<Integer, LogicalPartition>();
        HashMap<Long, NodeInfo> labels = new HashMap<Long, NodeInfo>();
        HashMap<Long, LogicalNetLink> via = new HashMap<Long, LogicalNetLink>();
        HashSet<Long> settled = new HashSet<Long>();
        ArrayList<Long> found = new ArrayList<Long>();
        // Cheapest first, equal costs by node id
        PriorityQueue<Map.Entry<Double, Long>> queue = new PriorityQueue<Map.Entry<Double, Long>>(11,
                Map.Entry.<Double, Long>comparingByKey().thenComparing(Map.Entry.comparingByValue()));
        LODAnalysisInfoImpl info = new LODAnalysisInfoImpl();

        LogicalNetNode sourceNode = getNode(source, linkLevel, userData, tmp, partitions);
        if (mode == SHORTEST)
        {
            getNode(target, linkLevel, userData, tmp, partitions);
        }
        if (c != null)
        {
            info.setStartNode(sourceNode.toStandAloneNode());
        }
        if (sourceNode.isActive())
        {
            labels.put(source, new NodeInfo(0, 0, Long.MIN_VALUE));
            queue.add(new AbstractMap.SimpleEntry<Double, Long>(0.0, source));
        }
        while (!queue.isEmpty() && found.size() < limit)
        {
            long u = queue.poll().getValue();
            NodeInfo uInfo = labels.get(u);
            if (!settled.add(u))
            {
                continue;
            }
            LogicalNetNode uNode = getNode(u, linkLevel, userData, tmp, partitions);
            if (mode == SHORTEST ? u == target
                    : u != source && (goal == null || goal.isGoal(uNode)))
            {
                found.add(u);
            }
            if (c != null)
            {
                info.setCurrentNode(uNode.toStandAloneNode());
                info.setCurrentLink(u == source ? null : via.get(u).toStandAloneLink());
                info.setCurrentCost(uInfo.cost);
                info.setCurrentDepth(uInfo.depth);
            }
            double uCost = uInfo.cost + (u == source ? 0 : ncc.getNodeCost(uNode));
            LogicalNetLink[] links = searchType == DIRECTION_FORWARD ? uNode.getOutLinks(true)
                    : searchType == DIRECTION_BACKWARD ? uNode.getInLinks(true)
                    : uNode.getIncidentLinks(true);
            for (LogicalNetLink link : links)
            {
                LogicalNetNode v = link.getStartNodeId() == u ? link.getEndNode() : link.getStartNode();
                if (!link.isActive() || !v.isActive() || settled.contains(v.getId()))
                {
                    continue;
                }
                if (c != null)
                {
                    info.setNextLink(link.toStandAloneLink());
                    info.setNextNode(v.toStandAloneNode());
                    if (!c.isSatisfied(info))
                    {
                        continue;
                    }
                }
                // An incoming link is travelled from its far node into u.
                double cost = uCost + lcc.getLinkCost(link,
                        searchType == DIRECTION_BACKWARD ? v.getId() : u);
                NodeInfo vInfo = labels.get(v.getId());
                if (cost > maxCost || (vInfo != null && vInfo.cost <= cost))
                {
                    continue;
                }
                labels.put(v.getId(), new NodeInfo(cost, uInfo.depth + 1, link.getId()));
                via.put(v.getId(), link);
                queue.add(new AbstractMap.SimpleEntry<Double, Long>(cost, v.getId()));
            }
        }

        if (mode == TRACE)
        {
            // Drop the nodes that lie on the way to another result.
            HashSet<Long> passed = new HashSet<Long>();
            for (long v : found)
            {
                for (long p = previous(v, via); p != source && passed.add(p); p = previous(p, via));
            }
            found.removeAll(passed);
        }
        LogicalSubPath[] paths = new LogicalSubPath[found.size()];
        for (int i = 0; i < paths.length; i++)
        {
            paths[i] = toSubPath(found.get(i), labels, via, searchType == DIRECTION_BACKWARD,
                    startPl, endPl, lcc);
        }
        return paths;
    }

    // The node object from the node's own partition, which holds all its links
    private LogicalNetNode getNode(long nodeId, int linkLevel, boolean userData, NetworkUpdate tmp,
            Map<Integer, LogicalPartition> partitions) throws LODNetworkException
    {
        int partitionId = tmp == null ? -1 : tmp.getNodePartitionId(nodeId);
        if (partitionId == -1)
        {
            partitionId = getPartitionId(nodeId, linkLevel);
        }
        LogicalPartition partition = partitions.get(partitionId);
        if (partition == null)
        {
            partition = getPartition(partitionId, linkLevel, userData);
            if (tmp != null && tmp.getPartitionUpdate(partitionId) != null)
            {
                try
                {
                    partition = (LogicalPartition) partition.clone();
                }
                catch (CloneNotSupportedException ex)
                {
                    throw new LODNetworkException(ex);
                }
                partition.update(tmp.getPartitionUpdate(partitionId));
            }
            partitions.put(partitionId, partition);
        }
        LogicalNetNode node = partition.getNode(nodeId);
        if (node == null)
        {
            throw new NodeNotFoundException("Node " + nodeId + " cannot be found.");
        }
        return node;
    }

    private static long previous(long nodeId, Map<Long, LogicalNetLink> via)
    {
        LogicalNetLink link = via.get(nodeId);
        return link.getStartNodeId() == nodeId ? link.getEndNodeId() : link.getStartNodeId();
    }

    // The path of the search tree from the source to nodeId, turned round for backward searches
    private LogicalSubPath toSubPath(long nodeId, Map<Long, NodeInfo> labels,
            Map<Long, LogicalNetLink> via, boolean backward, PointOnLink startPl,
            PointOnLink endPl, LinkCostCalculator lcc)
    {
        NodeInfo last = labels.get(nodeId);
        int n = last.depth;
        long[] links = new long[n];
        long[] nodes = new long[n + 1];
        long v = nodeId;
        for (int i = n; i > 0; i--)
        {
            int at = backward ? n - i : i;
            nodes[at] = v;
            links[backward ? at : i - 1] = via.get(v).getId();
            v = previous(v, via);
        }
        nodes[backward ? n : 0] = v;
        LogicalPath path = LODNetworkFactory.createLogicalPath(links, nodes, last.cost, null);
        if (startPl == null && endPl == null)
        {
            return pathToSubPath(path);
        }
        return backward ? tmpPathToSubPath(path, null, startPl, lcc)
                : tmpPathToSubPath(path, startPl, endPl, lcc);
    }

    // The piece of the shared host link between two points on it, or null where the link may not
    // be travelled that way
    private LogicalSubPath directPath(PointOnLink s, PointOnLink e, LODNetworkConstraint c,
            LinkCostCalculator lcc)
    {
        LogicalLink link = s.originalLink;
        boolean forward = s.location <= e.location;
        if (!link.isActive() || (!forward && !link.isBidirected()))
        {
            return null;
        }
        if (c != null)
        {
            LODAnalysisInfoImpl info = new LODAnalysisInfoImpl();
            info.setStartNode(s.tmpNode);
            info.setCurrentNode(s.tmpNode);
            info.setNextLink(link);
            info.setNextNode(e.tmpNode);
            if (!c.isSatisfied(info))
            {
                return null;
            }
        }
        long from = forward ? link.getStartNodeId() : link.getEndNodeId();
        long to = forward ? link.getEndNodeId() : link.getStartNodeId();
        double cost = lcc.getLinkCost(link, from);
        LogicalPath path = LODNetworkFactory.createLogicalPath(new long[] { link.getId() },
                new long[] { from, to }, cost, null);
        return LODNetworkFactory.createLogicalSubPath(path, 0, forward ? s.location : 1 - s.location,
                0, forward ? e.location : 1 - e.location,
                cost * Math.abs(e.location - s.location), null);
    }
}
