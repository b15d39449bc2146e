package oracle.xquery;

/** A counter: each call gives the next number. */
public class ThreadSerialNum {
  private static int num = 0;

  /**
   * Synchronized, so concurrent callers never get the same number. The first call returns 1.
   */
  public static synchronized int getNextNum() {
    return ++num;
  }
}
