/*
 * A NetworkIO that keeps what it reads in a per-level partition cache, which can be inspected and
 * brought up to date with a NetworkUpdate.
 */
package oracle.spatial.network.lod;

public interface CachedNetworkIO extends NetworkIO
{
    public LeveledNetworkCache getNetworkCache();

    public void updateNetworkCache(int linkLevel, NetworkUpdate update) throws LODNetworkException;
}
