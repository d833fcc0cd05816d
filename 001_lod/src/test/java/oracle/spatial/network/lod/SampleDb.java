/*
 * Test helper: starts the database stand-in once per test run and hands out connections, made by
 * LODNetworkManager.getConnection as the library makes them, each to a fresh database that holds
 * the sample network BI_TEST.
 */
package oracle.spatial.network.lod;

import oracle.jdbc.OracleConnection;
import org.h2.tools.Server;

public class SampleDb {

	private static Server server;
	private static int databases;

	public static synchronized OracleConnection connect() throws Exception {
		if (server == null)
			server = standin.StandInServer.start(0);
		OracleConnection conn = LODNetworkManager.getConnection("jdbc:oracle:thin:@localhost:"
				+ server.getPort() + ":test" + (++databases), "mdnetwork", "test");
		standin.SampleNetwork.load(conn);
		conn.commit();
		return conn;
	}
}
