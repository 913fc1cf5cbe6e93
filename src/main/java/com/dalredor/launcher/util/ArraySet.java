package com.dalredor.launcher.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * ArraySet is a generic implementation of the {@link java.util.Set} interface.  Unlike
 * {@link java.util.HashSet}, it keeps its items in an array data structure --
 * an integer array of hash codes for each item, and an Object array of the items themselves.
 * It tries to minimize the memory allocated, in part by keeping a fixed number of
 * small arrays around for reuse after they are no longer needed.
 *
 * <p>NOTE: this data structure is not appropriate for tracking large sets of data.
 * It is generally slower than {@link java.util.HashSet}, since lookups require a binary
 * search on hash codes and adds and removes require inserting and deleting entries in the array.</p>
 *
 * <p>The iterator does not support removal.</p>
 */

public final class ArraySet<E> implements Collection<E>, Set<E> {

    /**
     * Shared by every empty set; their length of 0 keeps them out of the pools.
     */
    private static final int[] EMPTY_INTS = {};
    private static final Object[] EMPTY_OBJECTS = {};

    /**
     * The minimum amount by which the capacity of a ArraySet will increase.
     */
    private static final int BASE_SIZE = 4;

    /**
     * Maximum number of entries to keep in our array caches.
     */
    private static final int CACHE_SIZE = 10;

    /**
     * Pools of recycled arrays: the small pool holds arrays of BASE_SIZE elements,
     * the big pool arrays of BASE_SIZE * 2 elements. Access and modification
     * of the pools is guarded by the "ArraySet.class" class object.
     */
    static Object[] smallArrayPool;
    /**
     * Each pool is a linked list of values arrays. Slot 0 links to the next pooled array and slot
     * 1 holds its matching hashes array. Each pool holds at most CACHE_SIZE arrays.
     */
    static int smallPoolSize;
    static Object[] bigArrayPool;
    static int bigPoolSize;

    /**
     * Invariant: hashes[0..count) is sorted ascending, values[i] is the item whose hash is
     * hashes[i], and equal hashes sit next to each other. Instances are not synchronized; only the
     * pools are shared.
     */
    int[] hashes;
    Object[] values;
    int count;

    public ArraySet() {
        this.hashes = EMPTY_INTS;
        this.values = EMPTY_OBJECTS;
        this.count = 0;
    }

    /**
     * Returns the item's index, or ~insertionPoint when it is absent. Only the run of equal hashes
     * around the binary-search hit is scanned, so collisions cost linear time within that run.
     */
    private int indexOfWithHash(Object obj, int hash) {
        final int N = count;
        if (N == 0)
            return -1;

        int index = binarySearch(hashes, N, hash);

        // If the hash code wasn't found, then we have no entry for this key.
        if (index < 0)
            return index;

        // If the key at the returned index matches, that's what we want.
        if (obj.equals(values[index]))
            return index;

        // Search for a matching key after the index.
        int end;
        for (end = index + 1; end < N && hashes[end] == hash; end++) {
            if (obj.equals(values[end])) return end;
        }

        // Search for a matching key before the index.
        for (int i = index - 1; i >= 0 && hashes[i] == hash; i--) {
            if (obj.equals(values[i])) return i;
        }

        // Key not found -- return negative value indicating where a
        // new entry for this key should go.  We use the end of the
        // hash chain to reduce the number of array entries that will
        // need to be copied when inserting.
        return ~end;
    }

    /**
     * Same search as indexOfWithHash, for null. Null is stored with hash 0 and shares its run with
     * items whose hashCode is 0.
     */
    private int indexOfNull() {
        final int N = count;
        if (N == 0)
            return -1;

        int index = binarySearch(hashes, N, 0);

        // If the hash code wasn't found, then we have no entry for this key.
        if (index < 0)
            return index;

        // If the key at the returned index matches, that's what we want.
        if (null == values[index])
            return index;

        // Search for a matching key after the index.
        int end;
        for (end = index + 1; end < N && hashes[end] == 0; end++) {
            if (null == values[end]) return end;
        }

        // Search for a matching key before the index.
        for (int i = index - 1; i >= 0 && hashes[i] == 0; i--) {
            if (null == values[i]) return i;
        }

        // Key not found -- return negative value indicating where a
        // new entry for this key should go.  We use the end of the
        // hash chain to reduce the number of array entries that will
        // need to be copied when inserting.
        return ~end;
    }

    /**
     * Only sizes BASE_SIZE and BASE_SIZE*2 can come from the pools; any other size is a fresh
     * allocation.
     */
    private void allocArrays(final int size) {
        if (size == (BASE_SIZE * 2)) {
            synchronized (ArraySet.class) {
                if (bigArrayPool != null) {
                    final Object[] array = bigArrayPool;
                    values = array;
                    bigArrayPool = (Object[]) array[0];
                    hashes = (int[]) array[1];
                    // Clears the link and hashes slots so the handed-out values array holds no
                    // stale references.
                    array[0] = array[1] = null;
                    bigPoolSize--;
                    return;
                }
            }
        } else if (size == BASE_SIZE) {
            synchronized (ArraySet.class) {
                if (smallArrayPool != null) {
                    final Object[] array = smallArrayPool;
                    values = array;
                    smallArrayPool = (Object[]) array[0];
                    hashes = (int[]) array[1];
                    array[0] = array[1] = null;
                    smallPoolSize--;
                    return;
                }
            }
        }

        hashes = new int[size];
        values = new Object[size];
    }

