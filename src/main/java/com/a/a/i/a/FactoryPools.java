/*
 * Wraps Android support Pools so that a miss creates a fresh object through a Factory instead of
 * returning null. The public builders choose a SimplePool or a SynchronizedPool and a Resetter,
 * and all of them go through build, which returns a FactoryPool. Its acquire takes from the
 * wrapped pool or the factory and marks Poolable objects in use through their StateVerifier. Its
 * release marks them released, resets them and offers them back.
 */
package com.a.a.i.a;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
  /**
   * Capacity of list pools built without a size: at most 20 released lists are kept, and further
   * releases are refused.
   */
  private static final int DEFAULT_POOL_SIZE = 20;

  // Resetter that leaves released objects untouched
  private static final Resetter<Object> EMPTY_RESETTER = new Resetter<Object>() {
    @Override public void reset(Object o) {
      // do nothing
    }
  };

  public interface Poolable {
    StateVerifier getVerifier();
  }

  public interface Resetter<T> {
    void reset(T object);
  }

  public interface Factory<T> {
    T create();
  }

  /**
   * Objects made by this pool are marked in use when acquired and released when handed back. They
   * take no other reset.
   */
  public static <T extends Poolable> Pools.Pool<T> simple(int size,
      Factory<T> factory) {
    // SimplePool takes no lock, unlike the SynchronizedPool used by threadSafe and threadSafeList.
    return build(new Pools.SimplePool(size), factory);
  }

  public static <T> Pools.Pool<List<T>> threadSafeList() {
    return threadSafeList(DEFAULT_POOL_SIZE);
  }

  /**
   * Released lists are cleared before they go back, so every acquired list starts empty.
   */
  public static <T> Pools.Pool<List<T>> threadSafeList(int size) {
    Factory<List<T>> factory = new Factory<List<T>>() {
      @Override
      public List<T> create() {
        return new ArrayList<>();
      }
    };
    // The size only caps how many lists are kept; acquire still creates a new list whenever the
    // pool is empty, so callers never wait.
    return build(new Pools.SynchronizedPool(size), factory,
        new Resetter<List<T>>() {
          @Override public void reset(List<T> list) {
            list.clear();
          }
        });
  }

  public static <T extends Poolable> Pools.Pool<T> threadSafe(int size,
      Factory<T> factory) {
    return build(new Pools.SynchronizedPool(size), factory);
  }

  private static <T extends Poolable> Pools.Pool<T> build(Pools.Pool<T> pool,
      Factory<T> factory) {
    return build(pool, factory, emptyResetter());
  }

  private static <T> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory,
      Resetter<T> resetter) {
    return new FactoryPool<>(pool, factory, resetter);
  }

  /**
   * This unchecked cast is sound because the shared resetter never touches its argument.
   */
  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> emptyResetter() {
    return (Resetter<T>) EMPTY_RESETTER;
  }

  // Wraps a pool: creates instances on a miss and marks them in use or released
  private static final class FactoryPool<T> implements Pools.Pool<T> {
    private final Pools.Pool<T> pool;
    private final Factory<T> factory;
    private final Resetter<T> resetter;

    FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    /**
     * On a miss the factory creates a new instance. Poolable instances are marked not released on
     * every acquire.
     */
    @Override
    public T acquire() {
      T object = pool.acquire();
      if (object == null) {
        // Example: the first acquire on an empty pool of size 20 builds a new object and logs its
        // class when VERBOSE logging is on for the FactoryPools tag.
        object = factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + object.getClass());
        }
      }
      if (object instanceof Poolable) {
        ((Poolable) object).getVerifier().setRecycled(false);
      }
      return object;
    }

    /**
     * Order matters here: mark released, run the resetter, then return the object. The result is
     * the wrapped pool's answer.
     */
    @Override
    public boolean release(T object) {
      if (object instanceof Poolable) {
        ((Poolable) object).getVerifier().setRecycled(true);
      }
      resetter.reset(object);
      // False means the wrapped pool was full and the object is dropped; it stays marked released
      // and reset either way.
      return pool.release(object);
    }
  }
}
