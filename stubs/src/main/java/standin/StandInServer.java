// Stand-in for the host database server: an H2 TCP server on localhost keeping in-memory databases (MODE=Oracle),
// made on first connect. main also fills database "spatial" of user mdnetwork with the sample network.
package standin;

import java.sql.Connection;
import java.sql.SQLException;
import oracle.jdbc.pool.OracleDataSource;
import org.h2.tools.Server;

public final class StandInServer {
	private StandInServer() {
	}

	/** Port: first argument, else system property standin.port, else 11010. */
	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 11010));
		OracleDataSource ds = new OracleDataSource();
		ds.setURL("jdbc:oracle:thin:@localhost:" + server.getPort() + ":spatial");
		ds.setUser("mdnetwork");
		ds.setPassword("<password>");
		try (Connection conn = ds.getConnection()) {
			conn.setAutoCommit(false);
			SampleNetwork.load(conn);
			conn.commit();
		}
		System.out.println("Stand-in database running at " + server.getURL());
	}

	/** Starts the server in-process; port 0 takes a free port (see getPort()). */
	public static Server start(int port) throws SQLException {
		return Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
	}
}
