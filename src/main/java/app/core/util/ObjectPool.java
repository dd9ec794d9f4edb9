package app.core.util;

/**
 * A thread-safe pool of at most maxSize idle objects. acquire() returns null when it is empty.
 */
public class ObjectPool<T> {

    private final Object[] pool;
    private int size;

    public ObjectPool(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        pool = new Object[maxSize];
    }

    @SuppressWarnings("unchecked")
    public synchronized T acquire() {
        if (size > 0) {
            final int last = size - 1;
            T instance = (T) pool[last];
            pool[last] = null;
            size--;
            return instance;
        }
        return null;
    }

    /**
     * Returns false when the pool is full; releasing an object twice is an error.
     */
    public synchronized boolean release(T instance) {
        for (int i = 0; i < size; i++) {
            if (pool[i] == instance) {
                throw new IllegalStateException("Already in the pool!");
            }
        }
        if (size < pool.length) {
            pool[size] = instance;
            size++;
            return true;
        }
        return false;
    }
}
