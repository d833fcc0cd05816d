/*
 * A static factory that turns raw ids, costs, flags, geometries and user data into network,
 * partition, node, link and path objects. Each method forwards its arguments to one implementation
 * constructor and returns the result as the public interface type, so callers depend only on the
 * interfaces. Most element kinds come in two overloads: one takes a LODUserDataIO and the other a
 * Map of user data. Link creators are also overloaded with and without a level. The spatial
 * creators mirror the logical ones and add a JGeometry. The plain creators take node ids, while
 * the Net creators take LogicalNetNode or SpatialNetNode objects.
 */
package oracle.spatial.network.lod;

import java.util.Map;

import oracle.spatial.geometry.JGeometry;

public class LODNetworkFactory {
    /**
     * The private constructor prevents instances, because every member of the class is static.
     */
    private LODNetworkFactory() {
        // disallow instantiation.
    }

    /**
     * Only the network name is set. The other overload also fixes the level and partition id the
     * network belongs to.
     */
    public static LogicalBasicNetwork createLogicalBasicNetwork(
        String networkName) {
        return new LogicalBasicNetworkImpl(networkName);
    }

    public static LogicalBasicNetwork createLogicalBasicNetwork(
        String networkName, int level, int partitionId) {
        return new LogicalBasicNetworkImpl(networkName, level, partitionId);
    }

    /**
     * The short form takes only a name and an id. The long form adds the level plus the row,
     * column and number of the partition, which are passed through in that order.
     */
    public static LogicalPartition createLogicalPartition(String networkName,
        int partitionId) {
        return new LogicalPartitionImpl(networkName, partitionId);
    }

    public static LogicalPartition createLogicalPartition(String networkName,
        int partitionId, int level, int partitionRow, int partitionColumn,
        int partitionNumber) {
        return new LogicalPartitionImpl(networkName, partitionId, level,
            partitionRow, partitionColumn, partitionNumber);
    }

    /**
     * These plain node objects carry an id, a cost and an active flag. User data arrives either
     * through the LODUserDataIO or as a ready map.
     */
    public static LogicalNode createLogicalNode(long nodeId, double cost,
        boolean isActive, LODUserDataIO user) {
        return new LogicalNodeImpl(nodeId, cost, isActive, user);
    }

    public static LogicalNode createLogicalNode(long nodeId, double cost,
        boolean isActive, Map<String, Object> userData) {
        return new LogicalNodeImpl(nodeId, cost, isActive, userData);
    }

    /**
     * Same arguments as createLogicalNode, but the result is a LogicalNetNode, the node type that
     * the createLogicalNetLink methods take as start and end nodes.
     */
    public static LogicalNetNode createLogicalNetNode(long nodeId, double cost,
        boolean isActive, LODUserDataIO user) {
        return new LogicalNetNodeImpl(nodeId, cost, isActive, user);
    }

    public static LogicalNetNode createLogicalNetNode(long nodeId, double cost,
        boolean isActive, Map<String, Object> userData) {
        return new LogicalNetNodeImpl(nodeId, cost, isActive, userData);
    }

    /**
     * This link refers to its end nodes only by id. No node object is needed, so a link can be
     * built before its nodes are loaded.
     */
    public static LogicalLink createLogicalLink(long linkId, long startNodeId,
        long endNodeId, double cost, boolean isBidirected, boolean isEnabled,
        LODUserDataIO user) {
        return new LogicalLinkImpl(linkId, startNodeId, endNodeId, cost,
            isBidirected, isEnabled, user);
    }

    public static LogicalLink createLogicalLink(long linkId, long startNodeId,
        long endNodeId, double cost, boolean isBidirected, boolean isEnabled,
        Map<String, Object> userData) {
        return new LogicalLinkImpl(linkId, startNodeId, endNodeId, cost,
            isBidirected, isEnabled, userData);
    }

    /**
     * The level argument sits right after linkId. It is easy to swap with startNodeId, since both
     * are numeric and the compiler accepts an int where a long is expected.
     */
    public static LogicalLink createLogicalLink(long linkId, int level,
        long startNodeId, long endNodeId, double cost, boolean isBidirected,
        boolean isEnabled, LODUserDataIO user) {
        return new LogicalLinkImpl(linkId, level, startNodeId, endNodeId, cost,
            isBidirected, isEnabled, user);
    }

    public static LogicalLink createLogicalLink(long linkId, int level,
        long startNodeId, long endNodeId, double cost, boolean isBidirected,
        boolean isEnabled, Map<String, Object> userData) {
        return new LogicalLinkImpl(linkId, level, startNodeId, endNodeId, cost,
            isBidirected, isEnabled, userData);
    }

