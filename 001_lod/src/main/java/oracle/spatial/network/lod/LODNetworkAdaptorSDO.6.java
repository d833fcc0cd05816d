/*
 * Builds path geometry from node and link geometries stored in the database, and writes paths back
 * to it, using the single JDBC connection in conn. Logical paths become spatial paths in several
 * steps: their distinct link and node ids are collected, those geometries are read, and each
 * path's line is built. The line comes from link geometries anchored at the start node, or, when
 * no link geometries come back, by joining node points. A subpath reuses its reference path's line
 * and clips it, after turning link index and percentage into an ordinate index and ratio on that
 * merged line. Writing a path inserts one row in the path table, then one row per link in the
 * path-link table in batches, with auto-commit switched off for each phase and restored
 * afterwards.
 */
package oracle.spatial.network.lod;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.GeometryMetadata;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;
import oracle.sql.STRUCT;

/**
 * Every statement in this class is created on the conn field, so it must hold an open connection
 * before any read or write here is called.
 */
class LODNetworkAdaptorSDO implements LODNetworkAdaptorWM
{

  private static final Logger logger = Logger.getLogger(LODNetworkAdaptorSDO.class.getName());

  /* jdbc connection object */
  private Connection conn;

  /**
   * Pairs the built spatial paths with the link-geometry map that produced them, so subpath
   * clipping can look up each link's shape without reading it again; linkGeoms is whatever
   * readLinkGeometries returned, so it is null when paths were built from node points.
   */
  private class SpatialPathsAndLinkGeoms
  {
    SpatialPath[] spatialPaths;
    Map<Long, JGeometry> linkGeoms;

    private SpatialPathsAndLinkGeoms(SpatialPath[] spatialPaths, Map<Long, JGeometry> linkGeoms)
    {
      this.spatialPaths = spatialPaths;
      this.linkGeoms = linkGeoms;
    }
  }

  /**
   * A position on a merged path line: index is the ordinate (vertex) where a segment begins, and
   * ratio is the fraction of the way along that segment.
   */
  private class OrdinateIndexRatio
  {
    int index;
    double ratio;

    private OrdinateIndexRatio(int index, double ratio)
    {
      this.index = index;
      this.ratio = ratio;
    }
  }

  /**
   * For each link in the partition, joins the start and end node points found in nodesInfo into
   * one geometry keyed by link id; a node missing from nodesInfo puts a null into the pair handed
   * to connectPoints.
   */
  private Map<Long, JGeometry> computeLinkGeomFromNodeGeom(LogicalPartition partition, Map<Long, JGeometry> nodesInfo)
  {
    Map<Long, JGeometry> linkGeoms = new HashMap<Long, JGeometry>();
    LogicalNetLink[] nls = partition.getLinks();
    for (int i = 0; i < nls.length; i ++)
    {
      LogicalNetLink nl = nls[i];
        
      long stid = nl.getStartNode().getId();
      long edid = nl.getEndNode().getId();
      JGeometry[] jgar = new JGeometry[2];
      jgar[0] = nodesInfo.get(stid);
      jgar[1] = nodesInfo.get(edid);
      JGeometry ng = JGeometryUtility.connectPoints(jgar);
      linkGeoms.put(nl.getId(), ng);

    }
    return linkGeoms;
  }

  private SpatialPath readSpatialPath(NetworkMetadata metadata, LogicalPath path) throws LODNetworkException
  {
    // Same default tolerance as the public readSpatialPaths overload, passed on to the link-based
    // geometry builder.
    double tolerance = 0.000001;
    return readSpatialPath(metadata, path, tolerance);
  }

  private SpatialPath readSpatialPath(NetworkMetadata metadata, LogicalPath path, double tolerance) throws LODNetworkException
  {
    // Wraps the single path in an array so the batch reader runs one round of geometry reads.
    return readSpatialPaths(metadata, new LogicalPath[] { path }, tolerance)[0];
  }

