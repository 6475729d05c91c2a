/*
 * Turns raw terminal keystrokes into an InputStream of finished, edited lines. read() feeds stdin
 * bytes one at a time to a LineEditor, which decodes ANSI escape sequences for cursor movement,
 * history recall and deletion, echoes each change to stdout, and on Return hands the trimmed line
 * to LineEditorContextProxy. The proxy keeps that line plus a newline in its cmd field, and read()
 * copies it out across as many calls as needed before reading stdin again. PersistentHistory holds
 * past lines in memory and appends each accepted one to a UTF-8 file. InMasterOutputStream,
 * OutMasterInputStreamImpl and StdErrorInputStream are alternative pipes that route keystrokes and
 * echo through buffers or a delegate stream with Ctrl-C handling, while the outer stream wires the
 * editor straight to stdin and stdout.
 */
package org.jboss.fresh.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.jboss.fresh.util.StringUtils;

/**
 * Data returned by read() always comes from a line completed with Return; keystrokes still being
 * edited stay inside the editor and never reach the caller.
 */
public class ANSILineEditorInputStream extends InputStream
{
  InputStream stdin;
  OutputStream stdout;
  LineEditor editor;
  /**
   * Shared with the editor: the editor calls its processCommand on Return, and read() polls its
   * cmd field to know when a line is ready.
   */
  LineEditorContextProxy lcp;
  