    /**
     * Net links hold the start and end node objects themselves rather than their ids, so the nodes
     * must be created first with createLogicalNetNode.
     */
    public static LogicalNetLink createLogicalNetLink(long linkId,
        LogicalNetNode startNode, LogicalNetNode endNode, double cost,
        boolean isBidirected, boolean isEnabled, LODUserDataIO user) {
        return new LogicalNetLinkImpl(linkId, startNode, endNode, cost,
            isBidirected, isEnabled, user);
    }

    public static LogicalNetLink createLogicalNetLink(long linkId,
        LogicalNetNode startNode, LogicalNetNode endNode, double cost,
        boolean isBidirected, boolean isEnabled, Map<String, Object> userData) {
        return new LogicalNetLinkImpl(linkId, startNode, endNode, cost,
            isBidirected, isEnabled, userData);
    }

    public static LogicalNetLink createLogicalNetLink(long linkId, int level,
        LogicalNetNode startNode, LogicalNetNode endNode, double cost,
        boolean isBidirected, boolean isEnabled, LODUserDataIO user) {
        return new LogicalNetLinkImpl(linkId, level, startNode, endNode, cost,
            isBidirected, isEnabled, user);
    }

    public static LogicalNetLink createLogicalNetLink(long linkId, int level,
        LogicalNetNode startNode, LogicalNetNode endNode, double cost,
        boolean isBidirected, boolean isEnabled, Map<String, Object> userData) {
        return new LogicalNetLinkImpl(linkId, level, startNode, endNode, cost,
            isBidirected, isEnabled, userData);
    }

    public static LogicalPath createLogicalPath(long[] linkIds, long[] nodeIds,
        double cost, Map<String, Object> userData) {
        return new LogicalPathImpl(linkIds, nodeIds, cost, userData);
    }

    /**
     * A heavy path is built from full link and node objects rather than id arrays, and it takes no
     * cost argument.
     */
    public static LogicalHeavyPath createLogicalHeavyPath(LogicalLink[] links,
        LogicalNode[] nodes, Map<String, Object> userData) {
        return new LogicalHeavyPathImpl(links, nodes, userData);
    }

    /**
     * The arguments reach the constructor in the order given: start index, start offset, end
     * index, end offset.
     */
    public static LogicalSubPath createLogicalSubPath(LogicalPath path,
        int startLinkIndex, double startPercentage, int endLinkIndex,
        double endPercentage, double cost, Map<String, Object> userData) {
        return new LogicalSubPathImpl(path, startLinkIndex, startPercentage,
            endLinkIndex, endPercentage, cost, userData);
    }

    /**
     * Spatial networks are built the same way as the logical ones and take the same optional level
     * and partition id.
     */
    public static SpatialBasicNetwork createSpatialBasicNetwork(
        String networkName) {
        return new SpatialBasicNetworkImpl(networkName);
    }

    public static SpatialBasicNetwork createSpatialBasicNetwork(
        String networkName, int level, int partitionId) {
        return new SpatialBasicNetworkImpl(networkName, level, partitionId);
    }

    /**
     * Mirrors createLogicalPartition, with identical parameter order in both forms.
     */
    public static SpatialPartition createSpatialPartition(String networkName,
        int partitionId) {
        return new SpatialPartitionImpl(networkName, partitionId);
    }

    public static SpatialPartition createSpatialPartition(String networkName,
        int partitionId, int level, int partitionRow, int partitionColumn,
        int partitionNumber) {
        return new SpatialPartitionImpl(networkName, partitionId, level,
            partitionRow, partitionColumn, partitionNumber);
    }

    /**
     * Adds a JGeometry to the logical node arguments, placed just before the user data source.
     */
    public static SpatialNode createSpatialNode(long nodeId, double cost,
        boolean isActive, JGeometry geometry, LODUserDataIO user) {
        return new SpatialNodeImpl(nodeId, cost, isActive, geometry, user);
    }

    public static SpatialNode createSpatialNode(long nodeId, double cost,
        boolean isActive, JGeometry geometry, Map<String, Object> userData) {
        return new SpatialNodeImpl(nodeId, cost, isActive, geometry, userData);
    }

    /**
     * Only a Map overload exists for spatial net nodes. There is no LODUserDataIO form.
     */
    public static SpatialNetNode createSpatialNetNode(long nodeId, double cost,
        boolean isActive, JGeometry geometry, Map<String, Object> userData) {
        return new SpatialNetNodeImpl(nodeId, cost, isActive, geometry,
            userData);
    }