  public SpatialPath[] readSpatialPaths(NetworkMetadata metadata, long[] pathIds, LODUserDataIO userDataIO) throws LODNetworkException
  {
    // The final true asks readPaths for spatial objects; the cast below throws ClassCastException
    // if any returned path is not a SpatialPath.
    LogicalPath[] logicalPaths = readPaths(metadata, pathIds, userDataIO, true);
    SpatialPath[] spatialPaths = new SpatialPath[logicalPaths.length];
    for (int i = 0; i < logicalPaths.length; i ++)
    {
      spatialPaths[i] = (SpatialPath) logicalPaths[i];
    }
    return spatialPaths;
  }

  public SpatialPath[] readSpatialPaths(NetworkMetadata metadata, LogicalPath[] paths) throws LODNetworkException
  {
    double tolerance = 0.000001;
    return readSpatialPaths(metadata, paths, tolerance);
  }

  public SpatialSubPath[] readSpatialSubPaths(NetworkMetadata metadata, long[] subPathIds, LODUserDataIO userDataIO) throws LODNetworkException
  {
    // As with paths, the true flag must yield SpatialSubPath instances or the cast below fails.
    LogicalSubPath[] subPaths = readSubPaths(metadata, subPathIds, userDataIO, true);
    SpatialSubPath[] spatialSubPaths = new SpatialSubPath[subPaths.length];
    for(int i = 0; i<subPaths.length; i++)
    {
      spatialSubPaths[i] = (SpatialSubPath)subPaths[i];
    }
    return spatialSubPaths;
  }

  public SpatialSubPath[] readSpatialSubPaths(NetworkMetadata metadata, LogicalSubPath[] paths) throws LODNetworkException
  {
    return readSpatialSubPaths(metadata, paths, 0.000001);
  }

  /**
   * Reads all reference-path geometries in one batch, then builds each subpath from them. A full
   * subpath keeps the whole reference geometry, while a partial one is clipped to its start and
   * end link index and percentage.
   */
  private SpatialSubPath[] readSpatialSubPaths(NetworkMetadata metadata, LogicalSubPath[] paths, double tolerance) throws LODNetworkException
  {
    SpatialSubPath[] subPathsResult = new SpatialSubPath[paths.length];
    LogicalPath[] refPaths = new LogicalPath[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      refPaths[i] = paths[i].getReferencePath();
    }
    SpatialPathsAndLinkGeoms pathsAndLinkGeoms = readSpatialPathsAndLinkGeoms(metadata, refPaths, tolerance);
    SpatialPath[] referencePaths = pathsAndLinkGeoms.spatialPaths;
    Map<Long, JGeometry> linkGeomInfo = null;
    for (int i = 0; i < referencePaths.length; i++)
    {
      int startLinkIdx = paths[i].getStartLinkIndex();
      int endLinkIdx = paths[i].getEndLinkIndex();
      double startLinkPercentage = paths[i].getStartPercentage();
      double endLinkPercentage = paths[i].getEndPercentage();
      double cost = paths[i].getCost();
      Map userData = paths[i].getUserData();
      JGeometry geometry = referencePaths[i].getGeometry();
      if (!paths[i].isFullPath())
      {
        // Clip the reference path geometry
        Map<Long, JGeometry> linkGeoms = pathsAndLinkGeoms.linkGeoms;
        long[] linkIdsOfRefPath = paths[i].getReferencePath().getLinkIds();
        // Link geometries are gathered in path order, because their point counts are what map a
        // link index to an ordinate index on the merged line.
        JGeometry[] refPathLinkGeoms = new JGeometry[linkIdsOfRefPath.length];
        for (int j = 0; j < refPathLinkGeoms.length; j++)
        {
          refPathLinkGeoms[j] = linkGeoms.get(linkIdsOfRefPath[j]);
        }
        geometry = clipGeometry(geometry, refPathLinkGeoms, startLinkIdx, startLinkPercentage, endLinkIdx, endLinkPercentage);
      }
      subPathsResult[i] = LODNetworkFactory.createSpatialSubPath(referencePaths[i], startLinkIdx, endLinkIdx,
          startLinkPercentage, endLinkPercentage, cost, geometry, null);
      // The factory is given null for the last argument, so the logical subpath's user data is
      // copied on afterwards.
      subPathsResult[i].setUserData(userData);
    }
    return subPathsResult;
  }

