/*
 * Reads and writes the user data columns of a network's node, link, path or subpath table over
 * JDBC. The string overloads map a case-insensitive type name to an internal code. The int
 * overloads then look up the table name, the table's real columns (probed with a SELECT * whose
 * result metadata is read) and the user data names from the network metadata, and use only the
 * names that exist as columns. Reads bind the requested ids as one SDO_NUMBER_ARRAY joined through
 * table(), then reorder the rows into one map per requested id. Writes build one UPDATE with a
 * placeholder per column plus the id, bind each row by its declared data type, and send the
 * updates in batches. Call init (or use the two-argument constructor) before any read or write,
 * since both use the connection and metadata fields.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.UserDataMetadata;
import oracle.spatial.util.Logger;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

/**
 * The LODUserDataIOSDO class provides methods for reading and writing user data
 * values in a datastore through Oracle Spatial. The user data values are accessed
 * based on the specified node, link, path or subpath id values.
 * @see LODUserDataIO
 */
class LODUserDataIOSDO implements LODUserDataIO {
  private static final Logger logger = Logger.getLogger(LODUserDataIOSDO.class.getName());

  /**
   * Internal table-type codes. The string overloads translate to these, and every switch in this
   * class picks the table, data names, data types and id column by them.
   */
  private static final int NODE_TABLE_TYPE = 1;
  private static final int LINK_TABLE_TYPE = 2;
  private static final int PATH_TABLE_TYPE = 3;
  private static final int SUBPATH_TABLE_TYPE = 4;

  /**
   * Shared by every read and write and set only by init; both stay null after the no-argument
   * constructor until init is called.
   */
  private Connection conn;
  private NetworkMetadata metadata;
  

  /**
   * Leaves the connection and metadata unset, so init must be called before reading or writing.
   */
  public LODUserDataIOSDO() {
  }
  
  public LODUserDataIOSDO(Connection conn, NetworkMetadata metadata) {
    this.init(conn, metadata);
  }
  
  /**
   * Replaces both fields, so one instance can be pointed at another connection or network by
   * calling init again.
   */
  public void init (Connection conn, NetworkMetadata metadata) {
    this.conn = conn;
    this.metadata = metadata;
  }
  
