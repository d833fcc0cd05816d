/*
 * Encodes a logical partition into the bytes of a partition blob and decodes it back. A
 * configured implementation class must offer a public static getPartitionBlobTranslator().
 */
package oracle.spatial.network.lod;

import java.io.InputStream;
import java.io.OutputStream;

public interface PartitionBlobTranslator
{
    public LogicalPartition blobToPartition(String networkName, int partitionId, InputStream in,
                                            boolean withUserData) throws LODNetworkException;

    /**
     * Writes the partition to out, which is flushed but left open.
     * @return true if user data was written with it
     */
    public boolean partitionToBlob(LogicalPartition partition, OutputStream out, boolean withUserData)
        throws LODNetworkException;
}
