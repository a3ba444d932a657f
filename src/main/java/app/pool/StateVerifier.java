/*
 * Keeps a released flag for pooled objects. ResettingPool sets and clears it, and throwIfReleased
 * throws IllegalStateException while it is set. The flag is volatile so that other threads see the
 * change.
 */
package app.pool;

/**
 * 检查对象是否已被释放
 *
 */
 public abstract class StateVerifier {

    public static StateVerifier newVerifier() {
        return new DefaultStateVerifier();
    }

    private StateVerifier() { }

    abstract void setReleased(boolean isReleased);

    public abstract void throwIfReleased();

    private static class DefaultStateVerifier extends StateVerifier {
        private volatile boolean isReleased;

        DefaultStateVerifier() { }

        @Override
        public void setReleased(boolean isReleased) {
           this.isReleased = isReleased;
        }

        @Override
        public void throwIfReleased() {
            if (isReleased) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
