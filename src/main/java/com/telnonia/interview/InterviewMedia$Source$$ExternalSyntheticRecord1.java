/*
 * Combines four field hashes by repeated multiply-by-31-and-add, letting int overflow wrap.
 */
package com.telnonia.interview;

public final class InterviewMedia$Source$$ExternalSyntheticRecord1
{
  public static int m(int width, int height, long durationMs, float frameRate) {
    return (((width * 31) + height) * 31 + Long.hashCode(durationMs)) * 31 + Float.hashCode(frameRate);
  }
}
