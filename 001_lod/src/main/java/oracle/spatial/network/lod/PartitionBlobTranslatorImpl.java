/*
 * Default partition blob format, written with an ObjectOutputStream: a user-data flag, the node
 * count, each node (id, cost, active, partition id of the node), the link count, each link (id,
 * start and end node ids, cost, level, bidirected, active). With the flag set, each node and link
 * is followed by its user data map (may be null). Nodes come first, so links can be joined to
 * them while reading.
 */
package oracle.spatial.network.lod;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class PartitionBlobTranslatorImpl implements PartitionBlobTranslator
{
    /**
     * The class has no other fields, so this one instance can serve every caller of
     * getPartitionBlobTranslator.
     */
    private static final PartitionBlobTranslatorImpl translator = new PartitionBlobTranslatorImpl();

    public static PartitionBlobTranslator getPartitionBlobTranslator()
    { return translator; }

    public boolean partitionToBlob(LogicalPartition partition, OutputStream out, boolean withUserData)
        throws LODNetworkException
    {
        // User data is written only when the caller asks for it and the partition has it loaded.
        // The flag written next tells the reader whether a map follows each node and link.
        boolean hasUserData = withUserData && partition.isUserDataLoaded();
        try
        {
            // The ObjectOutputStream writes its stream header into out at once. It is flushed at
            // the end but never closed, so out stays open for the caller.
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeBoolean(hasUserData);
            LogicalNetNode[] nodes = partition.getNodes();
            os.writeInt(nodes.length);
            for (LogicalNetNode n : nodes)
            {
                os.writeLong(n.getId());
                os.writeDouble(n.getCost());
                os.writeBoolean(n.isActive());
                // The owning partition id comes from the partition rather than the node, so a node
                // kept here but owned elsewhere records its home partition.
                os.writeInt(partition.getNodePartitionId(n.getId()));
                if (hasUserData)
                    os.writeObject(copy(n.getUserData()));
            }
            LogicalNetLink[] links = partition.getLinks();
            os.writeInt(links.length);
            for (LogicalNetLink l : links)
            {
                os.writeLong(l.getId());
                os.writeLong(l.getStartNodeId());
                os.writeLong(l.getEndNodeId());
                os.writeDouble(l.getCost());
                os.writeInt(l.getLevel());
                os.writeBoolean(l.isBidirected());
                os.writeBoolean(l.isActive());
                if (hasUserData)
                    os.writeObject(copy(l.getUserData()));
            }
            os.flush();
        }
        catch (IOException e)
        {
            // Any write failure surfaces as LODNetworkException, and out may already hold part of
            // a blob.
            throw new LODNetworkException(e);
        }
        // True only when both withUserData and the partition's loaded flag were set.
        return hasUserData;
    }

    // The map a node or link holds need not be serializable itself.
    private static HashMap<String, Object> copy(Map<String, Object> userData)
    { return userData == null ? null : new HashMap<String, Object>(userData); }

    @SuppressWarnings("unchecked")
    public LogicalPartition blobToPartition(String networkName, int partitionId, InputStream in,
                                            boolean withUserData) throws LODNetworkException
    {
        // The factory decides which partition class is built and filled.
        LogicalPartition partition = LODNetworkFactory.createLogicalPartition(networkName, partitionId);
        try
        {
            ObjectInputStream is = new ObjectInputStream(in);
            boolean hasUserData = is.readBoolean();
            // Stays null when the blob has no user data. Otherwise it is overwritten before each
            // element is built, so one element's map never carries over to the next.
            Map<String, Object> userData = null;
            // The count is read once to start the loop, and a count of 0 reads no nodes. The link
            // loop below works the same way.
            for (int i = is.readInt(); i > 0; i--)
            {
                long id = is.readLong();
                double cost = is.readDouble();
                boolean active = is.readBoolean();
                int nodePartitionId = is.readInt();
                // Maps are read even when withUserData is false, because the stream must be
                // consumed to reach the next field. They are then dropped when the node is built.
                if (hasUserData)
                    userData = (Map<String, Object>) is.readObject();
                partition.addNode(LODNetworkFactory.createLogicalNetNode(id, cost, active,
                        withUserData ? userData : null), nodePartitionId);
            }
            for (int i = is.readInt(); i > 0; i--)
            {
                long id = is.readLong();
                // The endpoints are looked up among nodes already added, which is why the format
                // stores all nodes before any link.
                LogicalNetNode start = partition.getNode(is.readLong());
                LogicalNetNode end = partition.getNode(is.readLong());
                double cost = is.readDouble();
                int level = is.readInt();
                boolean bidirected = is.readBoolean();
                boolean active = is.readBoolean();
                if (hasUserData)
                    userData = (Map<String, Object>) is.readObject();
                partition.addLink(LODNetworkFactory.createLogicalNetLink(id, level, start, end, cost,
                        bidirected, active, withUserData ? userData : null));
            }
            // A blob without user data, read with withUserData true, leaves the flag unset and
            // every element with a null map.
            if (hasUserData && withUserData)
                partition.setIsUserDataLoaded(true);
        }
        catch (IOException | ClassNotFoundException e)
        {
            // ClassNotFoundException comes from readObject when a user data map holds a class the
            // reader cannot load.
            throw new LODNetworkException(e);
        }
        return partition;
    }
}
