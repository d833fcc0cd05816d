/*
 * The package's own binary min-heap, used by LRUCachingHandler to keep partition scores lowest
 * first. Slots are 1-based, so findElementIndex can answer 0 for an element that is not queued.
 */
package oracle.spatial.network.lod;

import java.util.Arrays;

class PriorityQueue
{
    private Comparable[] heap;
    private int size = 0;

    PriorityQueue(int initialCapacity)
    { heap = new Comparable[Math.max(initialCapacity, 1) + 1]; }

    @SuppressWarnings("unchecked")
    private boolean less(int i, int j)
    { return heap[i].compareTo(heap[j]) < 0; }

    private void swap(int i, int j)
    {
        Comparable tmp = heap[i];
        heap[i] = heap[j];
        heap[j] = tmp;
    }

    private void up(int i)
    {
        for (; i > 1 && less(i, i/2); i /= 2)
            swap(i, i/2);
    }

    private void down(int i)
    {
        for (int c; (c = 2*i) <= size; i = c)
        {
            if (c < size && less(c+1, c))
                c++;
            if (!less(c, i))
                break;
            swap(i, c);
        }
    }

    void insert(Comparable e)
    {
        if (size + 1 == heap.length)
            heap = Arrays.copyOf(heap, 2*heap.length);
        heap[++size] = e;
        up(size);
    }

    /**
     * @return the smallest element, removed from the queue, or null when the queue is empty
     */
    Object deleteMin()
    {
        if (size == 0)
            return null;
        Object min = heap[1];
        deleteElementAt(1);
        return min;
    }

    /**
     * @return the 1-based slot of an element equal to e, or 0 if it is not queued
     */
    int findElementIndex(Object e)
    {
        for (int i = 1; i <= size; i++)
            if (heap[i].equals(e))
                return i;
        return 0;
    }

    void deleteElementAt(int index)
    {
        heap[index] = heap[size];
        heap[size--] = null;
        if (index <= size)
        {
            up(index);
            down(index);
        }
    }
}
