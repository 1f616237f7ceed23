/*
 * Tracks whether a pooled object has been handed back, so code still using it can fail fast. The
 * private constructor keeps DefaultStateVerifier the only subclass, and setRecycled is
 * package-private, so only this package's pools can flip the mark.
 */
package com.a.a.i.a;

public abstract class StateVerifier {
  private static class DefaultStateVerifier extends StateVerifier {
    /**
     * volatile, so a release marked on one thread is seen by checks on another.
     */
    private volatile boolean isReleased;

    DefaultStateVerifier() {
    }

    @Override
    public void setRecycled(boolean released) {
      this.isReleased = released;
    }

    /**
     * Throws once setRecycled(true) has run, until setRecycled(false) clears the mark.
     */
    @Override
    public void throwIfRecycled() {
      if (this.isReleased) {
        throw new IllegalStateException(
            "Already released");
      }
    }
  }

  private StateVerifier() {
  }

  public static StateVerifier newInstance() {
    return new DefaultStateVerifier();
  }

  abstract void setRecycled(boolean released);

  public abstract void throwIfRecycled();

}
