/*
 * Builds androidx Pools.Pool instances wrapped in ResettingPool. The wrapper creates objects
 * through a Factory when the wrapped pool has none, and runs a Resetter before handing each one
 * back to the wrapped pool. For Poolable objects it also sets the StateVerifier's released flag on
 * release and clears it on acquire, so throwIfReleased can catch use after release. simplePool is
 * unsynchronized; synchronizedPool and listPool use SynchronizedPool, and list pools clear each
 * list on release.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建{@link Pools.Pool}的工厂类
 *
 */
 public final class FactoryPools {
     private static final Resetter EMPTY_RESETTER = new  Resetter<Object>() {
         @Override
         public void reset(Object object) {
             //Do nothing.
         }
     };


    /**
     * Size caps how many released objects are kept, not how many can be created. SimplePool has no
     * locking, so use it from one thread only.
     */
    public static <T extends Poolable> Pools.Pool<T> simplePool(int size, Factory<T> factory) {
        Pools.Pool<T> pool = new Pools.SimplePool<>(size);
        return wrapWithDefaultResetter(pool, factory);
    }

     public static <T extends Poolable> Pools.Pool<T> synchronizedPool(int size, Factory<T> factory) {
         Pools.Pool<T> pool = new Pools.SynchronizedPool<>(size);
         return wrapWithDefaultResetter(pool, factory);
     }

    /**
     * Capacity is 20 lists.
     */
    public static <T> Pools.Pool<List<T>> defaultListPool() {
        return listPool(20);
    }

     public static <T> Pools.Pool<List<T>> listPool(int size) {
         Pools.Pool<List<T>> pool = new Pools.SynchronizedPool<>(size);
         Factory<List<T>> factory = new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
         };
         // Clearing on release means an acquired list always starts empty.
         Resetter<List<T>> resetter = new Resetter<List<T>>() {
             @Override
             public void reset(List<T> object) {
                 object.clear();
             }
         };
         return newPool(pool, factory, resetter);
     }

     private static <T extends Poolable> Pools.Pool<T> wrapWithDefaultResetter(
             Pools.Pool<T> pool,
             Factory<T> factory) {
         return newPool(pool, factory, FactoryPools.<T>emptyResetter());
     }

     private static <T> Pools.Pool<T> newPool(Pools.Pool<T> pool, Factory<T> factory,
             Resetter<T> resetter) {
         return new ResettingPool<>(pool, factory, resetter);
     }


     private static <T> Resetter<T> emptyResetter() {
         // The unchecked cast holds because the shared resetter never touches its argument.
         return (Resetter<T>) EMPTY_RESETTER;
     }

     public interface Factory<T> {
        T create();
    }

     public interface Resetter<T> {
         void reset(T object);
     }

     public interface Poolable {
         StateVerifier getStateVerifier();
     }

     private static final class ResettingPool<T> implements Pools.Pool<T> {
         private final Pools.Pool<T> pool;
         private final Factory<T> factory;
         private final Resetter<T> resetter;

         ResettingPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
             this.pool = pool;
             this.factory = factory;
             this.resetter = resetter;
         }

         // 从池中取出对象，池为空时新建
         @Override
         public T acquire() {
             // A null from the wrapped pool's acquire() means a new instance is built. The factory must
             // not return null, since the verbose log calls getClass() on the result.
             T result = pool.acquire();
             if (result == null) {
                 result = factory.create();

                 if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                     Log.v("FactoryPools", "Created new " + result.getClass());
                 }
             }
             // Marks the object as live again, so throwIfReleased on it passes from here on.
             if (result instanceof  Poolable) {
                 ((Poolable) result).getStateVerifier().setReleased(false);
             }
             return result;
         }

         // 重置对象并放回池中
         @Override
         public boolean release(T instance) {
             // The flag is set before resetting, and stays set even if the wrapped pool's release()
             // rejects the instance and false is returned.
             if (instance instanceof Poolable) {
                 ((Poolable) instance).getStateVerifier().setReleased(true);
             }
             // The reset runs even when the wrapped pool is full and drops the instance.
             resetter.reset(instance);
             return pool.release(instance);
         }
     }
 }