  /**
   * Validates the range, then clips a LineString. With link geometries the valid link index range
   * is 0 to the link count (3 links gives ordinateCount 4, so 0..3 pass); without them the bound
   * is the point count and index and percentage are used directly as ordinate index and ratio.
   * Start must not exceed end.
   */
  private JGeometry clipGeometry(JGeometry geometry, JGeometry[] refPathLinkGeoms, int startLinkIdx,
                                 double startLinkPercentage, int endLinkIdx, double endLinkPercentage) throws LODNetworkException
  {
    // Only LineString geometry is supported in this implementation
    if (JGeometryUtility.isLineStringGeometry(geometry))
    {
      int ordinateCount = geometry.getNumPoints();
      if (refPathLinkGeoms != null) // n-link path
        ordinateCount = refPathLinkGeoms.length + 1;

      // index error checking
      if (startLinkIdx < 0 || startLinkIdx >= ordinateCount
              || endLinkIdx < 0 || endLinkIdx >= ordinateCount
              || startLinkIdx > endLinkIdx)
      {
        logger.error("Link index error: StartLinkIndex = " + startLinkIdx + ", EndLinkIndex = " + endLinkIdx);
        throw new LODNetworkException("Link index error!");
      }
      // percentage error checking
      if (startLinkPercentage < 0 || startLinkPercentage > 1
              || endLinkPercentage < 0 || endLinkPercentage > 1)
      {
        logger.error("Link percentage error: StartPercentage = " + startLinkPercentage + ", EndPercentage = " + endLinkPercentage);
        throw new LODNetworkException("Percentage information error!");
      }

      int startOrdIndex = startLinkIdx;
      int endOrdIndex = endLinkIdx;
      double startRatio = startLinkPercentage;
      double endRatio = endLinkPercentage;
      if (refPathLinkGeoms != null)
      {
        OrdinateIndexRatio oAndRatio =
                linkToOrdinateIndexRatio(startLinkIdx, startLinkPercentage, refPathLinkGeoms);
        startOrdIndex = oAndRatio.index;
        startRatio = oAndRatio.ratio;

        oAndRatio = linkToOrdinateIndexRatio(endLinkIdx, endLinkPercentage, refPathLinkGeoms);
        endOrdIndex = oAndRatio.index;
        endRatio = oAndRatio.ratio;

      }
      geometry = JGeometryUtility.clipGeometry(geometry, startOrdIndex, startRatio, endOrdIndex, endRatio);
    }
    else
    {
      throw new LODNetworkException("Only LineString geometry is supported in clipping!");
    }
    return geometry;
  }

