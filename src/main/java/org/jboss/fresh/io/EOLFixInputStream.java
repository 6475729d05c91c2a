package org.jboss.fresh.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a command's output on for a terminal in raw mode: each LF without a CR before it becomes
 * CR LF, so lines start at the left margin.
 */
public class EOLFixInputStream extends InputStream
{
  InputStream in;
  int lastChar = -1;
  // The LF of a CR LF that did not fit in the caller's array.
  boolean pendingLF = false;
  byte[] raw = new byte[0];
  
  public EOLFixInputStream(InputStream in) {
    this.in = in;
  }
  
  public int read() throws IOException {
    if(pendingLF) {
      pendingLF = false;
      lastChar = '\n';
      return '\n';
    }
    int b = in.read();
    // An LF right after CR stays as it is. Otherwise CR goes out now and the LF on the next call.
    if(b == '\n' && lastChar != '\r') {
      pendingLF = true;
      b = '\r';
    }
    if(b != -1) lastChar = b;
    return b;
  }
  
  /**
   * Reads at most half of len from below, so that every LF still fits once it is CR LF; only a
   * one byte read can leave an LF pending.
   */
  public int read(byte[] buf, int offs, int len) throws IOException {
    if(len == 0) return 0;
    if(pendingLF) {
      buf[offs] = (byte)read();
      return 1;
    }
    // For example, len 8 reads 4 bytes, which give at most 8. len 1 still reads 1, which may leave
    // an LF pending.
    int want = len > 1 ? len / 2 : 1;
    if(raw.length < want) raw = new byte[want];
    int rc = in.read(raw, 0, want);
    // 0 and -1 from below are passed on.
    if(rc <= 0) return rc;
    int n = 0;
    for(int i = 0; i < rc; i++) {
      if(raw[i] == '\n' && lastChar != '\r') {
        buf[offs + n++] = '\r';
        lastChar = '\r';
        // Only reachable when len is 1.
        if(n == len) {
          pendingLF = true;
          return n;
        }
      }
      buf[offs + n++] = raw[i];
      lastChar = raw[i];
    }
    return n;
  }
  
  public int available() throws IOException {
    // The pending LF is one byte more.
    return in.available() + (pendingLF ? 1 : 0);
  }
}
