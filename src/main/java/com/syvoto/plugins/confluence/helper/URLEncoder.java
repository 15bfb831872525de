package com.syvoto.plugins.confluence.helper;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes text, such as a diagram name, for use in a URL.
 */
public class URLEncoder {
  /**
   * Disallow instances.
   */
  private URLEncoder() {

  }

  /**
   * Encodes the given text in UTF-8; a space becomes %20.
   *
   * @param text the text to encode
   * @return the encoded text, or null for no text
   */
  public static String encode(String text) {
    if (text == null) {
      return null;
    }
    // java.net.URLEncoder writes a space as "+" and a literal plus as %2B, so every remaining "+"
    // is a space and can become %20.
    return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