    /**
     * There are four overloads: with or without level, and with a LODUserDataIO or a map. The
     * geometry always comes right before the user data argument.
     */
    public static SpatialLink createSpatialLink(long linkId, long startNodeId,
        long endNodeId, double cost, boolean isBidirected, boolean isEnabled,
        JGeometry geometry, LODUserDataIO user) {
        return new SpatialLinkImpl(linkId, startNodeId, endNodeId, cost,
            isBidirected, isEnabled, geometry, user);
    }

    public static SpatialLink createSpatialLink(long linkId, int level,
        long startNodeId, long endNodeId, double cost, boolean isBidirected,
        boolean isEnabled, JGeometry geometry, LODUserDataIO user) {
        return new SpatialLinkImpl(linkId, level, startNodeId, endNodeId, cost,
            isBidirected, isEnabled, geometry, user);
    }

    public static SpatialLink createSpatialLink(long linkId, long startNodeId,
        long endNodeId, double cost, boolean isBidirected, boolean isEnabled,
        JGeometry geometry, Map<String, Object> userData) {
        return new SpatialLinkImpl(linkId, startNodeId, endNodeId, cost,
            isBidirected, isEnabled, geometry, userData);
    }

    public static SpatialLink createSpatialLink(long linkId, int level,
        long startNodeId, long endNodeId, double cost, boolean isBidirected,
        boolean isEnabled, JGeometry geometry, Map<String, Object> userData) {
        return new SpatialLinkImpl(linkId, level, startNodeId, endNodeId, cost,
            isBidirected, isEnabled, geometry, userData);
    }

    /**
     * Like the logical net links, these take SpatialNetNode objects for both ends, which need
     * createSpatialNetNode first.
     */
    public static SpatialNetLink createSpatialNetLink(long linkId,
        SpatialNetNode startNode, SpatialNetNode endNode, double cost,
        boolean isBidirected, boolean isEnabled, JGeometry geometry,
        LODUserDataIO user) {
        return new SpatialNetLinkImpl(linkId, startNode, endNode, cost,
            isBidirected, isEnabled, geometry, user);
    }

    public static SpatialNetLink createSpatialNetLink(long linkId, int level,
        SpatialNetNode startNode, SpatialNetNode endNode, double cost,
        boolean isBidirected, boolean isEnabled, JGeometry geometry,
        LODUserDataIO user) {
        return new SpatialNetLinkImpl(linkId, level, startNode, endNode, cost,
            isBidirected, isEnabled, geometry, user);
    }

    public static SpatialNetLink createSpatialNetLink(long linkId,
        SpatialNetNode startNode, SpatialNetNode endNode, double cost,
        boolean isBidirected, boolean isEnabled, JGeometry geometry,
        Map<String, Object> userData) {
        return new SpatialNetLinkImpl(linkId, startNode, endNode, cost,
            isBidirected, isEnabled, geometry, userData);
    }

    public static SpatialNetLink createSpatialNetLink(long linkId, int level,
        SpatialNetNode startNode, SpatialNetNode endNode, double cost,
        boolean isBidirected, boolean isEnabled, JGeometry geometry,
        Map<String, Object> userData) {
        return new SpatialNetLinkImpl(linkId, level, startNode, endNode, cost,
            isBidirected, isEnabled, geometry, userData);
    }

    /**
     * The path's JGeometry is stored beside the node and link id arrays and the cost.
     */
    public static SpatialPath createSpatialPath(long[] linkIds, long[] nodeIds,
        double cost, JGeometry geometry, Map<String, Object> userData) {
        return new SpatialPathImpl(linkIds, nodeIds, cost, geometry, userData);
    }

    /**
     * This factory takes both indexes first, then both offsets, but passes them to the constructor
     * interleaved. So (path, 0, 3, 0.5, 0.0, ...) yields start index 0 with offset 0.5 and end
     * index 3 with offset 0.0. That differs from the argument order of createLogicalSubPath.
     */
    public static SpatialSubPath createSpatialSubPath(SpatialPath path,
        int startLinkIndex, int endLinkIndex, double startPercentage,
        double endPercentage, double cost, JGeometry geometry,
        Map<String, Object> userData) {
        return new SpatialSubPathImpl(path, startLinkIndex, startPercentage,
            endLinkIndex, endPercentage, cost, geometry, userData);
    }

    /**
     * As in createLogicalHeavyPath, links come before nodes, and a geometry covering the whole
     * path is added.
     */
    public static SpatialHeavyPath createSpatialHeavyPath(SpatialLink[] links,
        SpatialNode[] nodes, JGeometry geometry, Map<String, Object> userData) {
        return new SpatialHeavyPathImpl(links, nodes, geometry, userData);
    }

}
