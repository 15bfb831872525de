package com.syvoto.plugins.confluence.helper;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/**
 * yFiles Diagram Maker Attachments.
 *
 * This helper is used to write to and read from the yFiles Diagram Maker attachment format.
 *
 */
public class AttachmentHelper {

  public static final String VERSION_FILE = "META-INF/version.properties";
  /**
   * Content of the version entry. It is always the first entry of every archive built here.
   */
  private static final String VERSION_STRING = "version=1.2";
  public static final String MACRO_PROPERTIES_FILE = "META-INF/macro.properties";

  /**
   * Creates a byte array containing <b>all</b> components of the Diagram Maker file format
   * @param graphml The attachment graphml
   * @param image The attachment image
   * @param customData Diagram UI definition
   * @param palettes Palettes definition
   * @param macroProperties Macro properties definition
   * @return A byte array that represents the attachment file
   * @throws IOException An io error might occur during ZIP file creation
   */
  public static byte[] getZipData(final String graphml, final String image, final String customData, final String palettes, final String macroProperties) throws IOException {
    // Entries are written in a fixed order: version, macro properties, graphml, svg, custom data,
    // then palettes. Palettes.json is omitted when palettes is null or empty. The other texts must
    // not be null, because Writer.write(String) throws NullPointerException on null.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream(baos);
    try {
      writeEntry(out, VERSION_FILE, VERSION_STRING);
      writeEntry(out, MACRO_PROPERTIES_FILE, macroProperties);
      writeEntry(out, "diagram.graphml", graphml);
      writeEntry(out, "diagram.svg", image);
      writeEntry(out, "CustomData.json", customData);
      if(palettes != null && palettes.length() > 0) {
        writeEntry(out, "Palettes.json", palettes);
      }
    } finally {
      // Closing the ZIP stream writes the central directory, so the byte array is only a complete
      // archive after this point.
      out.close();
    }

    return baos.toByteArray();
  }

  /**
   * Each entry holds its text encoded as UTF-8.
   */
  private static void writeEntry(final ZipOutputStream out, final String name, final String text) throws IOException {
    ZipEntry entry = new ZipEntry(name);
    out.putNextEntry(entry);
    write(out, text);
    out.closeEntry();
  }

