/*
 * Builds Oracle SQL statements that filter rows by a list of numeric ids. The whole list is bound
 * as one SDO_NUMBER_ARRAY collection and unnested with TABLE(:varray), so the query text does not
 * grow with the number of ids. Table, alias, column and clause fragments are concatenated
 * verbatim, so each must already be valid SQL. Failures are logged, the statement closed and the
 * exception thrown on, and arrayToString formats id lists for those log lines.
 */
package oracle.spatial.network.lod.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.spatial.util.Logger;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class QueryUtility 
{
	private static final Logger logger = Logger.getLogger(QueryUtility.class.getName());
	
	// Hide constructor to ensure this class is never instantiated 
	private QueryUtility() {}
	
	/**
	 * Auxiliary tables are comma-joined after the aliased main table, and whereClause is appended
	 * right after the IN subquery, so it must start with its own AND or another connector.
	 */
	public static PreparedStatement prepareIDListStatement(Connection connection, String mainTableName, // From
																												 String referenceName,  // Reference for FROM clause
																												 String mainColumnNames,
																												 String queryColumnName,
																												 long  [] values,		        // Array
																												 String auxiliaryTableNames,  	// From (comma-seperated)
																												 String whereClause) 			// Where (AND-seperated)
		throws SQLException
	{
		// Stays null if prepareStatement throws; if only the array binding fails, the statement is
		// closed before the exception goes on.
		PreparedStatement stmt = null;
		
		// Assemble the query
		if(auxiliaryTableNames == null) 	auxiliaryTableNames = "";
		else 								auxiliaryTableNames = ", " + auxiliaryTableNames;
		
		if(whereClause == null) 			whereClause = "";
		
		// NOTE: If the syntax is changed, insure that all JOINs between the main and auxiliary
		// 		 tables are ALWAYS the last WHERE clause.  This is done to provide a consistent 
		//       WHERE clause for determining the numeric offsets of table arguments based on 
		//       this clause's spacific NOTE: below.
		StringBuilder queryBuilder = new StringBuilder();
		// With table T, alias t, columns t.id, query column t.id, no auxiliary tables and where
		// AND t.x=1, this yields SELECT t.id  FROM T t  WHERE t.id     IN ( SELECT column_value
		// FROM table(:varray) ) AND t.x=1.
		queryBuilder.append("SELECT ")
		            .append(mainColumnNames)
		            .append("  FROM ")
		            .append(mainTableName).append(" ").append(referenceName).append(auxiliaryTableNames)
		            .append("  WHERE ")
		            .append(queryColumnName) // WHERE "queryColumnName" IN (ID array)
		            .append("     IN ( SELECT column_value FROM table(:varray) ) ") // NOTE: If this clause is changed, adjust argument indices below.
		            .append(whereClause);
		
		// Apply the query
		String query = queryBuilder.toString();
		logger.debug("Query String: " + query);
		// The full id list goes only to the finest level, since it can be long; debug gets just
		// the query text.
		logger.finest("ID Array: [" + arrayToString(values) + "]");
		
		try 
		{
			stmt = connection.prepareStatement(query);
			
			// The collection type is looked up by name on this connection, so SDO_NUMBER_ARRAY
			// must be visible to it.
			ArrayDescriptor sourceIDArray = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", connection);
			// Index 1 is the :varray placeholder, the only bind in the generated text unless the
			// caller's fragments add more.
			stmt.setArray(1, new ARRAY(sourceIDArray, connection, values));
		} 
		catch (Exception exception) 
		{
			logger.error(exception);
			if (stmt != null) stmt.close();
			throw exception;
		}
		
		return stmt;
	}
	
	/**
	 * Same contract as prepareIDListStatement but for DELETE: there is no column list, and a null
	 * auxiliary-table argument selects the simpler form below.
	 */
	public static PreparedStatement prepareDeleteIDListStatement(Connection connection, String mainTableName, // Delete From
																												 			 String referenceName,  // Reference for FROM clause
																												 			 String queryColumnName,
																												 			 long  [] values,		        // Array
																												 			 String auxiliaryTableNames,  	// From (comma-seperated)
																												 			 String whereClause) 			// Where (Anded-seperated)
		throws SQLException
	{
		PreparedStatement stmt = null;
		
		if(whereClause == null) 			whereClause = "";
		// Unlike the select builder, null is kept here because it decides which DELETE form is
		// built.
		if(auxiliaryTableNames != null) 	auxiliaryTableNames = ", " + auxiliaryTableNames;
		
		// Assemble the query
		String deleteSQL = null;
		// Without auxiliary tables, the ids filter the main table directly. With them, whereClause
		// is applied twice, inside the joined subquery and again on the outer DELETE, so it must
		// be valid in both scopes, which share referenceName.
		if(auxiliaryTableNames == null) 
			deleteSQL = "DELETE " +
						"FROM " + mainTableName + " " + referenceName + " " +
						"WHERE " + queryColumnName + " " + 
								 "IN ( SELECT * FROM TABLE(:varray) )" +
								 whereClause;
		else 
			// With auxiliary tables, the matching IDs are selected in a joined subquery first
			deleteSQL = "DELETE " +
						"FROM " + mainTableName + " " + referenceName + " " + 
						"WHERE " + queryColumnName + " IN (" +
							"SELECT " + queryColumnName + " " +
							" FROM " + mainTableName + " " + referenceName + auxiliaryTableNames + " " +
							" WHERE " + queryColumnName + "     " +
								     "IN ( SELECT column_value FROM table(:varray) ) " +
							whereClause + " " +
				 		 ") " +
				 		 whereClause;
						
		
		logger.debug("SQL String: " + deleteSQL);
		logger.finest("ID Array: [" + arrayToString(values) + "]");
		
		// Apply the query
		try
		{
			stmt = connection.prepareStatement(deleteSQL);
			
			ArrayDescriptor idArray = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", connection);
			stmt.setArray(1, new ARRAY(idArray, connection, values));
		}
		catch (Exception exception)
		{
			logger.error(exception);
			if (stmt != null) stmt.close();
			throw exception;
		}
		
		return stmt;
	}
  
	/**
	 * Joins elements from offset with commas, clipped at the array's end. For example, {5,6,7}
	 * with offset 1 and length 5: the loop appends 6 and stops at index 2, the last index, and the
	 * tail appends array[min(5,2)] = 7, giving 6,7.
	 */
	public static String arrayToString(long [] array, int offset, int length)
	{
		if(array == null) return "";
		
		StringBuffer buffer = new StringBuffer();
		
		// Stops one before the last wanted element, so the final element can be added without a
		// trailing comma.
		for(int index = offset; index < (offset + length) - 1 && index < array.length - 1; index++)
		{
			buffer.append(array[index]).append(',');
		}
		// Math.min keeps the last index inside the array when offset plus length runs past its
		// end.
		if(length > 0) buffer.append(array[Math.min(offset + length - 1, array.length - 1)]);
		
		return buffer.toString();
	}
	
	public static String arrayToString(long [] array)
	{
		// A null array logs as nothing instead of throwing.
		if(array == null) return "";
		
		// Covers the whole array: {1,2,3} gives 1,2 from the loop, then 3 from the tail, producing
		// 1,2,3.
		return arrayToString(array, 0, array.length);
	}
}
