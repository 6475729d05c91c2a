package org.jboss.fresh.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ANSILineEditorInputStreamTest
{
  static final String UP = "\u001b[A", DOWN = "\u001b[B", RIGHT = "\u001b[C", LEFT = "\u001b[D";
  static final String PGUP = "\u001b[5~", PGDN = "\u001b[6~";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  ByteArrayOutputStream echo = new ByteArrayOutputStream();
  List<String> calls = new ArrayList<String>();

  ANSILineEditorInputStream.LineEditorContext ctx = new ANSILineEditorInputStream.LineEditorContext() {
    public void prompt() { calls.add("prompt"); }
    public boolean processCommand(String cmd) {
      calls.add(cmd);
      if(cmd.equals("boom")) throw new RuntimeException(new IllegalStateException("inner"));
      return !cmd.equals("exit");
    }
    public void cancel() {}
    public void checkValid() {}
  };

  ANSILineEditorInputStream open(String keys, File history) {
    return new ANSILineEditorInputStream(new ByteArrayInputStream(keys.getBytes(StandardCharsets.ISO_8859_1)), echo, history, ctx);
  }

  static List<String> lines(ANSILineEditorInputStream in) throws IOException {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    byte[] buf = new byte[64];
    int rc;
    while((rc = in.read(buf)) != -1) all.write(buf, 0, rc);
    String text = new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
    return Arrays.asList(text.substring(0, text.length() - 1).split("\n", -1));
  }

  /** Plays the echo on a terminal that knows BS, BEL, CR, LF, ESC [ K and ESC [ J. */
  static List<String> screen(byte[] out) {
    List<String> rows = new ArrayList<String>();
    StringBuilder row = new StringBuilder();
    int col = 0;
    for(int i = 0; i < out.length; i++) {
      char c = (char)(out[i] & 0xFF);
      if(c == 0x1B) { row.setLength(col); i += 2; }
      else if(c == 0x08) col--;
      else if(c == '\r') col = 0;
      else if(c == '\n') { rows.add(row.toString()); row.setLength(0); col = 0; }
      else if(c != 0x07) {
        if(col < row.length()) row.setCharAt(col, c); else row.append(c);
        col++;
      }
    }
    return rows;
  }

  @Test
  public void editedLinesComeBackWhole() throws IOException {
    ANSILineEditorInputStream in = open("ls\rpwd\rpart", null);
    byte[] buf = new byte[2];
    assertEquals(2, in.read(buf));
    assertEquals("ls", new String(buf, StandardCharsets.ISO_8859_1));
    assertEquals('\n', in.read());
    assertEquals(Arrays.asList("pwd"), lines(in));
    assertEquals(Arrays.asList("ls", "pwd", "part"), screen((echo + "\r\n").getBytes()));
  }

  @Test
  public void editingKeysChangeLineAndEcho() throws IOException {
    ANSILineEditorInputStream in = open("ab" + LEFT + LEFT + LEFT + "X" + RIGHT + RIGHT + RIGHT + "\r"
      + "cd\u001b[H1\u001b[F2\u001b[1~3\u001b[4~4\r"
      + "abcd" + LEFT + LEFT + "\u007f\u001b[3~\r"
      + "abcd\b\bXYZ\u001b[2~\r", null);
    List<String> expected = Arrays.asList("Xab", "31cd24", "ad", "abXYZ");
    assertEquals(expected, lines(in));
    assertEquals(expected, screen(echo.toByteArray()));
    // one beep at each end of the first line
    assertEquals(2, echo.toString().split("\u0007", -1).length - 1);
  }

  @Test
  public void unknownEscapeSequenceIsDropped() throws IOException {
    assertEquals(Arrays.asList("ab", "x", "x"), lines(open("\u001b[Zab\rx\r\u001b[Z" + UP + "\r", null)));
  }

  @Test
  public void historyRecallsLinesAndKeepsEditsUntilReturn() throws IOException {
    ANSILineEditorInputStream in = open("one\rtwo\r  \rtwo\r"
      + UP + UP + "X" + DOWN + UP + "\r"
      + PGUP + "\r"
      + UP + UP + UP + UP + "\r"
      + "x" + PGUP + PGDN + "\r", null);
    // blank lines and repeats are not kept, so four Ups reach the oldest line
    List<String> expected = Arrays.asList("one", "two", "", "two", "oneX", "one", "one", "x");
    assertEquals(expected, lines(in));
    assertEquals(Arrays.asList("one", "two", "  ", "two", "oneX", "one", "one", "x"), screen(echo.toByteArray()));
  }

  @Test
  public void historyFileIsLoadedAndAppended() throws IOException {
    File file = new File(tmp.getRoot(), "missing/history");
    assertEquals(Arrays.asList("", "a", "b"), lines(open(UP + "\ra\rb\r", file)));
    assertEquals("a\nb\n", new String(Files.readAllBytes(file.toPath())).replace(System.lineSeparator(), "\n"));

    StringBuilder old = new StringBuilder("\n  \n");
    for(int i = 0; i < 1001; i++) old.append("old" + i + "\n");
    Files.write(file.toPath(), old.toString().getBytes());
    assertEquals(Arrays.asList("old1000", "old1"), lines(open(UP + "\r" + PGUP + "\r", file)));

    StringWriter warnings = new StringWriter();
    WriterAppender appender = new WriterAppender(new SimpleLayout(), warnings);
    appender.setThreshold(Level.WARN);
    Logger.getRootLogger().addAppender(appender);
    assertEquals(Arrays.asList(""), lines(open(UP + "\r", tmp.newFolder())));
    Logger.getRootLogger().removeAppender(appender);
    assertTrue(warnings.toString().startsWith("WARN - Failed to read history file"));
  }

  @Test
  public void trimmedHistoryKeepsNewestEntries() throws IOException {
    File file = tmp.newFile();
    StringBuilder keys = new StringBuilder();
    for(int i = 0; i < 1000; i++) keys.append("old" + i + "\n");
    Files.write(file.toPath(), keys.toString().getBytes());
    keys.setLength(0);
    for(int i = 0; i < 200; i++) keys.append("new" + i + "\r");
    List<String> read = lines(open(keys + UP + "\r", file));
    assertEquals("new199", read.get(200));
  }

  @Test
  public void contextIsPromptedAndCalledOnReturn() throws IOException {
    ANSILineEditorInputStream in = open("ls\rboom\rexit\r", null);
    assertEquals(Arrays.asList("prompt"), calls);
    assertEquals(Arrays.asList("ls", "boom", "exit"), lines(in));
    assertEquals(Arrays.asList("prompt", "ls", "boom", "prompt", "exit"), calls);
    assertTrue(echo.toString().endsWith("boom\u001b[K\u001b[J\r\njava.lang.IllegalStateException: inner\r\nexit\u001b[K\u001b[J\r\n"));
    assertTrue(in.editor.mustExit);
  }

  @Test
  public void bytesReadAreBytesTypedAndEchoGoesToStdoutAlone() throws IOException {
    PrintStream sysout = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured));
    try {
      ANSILineEditorInputStream in = open("\u00c3\u00a9\rab" + LEFT + "\r", null);
      byte[] buf = new byte[8];
      assertEquals(3, in.read(buf));
      assertArrayEquals(new byte[] { (byte)0xC3, (byte)0xA9, '\n' }, Arrays.copyOf(buf, 3));
      lines(in);
    }
    finally {
      System.setOut(sysout);
    }
    assertEquals(0, captured.size());
  }
}
