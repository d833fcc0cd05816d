/*
 * Implements NetworkIO as a thin layer over a LODNetworkAdaptor: nearly every method forwards to
 * the adaptor along with the network metadata held here and, when user data is asked for, the
 * LODUserDataIO held here. The constructor resolves the metadata, the partition blob translator
 * and the user data reader once, and every later call shares that state. Partition reads either
 * query the node and link tables through the adaptor or decode stored partition blobs through the
 * translator. Blob generation runs the other way: read a partition from the tables, encode it into
 * a blob output stream, then record the partition's counts. Temporary node and link ids come from
 * per-instance counters.
 */
package oracle.spatial.network.lod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.util.Logger;

/**
 * Provides a default implementation for NetworkIO, ie network data access in the LOD schema.
 */
class NetworkIOImpl implements NetworkIO {

    /**
     * One logger shared by all instances. It traces which source a partition read uses and records
     * the exceptions that the blob read and write helpers catch instead of rethrowing.
     */
    private static final Logger logger = Logger.getLogger(NetworkIOImpl.class.getName());

    /**
     * Key for looking up the translator, the user data reader and the read-from-blob configuration
     * in LODNetworkManager. Only the constructor sets it, so those lookups always use the same
     * name for the life of the instance.
     */
    private String globalNetworkName = null;
    /**
     * Passed as the first argument to almost every adaptor call. setNetworkMetadata replaces it
     * without calling udio.init again, so after a swap the adaptor and the user data reader can
     * briefly hold different metadata.
     */
    private NetworkMetadata metadata = null;
    /**
     * All database access goes through this object. setNetworkAdaptor replaces it and also rebinds
     * udio to the new adaptor's connection, which keeps both on the same connection.
     */
    private LODNetworkAdaptor adaptor = null;
    /**
     * Converts in both directions. readPartitionFromBlob and readPartitionsFromBlob call
     * blobToPartition, and writePartitionBlobEntry calls partitionToBlob.
     */
    private PartitionBlobTranslator translator = null;
    /**
     * Passed to adaptor reads only when withUserData is true, with null in its place otherwise.
     * The readNetworkUpdate overloads pass it every time, with no flag to turn it off.
     */
    private LODUserDataIO udio = null;

    /**
     * Backs getNextTmpNodeId. Because the method post-increments, the first call returns this
     * start value and each later call returns one more. Example: the first call returns
     * -9223372036854775807 and the second returns -9223372036854775806.
     */
    private long tmpNodeId = -9223372036854775807L;  // Long.MIN_VALUE + 1
    /**
     * Same scheme as the node counter, but kept separately. A temporary node id and a temporary
     * link id can therefore have the same numeric value.
     */
    private long tmpLinkId = -9223372036854775807L;  // Long.MIN_VALUE + 1

    /**
     * Instantiates an <code>NetworkIOImpl</code> instance with the specified <code>LODNetworkAdaptor</code> instance.
     * @param adaptor the <code>LODNetworkAdaptor</code> instance.
     * @param metadataName the network metadata name.
     * @param globalNetworkName the global network name.
     * @param metadata network metadata.
     */
    protected NetworkIOImpl(LODNetworkAdaptor adaptor, String metadataName, String globalNetworkName, NetworkMetadata metadata)
    throws LODNetworkException {
        // The adaptor must be assigned first, because the metadata fallback below calls
        // readMetadata on it and the udio.init call at the end asks it for a connection.
        this.adaptor = adaptor;
        this.globalNetworkName = globalNetworkName;
        // Metadata supplied by the caller takes priority. Only when it is null is metadata read by
        // metadataName through the adaptor, so metadataName is ignored whenever metadata is
        // non-null.
        if (metadata != null)
            this.metadata = metadata;
        else
            this.metadata = adaptor.readMetadata(metadataName);
        // The translator and the user data reader are chosen by the global network name, not by
        // the metadata name. Two instances built with the same global name get whatever
        // LODNetworkManager returns for that name.
        this.translator = LODNetworkManager.getPartitionBlobTranslator(globalNetworkName);
        this.udio = LODNetworkManager.getUserDataIO(globalNetworkName);
        // This call must come after metadata is resolved, because it passes this.metadata. Unlike
        // setNetworkAdaptor, there is no null check here, so a null reader from the manager makes
        // the constructor throw NullPointerException.
        this.udio.init(adaptor.getConnection(), this.metadata);
    }

    /**
     * Gets the <code>LODNetworkAdaptor</code> instance.
     * @return the <code>LODNetworkAdaptor</code> instance.
     */
    protected LODNetworkAdaptor getNetworkAdaptor() {
        // Returns the current adaptor. If setNetworkAdaptor has been called, this is no longer the
        // one given to the constructor.
        return adaptor;
    }


    /**
     * Sets the <code>LODNetworkAdaptor</code> instance.
     * @param adaptor the <code>LODNetworkAdaptor</code> instance.
     */
    public void setNetworkAdaptor(LODNetworkAdaptor adaptor) {
        // After the swap, the user data reader is rebound to the new adaptor's connection with the
        // current metadata, so later user data reads do not keep using the old connection. The
        // null check skips the rebind when no reader is held.
        this.adaptor = adaptor;
        if (this.udio != null)
            this.udio.init(adaptor.getConnection(), this.metadata);
    }

    /**
     * Gets the global network name.
     * @return the global network name.
     */
    public String getGlobalNetworkName() {
        return this.globalNetworkName;
    }

    /**
     * Gets the metadata for the network.
     * @return the metadata for the network.
     */
    public NetworkMetadata getNetworkMetadata() {
        return this.metadata;
    }

    /**
     * Sets the specified metadata for the network.
     * @param metadata the metadata for the network.
     */
    public void setNetworkMetadata(NetworkMetadata metadata) {
        // Only the field changes. Adaptor calls pick up the new metadata at once, but udio keeps
        // what its last init gave it until setNetworkAdaptor or readUserData calls init again.
        this.metadata = metadata;
    }

    /**
     * Gets the user data IO instance for this network.
     * @return the user data IO instance.
     */
    public LODUserDataIO getUserDataIO() {
        // This is the same instance that the read methods pass to the adaptor, so changes a caller
        // makes to it affect later reads made through this object.
        return udio;
    }

    /**
     * Commits the pending updates.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void commit() 
    throws LODNetworkException {
        // The commit covers whatever the adaptor has pending, including blob writes made by
        // generatePartitionBlobs when commitEach is false.
        adaptor.commit();
    }

    /**
     * Rolls back the updates since the last commit.
     */
    public void rollback() 
    throws LODNetworkException {
        // Undoes everything pending in the adaptor's transaction since the last commit, including
        // partition blob entries written but not yet committed.
        adaptor.rollback();
    }


    //
    // Basic Existence Check for Logical Network
    //

    /**
     * Checks if the specified nodes exist.
     * @param nodeIds the node ids.
     * @return <code>true</code> if the specified nodes exist.
     * @throws LODNetworkException if an error occurred during the operation.
     * @deprecated Use <code>hasNodes</code>.
     */
    public boolean[] isNodesExist(long[] nodeIds) 
    throws LODNetworkException {
        // Deprecated alias. It returns exactly what hasNodes returns, because it only delegates.
        return hasNodes(nodeIds);
    }

