package org.glassfish.grizzly.utils;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import org.glassfish.grizzly.Grizzly;

/**
 * A set of utility methods for creating common data structures.
 *
 */
public class DataStructures {

    /**
     * Chosen once during class initialization and shared by both getLTQInstance overloads.
     */
    private static final Class<?> LTQclass;

    static {

        String className = null;
        Class<?> tmpClass;
        try {
            final JdkVersion current = JdkVersion.getJdkVersion();
            final JdkVersion jdk7 = JdkVersion.parseVersion("1.7.0");

            // On JDK 1.7.0 or newer the JDK's own LinkedTransferQueue is used. Older runtimes use
            // the copy in this package.
            if (jdk7.compareTo(current) <= 0) {
                className = "java.util.concurrent.LinkedTransferQueue";
            } else {
                className = "org.glassfish.grizzly.utils.LinkedTransferQueue";
            }
            // Loading the class by name and creating one instance proves it exists and has a
            // usable no-argument constructor before it is cached.
            tmpClass = getAndVerify(className);
            Grizzly.logger(DataStructures.class).log(Level.FINE,
                    "USING LTQ class:{0}", tmpClass);
        } catch (Throwable e) {
            Grizzly.logger(DataStructures.class).log(Level.FINE, "failed loading datastructure class:" + className + " fallback to embedded one", e);
            tmpClass = LinkedBlockingQueue.class;
        }

        LTQclass = tmpClass;
    }

    private static Class<?> getAndVerify(String className) throws Throwable {
        // Returns the runtime class of the new instance; the instance itself is discarded.
        final Object obj = DataStructures.class.getClassLoader().loadClass(className).newInstance();
        return obj.getClass();
    }

    /**
     * Create a new instance of {@link java.util.concurrent.BlockingQueue}.
     * <p>
     * This method, depending on the JDK version of the current runtime,
     * will return an instance of <tt>java.util.concurrent.LinkedTransferQueue</tt>
     * if supported by the current JDK version.  If <tt>LinkedTransferQueue</tt>
     * cannot be found, instantiated, or cast, an instance of
     * {@link java.util.concurrent.LinkedBlockingQueue} will be returned as a default.
     * </p>
     *
     * @param <T> the queue element type
     *
     * @return a new instance of {@link java.util.concurrent.BlockingQueue}.
     */
    public static <T> BlockingQueue<T> getLTQInstance() {
        try {
            // Each call creates a fresh queue. The cast is unchecked, and reflective failures are
            // rethrown as RuntimeException.
            return (BlockingQueue<T>) LTQclass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a new instance of {@link java.util.concurrent.BlockingQueue}.
     * <p>
     * This method, depending on the JDK version of the current runtime,
     * will return an instance of <tt>java.util.concurrent.LinkedTransferQueue</tt>
     * if supported by the current JDK version.  If <tt>LinkedTransferQueue</tt>
     * cannot be found, instantiated, or cast, an instance of
     * {@link java.util.concurrent.LinkedBlockingQueue} will be returned as a default.
     * </p>
     *
     * @param <T> the queue element type
     *
     * @param type the Class type of the elements that will be stored by the
     *          queue.  This parameter is ignored.
     *
     * @return a new instance of {@link java.util.concurrent.BlockingQueue}.
     */
    public static <T> BlockingQueue<T> getLTQInstance(
            final Class<T> type) {
        try {
            // Behaves exactly like the no-argument overload; type only fixes the generic
            // parameter.
            return (BlockingQueue<T>) LTQclass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a new ConcurrentMap
     *
     * @param <K> the type of keys maintained by this map
     * @param <V> the type of mapped values
     *
     * @return a new ConcurrentMap
     */
    public static <K, V> ConcurrentMap<K, V> getConcurrentMap() {
        // The map implementation is decided on every call: ConcurrentHashMapV8 when JdkVersion
        // reports Unsafe support, otherwise the JDK ConcurrentHashMap.
        return JdkVersion.getJdkVersion().isUnsafeSupported() ? new ConcurrentHashMapV8<K, V>() : new ConcurrentHashMap<K, V>();

    }

    /**
     * Create a new ConcurrentMap
     *
     * @param <K> the type of keys maintained by this map
     * @param <V> the type of mapped values
     *
     * @return a new ConcurrentMap
     */
    public static <K, V> ConcurrentMap<K, V> getConcurrentMap(Map<? extends K, ? extends V> m) {
        // The new map starts with all entries of m.
        return JdkVersion.getJdkVersion().isUnsafeSupported() ? new ConcurrentHashMapV8<K, V>(m) : new ConcurrentHashMap<K, V>(m);

    }

    public static <K, V> ConcurrentMap<K, V> getConcurrentMap(int initialCapacity) {
        return JdkVersion.getJdkVersion().isUnsafeSupported() ? new ConcurrentHashMapV8<K, V>(initialCapacity) : new ConcurrentHashMap<K, V>(initialCapacity);
    }

    public static <K, V> ConcurrentMap<K, V> getConcurrentMap(
            int initialCapacity, float loadFactor, int concurrencyLevel) {
        // All three sizing arguments are passed through unchanged to whichever implementation is
        // chosen.
        return JdkVersion.getJdkVersion().isUnsafeSupported() ? new ConcurrentHashMapV8<K, V>(initialCapacity, loadFactor, concurrencyLevel) : new ConcurrentHashMap<K, V>(initialCapacity, loadFactor, concurrencyLevel);
    }
}
