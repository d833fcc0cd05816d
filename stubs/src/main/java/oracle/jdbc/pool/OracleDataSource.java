// Stand-in for the vendor driver's oracle.jdbc.pool.OracleDataSource: maps jdbc:oracle:thin:@HOST:PORT:SID to the
// in-memory database SID of the stand-in server (standin.StandInServer) at HOST:PORT, sets it up (standin.Setup)
// and returns the wrapped connection.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import oracle.jdbc.OracleConnection;
import standin.Setup;

public class OracleDataSource {
	private String url, user, password;

	public void setURL(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		String[] hostPortSid = url.substring(url.indexOf('@') + 1).split(":");
		Connection raw = DriverManager.getConnection("jdbc:h2:tcp://" + hostPortSid[0] + ":" + hostPortSid[1] + "/mem:"
				+ hostPortSid[2] + ";MODE=Oracle;DB_CLOSE_DELAY=-1", user, password);
		Setup.run(raw);
		return OracleConnection.wrap(raw);
	}
}
