package com.a.a.i.a;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
  private static final int DEFAULT_POOL_SIZE = 20;

  // Resetter that leaves released objects untouched
  private static final d<Object> a = new d<Object>() {
    @Override public void a(Object o) {
      // do nothing
    }
  };

  public interface c {
    com.a.a.i.a.b_2 c_();
  }

  public interface d<T> {
    void a(T object);
  }

  public interface a_3<T> {
    T b();
  }

  /**
   * Objects made by this pool are marked in use when acquired and released when handed back. They
   * take no other reset.
   */
  public static <T extends c> Pools.Pool<T> a(int i,
      a_3<T> factory) {
    return a(new Pools.SimplePool(i), factory);
  }

  public static <T> Pools.Pool<List<T>> a() {
    return a(DEFAULT_POOL_SIZE);
  }

  /**
   * Released lists are cleared before they go back, so every acquired list starts empty.
   */
  public static <T> Pools.Pool<List<T>> a(int i) {
    a_3<List<T>> factory = new a_3<List<T>>() {
      @Override
      public List<T> b() {
        return new ArrayList<>();
      }
    };
    return a(new Pools.SynchronizedPool(i), factory,
        new d<List<T>>() {
          @Override public void a(List<T> list) {
            list.clear();
          }
        });
  }

  public static <T extends c> Pools.Pool<T> b(int i,
      a_3<T> factory) {
    return a(new Pools.SynchronizedPool(i), factory);
  }

  private static <T extends c> Pools.Pool<T> a(Pools.Pool<T> pool,
      a_3<T> factory) {
    return a(pool, factory, b());
  }

  private static <T> Pools.Pool<T> a(Pools.Pool<T> pool, a_3<T> factory,
      d<T> resetter) {
    return new b_2<>(pool, factory, resetter);
  }

  /**
   * This unchecked cast is sound because the shared resetter never touches its argument.
   */
  @SuppressWarnings("unchecked")
  private static <T> d<T> b() {
    return (d<T>) a;
  }

  // Wraps a pool: creates instances on a miss and marks them in use or released
  private static final class b_2<T> implements Pools.Pool<T> {
    private final Pools.Pool<T> c;
    private final a_3<T> a;
    private final d<T> b;

    b_2(Pools.Pool<T> pool, a_3<T> factory, d<T> resetter) {
      this.c = pool;
      this.a = factory;
      this.b = resetter;
    }

    /**
     * On a miss the factory creates a new instance. Instances of c are marked not released on
     * every acquire.
     */
    @Override
    public T acquire() {
      T object = c.acquire();
      if (object == null) {
        object = a.b();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + object.getClass());
        }
      }
      if (object instanceof c) {
        ((c) object).c_().a(false);
      }
      return object;
    }

    /**
     * Order matters here: mark released, run the resetter, then return the object. The result is
     * the wrapped pool's answer.
     */
    @Override
    public boolean release(T object) {
      if (object instanceof c) {
        ((c) object).c_().a(true);
      }
      b.a(object);
      return c.release(object);
    }
  }
}
