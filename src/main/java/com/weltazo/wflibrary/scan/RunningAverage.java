/*
 * Keeps an integer sum and count that start from one sample. The average truncates, so 10 then 5
 * gives 7.
 */
package com.weltazo.wflibrary.scan;

final class RunningAverage {
  private int total;
  private int count;

  public RunningAverage(int initial) {
    total = initial;
    count = 1;
  }

  public final void addSample(int x) {
    total += x;
    ++count;
  }

  public final int average() {
    return total / count;
  }
}