  public ANSILineEditorInputStream(InputStream stdin, OutputStream stdout, File historyFile, LineEditorContext ctx) 
  {
    this.stdin = stdin;
    this.stdout = stdout;
    lcp = new LineEditorContextProxy(ctx);
    // The LineEditor constructor already calls prompt() through lcp, before the output sink below
    // is attached; a null historyFile means nothing is loaded or appended.
    editor = new LineEditor(lcp, new PersistentHistory(1000, historyFile));
    final OutputStream outs = stdout;
    // Echo and cursor-control bytes go straight to stdout; close() is a no-op, so editor.close()
    // leaves stdout open.
    editor.setOutMaster(new OutMaster() {
      public void addByte(int b) throws IOException {
        outs.write(b);
      }
      public void addBytes(byte[] buf) throws IOException {
        outs.write(buf);
      }
      public void addBytes(byte[] buf, int offs, int len) throws IOException {
        outs.write(buf, offs, len);
      }
      public void close() {}
    });
  }
  
  
  byte bb[] = new byte[1];
  public int read() throws IOException
  {
    int b = read(bb);
    // read(bb) gives -1 only at end of input with no pending line; otherwise it copies exactly one
    // byte, because every pending line holds at least its newline. Masking turns the signed byte
    // into 0..255.
    if(b == -1) return -1;
    return bb[0] & 0xFF;
  }
  
  
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }
  
  
  int inpos = 0;
  /**
   * Example: typing l, s, Return makes cmd the bytes l, s, newline; a call with len 2 returns l
   * and s, the next returns the newline and clears cmd, and the call after that reads stdin again.
   */
  public int read(byte[] buf, int offs, int len) throws IOException
  {
    int b;
    
    // stdin is read only when no line is pending. Feeding one byte at a time lets the loop stop on
    // the byte that completes a line, leaving later keystrokes unread in stdin.
    if(lcp.cmd == null) {      
      b = stdin.read();
      while(b != -1) {
        editor.addByte(b);
        if(lcp.cmd != null) break;
        b = stdin.read();
      }      
      // End of stdin with no completed line gives -1; text typed without a final Return stays in
      // the editor and is not returned.
      if(lcp.cmd == null && b == -1) return -1;
    }
    
    int togo = lcp.cmd.length - inpos;
    if(togo > len) togo = len;
    System.arraycopy(lcp.cmd, inpos, buf, offs, togo);
    inpos += togo;
    // Clearing cmd here is what sends the next call back to stdin.
    if(inpos == lcp.cmd.length) {
      inpos = 0;
      lcp.reset();
    }
    return togo;
  }
  
  
  /**
   * Passes every callback through to the caller's context and also captures each submitted line as
   * bytes in cmd.
   */
  class LineEditorContextProxy implements LineEditorContext
  {
    LineEditorContext lctx;
    /**
     * Pending line including its trailing newline, or null when none; written by processCommand,
     * cleared by reset() from the outer read().
     */
    byte[] cmd;
    
    LineEditorContextProxy(LineEditorContext lctx) {
      this.lctx = lctx;
    }
    
    public void prompt() {
      lctx.prompt();
    }
    
    /**
     * Called from LineEditor.ret() on Return. Keeps the line plus a trailing newline for this
     * stream to hand out, so "ls" becomes the three bytes l, s and newline. ISO-8859-1 gives back
     * the bytes as typed, since the editor made one char of each.
     */
    public boolean processCommand(String cmd) {
      this.cmd = cmd.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
      byte[] nucb = new byte[this.cmd.length + 1];
      System.arraycopy(this.cmd, 0, nucb, 0, this.cmd.length);
      nucb[this.cmd.length] = '\n';
      this.cmd = nucb;     
      // The line is stored before the wrapped context runs, so read() still hands it out if that
      // context throws (ret() catches it) or returns false and closes the editor.
      return lctx.processCommand(cmd);
    }
    
    public void cancel() {
      lctx.cancel();
    }
    
    public void checkValid() {
      lctx.checkValid();
    }
    
    void reset() {
      cmd = null;
    }
  }
  
  
  /**
   * Ordered list of past lines, oldest first, loaded from and appended to historyFile; LineEditor
   * keeps its live line as the last element.
   */
  static class PersistentHistory
  {
    static final Logger log = Logger.getLogger(PersistentHistory.class);
    /**
     * Elements are StringBuffers because LineEditor casts entries to StringBuffer and edits its
     * live line in place.
     */
    private ArrayList history = new ArrayList();
    private File historyFile;
    private int maxHistorySize;
    /**
     * Trimmed commands in this set are never appended to the file, though they still enter the
     * in-memory list.
     */
    private HashSet ignoreList;
    
    public PersistentHistory(int maxHistorySize, File historyFile) {
      this.maxHistorySize = maxHistorySize;
      this.historyFile = historyFile;
      if(historyFile != null) {
        BufferedReader rd = null;
        try {
          LinkedList nuHistory = new LinkedList();
          // Read as UTF-8, the same charset log() writes with.
          rd = new BufferedReader(new java.io.InputStreamReader(new FileInputStream(historyFile), "UTF-8"));
          String line = rd.readLine();
          while(line != null) {
            if(line.trim().length() != 0) {
              nuHistory.add(new StringBuffer(line));
              if(nuHistory.size() > maxHistorySize) nuHistory.removeFirst();
            }
            line = rd.readLine();
          }
          // Lines are added only after the whole file is read, so a failure mid-file leaves
          // history empty.
          history.addAll(nuHistory);
        }
        catch(Exception ex) {
          // Any failure, a missing file included, only logs a warning; the editor works without
          // old lines.
          log.warn("Failed to read history file: " + historyFile);
        }
        finally {
          try { if(rd != null) rd.close(); } catch(Exception ex) {}
        }
      }
    }
    
    public void setIgnoreList(HashSet set) {
      this.ignoreList = set;
    }
    
    /**
     * Trimming is batched: with maxHistorySize 1000, clearSize is 200, so nothing is dropped until
     * the list reaches 1201 entries, then it is cut to the newest 1000. With a positive limit the
     * last element, the editor's live line, always survives.
     */
    public void add(Object val) {
      history.add(val);
      int clearSize = (int)(maxHistorySize * 0.2);  
      if(history.size() > maxHistorySize + clearSize) {
        ArrayList nuHistory = new ArrayList(maxHistorySize + clearSize + 1);
        // Copies indices size - max up to size - 1: for 1201 entries and a limit of 1000 that is
        // 201 to 1200.
        for(int i = 0; i < maxHistorySize; i++) nuHistory.add(history.get(history.size() - maxHistorySize + i));
        history = nuHistory;
      }
    }
    
    public Object get(int idx) {
      return history.get(idx);
    }
    
    public void remove(int idx) {
      history.remove(idx);
    }
    
    public int size() {
      return history.size();
    }
    
    /**
     * Appends one command per line. Does nothing without a file or for an ignored command; a
     * failure to open or write becomes a RuntimeException thrown to the caller, ret().
     */
    public void log(String cmd) {
      if(historyFile == null) return;
      if(ignoreList != null && ignoreList.contains(cmd.trim())) return;
      RandomAccessFile raf = null;
      try {
        raf = new RandomAccessFile(historyFile, "rw");
      }
      catch(Exception ex) {
        // Opening fails when the parent directory is missing; it is then created and the open
        // retried once.
        File parent = historyFile.getParentFile();
        // If the parent already is a directory the open is not retried and raf stays null, which
        // the check below reports.
        if(!parent.isDirectory()) {
          if(!parent.mkdirs()) throw new RuntimeException("Couldn't create parent directory for history file: " + historyFile);
          else {
            try {
              raf = new RandomAccessFile(historyFile, "rw");
            }
            catch(Exception e) {
              throw new RuntimeException("Couldn't create history file: " + historyFile, e);
            }
          }
        }
      }
      if(raf == null) throw new RuntimeException("Couldn't write to history file: " + historyFile);
      try {
        // Seeking to the current length appends after the existing lines.
        raf.seek(raf.length());
        raf.write((cmd + System.getProperty("line.separator")).getBytes("UTF-8"));
      }
      catch(Exception ex) {
        throw new RuntimeException("Couldn't write to history file: " + historyFile);
      }
      finally {
        try { raf.close(); } catch(Exception ex) {}
      }
    }
  }
  
  
  /**
   * Keystroke-level editor for one input line. Bytes arrive through addByte/addBytes, processInput
   * decodes them into actions that update linebuf and carret, each action writes matching terminal
   * bytes to masterOut, and Return passes the line to ctx.
   */
  static class LineEditor
  {
    static final Logger log = Logger.getLogger(LineEditor.class);
    
    InMasterOutputStream masterIn;
    OutMaster masterOut;
    StdErrorInputStream stdErr;
    PersistentHistory history;
    /**
     * Edited copies of recalled history entries, keyed by history index, so changes survive moving
     * up and down; cleared on every Return.
     */
    HashMap activeEdit = new HashMap();
    /**
     * Index in history of the entry on screen; history.size() - 1 means the live line.
     */
    int hidx = 0;
    /**
     * While hidx is the last index, linebuf is the same object as history's last element.
     */
    StringBuffer linebuf = new StringBuffer();
    /**
     * Cursor position in linebuf, 0 to linebuf.length(); each action keeps the terminal cursor at
     * the matching column.
     */
    int carret = 0;
    /**
     * Undecoded bytes start at index 0 with charsPos as their count. Between calls at most ESC,
     * '[' and one digit remain, so five bytes leave room for a full four-byte sequence.
     */
    byte[] unprocessed = new byte[5];
    int charsPos = 0;
    
    static final int OVERWRITE = 0;
    static final int INSERT = 1;
    
    /**
     * INSERT puts typed bytes at the cursor; OVERWRITE replaces the byte under it.
     */
    int insMode = INSERT;
    
    LineEditorContext ctx;
    
    /**
     * Error most recently passed to writeError, kept before it is unwrapped to its root cause.
     */
    Throwable lastError;
    
    boolean mustExit;
    
    LineEditor(LineEditorContext ctx, PersistentHistory hist) {
      history = hist;
      // The empty live line becomes the newest history entry, and hidx points at it.
      history.add(linebuf);
      hidx = history.size() - 1;
      this.ctx = ctx;
      ctx.prompt();
    }
    
    public void setOutMaster(OutMaster out) {
      masterOut = out;
    }
    
    private void setOverwriteMode() {
      insMode = OVERWRITE;
    }
    
    private void setInsertMode() {
      insMode = INSERT;
    }
    
    public LineEditorContext getContext() {
      return ctx;
    }
    
    // ------------------------------------------------------------------------------------
    // --- content editing
    // ------------------------------------------------------------------------------------
    
    private void addChar(byte val) {
      // Bytes map one-to-one onto chars via ISO-8859-1. Inside the line the tail from the cursor
      // is echoed, then backspaces bring the terminal cursor back to just after the new char: for
      // 'abc' with carret 1, inserting x gives 'axbc', echoes 'xbc' plus two backspaces, carret 2;
      // overwriting gives 'axc', echoes 'xc' plus one backspace.
      try {
        byte[] aval = new byte[] { val };
        int diff = linebuf.length() - carret;
        if(diff > 0) {
          if(insMode == OVERWRITE) linebuf.setCharAt(carret, new String(aval, "ISO8859_1").charAt(0));
          else linebuf.insert(carret, new String(aval, "ISO8859_1"));
          byte[] bcv = linebuf.substring(carret, linebuf.length()).getBytes("ISO8859_1");
          byte[] bf = new byte[bcv.length - 1];
          for(int i = 0; i < bf.length; i++) bf[i] = 0x08;
          carret++;
          masterOut.addBytes(bcv);
          masterOut.addBytes(bf);
        }
        else {
          // At the end of the line there is nothing to overwrite, so overwrite mode switches back
          // to insert.
          if(insMode != INSERT) setInsertMode();
          linebuf.append(new String(aval, "ISO8859_1"));
          carret++;
          masterOut.addBytes(aval);
        }
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }
    
    /**
     * Drops the first len undecoded bytes and moves the rest to index 0.
     */
    private void shiftChars(int len) {
      System.arraycopy(unprocessed, len, unprocessed, 0, unprocessed.length - len);
      charsPos -= len;
    }
    
    private void processInput() throws IOException 
    {
      // Every recognised sequence is consumed from index 0 by shiftChars, so i only grows past 0
      // to leave the loop while a sequence is incomplete and must wait for more bytes.
      int i = 0;
      while(charsPos > i)
      {
        if(unprocessed[i] == 0x1B) { // ESC
          // A lone ESC waits: the else i++ branch ends the loop and keeps it buffered for the next
          // byte.
          if(charsPos > i + 1) {
            if(unprocessed[i + 1] == 0x5B) {
              if(charsPos > i + 2) {
                if(unprocessed[i + 2] == 0x44) { // left arrow
                  leftArrow();
                  shiftChars(3);
                } 
                else if(unprocessed[i + 2] == 0x43) { // right arrow
                  rightArrow();
                  shiftChars(3);
                }
                else if(unprocessed[i + 2] == 0x41) { // up arrow
                  upArrow();
                  shiftChars(3);
                }
                else if(unprocessed[i + 2] == 0x42) { // down arrow
                  downArrow();
                  shiftChars(3);
                }
                else if(unprocessed[i + 2] == 0x46) { // end
                  end();
                  shiftChars(3);
                }
                else if(unprocessed[i + 2] == 0x48) { // home
                  home();
                  shiftChars(3);
                }
                else if(unprocessed[i + 2] == 0x32) { // ins
                  // These keys send a fourth byte, '~'; until it arrives the three bytes stay
                  // buffered.
                  if(charsPos > i + 3) {
                    shiftChars(4);
                  }
                  else {
                    // i + 4 passes charsPos, ending the loop without consuming ESC, '[' and the
                    // digit.
                    i = i + 4;
                    continue;
                  }
                }
                else if(unprocessed[i + 2] == 0x33) { // del
                  if(charsPos > i + 3) {
                    // Only a trailing '~' triggers the action; with any other fourth byte all four
                    // bytes are discarded.
                    if(unprocessed[i + 3] == 0x7E) {
                      del();
                      shiftChars(4);
                    }    
                    else shiftChars(4);
                  }
                  else {
                    i = i + 4;
                    continue;
                  }
                }
                else if(unprocessed[i + 2] == 0x34) { // end2
                  if(charsPos > i + 3) {
                    if(unprocessed[i + 3] == 0x7E) {
                      end();
                      shiftChars(4);
                    }
                    else shiftChars(4);
                  }
                  else {
                    i = i + 4;
                    continue;
                  }
                }
                else if(unprocessed[i + 2] == 0x31) { // home2
                  if(charsPos > i + 3) {
                    if(unprocessed[i + 3] == 0x7E) {
                      home();
                      shiftChars(4);
                    }
                    else shiftChars(4);
                  }
                  else {
                    i = i + 4;
                    continue;
                  }
                }
                else if(unprocessed[i + 2] == 0x35) { // pgup
                  if(charsPos > i + 3) {
                    if(unprocessed[i + 3] == 0x7E) {
                      pgup();
                      shiftChars(4);
                    }
                    else shiftChars(4);
                  }
                  else {
                    i = i + 4;
                    continue;
                  }
                }
                else if(unprocessed[i + 2] == 0x36) { // pgdwn
                  if(charsPos > i + 3) {
                    if(unprocessed[i + 3] == 0x7E) {
                      pgdown();
                      shiftChars(4);
                    }
                    else shiftChars(4);
                  }
                  else {
                    i = i + 4;
                    continue;
                  }
                }
                else shiftChars(3);
              }
              else {
                // Only ESC and '[' have arrived: moving i past charsPos ends the loop and keeps
                // both.
                i = i + 2;
                continue;
              }
            }
            else if(unprocessed[i + 1] == 0x4f) {
              // ESC 'O' drops just these two bytes, so the following byte is decoded afresh.
              shiftChars(2);
            }
            else shiftChars(2);
          }
          else i++;
        }
        else if(unprocessed[i] == 0x7F) { // backspace
          backspace();
          shiftChars(1); 
        }
        else if(unprocessed[i] == 0x0D) { // return
          // The CR is consumed before ret() runs the command, so bytes after it in the same buffer
          // are decoded afterwards as input for the next line.
          shiftChars(1);
          ret();
        }
        else if(unprocessed[i] == 0x08) { 
          // 0x08 (Ctrl-H) switches to overwrite mode and moves left, so the next typed byte
          // replaces the one just passed.
          setOverwriteMode();
          leftArrow();
          shiftChars(1);
        }
        else {
          // Every other byte, control bytes such as tab or LF included, becomes part of the line.
          log.debug("char: " + unprocessed[i]);
          addChar(unprocessed[i]);
          shiftChars(1);
        }
      }
    }
  
    // ------------------------------------------------------------------------------------
    // --- cursor movement
    // ------------------------------------------------------------------------------------
    
    void leftArrow() throws IOException 
    {
      // A backspace byte moves the terminal cursor; at column 0 the bell is sent and nothing
      // changes.
      if(carret > 0) {
        carret--;
        masterOut.addByte(0x08);
      }
      else {
        // beep
        masterOut.addByte(0x07);
      }
    }
    
    void rightArrow() throws IOException 
    {
      // Re-echoing the character under the cursor advances the terminal cursor one column without
      // changing the text.
      if(carret < linebuf.length()) {
        try {
          masterOut.addBytes(String.valueOf(linebuf.charAt(carret++)).getBytes("ISO8859_1"));
        }
        catch(Exception ex) {
          ex.printStackTrace();
        }
      }
      else {
        // beep
        masterOut.addByte(0x07);
      }
    }
    
    void upArrow() throws IOException 
    {
      if(hidx == 0) return;
      // The live line is history's last element itself, so only edits to recalled entries need
      // saving in activeEdit.
      if(hidx < history.size() - 1) activeEdit.put(new Integer(hidx), linebuf);
      hidx--;
      if(hidx >= history.size()) hidx = history.size() - 1;
      StringBuffer prev = (StringBuffer)activeEdit.get(new Integer(hidx));
      // Unedited entries are copied, so editing a recalled line never changes the stored entry.
      if(prev == null) prev = new StringBuffer(history.get(hidx).toString());
      // Redraw: carret backspaces to the start of the input, ESC [ K to erase it, then the new
      // text; with carret 3 and 'ls -l' recalled that is 3 + 3 + 5 = 11 bytes, and the cursor ends
      // after the text.
      byte[] buf = new byte[carret + 3 + prev.length()]; int i;
      for(i = 0; i < carret; i++) buf[i] = 0x08;
      buf[i++] = 0x1B; buf[i++] = 0x5B; buf[i++] = 0x4B; // del to end of line
      linebuf = prev;
      try {
        System.arraycopy(linebuf.toString().getBytes("ISO8859_1"), 0, buf, i, linebuf.length());
      } 
      catch(Exception ex) {
        ex.printStackTrace();
      }
      carret = linebuf.length();
      masterOut.addBytes(buf);
      masterOut.addBytes(new byte[] { 0x1B, 0x5B, 0x4B }); // del to end of line
      masterOut.addBytes(new byte[] { 0x1B, 0x5B, 0x4A }); // clear the rest of the screen
    }
    
    void downArrow() throws IOException 
    {
      if(hidx >= history.size() - 1) return;
      // hidx is below the live index here, so the text on screen is a recalled entry and is saved.
      activeEdit.put(new Integer(hidx), linebuf);
      hidx++;
      StringBuffer next = null;
      // Reaching the last index restores the live line object with whatever was typed there before
      // moving up.
      if(hidx == history.size() - 1) next = (StringBuffer)history.get(hidx);
      else {
        next = (StringBuffer)activeEdit.get(new Integer(hidx));
        if(next == null) next = new StringBuffer(history.get(hidx).toString());
      }
      byte[] buf = new byte[carret + 3 + next.length()]; int i;
      for(i = 0; i < carret; i++) buf[i] = 0x08;
      buf[i++] = 0x1B; buf[i++] = 0x5B; buf[i++] = 0x4B; // del to end of line
      linebuf = next;
      try {
        System.arraycopy(linebuf.toString().getBytes("ISO8859_1"), 0, buf, i, linebuf.length());
      } 
      catch(Exception ex) {
        ex.printStackTrace();
      }
      carret = linebuf.length();
      masterOut.addBytes(buf);
      masterOut.addBytes(new byte[] { 0x1B, 0x5B, 0x4B }); // del to end of line
      masterOut.addBytes(new byte[] { 0x1B, 0x5B, 0x4A }); // clear the rest of the screen
    }
    
    void pgup() throws IOException 
    {
      // Jumps straight to the oldest entry, redrawn like upArrow but without the trailing erase
      // sequences.
      if(hidx == 0) return;
      if(hidx < history.size() - 1) activeEdit.put(new Integer(hidx), linebuf);
      hidx = 0;
      StringBuffer prev = (StringBuffer)activeEdit.get(new Integer(hidx));
      if(prev == null) prev = new StringBuffer(history.get(hidx).toString());
      byte[] buf = new byte[carret + 3 + prev.length()]; int i;
      for(i = 0; i < carret; i++) buf[i] = 0x08;
      buf[i++] = 0x1B; buf[i++] = 0x5B; buf[i++] = 0x4B; // del to end of line
      linebuf = prev;
      try {
        System.arraycopy(linebuf.toString().getBytes("ISO8859_1"), 0, buf, i, linebuf.length());
      } 
      catch(Exception ex) {
        ex.printStackTrace();
      }
      carret = linebuf.length();
      masterOut.addBytes(buf);
    }
    
    void pgdown() throws IOException 
    {
      if(hidx >= history.size() - 1) return;
      activeEdit.put(new Integer(hidx), linebuf);
      // Jumps back to the live line; hidx becomes the last index, so the live buffer itself is
      // shown.
      hidx = history.size() - 1;
      StringBuffer next = null;
      if(hidx == history.size() - 1) next = (StringBuffer)history.get(hidx);
      else {
        next = (StringBuffer)activeEdit.get(new Integer(hidx));
        if(next == null) next = new StringBuffer(history.get(hidx).toString());
      }
      byte[] buf = new byte[carret + 3 + next.length()]; int i;
      for(i = 0; i < carret; i++) buf[i] = 0x08;
      buf[i++] = 0x1B; buf[i++] = 0x5B; buf[i++] = 0x4B; // del to end of line
      linebuf = next;
      try {
        System.arraycopy(linebuf.toString().getBytes("ISO8859_1"), 0, buf, i, linebuf.length());
      } 
      catch(Exception ex) {
        ex.printStackTrace();
      }
      carret = linebuf.length();
      masterOut.addBytes(buf);
    }
    
    void end() 
    {
      // Echoing from the cursor to the end moves the terminal cursor there; nothing is written
      // when already at the end.
      int ocarret = carret;
      carret = linebuf.length();
      try {
        masterOut.addBytes(linebuf.substring(ocarret, carret).getBytes("ISO8859_1"));
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }
    
    void home() throws IOException 
    {
      // One backspace per column returns the terminal cursor to the start of the input.
      byte[] buf = new byte[carret]; 
      for(int i = 0; i < carret; i++) buf[i] = 0x08;
      carret = 0;
      masterOut.addBytes(buf);
    }
    
    // ------------------------------------------------------------------------------------
    // --- deletion and return
    // ------------------------------------------------------------------------------------
    
    void backspace() throws IOException 
    {
      // Example: 'abcd' with carret 2 sends backspace, 'cd', ESC [ K and two backspaces, leaving
      // 'acd' with carret 1. The tail is copied before the deletion, into diff * 2 + 4 bytes.
      if(carret == 0) return;
      int diff = linebuf.length() - carret;
      byte[] buf = new byte[diff * 2 + 4];
      buf[0] = 0x08;
      try {
        System.arraycopy(linebuf.substring(carret).getBytes("ISO8859_1"), 0, buf, 1, diff);
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
      buf[diff + 1] = 0x1B; buf[diff + 2] = 0x5B; buf[diff + 3] = 0x4B; // del to end of line
      for(int i = diff + 4; i < buf.length; i++) buf[i] = 0x08;
      carret--;
      linebuf.deleteCharAt(carret);
      masterOut.addBytes(buf);
    }
    
    void del() throws IOException 
    {
      if(carret == linebuf.length()) return;
      linebuf.deleteCharAt(carret);
      // Example: 'abcd' with carret 1 becomes 'acd'; 'cd', ESC [ K and two backspaces redraw the
      // tail and return the cursor, which stays at 1.
      int diff = linebuf.length() - carret;
      byte[] buf = new byte[diff * 2 + 3];
      try {
        System.arraycopy(linebuf.substring(carret).getBytes("ISO8859_1"), 0, buf, 0, diff);
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
      buf[diff] = 0x1B; buf[diff + 1] = 0x5B; buf[diff + 2] = 0x4B; // del to end of line
      for(int i = diff + 3; i < buf.length; i++) buf[i] = 0x08;
      masterOut.addBytes(buf);
    }
    
    void ret() throws IOException 
    {
      // Moving to the end first makes the CR LF below start a fresh line after all of the text.
      end();
      // A submitted recalled entry has its text copied into the live last entry, so it lands at
      // the end of history while the older entry stays as it was.
      if(hidx != history.size() - 1) {
        StringBuffer sb = (StringBuffer)history.get(history.size() - 1);
        sb.setLength(0);
        sb.append(linebuf);
      }
      String cmd = linebuf.toString().trim();
      // Blank lines and a repeat of the previous entry drop the live entry instead of logging it:
      // after 'ls', submitting 'ls' again leaves one 'ls' in history and in the file.
      if((history.size() > 1 && cmd.equals(history.get(history.size() - 2).toString())) || "".equals(cmd)) {
        history.remove(history.size() - 1);
      } else {
        history.log(cmd);
      }
      // A fresh empty live line is appended and pending edits to recalled entries are discarded.
      linebuf = new StringBuffer();
      history.add(linebuf);
      activeEdit.clear();
      hidx = history.size() - 1;
      carret = 0;
      masterOut.addBytes(new byte[] { 0x1B, 0x5B, 0x4B }); // del to end of line
      masterOut.addBytes(new byte[] { 0x1B, 0x5B, 0x4A }); // clear the rest of the screen
      masterOut.addBytes(new byte[] { 0x0D, 0x0A });
      log.debug("call processCommand: " + cmd);
      try {
        // A false result closes the editor. The trimmed command is passed on even when empty, so
        // the proxy still yields a lone newline.
        if(!ctx.processCommand(cmd)) close();
        log.debug("done calling: " + cmd);
      }
      catch(Throwable th) {
        // Any Throwable from the context is shown on the terminal and a new prompt issued, so
        // editing goes on.
        writeError(th);
        ctx.prompt();
      }
    }
    
    // ------------------------------------------------------------------------------------
    // --- error output
    // ------------------------------------------------------------------------------------

    void writeError(Throwable th) throws IOException 
    {
      // Shows the innermost cause's toString() and CR LF; String.getBytes() here uses the platform
      // default charset, unlike the ISO-8859-1 used elsewhere.
      lastError = th;
      while(th.getCause() != null) th = th.getCause();
      masterOut.addBytes(th.toString().getBytes());
      masterOut.addBytes("\r\n".getBytes());  
    }
    
    // ------------------------------------------------------------------------------------
    // --- shutdown
    // ------------------------------------------------------------------------------------
    
    public void close() throws IOException 
    {
      // Closes whichever attached streams are set, then wakes every thread waiting on this
      // editor's monitor.
      mustExit = true;
      if(masterOut != null) masterOut.close();
      if(stdErr != null) stdErr.close();
      if(masterIn != null) masterIn.close();
      synchronized(this) {notifyAll();}
    }
    
    public void checkValid() {
      ctx.checkValid();
    }
    
    public void addByte(int b) throws IOException {
      // Each byte is decoded at once; room is assured because at most three bytes stay buffered
      // between calls.
      unprocessed[charsPos++] = (byte)b;
      processInput();
    }
    
    public void addBytes(byte[] buf, int offs, int len) throws IOException {
      // Copies input in chunks no larger than the free space of unprocessed, decoding after each:
      // with three bytes still buffered, the first chunk holds only two bytes.
      int i = 0;
      while(i < len) {
        int free = unprocessed.length - charsPos;
        if(free > len - i) free = len - i;
        if(free > buf.length - offs - i) free = buf.length - offs - i;
        System.arraycopy(buf, offs + i, unprocessed, charsPos, free);
        i += free;
        charsPos += free;
        processInput();
      }
    }
    
    public void toBufferMode() {
      masterIn.toBufferMode();
    }
  }
  
  
  /**
   * Keystroke side of the terminal. Without a delegate each written byte goes to the editor; with
   * one set, bytes go to it instead and 0x03 (Ctrl-C) ends the delegation.
   */
  static class InMasterOutputStream extends OutputStream
  {
    static final Logger log = Logger.getLogger(InMasterOutputStream.class);
    
    boolean closed = false;
    boolean delegateMode = false;
    OutputStream delegate;
    long lastCheck = 0;
    LineEditor editor;
    
    InMasterOutputStream(LineEditor editor) {
      this.editor = editor;
    }
    
    public void setOutputStream(OutputStream out)
    {
      delegate = out;
      // Passing null returns to editor mode.
      delegateMode = (out != null);
    }
    
    public boolean toBufferMode() {
      boolean wasOn = delegateMode;
      delegateMode = false;
      delegate = null;
      return wasOn;
    }
    
    public void write(int b) throws IOException {
      if(log.isDebugEnabled()) log.debug("write: " + b);
      // Writes after close() fail with EOFException.
      if(closed) throw new EOFException();
      if(delegateMode) {
        log.debug("   --- delegateMode on");
        try { 
          // Ctrl-C closes the delegate, calls the context's cancel() and returns to editor mode;
          // the 0x03 itself is not forwarded.
          if(b == 0x03) {
            delegate.close();
            editor.getContext().cancel();
            toBufferMode();
            return;
          }
          // An EOFException from the delegate ends delegation quietly; any other error is shown
          // through the editor and delegation continues.
          delegate.write(b); 
        }
        catch(EOFException ex) { toBufferMode(); }
        catch(Throwable ex) { editor.writeError(ex); }
        return;
      }
      // The context is checked before every keystroke reaches the editor; an exception from
      // checkValid propagates to the writer.
      editor.checkValid();      
      editor.addByte(b);
    }
    
    public void write(byte[] buf) throws IOException {
      write(buf, 0, buf.length);
    }
    
    public void write(byte[] buf, int offs, int len) throws IOException
    {
      if(log.isDebugEnabled()) log.debug("write: " + new String(buf, offs, len));
      if(closed) throw new EOFException();
      if(delegateMode) {
        log.debug("   --- delegateMode on");
        try { 
          // Bytes before the first 0x03 are forwarded; the 0x03 and everything after it in this
          // call are dropped, then delegation ends as in write(int).
          for(int i = 0; i < len; i++) {
            if(buf[i+offs] == 0x03) {
              if(i > 0) delegate.write(buf, offs, i); // write up to 0x03
              delegate.close();
              editor.getContext().cancel();
              toBufferMode();
              return;
            }
          }
          delegate.write(buf, offs, len); 
        }
        catch(EOFException ex) { toBufferMode(); }
        catch(Throwable ex) { editor.writeError(ex); }
        return;
      }
      editor.checkValid();
      editor.addBytes(buf, offs, len);
    }
    
    public void flush()throws IOException {
      log.debug("flush");
      if(delegateMode) {
        log.debug("   --- delegateMode on");
        try { delegate.flush(); }
        catch(EOFException ex) { toBufferMode(); }
        catch(Throwable ex) { editor.writeError(ex); }
      }
    }
    
    public void close() throws IOException {
      log.debug("close");
      // Repeat calls do nothing; the first closes any delegate, then the editor.
      if(closed) return;
      if(delegateMode) {
        log.debug("   --- delegateMode on");
        try { delegate.close(); }
        catch(EOFException ex) { toBufferMode(); }
        catch(Throwable ex) { editor.writeError(ex); }
      }
      closed = true;
      editor.close();
    }
    
    public boolean isClosed() {
      return closed;
    }
  }
  
  
  /**
   * Takes the editor's output as an OutMaster and hands it to readers as an InputStream. Writers
   * append to buff and notify, readers wait for data; in delegate mode buffered bytes are read
   * first, then the delegate, whose end switches back to buffer mode.
   */
  static class OutMasterInputStreamImpl extends InputStream implements OutMaster
  {
    static final Logger log = Logger.getLogger(OutMasterInputStreamImpl.class);
    
    boolean closed = false;
    boolean delegateMode = false;
    BufferInputStream delegate;
    InputStream delegateReal;
    int lastChar = -1;
    /**
     * Unread data lies between offs, the next byte to read, and len, the next free slot.
     */
    byte[] buff = new byte[8192];
    int offs = 0;
    int len = 0;
    LineEditor editor;
    
    OutMasterInputStreamImpl(LineEditor editor) {
      this.editor = editor;
    }
    
    public void setInputStream(BufferInputStream in)
    {
      delegate = in;
      // Delegate-mode reads go through EOLFixInputStream; delegate is kept to set its timeout and
      // async mode.
      delegateReal = new EOLFixInputStream(in);
      delegateMode = (in != null);
    }
    
    boolean isDelegateMode() {
      return delegateMode;
    }
    
    public boolean toBufferMode() {
      boolean wasOn = delegateMode;
      delegateMode = false;
      delegate = null;
      delegateReal = null;
      // Leaving delegate mode prompts again and switches the editor's input side back as well.
      editor.getContext().prompt();
      editor.toBufferMode();
      return wasOn;
    }
    
    private void shrink() {
      // Space is reclaimed only when everything has been read; partly read data is not moved, so
      // writers can add only buff.length - len more bytes. With len 8192 and offs 100 nothing fits
      // until readers reach 8192.
      if(len > 0 && len == offs) {
        offs = 0;
        len = 0;
      }
    }
    
    public synchronized void addByte(int aval) {
      shrink();
      int togo = buff.length - len;
      // When the buffer is full the byte is not stored, but waiting readers are still notified.
      if(togo > 0) {
        buff[len++] = (byte)aval;
        lastChar = aval;
      }
      notify();
    }
    
    public void addBytes(byte[] abuf) { addBytes(abuf, 0, abuf.length); }
    public synchronized void addBytes(byte[] abuf, int aoffs, int alen) {
      shrink();
      int togo = buff.length - len;
      // Only what fits is copied; the rest of abuf is not stored.
      if(togo > alen) togo = alen;
      System.arraycopy(abuf, aoffs, buff, len, togo);
      if(togo > 0) lastChar = abuf[aoffs + togo - 1];
      len += togo;      
      notify();
    }
    
    public int read() throws IOException {
      log.debug("read");
      while(!closed) {
        if(delegateMode) {
          log.debug("   --- delegateMode on");
          synchronized(this) {
            // Buffered echo bytes are returned before anything from the delegate.
            if(offs < len) return buff[offs++] & 0xFF;
          }
          try {
            // Single-byte reads set the delegate to non-async mode with an Integer.MAX_VALUE
            // timeout; array reads below use async mode.
            delegate.setTimeout(Integer.MAX_VALUE);
            delegate.setAsyncMode(false);
            int b = delegateReal.read();
            if(b != -1) {
              lastChar = b;
              return b;
            }
            // End of the delegate switches to buffer mode and the loop goes on to buffered data.
            toBufferMode();
          }
          catch(Exception ex) {
            editor.writeError(ex);
            toBufferMode();
          }
        }
        synchronized(this) {
          if(offs >= len) {
            // Woken by addByte, addBytes or close(); an interrupt is printed and the loop
            // re-checks.
            try { wait(); } catch(InterruptedException ex) {ex.printStackTrace();}
            continue;
          }
          return buff[offs++] & 0xFF;
        }
      }
      return -1;
    }
    
    public int read(byte[] buf) throws IOException 
    {
      return read(buf, 0, buf.length);
    }
    
    public int read(byte[] abuf, int aoffs, int alen) throws IOException {
      log.debug("read byte[]");
      while(!closed) {
        // an empty delegated read falls through to the buffered wait below
        delegated:
        if(delegateMode) {
          log.debug("   --- delegateMode on");
          // The monitor is held during the delegate read, so addByte and addBytes callers block
          // until it returns.
          synchronized(this) {
            shrink();
            // The delegate is read only into an empty buffer, at offs, which is 0 here because
            // shrink() just reset a drained one.
            if(offs == len) {
              int togo = buff.length - len;
              try { 
                delegate.setAsyncMode(true);
                int rb = 0;
                // A zero-byte result is retried, so the call proceeds only with data or end of
                // stream.
                while(rb == 0) {
                  log.debug("Delegate read");
                  rb = delegateReal.read(buff, offs, togo);
                }
                if(rb == -1) toBufferMode();
                else {
                  len += rb;
                  lastChar = buff[offs + rb - 1];
                }
              }
              catch(Exception ex) {
                editor.writeError(ex);
                toBufferMode();
              }
            }
            int togo = len - offs;
            // Nothing came from the delegate, which ended or failed: fall through to waiting for
            // buffered bytes.
            if(togo <= 0) break delegated;
            togo = (togo < alen) ? togo : alen;
            System.arraycopy(buff, offs, abuf, aoffs, togo);
            if(log.isDebugEnabled()) log.debug("read " + togo + " bytes. (" + offs + " : " + len + ") -> " + (offs + togo));
            if(log.isDebugEnabled()) log.debug(new String(buff, offs, togo) + " [" + StringUtils.toBytesString(new String(buff, offs, togo)) + "]");
            offs += togo;    
            return togo;
          }
        }
        synchronized(this) {
          if(offs >= len) {
            try { wait(); } catch(InterruptedException ex) {ex.printStackTrace();}
            continue;
          }
          int diff = (len - offs);
          // Returns at most what is buffered and does not wait for the rest of alen.
          if(alen > diff) alen = diff;
          System.arraycopy(buff, offs, abuf, aoffs, alen);
          if(log.isDebugEnabled()) log.debug("read " + alen + " bytes. (" + offs + " : " + len + ") -> " + (offs + alen));
          if(log.isDebugEnabled()) log.debug(new String(buff, offs, alen) + " [" + StringUtils.toBytesString(new String(buff, offs, alen)) + "]");
          offs += alen;    
          return alen;
        }
      }
      return -1;
    }
    
    public int available() throws IOException {
      log.debug("available");
      if(closed) throw new EOFException();
      if(delegateMode) {
        log.debug("   --- delegateMode on");
        // Buffered bytes are reported first; only an empty buffer asks the delegate.
        if((len - offs) > 0) return len - offs;
        return delegateReal.available();
      }
      return len - offs;
    }
    
    public synchronized void close() {
      // Waking every waiter makes blocked reads see closed and return -1.
      closed = true;
      notifyAll();
    }
    
    public boolean isClosed() {
      return closed;
    }
  }
  
  
  /**
   * Never yields data: reads block until close() or an interrupt, then report end of stream.
   */
  static class StdErrorInputStream extends InputStream
  {
    boolean closed = false;
    
    public synchronized int read() {
      try { if(!closed) wait(); } catch(InterruptedException ex) {} 
      return -1;   
    }
    
    public synchronized int read(byte[] buf) {
      return read(buf, 0, buf.length);
    }
    
    public synchronized int read(byte[] buf, int offs, int len)
    {
      try { if(!closed) wait(); } catch(InterruptedException ex) {} 
      return -1;
    }
    
    public int available() {
      return 0;
    }
    
    public synchronized void close() {
      closed = true;
      notifyAll();
    }
  }
  
  
  /**
   * Sink for the editor's terminal output: echo, cursor movement and erase sequences.
   */
  public interface OutMaster
  {
    public void addByte(int b) throws IOException;
    public void addBytes(byte[] buf) throws IOException;
    public void addBytes(byte[] buf, int offs, int len) throws IOException;
    public void close();
  }
  
  
  /**
   * Callbacks from the editor: prompt() to show a prompt, processCommand() with each trimmed line
   * (false closes the editor), cancel() on Ctrl-C during delegation, checkValid() before each
   * keystroke in editor mode.
   */
  public interface LineEditorContext 
  {
    public void prompt();
    public boolean processCommand(String cmd);
    public void cancel();
    public void checkValid();
  }
}