    /**
     * Checks if the specified nodes exist.
     * @param nodeIds the node ids.
     * @return <code>true</code> if the specified nodes exist.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public boolean[] hasNodes(long[] nodeIds) 
    throws LODNetworkException {
        // Returns the adaptor's array unchanged. Nothing here checks nodeIds, so null or empty
        // input is left to the adaptor.
        return adaptor.hasNodes(this.metadata, nodeIds);
    }

    /**
     * Checks if the specified links exist.
     * @param linkIds the link ids.
     * @return <code>true</code> if the specified links exist.
     * @throws LODNetworkException if an error occurred during the operation.
     * @deprecated Use <code>hasLinks</code>.
     */
    public boolean[] isLinksExist(long[] linkIds) 
    throws LODNetworkException {
        // Deprecated alias that returns exactly what hasLinks returns.
        return hasLinks(linkIds);
    }

    /**
     * Checks if the specified links exist.
     * @param linkIds the link ids.
     * @return <code>true</code> if the specified links exist.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public boolean[] hasLinks(long[] linkIds) 
    throws LODNetworkException {
        // Forwards the ids unchanged. Any handling of null, empty or duplicate ids is up to the
        // adaptor.
        return adaptor.hasLinks(this.metadata, linkIds);
    }


    //
    // Loading Network or Partition Metadata/BLOB
    //

    public OutputStream openPartitionBlobOutputStream(int partitionId, int level) 
    throws LODNetworkException {
        // Called by writePartitionBlobEntry, which owns the returned stream and closes it before
        // writing the partition's blob info.
        return adaptor.openPartitionBlobOutputStream(this.metadata, partitionId, level);
    }

    /**
     * Stores the six counts and the userDataIncluded flag for one partition and level.
     * writePartitionBlobEntry calls it only after the blob stream is closed, using counts read
     * from the partition it just encoded.
     */
    public void updatePartitionBlobInfo(int partitionId, int level,  
                                        int numInternalNodes, int numExternalNodes,
                                        int numInternalLinks, int numBoundaryLinks, 
                                        int numIncomingLinks, int numOutgoingLinks, boolean userDataIncluded)
    throws LODNetworkException {
        adaptor.updatePartitionBlobInfo(this.metadata, partitionId, level, 
                                        numInternalNodes, numExternalNodes,
                                        numInternalLinks, numBoundaryLinks,
                                        numIncomingLinks, numOutgoingLinks, userDataIncluded);
    }

