/*
 * Drives a line editor the way a terminal session would: keys are written into the
 * InMasterOutputStream, and the echo plus any command output is read back from
 * OutMasterInputStreamImpl, both built around one LineEditor in open(). The context stands in for
 * a shell: for "ls" it switches the key sink and the output source over to pipes the test holds,
 * so a test can type into the command and write its output. Closing the command's output, directly
 * or through cancel, hands the keys back to the editor, which prompts again. The last test checks
 * BufferInputStream timeouts and EOLFixInputStream line ends on their own.
 */
package org.jboss.fresh.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The editor joined to its terminal streams, as a caller in this package does. */
public class TerminalPlumbingTest
{
  /**
   * Records each prompt, command and cancel in call order; tests compare the whole list as one
   * string at the end.
   */
  List<String> calls = new ArrayList<String>();
  ANSILineEditorInputStream.OutMasterInputStreamImpl out;
  ANSILineEditorInputStream.InMasterOutputStream in;
  PipedInputStream cmdStdin;
  PipedOutputStream cmdStdout;

  ANSILineEditorInputStream.LineEditorContext ctx = new ANSILineEditorInputStream.LineEditorContext() {
    public void prompt() {
      calls.add("prompt");
      // The editor prompts once before open() has assigned out, so that first prompt is recorded
      // but writes nothing, and the first echo a test reads is the typed line.
      if(out != null) out.addBytes("$ ".getBytes());
    }
    public boolean processCommand(String cmd) {
      calls.add(cmd);
      // "ls" runs as a command: its stdin and stdout are pipes the test holds
      if(cmd.equals("ls")) {
        try {
          PipedOutputStream keys = new PipedOutputStream();
          cmdStdin = new PipedInputStream(keys);
          PipedInputStream output = new PipedInputStream();
          cmdStdout = new PipedOutputStream(output);
          in.setOutputStream(keys);
          // From here the keys typed go to cmdStdin, and what the test writes to cmdStdout comes
          // out of out with each bare LF sent as CR LF.
          out.setInputStream(new BufferInputStream(output));
        }
        catch(IOException ex) {
          throw new RuntimeException(ex);
        }
      }
      return !cmd.equals("exit");
    }
    public void cancel() {
      calls.add("cancel");
      // Ending the command's output is what lets the editor prompt again.
      try { cmdStdout.close(); } catch(IOException ex) {}
    }
    public void checkValid() {}
  };

  void open() {
    ANSILineEditorInputStream.LineEditor editor = new ANSILineEditorInputStream.LineEditor(ctx, new ANSILineEditorInputStream.PersistentHistory(1000, null));
    out = new ANSILineEditorInputStream.OutMasterInputStreamImpl(editor);
    editor.setOutMaster(out);
    in = new ANSILineEditorInputStream.InMasterOutputStream(editor);
    editor.masterIn = in;
  }

  static void expect(String expected, InputStream is) throws IOException {
    assertEquals(expected, read(is, expected.length()));
  }

  static String read(InputStream is, int n) throws IOException {
    byte[] buf = new byte[n];
    int got = 0;
    while(got < n) {
      int rc = is.read(buf, got, n - got);
      if(rc == -1) throw new EOFException(new String(buf, 0, got));
      got += rc;
    }
    return new String(buf);
  }

  @Test
  public void commandRunsBetweenKeysAndEcho() throws IOException {
    open();
    in.write("ls\r".getBytes());
    // Return echoes the line, then ESC [ K and ESC [ J, then CR LF.
    expect("ls\u001b[K\u001b[J\r\n", out);
    in.write("hi".getBytes());
    expect("hi", cmdStdin);
    cmdStdout.write("a\nb\r\n".getBytes());
    expect("a\r\nb\r\n", out);
    // the end of the output prompts and gives the keys back to the editor
    cmdStdout.close();
    expect("$ ", out);
    in.write("pwd\r".getBytes());
    expect("pwd\u001b[K\u001b[J\r\n", out);

    in.write("ls\r".getBytes());
    // Ten bytes: the echoed ls, ESC [ K, ESC [ J and CR LF.
    read(out, 10);
    // 0x03 cancels the command: z reaches it, its stdin then ends, and q reaches neither the
    // command nor the next line, which comes back as x alone.
    in.write(new byte[] { 'z', 0x03, 'q' });
    expect("z", cmdStdin);
    assertEquals(-1, cmdStdin.read());
    expect("$ ", out);
    in.write("x\r".getBytes());
    expect("x\u001b[K\u001b[J\r\n", out);
    assertEquals("[prompt, ls, prompt, pwd, ls, cancel, prompt, x]", calls.toString());
  }

  @Test
  public void writtenRangeIsAllThatIsTypedAndFalseAnswerCloses() throws IOException {
    open();
    // Only the first eight bytes, abcdefg and CR, are typed; XYZ never reaches the editor.
    in.write("abcdefg\rXYZ".getBytes(), 0, 8);
    in.write("Q\r".getBytes());
    expect("abcdefg\u001b[K\u001b[J\r\nQ\u001b[K\u001b[J\r\n", out);
    in.write("exit\r".getBytes());
    assertEquals("[prompt, abcdefg, Q, exit]", calls.toString());
    // Once processCommand answers false, the echo stream ends and any later key write fails.
    assertEquals(-1, out.read());
    try {
      in.write('a');
      fail();
    }
    catch(EOFException expected) {}
  }

  @Test
  public void commandOutputReadsAreTimedAndLineEndsFixed() throws Exception {
    PipedOutputStream cmd = new PipedOutputStream();
    BufferInputStream bis = new BufferInputStream(new PipedInputStream(cmd));
    bis.setTimeout(50);
    bis.setAsyncMode(true);
    byte[] buf = new byte[8];
    assertEquals(0, bis.read(buf, 0, 8));
    bis.setAsyncMode(false);
    try {
      bis.read();
      fail();
    }
    catch(InterruptedIOException expected) {}
    cmd.write("ab".getBytes());
    cmd.close();
    // Polls for up to about two seconds while the copier thread buffers both bytes.
    for(int i = 0; i < 200 && bis.available() < 2; i++) Thread.sleep(10);
    assertEquals(2, bis.available());
    assertEquals(2, bis.read(buf, 0, 8));
    assertEquals(-1, bis.read(buf, 0, 8));

    EOLFixInputStream eol = new EOLFixInputStream(new ByteArrayInputStream("a\nb\r\n\n".getBytes()));
    assertEquals(1, eol.read(buf, 0, 1));
    // Only the CR of the CR LF fits here, so the LF stays pending and available counts it on top
    // of the four bytes left below.
    assertEquals(1, eol.read(buf, 1, 1));
    assertEquals(5, eol.available());
    int n = 2, rc;
    while((rc = eol.read(buf, n, 8 - n)) > 0) n += rc;
    assertEquals("a\r\nb\r\n\r\n", new String(buf));
    assertEquals(-1, eol.read(buf, 0, 8));
    assertEquals(0, new EOLFixInputStream(bis).read(buf, 0, 0));
  }
}
