/*
 * Tests the merged LODNetworkAdaptorSDO and LODUserDataIOSDO on the stand-in's sample network
 * BI_TEST: link readers attach link user data, sub-path user data is keyed on SUBPATH_ID both ways,
 * and partition reads take the partition id before the level.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.NetworkMetadata;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LODNetworkAdaptorSDOTest {

    private static Server server;
    private static Connection conn;
    private static LODNetworkAdaptor adaptor;
    private static NetworkMetadata md;

    @BeforeClass
    public static void load() throws Exception {
        server = standin.StandInServer.start(0);
        OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@localhost:" + server.getPort() + ":adaptor");
        ds.setUser("mdnetwork");
        ds.setPassword("x");
        conn = ds.getConnection();
        standin.SampleNetwork.load(conn);
        try (Statement s = conn.createStatement()) {
            s.execute("CREATE TABLE BI_TEST_SPATH$ (SUBPATH_ID NUMBER, LABEL VARCHAR2(20))");
            s.execute("INSERT INTO BI_TEST_SPATH$ VALUES (7, 'old')");
            s.execute("INSERT INTO ALL_SDO_NETWORK_USER_DATA VALUES ('BI_TEST', 'SUBPATH', 'LABEL', 'VARCHAR2')");
        }
        adaptor = new LODNetworkAdaptorSDO(conn);
        md = adaptor.readMetadata("BI_TEST");
    }

    @AfterClass
    public static void stop() throws Exception {
        conn.close();
        server.stop();
    }

    @Test
    public void linkReadersAttachLinkUserData() throws LODNetworkException {
        LODUserDataIO io = new LODUserDataIOSDO(conn, md);
        LogicalLink[] outer = adaptor.readLogicalLinks(md, 2, io);
        assertEquals(12, outer.length);
        for (LogicalLink link : outer)
            assertEquals(100, link.getUserData().get("SPEED_LIMIT"));
        LogicalLink[] sampled = adaptor.readRandomLogicalLinks(md, 100, io);
        assertTrue(sampled.length > 0);
        for (LogicalLink link : sampled)
            assertEquals(link.getLevel() == 2 ? 100 : 50, link.getUserData().get("SPEED_LIMIT"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void subPathUserDataIsReadWhereItIsWritten() {
        LODUserDataIO io = new LODUserDataIOSDO(conn, md);
        assertEquals("old", io.readUserData("SUBPATH", new long[] {7})[0].get("LABEL"));
        io.writeUserData("SUBPATH", new long[] {7}, new Map[] {Collections.singletonMap("LABEL", "new")});
        assertEquals("new", io.readUserData("SUBPATH", new long[] {7})[0].get("LABEL"));
    }

    @Test
    public void partitionReadsTakePartitionIdThenLevel() throws LODNetworkException {
        LogicalPartition p = adaptor.readLogicalPartition(md, 2, 1, null);
        assertEquals(2, p.getPartitionId());
        assertEquals(8, p.getNumberOfInternalNodes());   // x in {2, 3}; level 2 partition 1 has 12
    }
}