    /**
     * Reads the number of nodes for the network.
     * @param level the level.
     * @return the number of the nodes.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readNumberOfNodes(int level) 
    throws LODNetworkException {
        // Per-level count read straight from the adaptor. Nothing is cached here, so each call
        // queries again.
        return adaptor.readNumberOfNodes(this.metadata, level);
    }

    /**
     * Reads the number of links for the network.
     * @param level the level.
     * @return the number of the links.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readNumberOfLinks(int level) 
    throws LODNetworkException {
        return adaptor.readNumberOfLinks(this.metadata, level);
    }

    /**
     * Reads the number of partitions for the network.
     * @param level the level.
     * @return the number of the partitions.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readNumberOfPartitions(int level) 
    throws LODNetworkException {
        // Per-level partition count from the adaptor. It is separate from readPartitionIds, which
        // returns the ids themselves.
        return adaptor.readNumberOfPartitions(this.metadata, level);
    }

    /**
     * Reads the node ids.
     * @param level the level.
     * @return an array of the node ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public long[] readNodeIds(int level) 
    throws LODNetworkException {
        // Node ids at one level, from the adaptor's storage. No partitioned-level check is
        // made here, unlike readNodePartitionIds.
        return adaptor.readNodeIds(this.metadata, level);
    }

    /**
     * Reads the link ids.
     * @param level the level.
     * @return an array of the link ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public long[] readLinkIds(int level) 
    throws LODNetworkException {
        return adaptor.readLinkIds(this.metadata, level);
    }

    /**
     * Reads the logical nodes for the partition.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalNode</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalNode[] readLogicalNodes(int level, boolean withUserData) 
    throws LODNetworkException {
        // Same pattern in every read that takes withUserData: the adaptor method called is the
        // same either way, and only the last argument changes between the held user data reader
        // and null.
        if (withUserData)
            return adaptor.readLogicalNodes(this.metadata, level, this.udio);
        else
            return adaptor.readLogicalNodes(this.metadata, level, null);
    };

    /**
     * Reads the logical links for the partition.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalLink</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalLink[] readLogicalLinks(int level, boolean withUserData) 
    throws LODNetworkException {
        if (withUserData)
            return adaptor.readLogicalLinks(this.metadata, level, this.udio);
        else
            return adaptor.readLogicalLinks(this.metadata, level, null);
    };

    /**
     * Reads the random node ids.
     * @param count the count.
     * @return an array of the random node ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public long[] readRandomNodeIds(int count) 
    throws LODNetworkException {
        // count is forwarded unchecked. What the adaptor returns for zero or for more than the
        // stored number of nodes is not decided here.
        return adaptor.readRandomNodeIds(this.metadata, count);
    }

    /**
     * Reads the random link ids.
     * @param count the count.
     * @return an array of the random link ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public long[] readRandomLinkIds(int count) 
    throws LODNetworkException {
        return adaptor.readRandomLinkIds(this.metadata, count);
    }

    /**
     * Reads the random node id.
     * @return a random node id.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public long readRandomNodeId() 
    throws LODNetworkException {
        // Asks for one random id and takes index 0. An empty array from the adaptor makes this
        // throw ArrayIndexOutOfBoundsException.
        return adaptor.readRandomNodeIds(this.metadata, 1)[0];
    }

    /**
     * Reads the random link id.
     * @return a random link id.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public long readRandomLinkId() 
    throws LODNetworkException {
        // Same single-element pattern as readRandomNodeId, using the link id query.
        return adaptor.readRandomLinkIds(this.metadata, 1)[0];
    }

    /**
     * Reads the random logical nodes.
     * @param count the count.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalNode</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalNode[] readRandomLogicalNodes(int count, boolean withUserData) 
    throws LODNetworkException {
        if (withUserData)
            return adaptor.readRandomLogicalNodes(this.metadata, count, this.udio);
        else
            return adaptor.readRandomLogicalNodes(this.metadata, count, null);
    };

    /**
     * Reads the random logical links.
     * @param count the count.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalLink</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalLink[] readRandomLogicalLinks(int count, boolean withUserData) 
    throws LODNetworkException {
        if (withUserData)
            return adaptor.readRandomLogicalLinks(this.metadata, count, this.udio);
        else
            return adaptor.readRandomLogicalLinks(this.metadata, count, null);
    };

    /**
     * Reads the arbitrary partition nodes for the specified count.
     * @param level the level.
     * @param count the count.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalNode</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalNode[] readArbitraryLogicalNodes(int level, int count, boolean withUserData) 
    throws LODNetworkException {
        // Forwards level and count together. readArbitraryLogicalNode builds on this with
        // count 1.
        if (withUserData)
            return adaptor.readArbitraryLogicalNodes(this.metadata, level, count, this.udio);
        else
            return adaptor.readArbitraryLogicalNodes(this.metadata, level, count, null);
    };

    /**
     * Reads the arbitrary partition links for the specified count.
     * @param level the level.
     * @param count the count.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalLink</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalLink[] readArbitraryLogicalLinks(int level, int count, boolean withUserData) 
    throws LODNetworkException {
        if (withUserData)
            return adaptor.readArbitraryLogicalLinks(this.metadata, level, count, this.udio);
        else
            return adaptor.readArbitraryLogicalLinks(this.metadata, level, count, null);
    }

    /**
     * Reads the arbitrary logical node.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return a <code>LogicalNode</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalNode readArbitraryLogicalNode(int level, boolean withUserData) 
    throws LODNetworkException {
        // Reuses the count-based read with count 1 and turns a null or empty result into null
        // instead of throwing. readLogicalNode, by contrast, indexes its result without any check.
        LogicalNode[] nodes = readArbitraryLogicalNodes(level, 1, withUserData);
        if (nodes == null || nodes.length < 1)
            return null;
        else 
            return nodes[0];
    }

    /**
     * Reads the arbitrary logical link.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return a <code>LogicalLink</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalLink readArbitraryLogicalLink(int level, boolean withUserData) 
    throws LODNetworkException {
        // Same guard as readArbitraryLogicalNode: a null or empty link array gives null to the
        // caller.
        LogicalLink[] links = readArbitraryLogicalLinks(level, 1, withUserData);
        if (links == null || links.length < 1)
            return null;
        else 
            return links[0];
    }


    /**
     * Reads a <code>LogicalBasicNetwork</code> instance for the specified display level from 
     * the node and link tables or from the partition blob table.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @param readFromBlob <code>true</code> if the data should be read from the partition blob table.
     * @return a <code>LogicalBasicNetwork</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalBasicNetwork readLogicalNetwork(int level, boolean withUserData, boolean readFromBlob) 
    throws LODNetworkException {
        // Partition id 0 is used for the whole network, as in generatePartitionBlobs when there
        // are no partition ids. Reading the network at a level is therefore reading partition 0 at
        // that level, returned as a LogicalBasicNetwork.
        return readLogicalPartition(0, level, withUserData, readFromBlob);
    }

    /**
     * Reads a <code>LogicalBasicNetwork</code> instance for the specified display level.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return a <code>LogicalBasicNetwork</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalBasicNetwork readLogicalNetwork(int level, boolean withUserData) 
    throws LODNetworkException {
        // The choice between blob and tables is made inside the three-argument
        // readLogicalPartition, from the network's configuration.
        return readLogicalPartition(0, level, withUserData);
    }


    /**
     * Reads a <code>LogicalPartition</code> instance for the specified partition id and display level 
     * from the node and link tables or from the partition blob table.
     * @param partitionId the partition id.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @param readFromBlob <code>true</code> if the data should be read from the partition blob table.
     * @return the corresponding <code>LogicalPartition</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalPartition readLogicalPartition(int partitionId, int level, 
                                                 boolean withUserData, 
                                                 boolean readFromBlob)
    throws LODNetworkException {
        // The blob branch goes through readPartitionFromBlob, which catches every exception and
        // can return null. The table branch calls the adaptor directly, so its failures arrive as
        // LODNetworkException.
        if (readFromBlob) {
            logger.debug("Read partition from blob table: partition " + partitionId + ", level " + level, "NetworkIOImpl","readLogicalPartition");

            return readPartitionFromBlob(partitionId, level, withUserData);
        }
        else {
            logger.debug("Read partition from node and link tables: partition " + partitionId + ", level " + level, "NetworkIOImpl","readLogicalPartition");

            // Table branch: the user data reader is passed only when withUserData asks for it.
            if (withUserData)
                return adaptor.readLogicalPartition(this.metadata, partitionId, level, this.udio);
            else
                return adaptor.readLogicalPartition(this.metadata, partitionId, level, null);
        }
    }

    /**
     * Reads a <code>LogicalPartition</code> instance for the specified partition id and display level.
     * @param partitionId the partition id.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>LogicalPartition</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalPartition readLogicalPartition(int partitionId, int level, boolean withUserData) 
    throws LODNetworkException {
        // The configuration is looked up on every call, so a change to isReadFromBlob for this
        // global network name affects the next read without rebuilding this object.
        return readLogicalPartition(partitionId, level, withUserData, 
                                    (LODNetworkManager.getConfigManager()).getConfig(this.globalNetworkName).isReadFromBlob());
    }


    /**
     * Reads <code>LogicalPartition</code> instances for the specified display level 
     * from the node and link tables or from the partition blob table.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @param readFromBlob <code>true</code> if the data should be read from the partition blob table.
     * @return an array of <code>LogicalPartition</code> instances for the network.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalPartition[] readLogicalPartitions(int level, boolean withUserData, boolean readFromBlob) 
    throws LODNetworkException {
        // Same choice of source as readLogicalPartition, applied to all partitions at the level.
        // In the blob branch any failure yields null for the whole array instead of an exception.
        if (readFromBlob) {
            logger.debug("Read partitions from blob table: level " + level, "readLogicalPartitions","NetworkIOImpl");

            return readPartitionsFromBlob(level, withUserData);
        }
        else {
            logger.debug("Read partitions from node and link tables: level " + level, "readLogicalPartitions","NetworkIOImpl");

            if (withUserData)
                return adaptor.readLogicalPartitions(this.metadata, level, this.udio);
            else
                return adaptor.readLogicalPartitions(this.metadata, level, null);
        }
    }

    /**
     * Reads <code>LogicalPartition</code> instances for the specified display level.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalPartition</code> instances for the network.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalPartition[] readLogicalPartitions(int level, boolean withUserData) 
    throws LODNetworkException {
        // Unlike the two-argument readLogicalPartition, this overload never consults the
        // configuration and always reads from the node and link tables.
        if (withUserData)
            return adaptor.readLogicalPartitions(this.metadata, level, this.udio);
        else
            return adaptor.readLogicalPartitions(this.metadata, level, null);
    }

    /**
     * Reads a <code>LogicalPartition</code> instance from BLOB.
     * @param partitionId the partition id.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>LogicalPartition</code> instance.
     */
    private LogicalPartition readPartitionFromBlob(int partitionId, int level, boolean withUserData) {
        // Looks up the stored blob entry for this partition and level, opens its binary stream,
        // and lets the translator decode it under the metadata name. Adaptor exceptions, including
        // LODNetworkException, are caught by the handler below.
        try {
            PartitionBlob blob = this.adaptor.readPartitionBlobEntry(this.metadata, partitionId, level);
            InputStream inStream = blob.getBlob().getBinaryStream();
            
            return translator.blobToPartition(this.metadata.getName(), partitionId, inStream, withUserData);
        }
        catch(Exception e) {
            // The error is logged and null is returned. Callers must treat null as no partition,
            // which generatePartitionBlob does by returning without writing anything.
            logger.error(e);
            return null;
        }
    }