    /**
     * Pushes the arrays onto the matching pool unless that pool already holds CACHE_SIZE. Other
     * lengths are left to the garbage collector. Callers must stop using the arrays afterwards.
     */
    private static void recycleArrays(final int[] hashes, final Object[] values, final int size) {
        if (hashes.length == (BASE_SIZE * 2)) {
            synchronized (ArraySet.class) {
                if (bigPoolSize < CACHE_SIZE) {
                    values[0] = bigArrayPool;
                    values[1] = hashes;
                    // Slots 2 to size-1 are cleared so pooled arrays keep no items alive; slots 0
                    // and 1 were just overwritten.
                    for (int i = size - 1; i >= 2; i--) {
                        values[i] = null;
                    }
                    bigArrayPool = values;
                    bigPoolSize++;
                }
            }
        } else if (hashes.length == BASE_SIZE) {
            synchronized (ArraySet.class) {
                if (smallPoolSize < CACHE_SIZE) {
                    values[0] = smallArrayPool;
                    values[1] = hashes;
                    for (int i = size - 1; i >= 2; i--) {
                        values[i] = null;
                    }
                    smallArrayPool = values;
                    smallPoolSize++;
                }
            }
        }
    }

    @Override
    public void clear() {
        // When count is 0 the fields already hold the shared empty arrays.
        if (count != 0) {
            recycleArrays(hashes, values, count);
            hashes = EMPTY_INTS;
            values = EMPTY_OBJECTS;
            count = 0;
        }
    }