  /* (non-Javadoc)
   * @see oracle.spatial.network.lod.LODUserDataIO#readUserData(java.lang.String, long[])
   */
  @Override
  public Map<java.lang.String,java.lang.Object>[] readUserData(String tableType, 
      long[] ids) {
    // The match ignores case, so "node" and "Node" both select NODE_TABLE_TYPE; any other string,
    // including null (equalsIgnoreCase returns false for null), is logged and yields null.
    if ("NODE".equalsIgnoreCase(tableType)) return readUserData(NODE_TABLE_TYPE, ids);
    if ("LINK".equalsIgnoreCase(tableType)) return readUserData(LINK_TABLE_TYPE, ids);
    if ("PATH".equalsIgnoreCase(tableType)) return readUserData(PATH_TABLE_TYPE, ids);
    if ("SUBPATH".equalsIgnoreCase(tableType)) return readUserData(SUBPATH_TABLE_TYPE, ids);
    logger.error("Invalid user data table type " + tableType + "\n" +
                 "  Valid user data table types are: " + 
                 "NODE" + ", " + "LINK" + ", " + "PATH" + ", " + "SUBPATH");
    return null;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.lod.LODUserDataIO#readUserData(int, long[])
   */
  @Override
  public Map<java.lang.String,java.lang.Object>[] readUserData(int tableType, 
      long[] ids) {
    String tableName = null;
    HashSet ndmColumns = null;
    String[] dataNames = null;
    boolean isWithPrefix = true; 

    PreparedStatement stmt = null;
    ResultSet rset = null;
    String sqlString = null;
    String[] columnNames = null;
    Map[] userDataArray = null;

    // Every exception, checked or not, is logged and swallowed here, so callers see a null result
    // rather than an exception.
    try {
      UserDataMetadata udm = this.metadata.getUserDataMetadata();
      // No user data metadata means the network has no user data of any type.
      if (udm == null) {
        logger.info("User data does not exist for network " 
          + this.metadata.getName());
        return null;
      }

      switch (tableType) {
      case NODE_TABLE_TYPE: 
        tableName 
          = this.metadata.getNodeGeomMetadata().getTableName(isWithPrefix);
        // getNDMSchemaInfo returns the upper-cased column names of this same table; they are used
        // below to drop data names that are not real columns.
        ndmColumns = getNDMSchemaInfo(this.conn, this.metadata, "NODE");
        dataNames = udm.getNodeDataNames();
        break;
      case LINK_TABLE_TYPE: 
        tableName 
          = this.metadata.getLinkGeomMetadata().getTableName(isWithPrefix);
        ndmColumns = getNDMSchemaInfo(this.conn, this.metadata, "LINK");
        dataNames = udm.getLinkDataNames();
        break;
      case PATH_TABLE_TYPE:
        tableName 
          = this.metadata.getPathGeomMetadata().getTableName(isWithPrefix);
        ndmColumns = getNDMSchemaInfo(this.conn, this.metadata, "PATH");
        dataNames = udm.getPathDataNames();
        break;
      case SUBPATH_TABLE_TYPE:
        tableName 
          = this.metadata.getSubPathGeomMetadata().getTableName(isWithPrefix);
        ndmColumns = getNDMSchemaInfo(this.conn, this.metadata, "SUBPATH");
        dataNames = udm.getSubPathDataNames();
        break;
      default:
        logger.error("Invalid user data table type " + tableType);
        return null;
      }

      // A null name list means this element type has no user data, even though other types may.
      if (dataNames == null) {
        logger.info("User data of type " + tableType  + " does not exist for network " 
          + this.metadata.getName());
        return null;
      }
      
      /* Obtain names of the common columns that exist in the database table */
      columnNames = getCommonColumns(dataNames, ndmColumns);
       
      // sqlStringForQuery returns null when no data name matched a column.
      sqlString = sqlStringForQuery(tableType, tableName, columnNames);
      logger.debug("Query String: " + sqlString, "LODUserDataIOSDO", "readUserData");
      
      stmt = this.conn.prepareStatement(sqlString);
      // The ids are bound as one database collection instead of being written into the SQL, so the
      // statement text stays the same for any number of ids; the descriptor names the collection
      // type that the query's table(:varray) reads.
      ArrayDescriptor desc = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", conn);
      stmt.setArray(1, new ARRAY(desc, conn, ids));
      rset = stmt.executeQuery();

      // Turns the rows into maps placed in the same order as ids.
      userDataArray = queryResultToUserDataArray(
        rset, tableType, ids, columnNames, udm);
    } catch (Exception ex) {
      logger.error(ex);
    } finally {
      // Runs on success and failure alike; both helpers accept null and ignore close errors, so
      // cleanup cannot replace the outcome.
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return userDataArray;
  }


  /* (non-Javadoc)
   * @see oracle.spatial.network.lod.LODUserDataIO#writeUserData(java.lang.String, long[], java.util.Map[])
   */
  @Override
  public void writeUserData(String tableType, long[] ids, 
      Map<String, Object>[] userDataArray) {
    // Uses the same case-insensitive mapping as the read overload; because nothing is returned, an
    // unknown type is only logged.
    if ("NODE".equalsIgnoreCase(tableType)) {
      writeUserData(NODE_TABLE_TYPE, ids, userDataArray);
      return;
    }
    if ("LINK".equalsIgnoreCase(tableType)) {
      writeUserData(LINK_TABLE_TYPE, ids, userDataArray);
      return;
    }
    if ("PATH".equalsIgnoreCase(tableType)) {
      writeUserData(PATH_TABLE_TYPE, ids, userDataArray);
      return;
    }
    if ("SUBPATH".equalsIgnoreCase(tableType)) {
      writeUserData(SUBPATH_TABLE_TYPE, ids, userDataArray);
      return;
    }
    logger.error("Invalid user data table type " + tableType + "\n" +
                 "  Valid user data table types are: " + 
                 "NODE" + ", " + "LINK" + ", " + "PATH" + ", " + "SUBPATH");
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.lod.LODUserDataIO#writeUserData(int, long[], java.util.Map[])
   */
  @Override
  public void writeUserData(int tableType, long[] ids, 
      Map<String, Object>[] userDataArray) {
    String tableName = null;
    HashSet ndmColumns = null;
    String[] dataNames = null;
    boolean isWithPrefix = true; 

    PreparedStatement stmt = null;
    String sqlString = null;
    String[] columnNames = null;
    // Number of updates the Oracle driver queues before sending them together; any remainder is
    // sent by sendBatch.
    int batchSize = 100;

    // Exceptions are logged and swallowed; updates already sent before a failure stay applied, and
    // nothing is committed here, so the caller must commit, as main does.
    try {
      UserDataMetadata udm = this.metadata.getUserDataMetadata();
      if (udm == null) {
        logger.info("User data does not exist for network " 
          + this.metadata.getName());
        return;
      }

      switch (tableType) {
      case NODE_TABLE_TYPE: 
        tableName 
          = this.metadata.getNodeGeomMetadata().getTableName(isWithPrefix);
        ndmColumns = getNDMSchemaInfo(this.conn, this.metadata, "NODE");
        dataNames = udm.getNodeDataNames();
        
        break;
      case LINK_TABLE_TYPE: 
        tableName 
          = this.metadata.getLinkGeomMetadata().getTableName(isWithPrefix);
        ndmColumns = getNDMSchemaInfo(this.conn, this.metadata, "LINK");
        dataNames = udm.getLinkDataNames();
        break;
      case PATH_TABLE_TYPE:
        tableName 
          = this.metadata.getPathGeomMetadata().getTableName(isWithPrefix);
        ndmColumns = getNDMSchemaInfo(this.conn, this.metadata, "PATH");
        dataNames = udm.getPathDataNames();
        break;
      case SUBPATH_TABLE_TYPE:
        tableName 
          = this.metadata.getSubPathGeomMetadata().getTableName(isWithPrefix);
        ndmColumns = getNDMSchemaInfo(this.conn, this.metadata, "SUBPATH");
        dataNames = udm.getSubPathDataNames();
        break;
      default:
        logger.error("Invalid user data table type " + tableType);
        return;
      }

      if (dataNames == null) {
        logger.info("User data of table type " + tableType + 
          " does not exist for network " + this.metadata.getName());
        return;
      }
      
      /* Obtain names of the common columns that exist in the database table */
      columnNames = getCommonColumns(dataNames, ndmColumns);
       
      // For columns A and B on the node table T this gives "UPDATE T SET A = ? , B = ? WHERE
      // NODE_ID = ?", so the columns take parameters 1..n and the id takes n+1.
      sqlString = sqlStringForUpdate(tableType, tableName, columnNames);
      logger.debug("Query String: " + sqlString, "LODUserDataIOSDO", "writeUserData");
      
      // The cast needs an Oracle JDBC statement; with execute batching on, each executeUpdate
      // queues until 100 are pending, and the sendBatch after binding flushes whatever is still
      // queued.
      stmt = this.conn.prepareStatement(sqlString);      
      ((OraclePreparedStatement) stmt).setExecuteBatch(batchSize);
      // Binds and executes one update per id; userDataArray[i] supplies the values for
      // ids[i].
      setParametersForUpdate((OraclePreparedStatement) stmt, ids, 
          userDataArray, tableType, columnNames, udm, conn);
      ((OraclePreparedStatement) stmt).sendBatch();
    } catch (Exception ex) {
      logger.error(ex);
    } finally {
      closeStatement(stmt);
    }
  }
  
  /**
   * Getting common columns from the data names specified in the user data metadata
   *  and the schema names that exist in the database
   * @param dataNames data names from the user data metadata
   * @param ndmColumns upper case column names of the database table
   * @return the upper case data names that exist as table columns
   */
  private static String[] getCommonColumns(String[] dataNames, HashSet ndmColumns) {
    // Names are upper-cased to match the upper-case set from getColumnNames. For example,
    // dataNames {"name","Weight","x"} and columns {"NODE_ID","NAME","WEIGHT"} give
    // {"NAME","WEIGHT"}; the order of dataNames is kept, and a name listed twice appears twice.
    ArrayList list = new ArrayList();
    for (int i = 0; i < dataNames.length; i++) {
      String ndmColName = dataNames[i].toUpperCase();
      if (ndmColumns.contains(ndmColName)) {
        list.add(ndmColName);
      }
    }
    return (String[]) list.toArray(new String[list.size()]);
  }
  
  /**
   * Get data type based on table type and data name
   * @param dataName
   * @param tableType
   * @param metadata
   * @return the data type, or null for an invalid table type
   */
  private static String getDataType(String dataName, int tableType, UserDataMetadata metadata) {
    // Looks up the declared type of one column for the write path; the read path does the same
    // lookup inline.
    String dataType = null;
    switch (tableType) {
    case NODE_TABLE_TYPE: 
      dataType = metadata.getNodeDataType(dataName);
      break;
    case LINK_TABLE_TYPE:
      dataType = metadata.getLinkDataType(dataName);
      break;
    case PATH_TABLE_TYPE:
      dataType = metadata.getPathDataType(dataName);
      break;
    case SUBPATH_TABLE_TYPE:
      dataType = metadata.getSubPathDataType(dataName);
      break;
    default:
      logger.error("Invalid user data table type " + tableType);
      return null;
    }
    
    return dataType;
  }
  
  /**
   * Get query string 
   * @param tableType
   * @param tableName
   * @param columnNames
   * @return the query string, or null if there are no columns or the table type is invalid
   */
  private static String sqlStringForQuery(int tableType, String tableName, String[] columnNames) {
    
    // Returns null when no columns are given, so a table whose user data names match no column
    // produces no query.
    if (columnNames == null || columnNames.length == 0) return null;
    
    StringBuffer sbColumns = new StringBuffer();
    sbColumns.append(columnNames[0]);
    for (int i = 1; i < columnNames.length; i++) {
      sbColumns.append(", ").append(columnNames[i]);
    }

    switch (tableType) {
    case NODE_TABLE_TYPE:
      return "SELECT /*+ leading(b) */ NODE_ID, " + sbColumns.toString() 
        + " FROM " + tableName + " a, table(:varray) b WHERE a.NODE_ID=b.column_value";
    case LINK_TABLE_TYPE:
      return "SELECT /*+ leading(b) */ LINK_ID, " + sbColumns.toString() 
        + " FROM " + tableName + " a, table(:varray) b WHERE a.LINK_ID=b.column_value";
    case PATH_TABLE_TYPE:
      return "SELECT /*+ leading(b) */ PATH_ID, " + sbColumns.toString() 
        + " FROM " + tableName + " a, table(:varray) b WHERE a.PATH_ID=b.column_value";
    case SUBPATH_TABLE_TYPE:
      return "SELECT /*+ leading(b) */ SUBPATH_ID, " + sbColumns.toString() 
        + " FROM " + tableName + " a, table(:varray) b WHERE a.SUBPATH_ID=b.column_value";
    default:
      logger.error("Invalid user data table type " + tableType);
      return null;
    }
  }
 
  /**
   * Get query string 
   * @param tableType
   * @param tableName
   * @param ids
   * @param columnNames
   * @return the query string, or null if there are no columns or ids, or the table type is invalid
   */
  private static String sqlStringForQueryOld(int tableType, String tableName, 
      long[] ids, String[] columnNames) {
    
    // Same query shape, but with the ids written into the SQL as an IN list instead of being
    // bound; ids {3, 7} give "WHERE NODE_ID IN (3, 7)". Empty ids also yield null.
    if (columnNames == null || columnNames.length == 0) return null;
    if (ids == null || ids.length == 0) return null;
 
    StringBuffer sbColumns = new StringBuffer();
    sbColumns.append(columnNames[0]);
    for (int i = 1; i < columnNames.length; i++) {
      sbColumns.append(", ").append(columnNames[i]);
    }

    StringBuffer sbIds = new StringBuffer();
    sbIds.append(ids[0]);
    for (int i = 1; i < ids.length; i++) {
      sbIds.append(", ").append(ids[i]);
    }
    
    switch (tableType) {
    case NODE_TABLE_TYPE:
      return "SELECT NODE_ID, " + sbColumns.toString() 
        + " FROM " + tableName + " WHERE NODE_ID IN (" + sbIds.toString() + ")";
    case LINK_TABLE_TYPE:
      return "SELECT LINK_ID, " + sbColumns.toString() 
        + " FROM " + tableName + " WHERE LINK_ID IN (" + sbIds.toString() + ")";
    case PATH_TABLE_TYPE:
      return "SELECT PATH_ID, " + sbColumns.toString() 
        + " FROM " + tableName + " WHERE PATH_ID IN (" + sbIds.toString() + ")";
    case SUBPATH_TABLE_TYPE:
      return "SELECT SUBPATH_ID, " + sbColumns.toString() 
        + " FROM " + tableName + " WHERE SUBPATH_ID IN (" + sbIds.toString() + ")";
    default:
      logger.error("Invalid user data table type " + tableType);
      return null;
    }
  }

  /**
   * Convert the query result to an Map array
   * @param rset
   * @param tableType
   * @param ids
   * @param columnNames
   * @param udm
   * @return one map per requested id, in the order of ids
   * @throws SQLException
   */
  private static Map<String, Object>[] queryResultToUserDataArray(ResultSet rset, int tableType, 
      long[] ids, String[] columnNames, UserDataMetadata udm) throws SQLException {

    // tmp maps each row's id to its row map. The key is a boxed Long both when stored and when
    // looked up below, so the two match; if several rows share an id, the last one wins.
    HashMap[] userDataArray = null;
    HashMap tmp = new HashMap();
    
    int count = 0;
    while(rset.next()) {
      long id = rset.getLong(1);

      HashMap ret = new HashMap();
      // Result column i holds columnNames[i-2], because column 1 is the id.
      for (int i = 2; i < columnNames.length + 2; i++) {
        String columnName = columnNames[i-2];
        String dataType = null;

        switch (tableType) {
        case NODE_TABLE_TYPE: 
          dataType = udm.getNodeDataType(columnName);
          break;
        case LINK_TABLE_TYPE:
          dataType = udm.getLinkDataType(columnName);
          break;
        case PATH_TABLE_TYPE:
          dataType = udm.getPathDataType(columnName);
          break;
        case SUBPATH_TABLE_TYPE:
          dataType = udm.getSubPathDataType(columnName);
          break;
        default:
          logger.error("Invalid user data table type " + tableType);
          return null;
        }
        
        // Data type decides the conversion: DATE and TIMESTAMP use getDate and getTimestamp, giving
        // the classes the write path binds, INTEGER and NUMBER use getInt and getDouble (SQL NULL
        // reads as 0 and 0.0), OBJECT stores the raw JDBC object, and SDO_GEOMETRY is loaded into
        // a JGeometry only when the value is non-null, otherwise the key is left out.
        if ("DATE".equalsIgnoreCase(dataType)) {
          ret.put(columnName, rset.getDate(i));
        } else if ("INTEGER".equalsIgnoreCase(dataType)) {
          ret.put(columnName, rset.getInt(i));
        } else if ("NUMBER".equalsIgnoreCase(dataType)) {
          ret.put(columnName, rset.getDouble(i));
        }  else if ("OBJECT".equalsIgnoreCase(dataType)) {  
          ret.put(columnName, rset.getObject(i));
        }  else if ("SDO_GEOMETRY".equalsIgnoreCase(dataType)) {  
          Object obj = rset.getObject(i);
          if (obj != null)
            ret.put(columnName, JGeometry.load((STRUCT) obj));
        }  else if ("TIMESTAMP".equalsIgnoreCase(dataType)) {  
          ret.put(columnName, rset.getTimestamp(i));
        } 
        // Checked apart from the chain above; getString returns null for SQL NULL, so the key is
        // then present with a null value. A type matching none of the checks adds no key.
        if ("VARCHAR2".equalsIgnoreCase(dataType)) 
          ret.put(columnName, rset.getString(i));

        tmp.put(id, ret);
      }
      count++;
    }

    // The result has one slot per requested id, in request order; an id with no row gets null, so
    // ids {5, 9} with only 9 found give {null, map of 9}.
    userDataArray = new HashMap[ids.length];
    for (int i = 0; i < ids.length; i++) {
      userDataArray[i] = (HashMap) tmp.get(ids[i]);
    }

    return userDataArray;
  }
  
  /**
   * Get a SQL statement for JDBC update (prepare an empty statement to be used
   * for the update of user data rows)
   * @param tableType
   * @param tableName
   * @param columnNames
   * @return the update statement, or null for an invalid table type
   */
  private static String sqlStringForUpdate(int tableType, String tableName, 
      String[] columnNames) {
    // Placeholder order must match setParametersForUpdate, which binds columns at 1..n and the id
    // at n+1.
    StringBuffer sbSQL = new StringBuffer("UPDATE " + tableName + " SET ");
    if (columnNames.length > 0) {
      sbSQL.append(columnNames[0]).append(" = ? ");
      for (int i = 1; i < columnNames.length; i++) {
        sbSQL.append(", ").append(columnNames[i]).append(" = ? ");
      }
    }
    sbSQL.append("WHERE ");
    switch (tableType) {
    case NODE_TABLE_TYPE: 
      sbSQL.append("NODE_ID = ?");
      break;
    case LINK_TABLE_TYPE:
      sbSQL.append("LINK_ID = ?");
      break;
    case PATH_TABLE_TYPE:
      sbSQL.append("PATH_ID = ?");
      break;
    case SUBPATH_TABLE_TYPE:
      sbSQL.append("SUBPATH_ID = ?");
      break;
    default:
      logger.error("Invalid user data table type " + tableType);
      return null;
    }
    return sbSQL.toString();
  }
  
  /**
   * Set prepareStmt parameters for update operation
   * This assumes all elements in the userDataArray array has the same table schema
   * @param prepStmt
   * @param ids
   * @param userDataArray
   * @param tableType
   * @param columnNames
   * @param udm
   * @param conn
   * @throws SQLException
   * @throws LODNetworkException
   */
  private static void setParametersForUpdate(OraclePreparedStatement prepStmt, 
      long[] ids, Map<String, Object>[] userDataArray, int tableType, 
      String[] columnNames, UserDataMetadata udm, Connection conn)
      throws SQLException, LODNetworkException {

    // userDataArray must have at least as many rows as ids, and each row map must use the
    // upper-cased column names as keys; a missing key reads as null and writes SQL NULL to that
    // column.
    for (int i = 0; i < ids.length; i++) {
      Map<String, Object> userDataRow = userDataArray[i];

      for (int j = 1; j < columnNames.length + 1; j++) {
        String columnName = columnNames[j-1];
        Object obj = userDataRow.get(columnName);
        // getSQLType returns -1 for a type it does not know; a null value is then bound with type
        // -1, while a non-null value reaches the default branch and throws.
        String dataType = getDataType(columnName, tableType, udm);
        int sqlType = getSQLType(dataType);
        
        // A null geometry needs the SQL type name as well as Types.STRUCT, unlike scalar nulls.
        if (obj == null) {
          if (sqlType == Types.STRUCT) { 
            // special handling of null geometry needed by JDBC
            prepStmt.setNull(j, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
          } else {
            prepStmt.setNull(j, sqlType);
          }
        }  else {
          // Each cast needs a matching Java class (Integer, Double, String, java.sql.Date,
          // Timestamp or JGeometry); any other class throws ClassCastException, which
          // writeUserData logs.
          switch(sqlType) {
          case Types.INTEGER:
            prepStmt.setInt(j, (Integer) obj);
            break;
          case Types.DOUBLE:
            prepStmt.setDouble(j, (Double) obj);
            break;
          case Types.VARCHAR:
            prepStmt.setString(j, (String) obj);
            break;
          case Types.DATE:
            prepStmt.setDate(j, (Date) obj);
            break;
          case Types.TIMESTAMP:
            prepStmt.setTimestamp(j, (Timestamp) obj);
            break;
          case Types.JAVA_OBJECT:
            prepStmt.setObject(j, obj);
            break;
          case Types.STRUCT:
            // JGeometry.store needs the connection to build the database geometry object.
            prepStmt.setObject(j, JGeometry.store((JGeometry)obj, conn));
            break;
          default:
            logger.error("Unsupported user data type " + dataType);
            throw new LODNetworkException("Unsupported user data type " + dataType);
          }
        }
      }
      // id is used as the where clause
      prepStmt.setLong(columnNames.length + 1, ids[i]);
      // Under the batching set by writeUserData this queues the update rather than sending it at
      // once.
      prepStmt.executeUpdate();
    }
  }
  
  /**
   * Accepts null and swallows close errors, so it can run in a finally block without hiding the
   * real result.
   */
  protected static void closeStatement(Statement stmt) {
    if (stmt != null) {
      try {
        stmt.close();
      } catch (Exception ex) {
      }
    }
  }
    
  /**
   * Same contract as closeStatement, for result sets.
   */
  protected static void closeResultSet(ResultSet rset) {
    if (rset != null) {
      try {
        rset.close();
      } catch (Exception ex) {
      }
    }
  }
  
  /**
   * Return SQL type based on NDM schema types
   * @param s NDM type
   * @return SQL type, or -1 for an unknown type
   */
  private static int getSQLType(String s) {
    
    // Matching ignores case. NUMBER maps to DOUBLE, matching getDouble on the read path; any
    // unlisted type returns -1.
    if (s.equalsIgnoreCase("INTEGER")) return Types.INTEGER;
    if (s.equalsIgnoreCase("NUMBER")) return Types.DOUBLE;
    if (s.equalsIgnoreCase("VARCHAR2")) return Types.VARCHAR;
    if (s.equalsIgnoreCase("SDO_GEOMETRY")) return Types.STRUCT;
    if (s.equalsIgnoreCase("DATE")) return Types.DATE;
    if (s.equalsIgnoreCase("TIMESTAMP")) return Types.TIMESTAMP;
    if (s.equalsIgnoreCase("OBJECT")) return Types.JAVA_OBJECT;

    return -1;
  }

  /**
   * Get a java HashSet to store NDM attribute names for either node, link,
   * path, subpath, path-link or network metadata table of the specified network
   * registered in NDM schema
   * @param con database connection
   * @param meta metadata of the specified network
   * @param netType "NODE": Get the names of node table attributes
   *                "LINK": Get the names of link table attributes
   *                "PATH": Get the names of path table attributes
   *                "SUBPATH": Get the names of subpath table attributes
   *                "PLINK": Get the names of path-link table attributes
   *                "METADATA": Get the names of network metadata attributes
   * @return A HashSet storing the names of the specified class attributes registered in NDM schema
   */
  static HashSet getNDMSchemaInfo(Connection con, NetworkMetadata meta, String netType) 
    throws NetworkDataException, SQLException
  {
    // Returns null, not an empty set, when any argument is null or netType matches none of the
    // listed types.
    HashSet ndmAttributeNamesMap = null;

    String tableName = null;
    if (con == null || meta == null || netType == null)
      return ndmAttributeNamesMap;
    boolean isWithPrefix = true;
    if (netType.equalsIgnoreCase("NODE")) tableName = meta.getNodeGeomMetadata().getTableName(isWithPrefix);
    else if (netType.equalsIgnoreCase("LINK")) tableName = meta.getLinkGeomMetadata().getTableName(isWithPrefix);
    else if (netType.equalsIgnoreCase("PATH")) tableName = meta.getPathGeomMetadata().getTableName(isWithPrefix);
    else if (netType.equalsIgnoreCase("SUBPATH")) tableName = meta.getSubPathGeomMetadata().getTableName(isWithPrefix);
    else if (netType.equalsIgnoreCase("PLINK")) tableName = meta.getPathLinkTableName(true);
    else if (netType.equalsIgnoreCase("METADATA")) tableName = "USER_SDO_NETWORK_METADATA";
    if (tableName == null)
      return ndmAttributeNamesMap;
    
    Statement stmt = null;
    ResultSet rset = null;
    
    try { // to ensure release of JDBC resources
      // Only the result set's column metadata is used; the rows themselves are never read. SQL
      // errors propagate to the caller after the finally block closes the resources.
      String queryStr = "SELECT * from " + tableName;
      stmt = con.createStatement();
      rset = stmt.executeQuery(queryStr);
      ndmAttributeNamesMap = getColumnNames(rset);
    } finally {
      closeResultSet(rset);
      closeStatement(stmt);
    }
    return ndmAttributeNamesMap;
  }
  
 /**
   * Get column names from a ResultSet
   * @param rset
   * @return A HashSet that stores column names of a ResultSet
   *         The column names in NDM schema are all stored with uppercase names
   *         So it is the caller's responsibility to use upperCase column names
   */
  static HashSet<String> getColumnNames(ResultSet rset) {
    // Every name is upper-cased, so callers must upper-case before calling contains. A null result
    // set gives an empty set, and a metadata error is logged and returns whatever names were
    // collected before it.
    HashSet<String> caseInsensitiveNames = new HashSet<String>();
    if (rset == null) return caseInsensitiveNames;

    try {
      ResultSetMetaData rsetMeta = rset.getMetaData();
      for (int i = 1; i <= rsetMeta.getColumnCount(); i++) {
        caseInsensitiveNames.add(rsetMeta.getColumnName(i).toUpperCase());
      }
    } catch (Exception ex) {
      logger.error(ex);
    }

    return caseInsensitiveNames;
  }
  
  //FOR TEST ONLY   
  private static String dbUrl = "jdbc:oracle:thin:@localhost:11010:spatial";
  private static String dbUser = "mdnetwork";
  private static String dbPassword = "<password>";

  /**
   * Manual round trip on one network: read node user data for id 3, change one string field, write
   * it back, commit, and read again to show the change.
   */
  public static void main(String args[]) throws Exception {      
    
    Logger.setGlobalLevel(3);
    
    Connection conn = LODNetworkManager.getConnection(dbUrl, dbUser, dbPassword);
    NetworkMetadata metadata = LODNetworkManager.getNetworkMetadata(conn, "BI_TEST", "BI_TEST");
    LODUserDataIOSDO userDataIO = new LODUserDataIOSDO();
    userDataIO.init(conn, metadata);

    long[] ids = {3L};

    System.out.println("Read user data test...");
    Map<String, Object>[] userDataArray = userDataIO.readUserData("NODE", ids);
    print(userDataArray);

    System.out.println("Write user data test...");
    userDataArray[0].put("PROTEIN_NAME", "YEAST");
    userDataIO.writeUserData("NODE", ids, userDataArray);
    // writeUserData never commits, so the change must be committed here before the second read.
    conn.commit();
    userDataArray = userDataIO.readUserData("NODE", ids);
    print(userDataArray);
  }
  
 
  /**
   * Prints each key and value of every map, writing "NULL" for null values.
   */
  private static void print(Map<String, Object>[] userDataArray) {
    for (int j = 0; j < userDataArray.length; j++) {
      Map<String, Object> userData = userDataArray[j];
      for (String name : userData.keySet()) {
        Object value = userData.get(name);
        if (value == null) value = "NULL";
        System.out.println(name + " = " + value.toString());
      }
    }
  }

}