    /**
     * Reads <code>LogicalPartition</code> instances from BLOB.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalPartition</code> instances.
     */
    private LogicalPartition[] readPartitionsFromBlob(int level, boolean withUserData) {
        try {
            // One blob per stored entry at this level. Partition ids come from each entry rather
            // than from readPartitionIds, so the array follows the order the adaptor returns.
            PartitionBlob[] blobs = this.adaptor.readPartitionBlobEntries(this.metadata, level);
            // The result is sized to the entries. No entries gives an empty array, not null; null
            // is only returned after a failure.
            LogicalPartition[] lps = new LogicalPartition[blobs.length];
            InputStream inStream = null;
            for (int i = 0; i < blobs.length; i++) {
                inStream = blobs[i].getBlob().getBinaryStream();
                
                // Each decoded partition goes at the index of its blob, with the id taken from
                // that blob entry.
                lps[i] = translator.blobToPartition(this.metadata.getName(), 
                                                    blobs[i].getPartitionId(), inStream, 
                                                    withUserData);
            }
            return lps;
        }
        catch(Exception e) {
            // A failure on any single blob discards everything: the caller gets null, and
            // partitions already decoded in this call are lost.
            logger.error(e);
            return null;
        }
    }
    
    /**
     * Reads the user data for the nodes and links in the specified  <code>LogicalPartition</code> instance.
     * @param partition the corresponding <code>LogicalPartition</code> instance.
     * @param udio the <code>LODUserDataIO</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void readUserData(LogicalPartition partition, LODUserDataIO udio) 
    throws LODNetworkException {
        // Binds the caller's reader to this adaptor's connection and the current metadata before
        // use, so a reader that was never initialized can be passed in. The held udio is not
        // touched unless the caller passes that same instance.
        udio.init(adaptor.getConnection(), this.metadata);
        adaptor.readUserData(partition, udio);
    }


    // Partition/Component Queries

    /**
     * Reads a partition id for the specified node and display level.
     * @param nodeId the node id.
     * @param level the level.
     * @return a partition id.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readPartitionId(long nodeId, int level) 
    throws LODNetworkException {
        // Goes through readNodePartitionIds, so on an unpartitioned level this returns 0 without
        // asking the adaptor about the node.
        return readNodePartitionIds(new long[]{nodeId}, level)[0];
    }

    /**
     * Reads partition ids for the specified nodes and display level.
     * @param nodeIds the node ids.
     * @param level the level.
     * @return an array of partition ids.
     * @throws LODNetworkException if an error occurred during the operation.
     * @deprecated Use <code>readNodePartitionIds</code>.
     */
    public int[] readPartitionIds(long[] nodeIds, int level) 
    throws LODNetworkException {
        // This deprecated overload skips the partitioned-level check. It always asks the adaptor,
        // even where readNodePartitionIds would return zeros.
        return adaptor.readNodePartitionIds(this.metadata, nodeIds, level);
    }

