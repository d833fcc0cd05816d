/*
 * Builds and cuts path line geometries: joins node points into a line, chains link lines in path
 * order, and clips a line between two positions, each given as the vertex where a segment begins
 * and the fraction of the way along that segment.
 */
package oracle.spatial.network.lod.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;

public class JGeometryUtility
{
	// Hide constructor to ensure this class is never instantiated
	private JGeometryUtility() {}

	/** Line string through the points in order; null if any point is missing. */
	public static JGeometry connectPoints(JGeometry[] points)
	{
		ArrayList<double[]> pts = new ArrayList<double[]>();
		for (int i = 0; i < points.length; i++)
		{
			if (points[i] == null)
				return null;
			pts.add(points[i].getFirstPoint());
		}
		return lineString(pts, points[0].getDimensions(), points[0].getSRID());
	}

	public static boolean isLineStringGeometry(JGeometry geometry)
	{
		return geometry != null && geometry.getType() == 2;
	}

	/**
	 * The part of a line string from the point at startRatio along the segment that begins at
	 * vertex startOrdIdx to the point at endRatio along the segment that begins at vertex
	 * endOrdIdx, keeping the vertices between. An index at or past the last vertex means the last
	 * vertex.
	 */
	public static JGeometry clipGeometry(JGeometry geometry, int startOrdIdx, double startRatio, int endOrdIdx, double endRatio)
	{
		int dims = geometry.getDimensions();
		double[] v = geometry.getOrdinatesArray();
		int n = v.length / dims;
		ArrayList<double[]> pts = new ArrayList<double[]>();
		addPoint(pts, pointAt(v, dims, n, startOrdIdx, startRatio));
		for (int k = startOrdIdx + 1; k <= endOrdIdx && k < n; k++)
			addPoint(pts, Arrays.copyOfRange(v, k * dims, (k + 1) * dims));
		addPoint(pts, pointAt(v, dims, n, endOrdIdx, endRatio));
		// A clip of zero length still gives a line string, of two equal points.
		if (pts.size() == 1)
			pts.add(pts.get(0));
		return lineString(pts, dims, geometry.getSRID());
	}

	/**
	 * Chains the link lines in path order. Each link is reversed when its last point, not its
	 * first, lies within tolerance of where the chain so far ends (at first the start node). The
	 * shared point of two links is kept once, so the result has 1 + sum(points - 1) points. Null if
	 * a link has no geometry or there are no links.
	 */
	public static JGeometry computePathGeometryFromLinks(long[] linkIds, Map<Long, JGeometry> linkGeoms, JGeometry startNodeGeom, double tolerance)
	{
		ArrayList<double[]> pts = new ArrayList<double[]>();
		double[] end = startNodeGeom == null ? null : startNodeGeom.getFirstPoint();
		JGeometry first = null;
		for (int i = 0; i < linkIds.length; i++)
		{
			JGeometry g = linkGeoms.get(linkIds[i]);
			if (g == null)
				return null;
			if (first == null)
				first = g;
			int dims = g.getDimensions();
			int n = g.getNumPoints();
			double[] v = g.getOrdinatesArray();
			boolean reverse = end != null && !near(v, 0, dims, end, tolerance) && near(v, n - 1, dims, end, tolerance);
			for (int k = (i == 0 ? 0 : 1); k < n; k++)
			{
				int j = reverse ? n - 1 - k : k;
				pts.add(Arrays.copyOfRange(v, j * dims, (j + 1) * dims));
			}
			end = pts.get(pts.size() - 1);
		}
		return first == null ? null : lineString(pts, first.getDimensions(), first.getSRID());
	}

	/** Line string through the node points in path order; null if a node has no geometry. */
	public static JGeometry computePathGeometryFromNodes(long[] nodeIds, Map<Long, JGeometry> nodeGeoms)
	{
		JGeometry[] points = new JGeometry[nodeIds.length];
		for (int i = 0; i < nodeIds.length; i++)
			points[i] = nodeGeoms.get(nodeIds[i]);
		return connectPoints(points);
	}

	private static double[] pointAt(double[] v, int dims, int n, int idx, double ratio)
	{
		if (idx >= n - 1)
			return Arrays.copyOfRange(v, (n - 1) * dims, n * dims);
		double[] p = new double[dims];
		for (int d = 0; d < dims; d++)
			p[d] = v[idx * dims + d] + ratio * (v[(idx + 1) * dims + d] - v[idx * dims + d]);
		return p;
	}

	// Adds p unless it repeats the last point.
	private static void addPoint(ArrayList<double[]> pts, double[] p)
	{
		if (pts.isEmpty() || !Arrays.equals(pts.get(pts.size() - 1), p))
			pts.add(p);
	}

	// Whether vertex idx of v lies within tolerance of p, in x and y.
	private static boolean near(double[] v, int idx, int dims, double[] p, double tolerance)
	{
		double dx = v[idx * dims] - p[0];
		double dy = v[idx * dims + 1] - p[1];
		return Math.sqrt(dx * dx + dy * dy) <= tolerance;
	}

	private static JGeometry lineString(ArrayList<double[]> pts, int dims, int srid)
	{
		double[] coords = new double[pts.size() * dims];
		for (int i = 0; i < pts.size(); i++)
			System.arraycopy(pts.get(i), 0, coords, i * dims, dims);
		return JGeometry.createLinearLineString(coords, dims, srid);
	}
}
