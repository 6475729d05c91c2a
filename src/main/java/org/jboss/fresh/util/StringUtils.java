package org.jboss.fresh.util;

public class StringUtils
{
  /**
   * The string's char codes in decimal, separated by spaces: "ls" CR LF gives "108 115 13 10".
   */
  public static String toBytesString(String str) {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < str.length(); i++) {
      if(i > 0) sb.append(' ');
      // The cast gives UTF-16 code units, so chars above 255 print as such.
      sb.append((int) str.charAt(i));
    }
    return sb.toString();
  }
}