  /**
   * Finds the first ordinate of link linkIdx by adding (points − 1) for each earlier link, since
   * neighbouring links share their joining point. With links of 3, 2 and 4 points, linkIdx 2
   * starts at ordinate (3−1)+(2−1)=3. Ratio 0 stays on that ordinate; ratio 1 points at the link's
   * last segment with ratio 1.
   */
  private OrdinateIndexRatio linkToOrdinateIndexRatio(int linkIdx, double ratio, JGeometry[] refPathLinkGeoms)
  {
    if (refPathLinkGeoms == null) // 1 link path
    {
      return new OrdinateIndexRatio(linkIdx, ratio);
    }
    // n-link path 
    int ratioOrdIdx = 0; // ratio ordinate
    double retRatio = ratio;
    for (int i = 0; i < linkIdx; i++)
    {
      ratioOrdIdx = ratioOrdIdx + refPathLinkGeoms[i].getNumPoints() - 1;
    }
    if (ratio == 0.0)
    {
      return new OrdinateIndexRatio(ratioOrdIdx, retRatio);
    }
    int HowManyOrdinatesOnRatioLink = refPathLinkGeoms[linkIdx].getNumPoints();
    if (ratio == 1.0)
    {
      return new OrdinateIndexRatio(ratioOrdIdx + HowManyOrdinatesOnRatioLink - 2, retRatio);
    }
    // A two-point link has one segment, so the link ratio already is the segment ratio; otherwise
    // the ratio is by length. For segments of length 2 and 6 at ratio 0.5, the target is 4; the
    // cumulative length reaches 8 ≥ 4 at segment 1, leaving 4 − 2 = 2, so the result is ordinate
    // +1 with ratio 2/6.
    if (HowManyOrdinatesOnRatioLink > 2) // more than two ordinate on a link, 
    {
      double[] ca = refPathLinkGeoms[linkIdx].getOrdinatesArray();
      int nOrd = refPathLinkGeoms[linkIdx].getDimensions();
      double[] distances = new double[HowManyOrdinatesOnRatioLink - 1];
      double totalDistance = 0.0;
      for (int i = 0; i < HowManyOrdinatesOnRatioLink - 1; i++)
      {
        double distance = 0.0;
        for (int nd = 0; nd < nOrd; nd++) // calculate distance by ordinate
        {
          // Ordinates are interleaved with nOrd values per point, so point i starts at i*nOrd;
          // distance is Euclidean over all dimensions.
          double dmin = ca[i * nOrd + nd] - ca[(i + 1) * nOrd + nd];
          distance = distance + dmin * dmin;
        }
        distance = Math.sqrt(distance);
        distances[i] = distance;
        totalDistance = totalDistance + distance;
      }
      double distanceToBeMeet = totalDistance * ratio;
      double distanceBreath = 0.0;
      int distanceIdx = 0;
      for (distanceIdx = 0; distanceIdx < HowManyOrdinatesOnRatioLink - 1; distanceIdx++)
      {
        distanceBreath = distanceBreath + distances[distanceIdx];
        if (distanceBreath >= distanceToBeMeet) break;
      }
      ratioOrdIdx = ratioOrdIdx + distanceIdx;
      double distanceRemain = distanceToBeMeet - (distanceBreath - distances[distanceIdx]);
      retRatio = distanceRemain / distances[distanceIdx];
    }
    return new OrdinateIndexRatio(ratioOrdIdx, retRatio);
  }

  public SpatialHeavyPath[] readSpatialHeavyPaths(NetworkMetadata md, LogicalPath[] paths, LODUserDataIO userDataIO) throws LODNetworkException
  {
    // Default tolerance for the link-based geometry builder.
    double tolerance = 0.000001;
    return readSpatialHeavyPaths(md, paths, userDataIO, tolerance);
  }


  /**
   * Distinct start and end node ids over all paths, enough to anchor link-based geometries; the
   * HashSet merges duplicates and leaves the order unspecified.
   */
  private long[] getStartEndNodeIds(LogicalPath[] paths)
  {
    Set<Long> nodeIdSet = new HashSet<Long>();
    for (int i = 0; i < paths.length; i++)
    {
      nodeIdSet.add(paths[i].getStartNodeId());
      nodeIdSet.add(paths[i].getEndNodeId());
    }
    long[] nodeIds = new long[nodeIdSet.size()];
    int i = 0;
    for (long nodeId : nodeIdSet)
    {
      nodeIds[i++] = nodeId;
    }
    return nodeIds;
  }

  private long[] getLinkIds(LogicalPath[] paths)
  {
    return getLinkOrNodeIds(paths, true);
  }

  private long[] getNodeIds(LogicalPath[] paths)
  {
    return getLinkOrNodeIds(paths, false);
  }

