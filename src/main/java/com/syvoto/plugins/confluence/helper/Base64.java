package com.syvoto.plugins.confluence.helper;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

/**
 * Base64 coding based on the encoding built into {@link java.util.prefs.AbstractPreferences}.
 *           
 */
public class Base64 {
  /**
   * Disallow instances.
   */
  private Base64() {
    
  }

  /**
   * Enforces breaks after 76 characters.
   * 
   * @param source the data to encode
   * @return the encoded string
   */
  public static final String encode(byte[] source) {
    // A fresh coder per call keeps the single stored value from being shared between calls.
    return (new Base64Coder()).encode(source);
  }
  
  /**
   * Decodes the given Base64 <tt>String</tt> to a raw byte array.
   * 
   * @param str The base64 encoded <tt>String</tt>
   * @return a byte array of the decoded data
   */
  public static final byte[] decode(String str) {
    return (new Base64Coder()).decode(str);
  }
  
  /**
   * AbstractPreferences.putByteArray and getByteArray encode through put and get. Overriding those
   * two to use one field turns the class into a pure codec, and the key is ignored.
   */
  private static class Base64Coder extends AbstractPreferences {
    
    private String store;
    
    // Standard base64-line break requirement.
    private static final int maxLen = 76;

    protected Base64Coder() {
      // A null parent and an empty name make this a root node, which AbstractPreferences requires
      // for that combination.
      super(null, "");
    }
    
    public String encode(byte[] b) {
      putByteArray(null, b);
      String s = get(null, null);
      return Base64Coder.split(s);
    }
    
    public byte[] decode(String b) {
      // Null or empty input gives an empty array.
      if (null == b || 0 == b.length()) {
        return new byte[0];
      }
      // line breaks are removed before decoding
      String str = b.replaceAll("\\r|\\n", "");
      put(null, str);
      return getByteArray(null, null);
    }

    @Override
    public String get(String key, String def) {
      return store;
    }

    @Override
    public void put(String key, String value) {
      store = value;
    }

    /**
     * Breaks the string into lines of at most 76 characters, separated by \r\n.
     * 
     * @param str The string to split.
     * @return the split string.
     */
    private static String split(final String str) {
      // For example, 200 characters become lines of 76, 76 and 48, joined by \r\n with no trailing
      // break.
      if (null == str) {
        return null;
      }
      int origLen = str.length();
      if (origLen <= maxLen) {
        return str;
      }
      StringBuffer sb = new StringBuffer();
      int startPos = 0;
      int endPos = maxLen;
      while (endPos < origLen) {
        String substr = str.substring(startPos, endPos);
        sb.append(substr).append("\r\n");
        startPos = endPos;
        endPos += maxLen;
      }
      sb.append(str.substring(startPos, origLen));
      return sb.toString();
    }

    /**
     * The Spi methods below are not reached by encode or decode, because put and get are
     * overridden.
     */
    @Override
    protected void putSpi(String key, String value) {
      // to be added if needed...
    }

    @Override
    protected String getSpi(String key) {
      return null;
    }

    @Override
    protected void removeSpi(String key) {
      // to be added if needed...
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException {
      // to be added if needed...
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException {
      return null;
    }

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException {
      return null;
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
      return null;
    }

    @Override
    protected void syncSpi() throws BackingStoreException {
      // to be added if needed...
    }

    @Override
    protected void flushSpi() throws BackingStoreException {
      // to be added if needed...      
    }
  }
}