  private static void write(final OutputStream os, final String text) throws IOException {
    // Guard ignores close, so closing the writer flushes the UTF-8 bytes into the current entry
    // without closing the ZIP stream. The next entry can then still be added.
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new Guard(os), StandardCharsets.UTF_8));
    try {
      bw.write(text);
    } finally {
      bw.close();
    }
  }

  /**
   * Load the entire contents of an input stream into an output stream.
   *
   * @param is
   *          the input stream
   * @param os
   *          the output stream
   * @throws IOException
   *           if an exception occurs
   */
  public static void write(final InputStream is, final OutputStream os) throws IOException {
    // Copies until end of stream. Neither stream is flushed or closed here.
    byte[] buf = new byte[8192];
    int read = is.read(buf);
    while (read > -1) {
      os.write(buf, 0, read);
      read = is.read(buf);
    }
  }

  /**
   * Reads the content of the named entry from a ZIP stream.
   *
   * @param entryName
   *          name of the ZIP entry
   * @param is
   *          the ZIP data
   * @return the entry content, or an empty array if the entry is missing or reading fails
   */
  public static byte[] getEntry(final String entryName, final InputStream is) throws IOException {
    // Entries are scanned in order, and the first one whose name matches exactly is returned. An
    // IOException while reading is printed and swallowed, so an empty array means missing,
    // unreadable or empty alike. Closing the ZIP stream also closes the stream passed in.
    byte[] result = new byte[0];
    ZipInputStream zis = new ZipInputStream(is);
    try {
      ZipEntry entry = zis.getNextEntry();
      while (entry != null) {
        if (entryName.equals(entry.getName())) {
          result = readEntry(zis);
          return result;
        }
        entry = zis.getNextEntry();
      }
      return result;
    } catch (IOException ioe) {
      System.out.println(ioe);
    } finally {
      zis.close();
    }
    return result;
  }

  private static byte[] readEntry(final InputStream is) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    write(is, baos);
    return baos.toByteArray();
  }

  /**
   * Replaces characters that are not allowed in file names by underscores and limits the name
   * (without a .svg, .graphml, .png, .json or .zip extension) to 200 bytes in UTF-8.
   *
   * @param fileName
   *          the file name.
   * @return the cleaned file name with its original extension.
   */
  public static String getValidFileName(String fileName) {
    if (fileName == null) {
      return null;
    }
    // Only the listed extensions are split off and kept. Any other dot becomes an underscore:
    // "a.b.svg" gives "a_b.svg", and "a.txt" gives "a_txt".
    int index = -1;
    if (fileName.endsWith(".svg") || fileName.endsWith(".graphml") || fileName.endsWith(".png")
        || fileName.endsWith(".json") || fileName.endsWith(".zip")) {
      index = fileName.lastIndexOf(".");
    }
    // A name that is only an extension, such as ".svg", has index 0 and keeps no extension, so it
    // becomes "_svg".
    String fileExtension = (index > 0 ? fileName.substring(index) : "");
    if (!fileExtension.equals("")) {
      fileName = fileName.substring(0, index);
    }
    
    // Replaces . / \ " < > ? * & | and : with underscores.
    fileName = fileName.replaceAll("[./\\\\\"<>?*&|:]", "_");
    
    // check byte number without extension -> it should not be more than 200 bytes
    byte[] utf8Bytes = fileName.getBytes(StandardCharsets.UTF_8);
    final int maxAllowedFileNameLengthWithoutExtension = 200;
    if (utf8Bytes.length > maxAllowedFileNameLengthWithoutExtension) {
      CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
      decoder.onMalformedInput(CodingErrorAction.IGNORE);
      // Cuts to the first 200 bytes. Decoding with IGNORE drops a multi-byte character split at
      // the cut instead of keeping part of it. Example: 199 ASCII bytes followed by a 3-byte
      // character give 199 bytes.
      ByteBuffer buffer = ByteBuffer.wrap(utf8Bytes, 0, maxAllowedFileNameLengthWithoutExtension);
      try {
        CharBuffer decoded = decoder.decode(buffer);
        fileName = decoded.toString();
      } catch (CharacterCodingException e) {
        // valid utf-8 sequence is not found...
      }
    }
    // The limit excludes the extension, so ".graphml" can bring the total to 208 bytes.
    return fileName + fileExtension;
  }

  /**
   * Passes writes and flushes through but ignores close, so wrapping writers can be closed without
   * closing the underlying stream.
   */
  private static final class Guard extends OutputStream {
    private final OutputStream m_os;

    Guard(final OutputStream os) {
      m_os = os;
    }

    @Override
    public void write(final int b) throws IOException {
      m_os.write(b);
    }

    @Override
    public void write(final byte[] b) throws IOException {
      m_os.write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
      m_os.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
      m_os.flush();
    }

    @Override
    public void close() throws IOException {
    }
  }
  
  /**
   * Renders the named SVG entry to PNG and returns it as a base64 data URI. A missing or empty
   * entry, a read error or a failed render all yield "data:image/png," instead of an exception.
   */
  public static String getPngDataUri(InputStream attachmentData, String entryName, double imageWidth, double imageHeight) {
    try {
        // Read the data of the SVG from the attachment and render it as PNG
        byte[] data = getEntry(entryName, attachmentData);
        if (data.length <= 0) {
            return "data:image/png,";
        }
        return "data:image/png;base64,"
                + writePng(new ByteArrayInputStream(data), imageWidth, imageHeight);
    } catch (IOException e) {
        return "data:image/png,";
    }
  }
  
  /**
   * The entry bytes are base64-encoded unchanged, without any rendering. A missing, empty or
   * unreadable entry gives "data:image/svg+xml,".
   */
  public static String getSvgDataUri(InputStream attachmentData, String entryName) {
    try {
        // Read the data of the SVG from the attachment
        byte[] data = getEntry(entryName, attachmentData);
        if (data.length <= 0) {
            return "data:image/svg+xml,";
        }
        return "data:image/svg+xml;base64," + java.util.Base64.getEncoder().encodeToString(data);
    } catch (IOException e) {
        return "data:image/svg+xml,";
    }
  }
  
  /**
   * Encodes all of the stream's bytes unchanged under the PNG type. The stream is not closed here.
   */
  public static String getPngDataUri(InputStream attachmentData) {
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      write(attachmentData, byteArrayOutputStream);
      byte[] data = byteArrayOutputStream.toByteArray();
      if (data.length <= 0) {
        return "data:image/png,";
      }
      return "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(data);
    } catch (IOException e) {
      return "data:image/png,";
    }
  }

  /**
   * Converts SVG streams to images for using in non-interactive display mode.
   * @param svgInputStream The stream containing SVG data
   * @return A string containing the base64 encoded PNG
   * @throws IOException A translation error occurred
   */
  private static String writePng(InputStream svgInputStream, double imageWidth, double imageHeight) throws IOException {
    ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
    float width;
    float height;
    // The longer side is fixed at 2048 px and the other side follows the aspect ratio, so the
    // arguments only set the ratio. For example, 800x600 gives 2048x1536 and 300x600 gives
    // 1024x2048.
    double ratio = imageWidth / imageHeight;
    if (imageWidth >= imageHeight) {
      width = 2048F;
      height = (float) (width / ratio);
    } else {
      height = 2048F;
      width = (float) (height * ratio);
    }
    try {
      PNGTranscoder t = new PNGTranscoder();
      t.addTranscodingHint(PNGTranscoder.KEY_WIDTH, width);
      t.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, height);
      TranscoderInput transcoderInput = new TranscoderInput(svgInputStream);
      TranscoderOutput transcoderOutput = new TranscoderOutput(pngOutputStream);
      t.transcode(transcoderInput, transcoderOutput);
      return java.util.Base64.getEncoder().encodeToString(pngOutputStream.toByteArray());
    } catch (TranscoderException te) {
      // Rethrown as IOException so callers handle render failures together with read errors.
      throw new IOException("Unable to convert svg string to image");
    }
  }

  /**
   * Reads the whole stream into memory without closing it.
   */
  public static byte[] readAttachmentData(InputStream attachmentData) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    write(attachmentData, baos);
    return baos.toByteArray();
  }
}
