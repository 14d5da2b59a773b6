/*
 * Named thread priorities; the constructor rejects values outside 1 to 10, the range Thread
 * accepts.
 */
package com.fenrovia.engine;

public enum ThreadPriority
{
  ABOVE_NORMAL(7),  BELOW_NORMAL(3),  HIGHEST(10),  LOWEST(1),  NORMAL(5);

  final int value;

  private ThreadPriority(int value)
  {
    if (value < 1 || value > 10)
      throw new IllegalArgumentException("invalid priority: " + value);
    this.value = value;
  }
}
