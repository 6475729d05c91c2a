package org.jboss.fresh.io.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Scanner;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jboss.fresh.io.ANSILineEditorInputStream;

/**
 * The example: a console on System.in and System.out that answers each line until exit or the end
 * of input, with a history kept in ~/.back-end-example-history between runs.
 */
public class Console
{
  public static void main(String[] args) throws Exception {
    // log4j would write on the raw terminal; the screen keeps the prompt, echo and answers only
    Logger.getRootLogger().setLevel(Level.OFF);
    // stty -g prints settings that stty accepts back; the finally restores them even if the
    // console fails.
    String saved = stty("-g");
    // Keys come one at a time and are not echoed by the terminal; the editor echoes them on
    // screen.
    stty("raw -echo");
    try {
      // unbuffered, so that each echo, a cursor move too, shows at once
      final PrintStream screen = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
      ANSILineEditorInputStream in = new ANSILineEditorInputStream(System.in, screen,
        new File(System.getProperty("user.home"), ".back-end-example-history"),
        new ANSILineEditorInputStream.LineEditorContext() {
          public void prompt() { screen.print("> "); }
          public boolean processCommand(String cmd) { return true; }
          public void cancel() {}
          public void checkValid() {}
        });
      BufferedReader lines = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      String line = lines.readLine();
      // readLine gives null when input ends.
      while(line != null && !line.equals("exit")) {
        // raw mode: the terminal needs CR LF to start a new line
        screen.print("you typed: " + line + "\r\n> ");
        line = lines.readLine();
      }
    }
    finally {
      stty(saved);
    }
  }

  /** Runs stty on the controlling terminal, if there is one, and returns what it prints. */
  static String stty(String args) throws Exception {
    // stty works on its stdin, so /dev/tty gives it the terminal rather than the JVM's pipe.
    // Errors are discarded, so with no terminal it prints nothing.
    Process p = new ProcessBuilder("sh", "-c", "stty " + args + " < /dev/tty 2> /dev/null").start();
    // \A makes the whole output one token; no output gives "".
    Scanner out = new Scanner(p.getInputStream()).useDelimiter("\\A");
    String printed = out.hasNext() ? out.next().trim() : "";
    p.waitFor();
    return printed;
  }
}