    /**
     * Reads a partition id for the specified node and display level.
     * @param nodeId the node id.
     * @param level the level.
     * @return a partition id.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readNodePartitionId(long nodeId, int level) 
    throws LODNetworkException {
        // Same one-element wrapping as readPartitionId, taking index 0 of the batch result.
        return readNodePartitionIds(new long[]{nodeId}, level)[0];
    }

    /**
     * Reads partition ids for the specified nodes and display level.
     * @param nodeIds the node ids.
     * @param level the level.
     * @return an array of partition ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int[] readNodePartitionIds(long[] nodeIds, int level) 
    throws LODNetworkException {
        // On an unpartitioned level every node is put in partition 0 without an adaptor lookup.
        // Example: nodeIds {7, 9, 12} gives {0, 0, 0}, the same length as the input. A null
        // nodeIds throws NullPointerException when its length is read.
        if (!isNetworkPartitioned(level)) {
            int[] partitionIds = new int[nodeIds.length];
            for (int i = 0; i < partitionIds.length; i++)
                partitionIds[i] = 0;
            return partitionIds;
        }
        else
            return adaptor.readNodePartitionIds(this.metadata, nodeIds, level);
    }

    /**
     * Reads partition ids for the specified link and display level.
     * @param linkId the link id.
     * @param level the level.
     * @return an array of the first two partition ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int[] readLinkPartitionIds(long linkId, int level) 
    throws LODNetworkException {
        // Only the first two entries are returned.
        int[] partitionIds = readLinkPartitionIds(new long[]{linkId}, level);
        // Keeps the first two entries of the batch result. Example: {3, 5, ...} becomes {3, 5}. A
        // result with fewer than two entries makes System.arraycopy throw
        // IndexOutOfBoundsException.
        int[] result = new int[2];
        System.arraycopy(partitionIds, 0, result, 0, 2);
        
        return result;
    }

    /**
     * Reads partition ids for the specified links and display level.
     * @param linkIds the link ids.
     * @param level the level.
     * @return an array of partition ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int[] readLinkPartitionIds(long[] linkIds, int level) 
    throws LODNetworkException {
        // Returns the adaptor's array as is. How many entries there are per link is set by the
        // adaptor; the single-link overload keeps only the first two.
        return adaptor.readLinkPartitionIds(this.metadata, linkIds, level);
    }


    /** 
     * Checks if the network is partitioned at the specified level. 
     * @param level the level.
     * @return <code>true</code> if partitioned.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public boolean isNetworkPartitioned(int level) 
    throws LODNetworkException {
        // readNodePartitionIds calls this on every batch, so each node partition lookup costs one
        // extra adaptor call before the lookup itself.
        return adaptor.isNetworkPartitioned(this.metadata, level);
    }

    /**
     * Reads adjacent partition ids for the specified nodes at the specified display level.
     * @param nodeIds the node ids.
     * @param level the level.
     * @return a map which maps from node id to adjacent partition ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public Map<Long,int[]> readAdjacentPartitionIdsForNodes(long[] nodeIds, int level) 
    throws LODNetworkException {
        // The map's keys and values come entirely from the adaptor. Ids the adaptor leaves out are
        // simply absent from the map.
        return adaptor.readAdjacentPartitionIdsForNodes(this.metadata, nodeIds, level);
    }

    /**
     * Reads adjacent partition ids for the specified links at the specified display level.
     * @param linkIds the link ids.
     * @param level the level.
     * @return a map which maps from link id to adjacent partition ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public Map<Long,int[]> readAdjacentPartitionIdsForLinks(long[] linkIds, int level) 
    throws LODNetworkException {
        return adaptor.readAdjacentPartitionIdsForLinks(this.metadata, linkIds, level);
    }

    /**
     * Reads all the partition ids.
     * @param level the level.
     * @return an array of partition ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int[] readPartitionIds(int level) 
    throws LODNetworkException {
        // Also drives generatePartitionBlobs, which treats a null or empty result as an
        // unpartitioned level and builds one blob for partition 0.
        return adaptor.readPartitionIds(this.metadata, level);
    }

    /**
     * Reads the number of connected components for the specified level.
     * @param level the level.
     * @return the number of connected components.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readNumberOfConnectedComponents(int level) 
    throws LODNetworkException {
        return adaptor.readNumberOfConnectedComponents(this.metadata, level);
    }

    /**
     * Reads the component ids for the specified level.
     * @param level the level.
     * @return an array of the component ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int[] readComponentIds(int level) 
    throws LODNetworkException {
        return adaptor.readComponentIds(this.metadata, level);
    }

    /**
     * Reads the component id for the specified node id and level.
     * @param nodeId the node id.
     * @param level the level.
     * @return a component id.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readComponentId(long nodeId, int level) 
    throws LODNetworkException {
        // Single-node lookup passed straight through. Unlike the partition id reads, it is not
        // routed through a batch method.
        return adaptor.readComponentId(this.metadata, nodeId, level);
    }

    //
    // Basic Selective Operations on Logical Network Components
    //

    /**
     * Reads a <code>LogicalLink</code> instance for the specified link id.
     * @param linkId the link id.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>LogicalLink</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalLink readLogicalLink(long linkId, boolean withUserData) 
    throws LODNetworkException {
        // Single-id wrapper with no guard. A null batch result throws NullPointerException and an
        // empty one throws ArrayIndexOutOfBoundsException. The other single-item readers below
        // that index [0] behave the same way.
        return readLogicalLinks(new long[]{linkId}, withUserData)[0];
    }

    /**
     * Reads <code>LogicalLink</code> instances for the specified link ids.
     * @param linkIds the link ids.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalLink</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalLink[] readLogicalLinks(long[] linkIds, boolean withUserData) 
    throws LODNetworkException {
        // Both branches assign the local variable, so its initial null is never what gets
        // returned.
        LogicalLink[] links = null;
        if (withUserData)
            links = adaptor.readLogicalLinks(this.metadata, linkIds, this.udio);
        else
            links = adaptor.readLogicalLinks(this.metadata, linkIds, null);

        return links;
    }

    /**
     * Reads a <code>LogicalNode</code> instance for the specified node id.
     * @param nodeId the node id.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>LogicalNode</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalNode readLogicalNode(long nodeId, boolean withUserData) 
    throws LODNetworkException {
        // Wraps the id in a one-element array and returns element 0 of the batch read, with the
        // same failure cases as readLogicalLink.
        return readLogicalNodes(new long[]{nodeId}, withUserData)[0];
    }

    /**
     * Reads <code>LogicalNode</code> instances for the specified node ids.
     * @param nodeIds the node ids.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalNode</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalNode[] readLogicalNodes(long[] nodeIds, boolean withUserData) 
    throws LODNetworkException {
        LogicalNode[] nodes = null;
        if (withUserData)
            nodes = adaptor.readLogicalNodes(this.metadata, nodeIds, this.udio);
        else
            nodes = adaptor.readLogicalNodes(this.metadata, nodeIds, null);

        return nodes;
    }

    /**
     * Reads a <code>LogicalPath</code> instance for the specified path id.
     * @param pathId the path id.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>LogicalPath</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalPath readLogicalPath(long pathId, boolean withUserData) 
    throws LODNetworkException {
        // One-element batch through readLogicalPaths, with the same unchecked [0] access.
        return readLogicalPaths(new long[]{pathId}, withUserData)[0];
    }

    /**
     * Reads <code>LogicalPath</code> instances for the specified path ids.
     * @param pathIds the path ids.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalPath</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalPath[] readLogicalPaths(long[] pathIds, boolean withUserData) 
    throws LODNetworkException {
        LogicalPath[] paths = null;
        if (withUserData)
            paths = adaptor.readLogicalPaths(this.metadata, pathIds, this.udio);
        else
            paths = adaptor.readLogicalPaths(this.metadata, pathIds, null);

        return paths;
    }


    /**
     * Reads a <code>LogicalSubPath</code> instance for the specified path id/node id.
     * @param subPathId the path id/node id.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>LogicalSubPath</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalSubPath readLogicalSubPath(long subPathId, boolean withUserData) 
    throws LODNetworkException {
        // The id is forwarded as a sub-path id inside a one-element array, and element 0 is
        // returned.
        return readLogicalSubPaths(new long[]{subPathId}, withUserData)[0];
    }


    /**
     * Reads <code>LogicalSubPath</code> instances for the specified path ids/node ids.
     * @param subPathIds the path ids/node ids.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalSubPath</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalSubPath[] readLogicalSubPaths(long[] subPathIds, boolean withUserData) 
    throws LODNetworkException {
        LogicalSubPath[] pPaths = null;
        if (withUserData)
            pPaths = adaptor.readLogicalSubPaths(this.metadata, subPathIds, this.udio);
        else
            pPaths = adaptor.readLogicalSubPaths(this.metadata, subPathIds, null);

        return pPaths;
    }


    /**
     * Reads a <code>LogicalHeavyPath</code> instance for the specified <code>LogicalPath</code> instance.
     * @param path the <code>LogicalPath</code> instance.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>LogicalHeavyPath</code> instance
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalHeavyPath readLogicalHeavyPath(LogicalPath path, boolean withUserData) 
    throws LODNetworkException {
        // Wraps the given path in a one-element array. Whatever the adaptor does with a null path
        // is passed through unchanged.
        return readLogicalHeavyPaths(new LogicalPath[]{path}, withUserData)[0];
    }


    /**
     * Reads <code>LogicalHeavyPath</code> instances for the specified <code>LogicalPath</code> instances.
     * @param paths an array of <code>LogicalPath</code> instances.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>LogicalHeavyPath</code> instances
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] paths, boolean withUserData) 
    throws LODNetworkException {
        LogicalHeavyPath[] pPaths = null;
        if (withUserData)
            pPaths = adaptor.readLogicalHeavyPaths(this.metadata, paths, this.udio);
        else
            pPaths = adaptor.readLogicalHeavyPaths(this.metadata, paths, null);

        return pPaths;
    }

    //
    // Basic Selective Operations on Spatial Induced Network Components
    //


    /**
     * Reads a <code>SpatialPartition</code> instance for the specified <code>LogicalPartition</code> instance.
     * @param partition the corresponding <code>LogicalPartition</code> instance.
     * @return the corresponding <code>SpatialPartition</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialPartition readSpatialPartition(LogicalPartition partition)
    throws LODNetworkException {
        // The spatial form is built from a logical partition the caller already holds. That
        // partition decides which elements the adaptor reads geometry for.
        return adaptor.readSpatialPartition(this.metadata, partition);
    }


    /**
     * Reads a <code>SpatialPartition</code> instance for the specified partition id and display level 
     * from the node and link tables or from the partition blob table.
     * @param partitionId the partition id.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>SpatialPartition</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialPartition readSpatialPartition(int partitionId, int level, boolean withUserData) 
    throws LODNetworkException {
        // The choice between blob and tables comes from the configuration on every call, as in the
        // two-flag readLogicalPartition.
        return readSpatialPartition(partitionId, level, withUserData, (LODNetworkManager.getConfigManager()).getConfig(this.globalNetworkName).isReadFromBlob());
    }

    /**
     * Reads a <code>SpatialPartition</code> instance for the specified partition id and display level 
     * from the node and link tables or from the partition blob table.
     * @param partitionId the partition id.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @param readFromBlob <code>true</code> if the data should be read from the partition blob table.
     * @return the corresponding <code>SpatialPartition</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialPartition readSpatialPartition(int partitionId, int level, boolean withUserData, boolean readFromBlob) 
    throws LODNetworkException {
        // Two steps: read the logical partition from the chosen source, then let the adaptor add
        // spatial data. If the blob read failed, the null logical partition is handed to the
        // adaptor as is.
        return readSpatialPartition(readLogicalPartition(partitionId, level, withUserData, readFromBlob));
    }


    /**
     * Reads the spatial partition MBR for the specified partition id and display level.
     * @param partitionId the partition id.
     * @param level the level.
     * @return the spatial partition MBR.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public JGeometry readSpatialPartitionMBR(int partitionId, int level)
    throws LODNetworkException {
        // One geometry per partition and level, read straight from the adaptor with no caching
        // here.
        return adaptor.readSpatialPartitionMBR(this.metadata, partitionId, level);
    }


    /**
     * Reads the spatial partition MBRs for the network at the specified display level.
     * @param level the level.
     * @return a map from the partition id to partition MBR.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public Map<Integer,JGeometry> readSpatialPartitionMBRs(int level) 
    throws LODNetworkException {
        // The returned map is keyed by partition id. Partitions the adaptor does not return have
        // no entry.
        return adaptor.readSpatialPartitionMBRs(this.metadata, level);
    }

    /**
     * Reads the spatial network for the specified <code>LogicalBasicNetwork</code> instance.
     * @param network the corresponding <code>LogicalBasicNetwork</code> instance.
     * @return the corresponding <code>SpatialBasicNetwork</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialBasicNetwork readSpatialNetwork(LogicalBasicNetwork network) 
    throws LODNetworkException {
        return adaptor.readSpatialNetwork(this.metadata, network);
    }


    /**
     * Reads a <code>SpatialLink</code> instance for the specified link id.
     * @param linkId the link id.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>SpatialLink</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialLink readSpatialLink(long linkId, boolean withUserData) 
    throws LODNetworkException {
        // Single-id wrapper over readSpatialLinks, with unchecked [0] access.
        return readSpatialLinks(new long[]{linkId}, withUserData)[0];
    }

    /**
     * Reads <code>SpatialLink</code> instances for the specified link ids.
     * @param linkIds the corresponding link ids.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>SpatialLink</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialLink[] readSpatialLinks(long[] linkIds, boolean withUserData) 
    throws LODNetworkException {
        SpatialLink[] links = null;

        if (withUserData)
            links = adaptor.readSpatialLinks(this.metadata, linkIds, this.udio);
        else
            links = adaptor.readSpatialLinks(this.metadata, linkIds, null);

        return links;
    }


    /**
     * Reads a <code>SpatialNode</code> instance for the specified node id.
     * @param nodeId the corresponding node id.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>SpatialNode</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialNode readSpatialNode(long nodeId, boolean withUserData) 
    throws LODNetworkException {
        // Single-id wrapper over readSpatialNodes, with unchecked [0] access.
        return readSpatialNodes(new long[]{nodeId}, withUserData)[0];
    }


    /**
     * Reads <code>SpatialNode</code> instances for the specified node ids.
     * @param nodeIds the corresponding node ids.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>SpatialNode</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialNode[] readSpatialNodes(long[] nodeIds, boolean withUserData) 
    throws LODNetworkException {
        SpatialNode[] nodes = null;

        if (withUserData)
            nodes = adaptor.readSpatialNodes(this.metadata, nodeIds, this.udio);
        else
            nodes = adaptor.readSpatialNodes(this.metadata, nodeIds, null);

        return nodes;
    }

    /**
     * Reads a <code>SpatialPath</code> instance for the specified path id.
     * @param pathId the path id.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>SpatialPath</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialPath readSpatialPath(long pathId, boolean withUserData) 
    throws LODNetworkException {
        // Single-id wrapper over readSpatialPaths, with unchecked [0] access.
        return readSpatialPaths(new long[]{pathId}, withUserData)[0];
    }


    /**
     * Reads <code>SpatialPath</code> instances for the specified path ids.
     * @param pathIds the path ids.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>SpatialPath</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialPath[] readSpatialPaths(long[] pathIds, boolean withUserData)
    throws LODNetworkException {
        SpatialPath[] paths = null;
        if (withUserData)
            paths = adaptor.readSpatialPaths(this.metadata, pathIds, this.udio);
        else
            paths = adaptor.readSpatialPaths(this.metadata, pathIds, null);

        return paths;
    }


    /**
     * Reads a <code>SpatialPath</code> instance for the specified <code>LogicalPath</code> instance.
     * @param path the corresponding <code>LogicalPath</code> instance.
     * @return the corresponding <code>SpatialPath</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialPath readSpatialPath(LogicalPath path) 
    throws LODNetworkException {
        // This overload takes no withUserData and never passes the user data reader; it converts
        // logical paths the caller already has.
        return readSpatialPaths(new LogicalPath[]{path})[0];
    }


    /**
     * Reads <code>SpatialPath</code> instances for the specified <code>LogicalPath</code> instances.
     * @param paths the corresponding <code>LogicalPath</code> instances.
     * @return an array of <code>SpatialPath</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialPath[] readSpatialPaths(LogicalPath[] paths)
    throws LODNetworkException {
        // Passes only metadata and paths. Unlike the id-based overload, there is no reader
        // argument at all.
        return adaptor.readSpatialPaths(this.metadata, paths);
    }


    /**
     * Reads a <code>SpatialSubPath</code> instance for the specified path id/node id.
     * @param subPathId the path id/node id.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>SpatialSubPath</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialSubPath readSpatialSubPath(long subPathId, boolean withUserData) 
    throws LODNetworkException {
        return readSpatialSubPaths(new long[]{subPathId}, withUserData)[0];
    }


    /**
     * Reads <code>SpatialSubPath</code> instances for the specified path ids/node ids.
     * @param subPathIds the path ids/node ids.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of <code>SpatialSubPath</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialSubPath[] readSpatialSubPaths(long[] subPathIds, boolean withUserData)
    throws LODNetworkException {
        SpatialSubPath[] sPaths = null;
        if (withUserData)
            sPaths = adaptor.readSpatialSubPaths(this.metadata, subPathIds, this.udio);
        else
            sPaths = adaptor.readSpatialSubPaths(this.metadata, subPathIds, null);

        return sPaths;
    }

    /**
     * Reads a <code>SpatialSubPath</code> instance for the specified <code>LogicalSubPath</code> instance.
     * @param path the corresponding <code>LogicalSubPath</code> instance.
     * @return the corresponding <code>SpatialSubPath</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialSubPath readSpatialSubPath(LogicalSubPath path) 
    throws LODNetworkException {
        // One-element wrapper over readSpatialSubPaths(LogicalSubPath[]), so it never uses the
        // user data reader either.
        return readSpatialSubPaths(new LogicalSubPath[]{path})[0];
    }


    /**
     * Reads <code>SpatialSubPath</code> instances for the specified <code>LogicalSubPath</code> instances.
     * @param paths the corresponding <code>LogicalSubPath</code> instances.
     * @return an array of <code>SpatialSubPath</code> instances.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialSubPath[] readSpatialSubPaths(LogicalSubPath[] paths)
    throws LODNetworkException {
        return adaptor.readSpatialSubPaths(this.metadata, paths);
    }

    /**
     * Reads a <code>SpatialHeavyPath</code> instance for the specified <code>LogicalPath</code> instance.
     * @param path the corresponding <code>LogicalPath</code> instance.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return the corresponding <code>SpatialHeavyPath</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialHeavyPath readSpatialHeavyPath(LogicalPath path, boolean withUserData)
    throws LODNetworkException {
        // Wraps one path and keeps element 0 of the heavy-path batch, with the same unchecked
        // indexing as the other single readers.
        return readSpatialHeavyPaths(new LogicalPath[]{path}, withUserData)[0];
    }


    /**
     * Reads <code>SpatialHeavyPath</code> instances for the specified <code>LogicalPath</code> instances.
     * @param paths an array of <code>LogicalPath</code> instances.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @return an array of spatial heavy paths.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public SpatialHeavyPath[] readSpatialHeavyPaths(LogicalPath[] paths, boolean withUserData)
    throws LODNetworkException {
        SpatialHeavyPath[] sPaths = null;
        if (withUserData)
            sPaths = adaptor.readSpatialHeavyPaths(this.metadata, paths, this.udio);
        else
            sPaths = adaptor.readSpatialHeavyPaths(this.metadata, paths, null);

        return sPaths;
    }


    //
    // Levels and Hint Functions
    //

    /**
     * Reads the number of link levels.
     * @return the number of link levels.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readNumberOfLinkLevels() 
    throws LODNetworkException {
        // Whole-network value. None of the level methods here take a level argument.
        return adaptor.readNumberOfLinkLevels(this.metadata);
    }

    /**
     * Reads the maximum link level.
     * @return the maximum link level.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readMaximumLinkLevel() 
    throws LODNetworkException {
        return adaptor.readMaximumLinkLevel(this.metadata);
    }


    /**
     * Reads the maximum link level for the specified node id. 
     * @param nodeId the node id.
     * @return the maximum link level.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readMaximumLinkLevel(long nodeId) 
    throws LODNetworkException {
        // The per-node overload adds the node id to the adaptor call. The no-argument form above
        // covers the whole network.
        return adaptor.readMaximumLinkLevel(this.metadata, nodeId);
    }


    /**
     * Reads the maximum incoming link level for the specified node id. 
     * @param nodeId the node id.
     * @return the maximum incoming link level.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readMaximumIncomingLinkLevel(long nodeId) 
    throws LODNetworkException {
        return adaptor.readMaximumIncomingLinkLevel(this.metadata, nodeId);
    }


    /**
     * Reads the maximum outgoing link level for the specified node id. 
     * @param nodeId the node id.
     * @return the maximum outgoing link level.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public int readMaximumOutgoingLinkLevel(long nodeId) 
    throws LODNetworkException {
        return adaptor.readMaximumOutgoingLinkLevel(this.metadata, nodeId);
    }


    /**
     * Returns the update that needs to be done on the new network to represent 
     * the input objects which were selected from the old network. 
     * @param level the level.
     * @param addedNodeIds the added node ids (obtained from old network).
     * @param addedLinkIds the added link ids (obtained from old network).
     * @param deletedNodeIds the deleted node ids (specified by the client).
     * @param deletedLinkIds the deleted link ids (specifed by the client).
     * @return a <code>NetworkUpdate</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     * @deprecated Use <code>readNetworkUpdate</code>.
     */
    public NetworkUpdate getNetworkUpdate(int level, 
                                          long[] addedNodeIds, long[] addedLinkIds, 
                                          long[] deletedNodeIds, long[] deletedLinkIds)
    throws LODNetworkException {
        // Deprecated name that forwards every argument unchanged to readNetworkUpdate.
        return readNetworkUpdate(level, addedNodeIds, addedLinkIds, deletedNodeIds, deletedLinkIds);
    }