  /**
   * Union of link ids or node ids over all paths, deduplicated so each geometry is read only once;
   * the result order is unspecified.
   */
  private long[] getLinkOrNodeIds(LogicalPath[] paths, boolean isLink)
  {
    Set<Long> linkOrNodeIdSet = new HashSet<Long>();
    for (int i = 0; i < paths.length; i++)
    {
      long[] linkOrNodeIds = isLink ? paths[i].getLinkIds() : paths[i].getNodeIds();
      for (int j = 0; j < linkOrNodeIds.length; j++)
      {
        linkOrNodeIdSet.add(linkOrNodeIds[j]);
      }
    }
    long[] linkOrNodeIds = new long[linkOrNodeIdSet.size()];
    int i = 0;
    for (long linkId : linkOrNodeIdSet)
    {
      linkOrNodeIds[i++] = linkId;
    }
    return linkOrNodeIds;
  }

  private SpatialPath[] readSpatialPaths(NetworkMetadata metadata, LogicalPath[] paths, double tolerance) throws LODNetworkException
  {
    return readSpatialPathsAndLinkGeoms(metadata, paths, tolerance).spatialPaths;
  }

  /**
   * Reads link geometries first. If there are any, only start and end nodes are read to anchor
   * each chain; if not, every node on the paths is read and the points are joined. A null node map
   * throws, since neither method can then build a line.
   */
  private SpatialPathsAndLinkGeoms readSpatialPathsAndLinkGeoms(NetworkMetadata metadata, LogicalPath[] paths, double tolerance) throws LODNetworkException
  {
    long[] linkIds = getLinkIds(paths);
    Map<Long, JGeometry> linksInfo = readLinkGeometries(metadata, linkIds);
    long[] nodeIds = null;
    if (linksInfo != null)
    {
      nodeIds = getStartEndNodeIds(paths);
    }
    else
    {
      nodeIds = getNodeIds(paths);
    }
    Map<Long, JGeometry> nodesInfo = readNodeGeometries(metadata, nodeIds);
    if (nodesInfo == null)
    {
      throw new LODNetworkException("Geometry information cannot be found for the nodes.");
    }
    SpatialPath[] spatialPaths = new SpatialPath[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      LogicalPath path = paths[i];
      JGeometry oldG = null;
      if (linksInfo != null)
      {
        JGeometry startNodeG = nodesInfo.get(path.getStartNodeId());
        oldG = JGeometryUtility.computePathGeometryFromLinks(path.getLinkIds(), linksInfo, startNodeG, tolerance);
      }
      else // using NODE_GEOM
      {
        oldG = JGeometryUtility.computePathGeometryFromNodes(path.getNodeIds(), nodesInfo);
      }
      // Link ids, node ids and cost come from the logical path; only the geometry is new.
      spatialPaths[i] = LODNetworkFactory.createSpatialPath(path.getLinkIds(), path.getNodeIds(), path.getCost(), oldG, null);
    }
    SpatialPathsAndLinkGeoms spatialPathsAndLinkGeoms = new SpatialPathsAndLinkGeoms(spatialPaths, linksInfo);
    return spatialPathsAndLinkGeoms;
  }

  /**
   * Takes geometry from readSpatialPaths and reads full node and link objects once for all paths
   * into maps keyed by id. It then places them in each path's order. An id missing from a map
   * leaves a null in that position.
   */
  public SpatialHeavyPath[] readSpatialHeavyPaths(NetworkMetadata metadata, LogicalPath[] paths, LODUserDataIO userDataIO, double tolerance) throws LODNetworkException
  {
    SpatialPath[] spatialPaths = readSpatialPaths(metadata, paths, tolerance);
    SpatialHeavyPath[] spatialHeavyPaths = new SpatialHeavyPath[spatialPaths.length];
    HashMap<Long, LogicalNode> pathNodeMap = readPathNodes(metadata, paths, userDataIO, true);
    HashMap<Long, LogicalLink> pathLinkMap = readPathLinks(metadata, paths, userDataIO, true);
    for (int i = 0; i < spatialPaths.length; i++)
    {
      long[] linkIds = spatialPaths[i].getLinkIds();
      SpatialLink[] pathLinks = new SpatialLink[linkIds.length];
      for (int j = 0; j < linkIds.length; j++)
      {
        pathLinks[j] = (SpatialLink) pathLinkMap.get(linkIds[j]);
      }
      long[] nodeIds = spatialPaths[i].getNodeIds();
      SpatialNode[] pathNodes = new SpatialNode[nodeIds.length];
      for (int j = 0; j < nodeIds.length; j++)
      {
        pathNodes[j] = (SpatialNode) pathNodeMap.get(nodeIds[j]);
      }
      spatialHeavyPaths[i] = LODNetworkFactory.createSpatialHeavyPath(pathLinks, pathNodes,
          spatialPaths[i].getGeometry(), paths[i].getUserData());
    }
    return spatialHeavyPaths;
  }

