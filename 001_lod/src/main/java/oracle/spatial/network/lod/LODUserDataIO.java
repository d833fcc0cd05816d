/*
 * Reads and writes the user data columns of a network's node, link, path and subpath tables.
 * Table types are "NODE", "LINK", "PATH", "SUBPATH" (any case) or the codes 1 to 4. Results are
 * positional: entry i belongs to ids[i].
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.util.Map;

import oracle.spatial.network.NetworkMetadata;

public interface LODUserDataIO
{
    public void init(Connection conn, NetworkMetadata metadata);

    public Map<String, Object>[] readUserData(String tableType, long[] ids);

    public Map<String, Object>[] readUserData(int tableType, long[] ids);

    public void writeUserData(String tableType, long[] ids, Map<String, Object>[] userData);

    public void writeUserData(int tableType, long[] ids, Map<String, Object>[] userData);
}