    /**
     * Returns the update that needs to be done on the new network to represent 
     * the input objects which were selected from the old network. 
     * @param level the level.
     * @param nodeIds the old node ids (obtained from old network).
     * @param linkIds the old link ids (obtained from old network).
     * @return a <code>NetworkUpdate</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     * @deprecated <code>readNetworkUpdate</code>.
     */
    public NetworkUpdate getNetworkUpdate(int level, long[] nodeIds, long[] linkIds)
    throws LODNetworkException {
        // Deprecated name for the three-argument readNetworkUpdate.
        return readNetworkUpdate(level, nodeIds, linkIds);
    }

    /**
     * Returns the update that needs to be done on the new network to represent 
     * the input objects which were selected from the old network. 
     * @param level the level.
     * @param addedNodeIds the added node ids (obtained from old network).
     * @param addedLinkIds the added link ids (obtained from old network).
     * @param deletedNodeIds the deleted node ids (specified by the client).
     * @param deletedLinkIds the deleted link ids (specifed by the client).
     * @return a <code>NetworkUpdate</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public NetworkUpdate readNetworkUpdate(int level, 
                                           long[] addedNodeIds, long[] addedLinkIds, 
                                           long[] deletedNodeIds, long[] deletedLinkIds)
    throws LODNetworkException {
        // Unlike most reads, the user data reader is always passed here; there is no withUserData
        // switch.
        return adaptor.readNetworkUpdate(this.metadata, this.udio, level, addedNodeIds, deletedNodeIds, addedLinkIds, deletedLinkIds);
    }


    /**
     * Returns the update that needs to be done on the new network to represent 
     * the input objects which were selected from the old network. 
     * @param level the level.
     * @param nodeIds the old node ids (obtained from old network).
     * @param linkIds the old link ids (obtained from old network).
     * @return a <code>NetworkUpdate</code> instance.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public NetworkUpdate readNetworkUpdate(int level, long[] nodeIds, long[] linkIds)
    throws LODNetworkException {
        // Same as the five-argument form, but without client-specified deleted ids; whatever
        // deleted ids result are decided by the adaptor.
        return adaptor.readNetworkUpdate(this.metadata, this.udio, level, nodeIds, linkIds);
    }



    //
    // LOD Paths and Sub-Paths Management
    //

    /**
     * Writes the path.
     * @param path the logical path.
     * @param pathId the path id.
     * @param pathType the path type.
     * @param pathName the path name.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void writePath(LogicalPath path, long pathId, String pathType, String pathName)
    throws LODNetworkException {
        // The caller supplies the id. The overload without pathId lets the adaptor pick one and
        // returns it.
        adaptor.writePath(this.metadata, path, pathId, pathName, pathType);
    }


    /**
     * Writes the path and returns the generated path id.
     * @param path the logical path.
     * @param pathType the path type.
     * @param pathName the path name.
     * @return the generated path id.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public long writePath(LogicalPath path, String pathType, String pathName)
    throws LODNetworkException {
        // The id comes back from the adaptor, so callers that need it later must keep the returned
        // value.
        return adaptor.writePath(this.metadata, path, pathName, pathType);
    }


    /**
     * Writes the sub-path.
     * @param subPath the logical sub-path.
     * @param pathId the path id.
     * @param pathType the path type.
     * @param pathName the path name.
     * @return the generated path id.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public long writeSubPath(LogicalSubPath subPath, long pathId, String pathType, String pathName) 
    throws LODNetworkException {
        return adaptor.writeSubPath(this.metadata, subPath, pathId, pathName, pathType);
    }


    /**
     * Writes the sub-path.
     * @param subPath the logical sub-path.
     * @param subPathId the sub path id.
     * @param pathId the path id.
     * @param pathType the path type.
     * @param pathName the path name.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void writeSubPath(LogicalSubPath subPath, long subPathId, long pathId, String pathType, String pathName) 
    throws LODNetworkException {
        adaptor.writeSubPath(this.metadata, subPath, subPathId, pathId, pathName, pathType);
    }


    /**
     * Deletes the specified path id.
     * @param pathId the path id.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void deletePath(long pathId)
    throws LODNetworkException {
        // One-element wrapper over deletePaths.
        deletePaths(new long[]{pathId});
    }


    /**
     * Deletes the specified path ids.
     * @param pathIds the path ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void deletePaths(long[] pathIds)
    throws LODNetworkException {
        adaptor.deletePaths(this.metadata, pathIds);
    }


    /**
     * Deletes the specified sub-path id.
     * @param subPathId the sub-path id.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void deleteSubPath(long subPathId) 
    throws LODNetworkException {
        // One-element wrapper over deleteSubPaths.
        deleteSubPaths(new long[]{subPathId});
    }


    /**
     * Deletes the specified sub-path ids.
     * @param subPathIds the sub-path ids.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void deleteSubPaths(long[] subPathIds) 
    throws LODNetworkException {
        adaptor.deleteSubPaths(this.metadata, subPathIds);
    }


    //
    // LOD Partition Blob Management
    //

    /**
     * Generates the partition blobs.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @param commitEach  <code>true</code> if a commit should be done after each insert.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void generatePartitionBlobs(int level, boolean withUserData, boolean commitEach) 
    throws LODNetworkException {
        // The public overload always passes useUpdate as false, so blobs are rebuilt from the node
        // and link tables.
        generatePartitionBlobs(level, withUserData, commitEach, false);
    }


    /**
     * Generates the partition blob.
     * @param partitionId the partition id.
     * @param level the level.
     * @param withUserData <code>true</code> if user data needs to be read.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void generatePartitionBlob(int partitionId, int level, boolean withUserData) 
    throws LODNetworkException {
        // Also passes useUpdate as false. Nothing is committed here, so the write stays pending
        // until commit or rollback.
        generatePartitionBlob(partitionId, level, withUserData, false);
    }


    /**
     * Builds blobs for every partition at the level. Both public entry points pass useUpdate as
     * false, so they always take the else branch.
     */
    private void generatePartitionBlobs(int level, boolean withUserData, boolean commitEach, boolean useUpdate) 
    throws LODNetworkException {
        if (useUpdate) {
            // No network update is available, so this branch processes nothing.
            NetworkUpdate update = null;
            int[] partitionIds = null;
            if (partitionIds != null && partitionIds.length > 0) {
                PartitionUpdate partitionUpdate = null;
                LogicalPartition partition = null;
                for (int i = 0; i < partitionIds.length; i++) {
                    partitionUpdate = update.getPartitionUpdate(partitionIds[i]);

                    if (partitionUpdate != null) {
                        partition = readLogicalPartition(partitionIds[i], level, withUserData, true);

                        if (partition == null)
                            partition = LODNetworkFactory.createLogicalPartition(this.metadata.getName(), partitionIds[i]);
                        partition.update(partitionUpdate);
                        writePartitionBlobEntry(partition, level, withUserData);

                        if (commitEach)
                            commit();
                    }
                }
            }
        }
        else {
            // A null or empty partition list is taken to mean an unpartitioned level, and the
            // whole network is encoded as a single blob for partition 0.
            int[] partitionIds = readPartitionIds(level);
            if (partitionIds == null || partitionIds.length == 0)  {
                logger.info("0. Generating BLOB for partition 0 - the entire network");
                // No commit happens on this path, even when commitEach is true. The single write
                // stays pending until the caller commits.
                generatePartitionBlob(0, level, withUserData, false);
            }
            else {
                for (int i = 0; i < partitionIds.length; i++) {
                    // The log prefix is the loop index, not the partition id. Example: ids {4, 9}
                    // log "0. ... partition 4" and then "1. ... partition 9".
                    logger.info(i+". Generating BLOB for partition " + partitionIds[i]);
                    generatePartitionBlob(partitionIds[i], level, withUserData, false);

                    // With commitEach, each partition is committed as soon as it is written, so a
                    // later failure keeps the earlier blobs. Without it, everything waits for the
                    // caller's commit or rollback.
                    if (commitEach)
                        commit();
                }
            }
        }
    }

