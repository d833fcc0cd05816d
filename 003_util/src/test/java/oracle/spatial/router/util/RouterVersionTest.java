/*
 * Tests RouterVersion against the stand-in database: the data version it reads from
 * SDO_ROUTER_DATA_VERSION, and the tables it refuses.
 */
package oracle.spatial.router.util;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.spatial.router.engine.RoutingEngineException;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.StandInServer;

public class RouterVersionTest {

    private static Server server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class; each SID is a separate in-memory database, so every
        // test starts from empty tables.
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs the given SQL on a fresh connection and returns the source; a second call with the same
     * SID reaches the same database, which is how the update below changes the earlier row.
     */
    private static RouterDataSource dataSource(String sid, String... sql) throws SQLException {
        RouterDataSource rds = new RouterDataSource("jdbc:oracle:thin:@localhost:" + server.getPort() + ":" + sid, "router", "router");
        try (Connection conn = rds.getConnection(); Statement stmt = conn.createStatement()) {
            for (String s : sql) {
                stmt.execute(s);
            }
        }
        return rds;
    }

    private static final String TABLE = "CREATE TABLE SDO_ROUTER_DATA_VERSION (data_version VARCHAR2(32))";

    @Test
    public void readsDataVersionOrKeepsItWithoutTable() throws SQLException {
        // The data version is static, so without the table the constructor must leave whatever
        // value an earlier test set; hence the comparison with the value read before.
        String before = RouterVersion.getRouterDataVersion();
        RouterVersion version = new RouterVersion(dataSource("rv_none"));
        assertEquals(before, RouterVersion.getRouterDataVersion());

        RouterDataSource rds = dataSource("rv_read", TABLE, "INSERT INTO SDO_ROUTER_DATA_VERSION VALUES ('11.1.0.7.0')");
        version = new RouterVersion(rds);
        assertEquals("11.1.0.7.0", RouterVersion.getRouterDataVersion());
        assertFalse(version.is10g());

        // A new RouterVersion reads the table again, so the same source now reports 10g.
        dataSource("rv_read", "UPDATE SDO_ROUTER_DATA_VERSION SET data_version = '10.2.0.4.0'");
        version = new RouterVersion(rds);
        assertTrue(version.is10g());
    }

    @Test
    public void refusesUnsupportedVersionOrSecondRow() throws SQLException {
        // 12.1 is refused, and the message names the version found.
        RouterDataSource unsupported = dataSource("rv_bad", TABLE, "INSERT INTO SDO_ROUTER_DATA_VERSION VALUES ('12.1.0.1.0')");
        RoutingEngineException e = assertThrows(RoutingEngineException.class, () -> new RouterVersion(unsupported));
        assertTrue(e.getMessage(), e.getMessage().contains("unsupported data version 12.1.0.1.0"));

        // Two rows are refused even though the first alone would be accepted.
        RouterDataSource twoRows = dataSource("rv_two", TABLE,
                "INSERT INTO SDO_ROUTER_DATA_VERSION VALUES ('11.1.0.7.0')", "INSERT INTO SDO_ROUTER_DATA_VERSION VALUES ('11.2.0.1.0')");
        e = assertThrows(RoutingEngineException.class, () -> new RouterVersion(twoRows));
        assertTrue(e.getMessage(), e.getMessage().contains("muliple data versions found"));

        // A version with no dot is refused too; only the exception type is checked.
        RouterDataSource noDot = dataSource("rv_nodot", TABLE, "INSERT INTO SDO_ROUTER_DATA_VERSION VALUES ('11')");
        assertThrows(RoutingEngineException.class, () -> new RouterVersion(noDot));
    }
}
