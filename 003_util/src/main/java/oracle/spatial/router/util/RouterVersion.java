/*
 * Determines which router data version the connected schema holds and keeps it in a static field
 * shared by all instances. The constructor looks for SDO_ROUTER_DATA_VERSION in the user's tables.
 * If the table is found, it reads the stored version over the static default and requires a major
 * number of 10 or 11. The static getters and is10g then report that value.
 */
package oracle.spatial.router.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.router.engine.RoutingEngineException;

public class RouterVersion {
  private static String routerVersion = "11.1.0.7.0";
  /**
   * Stays in effect when the schema has no version table.
   */
  private static String dataVersion = "10.2.0.4.0";

  public RouterVersion (RouterDataSource routerDatabase) {
    Connection     conn = null;
    Statement      stmt = null;
    ResultSet      rset = null;
    String         errMsg = null;

    // determine from the database user's tables if he is a 10g schema user or an
    // 11g schema user
    try {
      conn = routerDatabase.getConnection();
      stmt = conn.createStatement();
      rset = stmt.executeQuery("SELECT COUNT(*) FROM TAB " +
          "where TNAME='SDO_ROUTER_DATA_VERSION'");
      if (rset.next() && rset.getInt(1) > 0)
      { 
        rset = stmt.executeQuery("SELECT data_version FROM SDO_ROUTER_DATA_VERSION");
        if (rset.next())
            dataVersion = rset.getString(1);
        // The major part runs up to the first dot, so "10.2.0.4.0" gives "10".
        String firstDigit = dataVersion.substring(0, dataVersion.indexOf("."));
        if (firstDigit.compareTo("11") != 0 && firstDigit.compareTo("10") != 0)
          errMsg = "unsupported data version " + dataVersion;
        // A second row is reported only when the version itself was accepted.
        if (rset.next() && errMsg == null)
          errMsg = "muliple data versions found";
      }
    } catch (Exception e) {
      errMsg = e.toString();
    } finally {
      try { rset.close(); } catch(Exception ignore) {}
      try { stmt.close(); } catch(Exception ignore) {}
      try { conn.close(); } catch(Exception ignore) {}
    }

    // Raised outside the try block, so a failed query or an unreadable version is reported too.
    if (errMsg != null)
      throw new RoutingEngineException("[REE-0140: Routerserver data version table corrupted: " + errMsg);
  }

  /**
   * Returns the version of Oracle Router that the client is based on.
   */
  public static String getRouterVersion()
  {
    return routerVersion;
  }
  
  /**
   * Returns the version of data used by Oracle Router as of the database this Router relies on.
   */
  public static String getRouterDataVersion()
  {
    return dataVersion;
  }
  
  public boolean is10g()
  {
    String majorDigit = dataVersion.substring(0, dataVersion.indexOf(".")); 
    return majorDigit.compareTo("10") == 0;
  }
}