  /**
   * Reads logical or spatial nodes for every path node id and indexes them by id; null results are
   * skipped, so ids that could not be read are just absent from the map.
   */
  private HashMap<Long, LogicalNode> readPathNodes(NetworkMetadata md, LogicalPath[] paths, LODUserDataIO userDataIO, boolean spatial)
      throws LODNetworkException
  {
    long[] pathNodeIds = AnalysisUtility.getPathNodeIds(paths);
    LogicalNode[] pathNodes = null;
    if (!spatial)
    {
      pathNodes = readLogicalNodes(md, pathNodeIds, userDataIO);
    }
    else
    {
      pathNodes = readSpatialNodes(md, pathNodeIds, userDataIO);
    }
    HashMap<Long, LogicalNode> pathNodeMap = new HashMap<Long, LogicalNode>();
    for (int i = 0; i < pathNodes.length; i++)
    {
      if (pathNodes[i] != null)
        pathNodeMap.put(pathNodes[i].getId(), pathNodes[i]);
    }
    return pathNodeMap;
  }

  /**
   * Link counterpart of readPathNodes, with the same null-skipping and indexing by id.
   */
  private HashMap<Long, LogicalLink> readPathLinks(NetworkMetadata md, LogicalPath[] paths, LODUserDataIO userDataIO, boolean spatial)
      throws LODNetworkException
  {
    long[] pathLinkIds = AnalysisUtility.getPathLinkIds(paths);
    LogicalLink[] pathLinks = null;
    if (!spatial)
    {
      pathLinks = readLogicalLinks(md, pathLinkIds, userDataIO);
    }
    else
    {
      pathLinks = readSpatialLinks(md, pathLinkIds, userDataIO);
    }
    HashMap<Long, LogicalLink> pathLinkMap = new HashMap<Long, LogicalLink>();
    for (int i = 0; i < pathLinks.length; i++)
    {
      if (pathLinks[i] != null)
        pathLinkMap.put(pathLinks[i].getId(), pathLinks[i]);
    }
    return pathLinkMap;
  }

  /**
   * Makes sure a partition BLOB row exists for this element type and partition, inserting it if
   * absent, then reads it for update and returns a stream over it. If any step fails and
   * handleException returns, os stays null and null is returned.
   */
  public OutputStream openPartitionBlobOutputStream(NetworkMetadata metadata, int eTypeId, int partId)
      throws LODNetworkException
  {
    OutputStream os = null;
    try
    {
      PartitionBlob partitionBlob = readPartitionBlobEntry(metadata, eTypeId, partId);
      if (partitionBlob == null)
      {
        insertPartitionBlob(metadata, eTypeId, partId);
      }
      Blob blob = readPartitionBlobForUpdate(metadata, eTypeId, partId);
      // Emptying the BLOB first keeps bytes from an older, longer content from remaining after the
      // new write.
      blob.truncate(0);
      os = blob.setBinaryStream(0);
    }
    catch (Exception e)
    {
      handleException(e, conn);
    }
    return os;
  }

