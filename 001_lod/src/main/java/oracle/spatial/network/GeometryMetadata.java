/*
 * Where a network element kind keeps its rows: owner, table, geometry column (null for a logical
 * network) and the SRID of the geometries.
 */
package oracle.spatial.network;

public class GeometryMetadata
{
	private final String owner, tableName, columnName;
	private final int srid;

	GeometryMetadata(String owner, String tableName, String columnName, int srid)
	{
		this.owner = owner;
		this.tableName = tableName;
		this.columnName = columnName;
		this.srid = srid;
	}

	/** With withOwner, OWNER.TABLE when the owner is known. */
	public String getTableName(boolean withOwner)
	{
		return NetworkMetadata.qualify(owner, tableName, withOwner);
	}

	public String getColumnName() { return columnName; }

	public int getSrid() { return srid; }
}
