package org.selrovel.common;

/**
 * String utilities.
 */
public class StringHelper {

  /**
   * Checks whether a string is all whitespace.
   *
   * @param str the string
   * @return true if null, empty or whitespace only
   */
  public static boolean isAllWhitespace(String str) {
    // Null counts as whitespace, so callers need no separate null check.
    return str == null || str.isBlank();
  }

}
