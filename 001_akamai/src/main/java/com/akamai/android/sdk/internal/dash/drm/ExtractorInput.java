/*
 * Declares the input contract for parsers: a read position and a separate peek position
 * (getPosition, getPeekPosition). Bytes can be peeked or the peek position advanced, reset with
 * resetPeekPosition, and then consumed by read, readFully or skip.
 */
package com.akamai.android.sdk.internal.dash.drm;

import java.io.IOException;

public interface ExtractorInput {
  public static final int LENGTH_UNSET = -1;
  public static final int RESULT_END_OF_INPUT = -1;

  /**
   * Most operations come in two forms: one that takes allowEndOfInput and returns a boolean, and
   * one without it that returns nothing.
   */
  boolean advancePeekPosition(int length, boolean allowEndOfInput)
      throws IOException, InterruptedException;

  void advancePeekPosition(int length) throws IOException, InterruptedException;

  long getLength();

  long getPeekPosition();

  long getPosition();

  int read(byte[] buffer, int offset, int length) throws IOException, InterruptedException;

  boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException;

  void readFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

  void resetPeekPosition();

  boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException;

  void peekFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

  <E extends Throwable> void setRetryPosition(long position, E e) throws E;

  boolean skipFully(int length, boolean allowEndOfInput) throws IOException, InterruptedException;

  void skipFully(int length) throws IOException, InterruptedException;

  int skip(int length) throws IOException, InterruptedException;
}