  /**
   * Calls the sdo_net.create_path_table procedure with the table name and geometry column; the
   * statement is closed whether or not the call succeeds.
   */
  private void createPathTable(String pathTVN, String geomColumn) throws LODNetworkException
  {
    CallableStatement cstmt = null;
    try
    {
      cstmt = conn.prepareCall("{call sdo_net.create_path_table(?, ?)}");
      cstmt.setString(1, pathTVN);
      cstmt.setString(2, geomColumn);
      cstmt.execute();
    }
    catch (Exception e)
    {
      logger.error(e);
      throw new LODNetworkException(e);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  /**
   * Calls sdo_net.create_subpath_table; unlike its path counterparts, failures go through
   * handleException.
   */
  private void createSubPathTable(String subPathTVN, String geomColumn) throws LODNetworkException
  {
    CallableStatement cstmt = null;
    try
    {
      cstmt = conn.prepareCall("{call sdo_net.create_subpath_table(?, ?)}");
      cstmt.setString(1, subPathTVN);
      cstmt.setString(2, geomColumn);
      cstmt.execute();
    }
    catch (Exception e)
    {
      handleException(e, conn);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  /**
   * Calls sdo_net.create_path_link_table; failures are logged and rethrown as LODNetworkException.
   */
  private void createPathLinkTable(String pathLinkTVN) throws LODNetworkException
  {
    CallableStatement cstmt = null;
    try
    {
      cstmt = conn.prepareCall("{call sdo_net.create_path_link_table(?)}");
      cstmt.setString(1, pathLinkTVN);
      cstmt.execute();
    }
    catch (Exception e)
    {
      logger.error(e);
      throw new LODNetworkException(e);
    }
    finally
    {
      closeStatement(cstmt);
    }
  }

  /**
   * Write a path to the database by inserting a record in the
   * path and path_link tables.
   *
   * @param metadata Network Metadata object
   * @param path  Logical or Spatial path object to be stored
   *              in the database
   * @param pathId Path ID to be stored for this path.
   * @param pathName Path Name to be stored for this path.
   * @param pathType Path Type to be stored for this path.
   * @throws LODNetworkException
   */
  public void writePath(NetworkMetadata metadata, LogicalPath path, long pathId,
                        String pathName, String pathType) throws LODNetworkException
  {
    // Number of link rows queued before each executeBatch in the second phase.
    int batchSize = 500;
    boolean tmpAutoCommit = false;
    PreparedStatement pstmt = null;
    String pathTVN = null;
    String geomColumn = null;
    GeometryMetadata geomMetadata = metadata.getPathGeomMetadata();
    try
    {
      // The caller's auto-commit setting is saved so both finally blocks can put it back after
      // each phase runs with auto-commit off.
      tmpAutoCommit = getAutoCommit(conn);
      conn.setAutoCommit(false);
      if (geomMetadata != null)
      {
        pathTVN = geomMetadata.getTableName(true);
        geomColumn = geomMetadata.getColumnName();
      }

      if (pathTVN == null || pathTVN.trim().length() == 0)
      {
        throw new LODNetworkException("Path table missing in network metadata.");
      }

      // The path table is created on demand, so the first write to a new network sets up its
      // schema.
      if (!isTableExist(pathTVN))
      {
        createPathTable(pathTVN, geomColumn);
      }

      String qPathTVN = metadata.getPathGeomMetadata().getTableName(true);
      String sql = null;

      // Only spatial paths add the geometry column and its extra bind parameter to the insert.
      boolean isSpatial = path instanceof SpatialPath;
      if (isSpatial)
      {
        sql = "INSERT INTO " + qPathTVN + " ( PATH_ID, PATH_NAME, PATH_TYPE, " +
            "START_NODE_ID, END_NODE_ID, COST, SIMPLE, " + geomColumn + ") " +
            " VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
      }
      else
      {
        sql = "INSERT INTO " + qPathTVN + " ( PATH_ID, PATH_NAME, PATH_TYPE, " +
            "START_NODE_ID, END_NODE_ID, COST, SIMPLE ) " +
            " VALUES (?, ?, ?, ?, ?, ?, ? )";
      }

      logger.debug("SQL String 1: " + sql, "LODNetworkAdaptorSDO", "writePath");

      pstmt = conn.prepareStatement(sql);
      int idx = 0;
      // Store path_id.
      pstmt.setLong(++idx, pathId);
      // Store path_name.
      pstmt.setString(++idx, pathName);
      // Store Path Type.
      pstmt.setString(++idx, pathType);
      // Store start node id
      pstmt.setLong(++idx, path.getStartNodeId());
      // Store end node id.
      pstmt.setLong(++idx, path.getEndNodeId());
      // Store cost
      pstmt.setDouble(++idx, path.getCost());
      // Store Simple
      if (path.isSimple())
        pstmt.setString(++idx, "Y");
      else
        pstmt.setString(++idx, "N");

      if (isSpatial)
      {
        // Store geometry, or null if the path has none.
        STRUCT stGeom = null;
        JGeometry geom = ((SpatialPath) path).getGeometry();
        // A spatial path with no geometry binds null for the geometry column.
        if (geom != null)
          stGeom = JGeometry.store(geom, conn);
        pstmt.setObject(++idx, stGeom);
      }
      pstmt.execute();
    }
    catch (Exception e)
    {
      handleException(e, conn);
    }
    finally
    {
      closeStatement(pstmt);
      setAutoCommit(conn, tmpAutoCommit);
    }

    // Second phase: one path-link row per link, with a 1-based SEQ_NO that keeps the link order of
    // the path.
    Statement stmt = null;
    try
    {
      conn.setAutoCommit(false);
      String pathLinkTVN = metadata.getPathLinkTableName(true);
      if (pathLinkTVN == null || "".equals(pathLinkTVN))
      {
        throw new LODNetworkException("Path link table missing in network metadata.");
      }
      if (!isTableExist(pathLinkTVN))
      {
        createPathLinkTable(pathLinkTVN);
      }
      String qPathLinkTVN = metadata.getPathLinkTableName(true);
      long[] linkIds = path.getLinkIds();
      stmt = conn.createStatement();
      for (int i = 0; i < linkIds.length; i++)
      {
        String insertSQL = "INSERT INTO " + qPathLinkTVN + " ( PATH_ID, LINK_ID, SEQ_NO ) " +
            "VALUES (" + pathId + ", " + linkIds[i] + ", " + (i + 1) + " )";
        stmt.addBatch(insertSQL);
        // Flushes every 500 rows. With 1200 links it flushes at 500 and 1000, and the remaining
        // 200 go after the loop. With exactly 1000 links, or none, nothing is left and the final
        // flush is skipped.
        if ((i + 1) % batchSize == 0)
          stmt.executeBatch();
      }
      if (linkIds.length % batchSize != 0)
        stmt.executeBatch();
    }
    catch (Exception e)
    {
      handleException(e, conn);
    }
    finally
    {
      closeStatement(stmt);
      setAutoCommit(conn, tmpAutoCommit);
    }
  }

  /**
   * Write a path to the database using a new auto generated path ID.
   * The new ID is the current maximum path ID plus one.
   *
   * @param metadata Network Metadata object
   * @param path     Logical or Spatial path object to be stored
   *              in the database
   * @param pathName Path Name to be stored for this path.
   * @param pathType Path Type to be stored for this path.
   *
   * @return The newly generated ID for the stored path.
   *
   * @throws LODNetworkException
   */
  public long writePath(NetworkMetadata metadata, LogicalPath path, String pathName,
                        String pathType) throws LODNetworkException
  {
    // The new id is the current maximum plus one: a maximum of 41 gives 42.
    long baseId = getMaxPathId(metadata);
    long pathId = baseId + 1;
    writePath(metadata, path, pathId, pathName, pathType);
    return pathId;
  }

}
