package com.a.a.i.a;

public abstract class b_2 {
  private static class a_2 extends b_2 {
    /**
     * volatile, so a release marked on one thread is seen by checks on another.
     */
    private volatile boolean a;

    a_2() {
    }

    @Override
    public void a(boolean released) {
      this.a = released;
    }

    /**
     * Throws once a(true) has run, until a(false) clears the mark.
     */
    @Override
    public void b() {
      if (this.a) {
        throw new IllegalStateException(
            "Already released");
      }
    }
  }

  private b_2() {
  }

  public static b_2 a() {
    return new a_2();
  }

  abstract void a(boolean released);

  public abstract void b();

}
