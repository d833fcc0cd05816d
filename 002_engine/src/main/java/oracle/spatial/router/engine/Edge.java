/*
 * Fields shared by every kind of edge; the subclasses' readers fill them from the stream.
 */
package oracle.spatial.router.engine;

public abstract class Edge {

    long id;
    long startNodeID;
    long endNodeID;
    float length;
    short speedLimit;
    short level;
    //never null: empty when the stream holds no restrictions
    long[] turnRestrictions;
}
