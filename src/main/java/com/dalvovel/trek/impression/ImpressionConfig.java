package com.dalvovel.trek.impression;

/**
 * The config of impression
 */
public final class ImpressionConfig {


  private int count = 50;
  private long intervalMillis = 1000L;

  /**
   * A null, zero or negative value is ignored and the previous value, 1000 ms at first, is kept.
   */
  public final ImpressionConfig setIntervalMillis(Long millis) {
    if (millis != null && millis > 0) {
      this.intervalMillis = millis;
    }
    return this;
  }

  public final long getIntervalMillis() {
    return intervalMillis;
  }


  /**
   * Keeps the previous count, 50 at first, unless count lies in 1..100.
   */
  public final ImpressionConfig setCount(Integer count) {
    if (count != null && new kotlin.ranges.IntRange(1, 100).contains(count)) {
      this.count = count;
    }
    return this;
  }

  public final int getCount() {
    return count;
  }


}
