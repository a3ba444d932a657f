package app.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建{@link b.h.k.e_2}的工厂类
 *
 */
 public final class FactoryPools {
     /**
      * One stateless no-op resetter serves every element type; emptyResetter hands it out through
      * an unchecked cast.
      */
     private static final Resetter EMPTY_RESETTER = new  Resetter<Object>() {
         @Override
         public void reset(Object object) {
             //Do nothing.
         }
     };


    /**
     * Poolable pools get only the no-op resetter, so the released flag set in ResettingPool is
     * their only release bookkeeping.
     */
    public static <T extends Poolable> b.h.k.e_2<T> simplePool(int size, Factory<T> factory) {
        b.h.k.e_2<T> pool = new b.h.k.f_2<>(size);
        return wrapWithDefaultResetter(pool, factory);
    }

     public static <T extends Poolable> b.h.k.e_2<T> synchronizedPool(int size, Factory<T> factory) {
         b.h.k.e_2<T> pool = new b.h.k.g<>(size);
         return wrapWithDefaultResetter(pool, factory);
     }

    public static <T> b.h.k.e_2<List<T>> defaultListPool() {
        return listPool(20);
    }

     /**
      * New lists start as empty ArrayLists and are cleared before going back, so a list handed out
      * starts empty unless someone kept and filled it after release.
      */
     public static <T> b.h.k.e_2<List<T>> listPool(int size) {
         b.h.k.e_2<List<T>> pool = new b.h.k.g<>(size);
         Factory<List<T>> factory = new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
         };
         Resetter<List<T>> resetter = new Resetter<List<T>>() {
             @Override
             public void reset(List<T> object) {
                 object.clear();
             }
         };
         return newPool(pool, factory, resetter);
     }

     private static <T extends Poolable> b.h.k.e_2<T> wrapWithDefaultResetter(
             b.h.k.e_2<T> pool,
             Factory<T> factory) {
         return newPool(pool, factory, FactoryPools.<T>emptyResetter());
     }

     private static <T> b.h.k.e_2<T> newPool(b.h.k.e_2<T> pool, Factory<T> factory,
             Resetter<T> resetter) {
         return new ResettingPool<>(pool, factory, resetter);
     }


     /**
      * The unchecked cast holds because EMPTY_RESETTER never touches its argument.
      */
     private static <T> Resetter<T> emptyResetter() {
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

     private static final class ResettingPool<T> implements b.h.k.e_2<T> {
         private final b.h.k.e_2<T> pool;
         private final Factory<T> factory;
         private final Resetter<T> resetter;

         ResettingPool(b.h.k.e_2<T> pool, Factory<T> factory, Resetter<T> resetter) {
             this.pool = pool;
             this.factory = factory;
             this.resetter = resetter;
         }

         // 从池中取出对象，池为空时新建
         @Override
         public T b() {
             // A null from the wrapped pool's b() means a new instance is built. The factory must
             // not return null, since the verbose log calls getClass() on the result.
             T result = pool.b();
             if (result == null) {
                 result = factory.create();

                 if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                     Log.v("FactoryPools", "Created new " + result.getClass());
                 }
             }
             // Clear the flag on every handout, reused or new, so throwIfReleased passes while the
             // caller holds the object.
             if (result instanceof  Poolable) {
                 ((Poolable) result).getStateVerifier().setReleased(false);
             }
             return result;
         }

         // 重置对象并放回池中
         @Override
         public boolean a(T instance) {
             // The flag is set before resetting, and stays set even if the wrapped pool's a()
             // rejects the instance and false is returned.
             if (instance instanceof Poolable) {
                 ((Poolable) instance).getStateVerifier().setReleased(true);
             }
             resetter.reset(instance);
             return pool.a(instance);
         }
     }
 }
