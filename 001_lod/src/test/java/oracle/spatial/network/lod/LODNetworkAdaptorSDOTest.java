/*
 * Tests LODNetworkAdaptorSDO on the stand-in's sample network BI_TEST: the link readers
 * attach link user data.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.sql.Connection;

import oracle.spatial.network.NetworkMetadata;
import org.junit.Test;

public class LODNetworkAdaptorSDOTest {

    @Test
    public void linkReadersAttachLinkUserData() throws Exception {
        Connection conn = SampleDb.connect();
        LODNetworkAdaptor adaptor = new LODNetworkAdaptorSDO(conn);
        NetworkMetadata md = adaptor.readMetadata("BI_TEST");
        LODUserDataIO io = new LODUserDataIOSDO(conn, md);
        // Reading level-2 links gives the twelve ring links, and each one comes back with
        // SPEED_LIMIT 100 in its user data, so the adaptor hands the user data IO on to every link
        // it builds.
        LogicalLink[] outer = adaptor.readLogicalLinks(md, 2, io);
        assertEquals(12, outer.length);
        for (LogicalLink link : outer)
            assertEquals(100, link.getUserData().get("SPEED_LIMIT"));
        LogicalLink[] sampled = adaptor.readRandomLogicalLinks(md, 100, io);
        assertTrue(sampled.length > 0);
        // A random sample can mix levels, so the expected speed limit depends on each link's own
        // level: 100 on level 2 and 50 below it.
        for (LogicalLink link : sampled)
            assertEquals(link.getLevel() == 2 ? 100 : 50, link.getUserData().get("SPEED_LIMIT"));
        conn.close();
    }
}
