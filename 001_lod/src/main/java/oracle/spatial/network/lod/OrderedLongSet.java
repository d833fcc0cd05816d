/*
 * A set of node ids that iterates in the order the ids were first added (a search's discovery
 * order).
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class OrderedLongSet
{
	private LinkedHashSet<Long> set;

	public OrderedLongSet()
	{
		set = new LinkedHashSet<Long>();
	}

	public OrderedLongSet(int initialCapacity)
	{
		set = new LinkedHashSet<Long>(initialCapacity);
	}

	public boolean add(long id) { return set.add(id); }

	public boolean contains(long id) { return set.contains(id); }

	public boolean remove(long id) { return set.remove(id); }

	public int size() { return set.size(); }

	public Iterator<Long> iterator() { return set.iterator(); }

	public long[] toArray() { return AnalysisUtility.arrayListToArray(new ArrayList<Long>(set)); }
}