    /**
     * Ensure the set can hold at least <var>minimumCapacity</var>
     * items.
     */
    public void ensureCapacity(int minimumCapacity) {
        if (hashes.length < minimumCapacity) {
            final int[] ohashes = hashes;
            final Object[] ovalues = values;
            // Allocates exactly minimumCapacity, taken from a pool when that is 4 or 8.
            allocArrays(minimumCapacity);
            if (count > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, count);
                System.arraycopy(ovalues, 0, values, 0, count);
            }
            // Old arrays go back to the pools only after their items are copied.
            recycleArrays(ohashes, ovalues, count);
        }
    }

    @Override
    public boolean contains(Object obj) {
        return indexOf(obj) >= 0;
    }

    public int indexOf(Object key) {
        // Null has no hashCode(), so it is looked up separately; add stores it with hash 0.
        return key == null ? indexOfNull() : indexOfWithHash(key, key.hashCode());
    }

    /**
     * Nothing checks the index against count, so it must be below size().
     */
    public E valueAt(int index) {
        return (E) values[index];
    }

    @Override
    public boolean isEmpty() {
        return count <= 0;
    }

    @Override
    public boolean add(E e) {
        int index, hash;
        if (e == null) {
            hash = 0;
            index = indexOfNull();
        } else {
            hash = e.hashCode();
            index = indexOfWithHash(e, hash);
        }
        // A duplicate leaves the set unchanged.
        if (index >= 0)
            return false;

        index = ~index;
        if (count >= hashes.length) {
            // Growth: capacity becomes 4 below 4 items, 8 below 8 items, then 1.5x the count, e.g.
            // 8 -> 12 -> 18.
            final int n = count >= (BASE_SIZE * 2) ? (count + (count >> 1))
                    : (count >= BASE_SIZE ? (BASE_SIZE * 2) : BASE_SIZE);

            final int[] ohashes = hashes;
            final Object[] ovalues = values;
            allocArrays(n);

            if (hashes.length > 0) {
                // The arrays are full here (count == length), so copying the whole old length
                // copies exactly the items.
                System.arraycopy(ohashes, 0, hashes, 0, ohashes.length);
                System.arraycopy(ovalues, 0, values, 0, ovalues.length);
            }

            recycleArrays(ohashes, ovalues, count);
        }

        if (index < count) {
            // Shifts the tail right by one so the hashes stay sorted.
            System.arraycopy(hashes, index, hashes, index + 1, count - index);
            System.arraycopy(values, index, values, index + 1, count - index);
        }

        hashes[index] = hash;
        values[index] = e;
        count++;
        return true;
    }

    @Override
    public boolean remove(Object object) {
        final int index = indexOf(object);
        if (index >= 0) {
            removeAt(index);
            return true;
        }
        return false;
    }

    public E removeAt(int index) {
        final Object old = values[index];
        // Removing the last item returns the arrays to the pools and reverts to the shared empty
        // arrays.
        if (count <= 1) {
            // Now empty.
            recycleArrays(hashes, values, count);
            hashes = EMPTY_INTS;
            values = EMPTY_OBJECTS;
            count = 0;
        } else {
            // The new size comes from the count before removal: capacity 18 with 5 items becomes
            // 8, and 36 with 11 becomes 16. The old arrays are longer than BASE_SIZE*2, so the
            // pools would not take them.
            if (hashes.length > (BASE_SIZE * 2) && count < hashes.length / 3) {
                // Shrinking by at least 1/3 and it was at least a "big" array.
                final int n = count > (BASE_SIZE * 2) ? (count + (count >> 1)) : (BASE_SIZE * 2);
                final int[] ohashes = hashes;
                final Object[] ovalues = values;
                allocArrays(n);

                // count drops before copying, so count - index is the number of items after the
                // removed one.
                count--;
                if (index > 0) {
                    System.arraycopy(ohashes, 0, hashes, 0, index);
                    System.arraycopy(ovalues, 0, values, 0, index);
                }
                if (index < count) {
                    System.arraycopy(ohashes, index + 1, hashes, index, count - index);
                    System.arraycopy(ovalues, index + 1, values, index, count - index);
                }
            } else {
                count--;
                if (index < count) {
                    System.arraycopy(hashes, index + 1, hashes, index, count - index);
                    System.arraycopy(values, index + 1, values, index, count - index);
                }
                // Releases the reference held by the vacated last slot.
                values[count] = null;
            }
        }
        return (E) old;
    }

    /**
     * Returns the number of values in this set.
     *
     * @return The number of values in this set.
     */
    @Override
    public int size() {
        return count;
    }

    @Override
    public Object[] toArray() {
        final Object[] ret = new Object[count];
        System.arraycopy(values, 0, ret, 0, count);
        return ret;
    }

    @Override
    public <T> T[] toArray(T[] array) {
        final T[] ret;
        if (array.length < count) {
            ret = (T[]) Array.newInstance(array.getClass().getComponentType(), count);
        } else {
            ret = array;
        }
        System.arraycopy(values, 0, ret, 0, count);
        // As Collection.toArray requires, a larger array gets null right after the last item.
        if (ret.length > count)
            ret[count] = null;

        return ret;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!(object instanceof Set))
            return false;

        final Set<?> set = ((Set<?>) object);
        if (size() != set.size())
            return false;

        // If the other set's contains() throws NullPointerException or ClassCastException, the
        // sets are treated as unequal.
        try {
            for (int i = 0; i < count; i++)
                if (!set.contains(valueAt(i)))
                    return false;
        } catch (NullPointerException ignored) {
            return false;
        } catch (ClassCastException ignored) {
            return false;
        }
        return true;
    }

    /**
     * 'hashes' array contains sorted hash values.
     * Thus, we just iterate over it to calculate the hash code.
     */
    @Override
    public int hashCode() {
        // Sum of item hashes with null as 0, as Set.hashCode requires, so it matches other Set
        // implementations; overflow wraps the same way.
        int result = 0;
        final int[] hashes = this.hashes;
        for (int i = 0, s = count; i < s; i++)
            result += hashes[i];
        return result;
    }

    /**
     * Composes a string by iterating over the items. If this set contains
     * itself, the string "(this Set)" will appear in its place.
     */
    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }

        // 14 chars per item is only the initial buffer estimate.
        final StringBuilder buffer = new StringBuilder(count * 14);
        buffer.append('{');
        for (int i = 0; i < count; i++) {
            if (i > 0)
                buffer.append(", ");
            final E value = valueAt(i);
            if (value != this)
                buffer.append(value);
            else
                buffer.append("(this Set)");
        }
        buffer.append('}');
        return buffer.toString();
    }

    @Override
    public Iterator<E> iterator() {
        // The iterator keeps this array and count and does no modification check, so the set must
        // not change while it is in use.
        return new ArraySetIterator(values, count);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        for (Object o : collection) {
            if (!contains(o))
                return false;
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        // Reserves room for every item up front; duplicates leave the extra capacity unused.
        ensureCapacity(count + collection.size());
        boolean changed = false;
        for (E e : collection) {
            changed |= add(e);
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;
        for (Object o : collection) {
            changed |= remove(o);
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean changed = false;
        // Walks backwards so removeAt's left shift never moves an unvisited item into an index
        // already passed.
        for (int i = count - 1; i >= 0; --i) {
            if (!collection.contains(values[i])) {
                removeAt(i);
                changed = true;
            }
        }
        return changed;
    }

    private int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;

        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];

            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else
                return mid;
        }
        // Returns a negative value encoding the insertion point; callers decode it with ~.
        return ~lo;
    }

    private class ArraySetIterator implements Iterator<E> {

        private Object[] elements;
        private int index = 0, total;

        private ArraySetIterator(Object[] elements, int total) {
            this.elements = elements;
            this.total = total;
        }

        @Override
        public boolean hasNext() {
            return index < total;
        }

        @Override
        public E next() {
            if (!hasNext())
                throw new NoSuchElementException();
            return (E) elements[index++];
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

}
