/*
 * Where the router gets its database connections: every call opens a new connection to the
 * given URL as the given user, and the caller closes it.
 */
package oracle.spatial.router.util;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

public class RouterDataSource {
  private OracleDataSource ds;

  public RouterDataSource(String url, String user, String password) throws SQLException {
    ds = new OracleDataSource();
    ds.setURL(url);
    ds.setUser(user);
    ds.setPassword(password);
  }

  public Connection getConnection() throws SQLException {
    return ds.getConnection();
  }
}
