/*
 * A hash map keyed by primitive longs, as Partition uses it to index its nodes and edges by ID.
 */
package oracle.spatial.router.engine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class LongHashMap {

    private HashMap map;

    LongHashMap(int initialCapacity, float loadFactor) {
        map = new HashMap(initialCapacity, loadFactor);
    }

    Object put(long key, Object value) {
        return map.put(Long.valueOf(key), value);
    }

    Object get(long key) {
        return map.get(Long.valueOf(key));
    }

    Iterator valuesIterator() {
        return map.values().iterator();
    }

    int size() {
        return map.size();
    }

    //elements are Longs
    Set keySet() {
        return map.keySet();
    }
}
