/*
 * Settings of one network (by cache name): the classes that translate partition blobs and read
 * user data, whether partitions are read from the blob table, and the caching policy per link
 * level. A level without a policy gets an LRU cache with no node limit.
 */
package oracle.spatial.network.lod.config;

import java.util.HashMap;

public class LODConfig
{
    private String partitionBlobTranslator = "oracle.spatial.network.lod.PartitionBlobTranslatorImpl";
    private String userDataIO = "oracle.spatial.network.lod.LODUserDataIOSDO";
    private boolean readFromBlob = false;
    private HashMap<Integer, CachingPolicy> cachingPolicies = new HashMap<Integer, CachingPolicy>();

    public String getPartitionBlobTranslator()
    { return partitionBlobTranslator; }

    public void setPartitionBlobTranslator(String className)
    { partitionBlobTranslator = className; }

    public String getUserDataIO()
    { return userDataIO; }

    public void setUserDataIO(String className)
    { userDataIO = className; }

    public boolean isReadFromBlob()
    { return readFromBlob; }

    public void setReadFromBlob(boolean readFromBlob)
    { this.readFromBlob = readFromBlob; }

    /**
     * @return the live map of caching policies keyed by link level; a cache reads it when built
     */
    public HashMap<Integer, CachingPolicy> getCachingPolicies()
    { return cachingPolicies; }
}