    /**
     * Encodes one partition and level. Callers here always pass useUpdate as false, which goes
     * through the else branch below.
     */
    private void generatePartitionBlob(int partitionId, int level, boolean withUserData, boolean useUpdate) 
    throws LODNetworkException {
        LogicalPartition partition = null;
        if (useUpdate) {
            PartitionUpdate update = null;
            if (update == null)
                return;
            else {
                partition = readLogicalPartition(partitionId, level, withUserData, true);
                if (partition == null)
                    partition = LODNetworkFactory.createLogicalPartition(this.metadata.getName(), partitionId);
                partition.update(update);
            }
        }
        else
            partition = readLogicalPartition(partitionId, level, withUserData, false);

        // A null partition means there is nothing to encode, so neither a blob nor an info update
        // is written.
        if (partition == null)
            return;

        // Opening the stream, encoding, closing and updating the info all happen inside
        // writePartitionBlobEntry, in that order.
        writePartitionBlobEntry(partition, level, withUserData);
    }


    private void writePartitionBlobEntry(LogicalPartition partition, int level, boolean withUserData) 
    throws LODNetworkException {
        // The id comes from the partition itself, so the blob stream and the info update always
        // refer to the partition being encoded.
        int partitionId = partition.getPartitionId();

        // The stream is opened before encoding and the translator writes into it. The translator's
        // boolean result is what gets stored later as userDataIncluded.
        OutputStream outStream = this.openPartitionBlobOutputStream(partitionId, level);
        boolean userDataIncluded = translator.partitionToBlob(partition, outStream, withUserData);
        try {
            // The stream is closed before the blob info is updated. An IOException on close is
            // only logged, so the info update still runs.
            outStream.close();
        }
        catch(IOException ioe) {
            logger.error(ioe);
        }

        // The six counts are read from the partition after encoding, together with the
        // translator's userDataIncluded result.
        this.updatePartitionBlobInfo(partitionId, level, 
                                     partition.getNumberOfInternalNodes(), partition.getNumberOfExternalNodes(),
                                     partition.getNumberOfInternalLinks(), partition.getNumberOfBoundaryLinks(),
                                     partition.getNumberOfIncomingLinks(), partition.getNumberOfOutgoingLinks(),
                                     userDataIncluded);

        // Make sure the resources are cleaned up
        System.gc();
    }


