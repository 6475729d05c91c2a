package org.jboss.fresh.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * InputStream over what a running command writes. A thread of its own copies the command's output
 * into a buffer, so that reads can wait for data with a timeout.
 */
public class BufferInputStream extends InputStream
{
  InputStream in;
  byte[] buff = new byte[8192];
  int offs = 0;
  int len = 0;
  boolean ended = false;
  // 0 until set: a read waits as long as it takes.
  int timeout = 0;
  boolean asyncMode = false;
  byte[] bb = new byte[1];
  
  public BufferInputStream(InputStream in) {
    this.in = in;
    Thread copier = new Thread("BufferInputStream") {
      public void run() {
        copy();
      }
    };
    // Daemon, so a copy still blocked on the command's output does not keep the JVM alive.
    copier.setDaemon(true);
    copier.start();
  }
  
  public void setTimeout(int millis) {
    timeout = millis;
  }
  
  public void setAsyncMode(boolean async) {
    asyncMode = async;
  }
  
  private void copy() {
    byte[] chunk = new byte[4096];
    try {
      int rc = in.read(chunk);
      while(rc != -1) {
        put(chunk, rc);
        rc = in.read(chunk);
      }
    }
    catch(Exception ex) {
      // A failed or closed command output ends the stream like its end does.
    }
    // Set under the lock with notifyAll, so a waiting read wakes and returns -1 once the buffer is
    // drained.
    synchronized(this) {
      ended = true;
      notifyAll();
    }
  }
  
  /**
   * Waits while the buffer is full, so a command that writes faster than it is read is held back.
   */
  private synchronized void put(byte[] chunk, int clen) throws InterruptedException {
    int i = 0;
    while(i < clen) {
      // Space is reclaimed only when a read has taken everything. A full buffer that is partly
      // read keeps the copier waiting until the rest is read too.
      if(offs == len) {
        offs = 0;
        len = 0;
      }
      if(len == buff.length) {
        // Woken by the notifyAll in read.
        wait();
        continue;
      }
      int togo = buff.length - len;
      if(togo > clen - i) togo = clen - i;
      System.arraycopy(chunk, i, buff, len, togo);
      len += togo;
      i += togo;
      // Wakes reads waiting for data.
      notifyAll();
    }
  }
  
  public int read() throws IOException {
    int rc = read(bb, 0, 1);
    // Passes on 0 from an async timeout and -1 at the end. The mask keeps byte 0xFF apart from -1.
    if(rc <= 0) return rc;
    return bb[0] & 0xFF;
  }
  
  /**
   * Hands back what is buffered without waiting to fill buf. Returns 0 when an async read times
   * out, and -1 once the command's output has ended and the buffer is drained.
   */
  public synchronized int read(byte[] buf, int aoffs, int alen) throws IOException {
    // With timeout 0, until is already past, but the timeout > 0 checks keep the wait unlimited.
    long until = System.currentTimeMillis() + timeout;
    while(offs == len && !ended) {
      long left = until - System.currentTimeMillis();
      if(timeout > 0 && left <= 0) {
        if(asyncMode) return 0;
        throw new InterruptedIOException("No data within " + timeout + " ms");
      }
      try {
        // left is computed again on each pass, because a wakeup may bring no data.
        wait(timeout > 0 ? left : 0);
      }
      catch(InterruptedException ex) {
        throw new InterruptedIOException();
      }
    }
    if(offs == len) return -1;
    int togo = len - offs;
    if(togo > alen) togo = alen;
    System.arraycopy(buff, offs, buf, aoffs, togo);
    offs += togo;
    // Wakes a put waiting on a full buffer.
    notifyAll();
    return togo;
  }
  
  public synchronized int available() {
    return len - offs;
  }
  
  public void close() throws IOException {
    in.close();
  }
}
