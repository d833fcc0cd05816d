/*
 * Registered network constraints and workspace diffs on the sample network BI_TEST, through the
 * adaptor and LODNetworkManager.
 */
package oracle.spatial.network.lod;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.HashMap;

import oracle.jdbc.OracleConnection;
import oracle.spatial.network.NetworkDataException;
import org.junit.Test;

public class ConstraintAndWorkspaceTest {

    public static class NoLevel2 implements LODNetworkConstraint {
        public boolean isSatisfied(LODAnalysisInfo info) { return info.getNextLink().getLevel() < 2; }
        public boolean requiresUserData() { return false; }
    }

    @Test
    public void constraintIsReadByItsRegisteredName() throws Exception {
        OracleConnection conn = SampleDb.connect();
        LODNetworkAdaptorSDO adaptor = new LODNetworkAdaptorSDO(conn);
        String name = NoLevel2.class.getName();
        adaptor.registerNetworkConstraint(conn, name, "BI_TEST", "BI_TEST_LINK$", "LINK_LEVEL");
        assertTrue(LODNetworkManager.readNetworkConstraint(conn, name) instanceof NoLevel2);
        adaptor.deregisterNetworkConstraint(conn, name);
        try {
            LODNetworkManager.readNetworkConstraint(conn, name);
            fail();
        } catch (NetworkDataException expected) {
        }
    }

    @Test
    public void diffListsWhatChangedSinceTheWorkspaceWasCreated() throws Exception {
        OracleConnection conn = SampleDb.connect();
        LODNetworkAdaptorSDO adaptor = new LODNetworkAdaptorSDO(conn);
        adaptor.createWorkspace("W1");
        try (Statement s = conn.createStatement()) {
            s.executeUpdate("UPDATE BI_TEST_NODE$ SET PROTEIN_NAME = 'YEAST' WHERE NODE_ID = 3");
            s.executeUpdate("UPDATE BI_TEST_LINK$ SET COST = 9 WHERE LINK_ID = 110");
            s.executeUpdate("DELETE FROM BI_TEST_LINK$ WHERE LINK_ID = 128");
        }
        HashMap<String, long[]> diff = adaptor.getNetworkDiff(adaptor.readMetadata("BI_TEST"), null, null, "W1", null);
        assertArrayEquals(new long[] {3}, diff.get("DiffNodes"));
        assertArrayEquals(new long[] {110, 128}, diff.get("DiffLinks"));

        try (Statement s = conn.createStatement()) {
            s.executeUpdate("UPDATE ALL_SDO_NETWORK_METADATA SET VERSIONED = 'N' WHERE NETWORK = 'BI_TEST'");
        }
        try {
            adaptor.getNetworkDiff(adaptor.readMetadata("BI_TEST"), null, null, "W1", null);
            fail();
        } catch (LODNetworkException expected) {
        }
    }
}
