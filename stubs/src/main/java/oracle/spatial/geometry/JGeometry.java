/*
 * Stand-in for the vendor's oracle.spatial.geometry.JGeometry: a geometry in SDO_GEOMETRY form
 * (gtype DLTT, srid, SDO_POINT, element info, interleaved ordinates) with the members the project
 * calls. load/store convert to and from the STRUCT a geometry column holds.
 */
package oracle.spatial.geometry;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.sql.STRUCT;

public class JGeometry implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int gtype;
	private final int srid;
	private final double[] point;
	private final int[] elemInfo;
	private final double[] ordinates;

	private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates)
	{
		this.gtype = gtype;
		this.srid = srid;
		this.point = point;
		this.elemInfo = elemInfo;
		this.ordinates = ordinates;
	}

	/** Optimized rectangle (element type 1003, interpretation 3) from its lower-left and upper-right corners. */
	public JGeometry(double xmin, double ymin, double xmax, double ymax, int srid)
	{
		this(2003, srid, null, new int[] {1, 1003, 3}, new double[] {xmin, ymin, xmax, ymax});
	}

	/** A point kept in SDO_POINT, as point geometries are stored. */
	public static JGeometry createPoint(double[] coords, int dims, int srid)
	{
		return new JGeometry(dims * 1000 + 1, srid, Arrays.copyOf(coords, dims), null, null);
	}

	public static JGeometry createLinearLineString(double[] coords, int dims, int srid)
	{
		return new JGeometry(dims * 1000 + 2, srid, null, new int[] {1, 2, 1}, coords.clone());
	}

	public static JGeometry load(STRUCT st) throws SQLException
	{
		return new JGeometry(st.getGType(), st.getSRID(), st.getPoint(), st.getElemInfo(), st.getOrdinates());
	}

	public static STRUCT store(JGeometry g, Connection conn) throws SQLException
	{
		return new STRUCT(g.gtype, g.srid, g.point, g.elemInfo, g.ordinates);
	}

	/** The TT part of the gtype: 1 point, 2 line string, 3 polygon, 4 collection, 5-7 multi-types. */
	public int getType() { return gtype % 100; }

	public int getDimensions() { return gtype / 1000; }

	public int getSRID() { return srid; }

	public int getNumPoints()
	{
		if (ordinates == null)
			return point == null ? 0 : 1;
		return ordinates.length / getDimensions();
	}

	public double[] getOrdinatesArray() { return ordinates; }

	public double[] getFirstPoint()
	{
		if (ordinates == null)
			return point == null ? null : point.clone();
		return Arrays.copyOf(ordinates, getDimensions());
	}

	public double[] getLastPoint()
	{
		if (ordinates == null)
			return getFirstPoint();
		return Arrays.copyOfRange(ordinates, ordinates.length - getDimensions(), ordinates.length);
	}

	public String toStringFull()
	{
		return "JGeometry (gtype=" + gtype + ", srid=" + srid + ", point=" + Arrays.toString(point)
				+ ", elemInfo=" + Arrays.toString(elemInfo) + ", ordinates=" + Arrays.toString(ordinates) + ")";
	}
}
