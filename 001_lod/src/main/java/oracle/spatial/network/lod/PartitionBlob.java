/*
 * One row of the partition blob table: the partition id and its BLOB. The row's element counts
 * and user-data flag are accepted but not kept, since the blob describes itself when decoded.
 */
package oracle.spatial.network.lod;

import java.sql.Blob;

class PartitionBlob
{
    private int partitionId;
    private Blob blob;

    PartitionBlob(int partitionId, Blob blob, int numInternalNodes, int numExternalNodes,
                  int numInternalLinks, int numExternalLinks, int numIncomingLinks,
                  int numOutgoingLinks, boolean userDataIncluded)
    {
        this.partitionId = partitionId;
        this.blob = blob;
    }

    int getPartitionId()
    { return partitionId; }

    Blob getBlob()
    { return blob; }
}