    //
    // Utilities for User Development
    //

    /**
     * Saves the connected components for the specified display level.
     * @param sets an array of node id sets; the component id of each set is its index plus one.
     * @param level the level.
     * @throws LODNetworkException if an error occurred during the operation.
     */
    public void saveConnectedComponents(OrderedLongSet[] sets, int level) 
    throws LODNetworkException {
        // Component ids follow array position: three sets become components 1, 2 and 3. An empty
        // array inserts nothing, and a null element throws NullPointerException at toArray. Each
        // set is a separate adaptor call, and nothing is committed here.
        long[] nodeIds = null;
        for (int i = 0; i < sets.length; i++) {
            nodeIds = sets[i].toArray();
            adaptor.insertNodesToComponent(this.metadata, nodeIds, i+1, level);
        }
    }

    //
    // Caching
    //

    /**
     * Gets the next available temporary node id.
     * @return the next available temporary node id.
     */
    public long getNextTmpNodeId() {
        // Post-increment: returns the current value, then advances. After two calls the counter is
        // two above its start.
        return tmpNodeId++;
    }

    /**
     * Gets the next available temporary link id.
     * @return the next available temporary link id.
     */
    public long getNextTmpLinkId() {
        // Same post-increment as getNextTmpNodeId, but on the separate link counter.
        return tmpLinkId++;
    }

    /**
     * Clears the cache.
     */
    public void clearCache() {
    }
}
