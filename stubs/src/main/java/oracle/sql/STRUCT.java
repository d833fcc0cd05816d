/*
 * Stand-in for the vendor's oracle.sql.STRUCT: the attributes of one SDO_GEOMETRY value (gtype,
 * srid, point, element info, ordinates). Geometry columns of the database stand-in store it as a
 * serialized Java object; JGeometry.load and JGeometry.store convert.
 */
package oracle.sql;

import java.io.Serializable;

public class STRUCT implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int gtype;
	private final int srid;
	private final double[] point;	// SDO_POINT x, y(, z), or null
	private final int[] elemInfo;
	private final double[] ordinates;

	public STRUCT(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates)
	{
		this.gtype = gtype;
		this.srid = srid;
		this.point = point;
		this.elemInfo = elemInfo;
		this.ordinates = ordinates;
	}

	public int getGType() { return gtype; }

	public int getSRID() { return srid; }

	public double[] getPoint() { return point; }

	public int[] getElemInfo() { return elemInfo; }

	public double[] getOrdinates() { return ordinates; }

	/** SDO_POINT.X, or null when the geometry has no SDO_POINT (as in SQL, where it is NULL). */
	public Double getPointX() { return point == null ? null : point[0]; }

	/** SDO_POINT.Y, or null when the geometry has no SDO_POINT. */
	public Double getPointY() { return point == null ? null : point[1]; }
}
