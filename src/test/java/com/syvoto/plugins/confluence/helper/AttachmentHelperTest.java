/*
 * Checks AttachmentHelper without a host: a zip built by getZipData read back with getEntry, and
 * the cleaning of attachment file names.
 */
package com.syvoto.plugins.confluence.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The entries of a diagram's zip and the file names of its attachments. */
class AttachmentHelperTest {
  private String entry(byte[] zip, String name) throws IOException {
    // Reads the named entry of the zip bytes as UTF-8.
    return new String(AttachmentHelper.getEntry(name, new ByteArrayInputStream(zip)), StandardCharsets.UTF_8);
  }

  @Test
  void writesAndReadsTheZipEntries() throws IOException {
    // The arguments are graph, svg, custom data, palettes and macro properties; the svg keeps its
    // non-ASCII character through the round trip.
    byte[] zip = AttachmentHelper.getZipData("<graphml/>", "<svg>é</svg>", "[]", "", "width=10");
    // Each zip is expected to carry a version entry reading version=1.2.
    assertEquals("version=1.2", entry(zip, AttachmentHelper.VERSION_FILE));
    assertEquals("width=10", entry(zip, AttachmentHelper.MACRO_PROPERTIES_FILE));
    assertEquals("<svg>é</svg>", entry(zip, "diagram.svg"));
    assertEquals("", entry(zip, "Palettes.json"));
    assertEquals("[1]", entry(AttachmentHelper.getZipData("", "", "", "[1]", ""), "Palettes.json"));
    // Bytes that are not a zip give an empty entry, not an exception.
    assertEquals("", entry("not a zip".getBytes(), "diagram.svg"));
  }

  @Test
  void cleansFileNamesAndKeepsKnownExtensions() {
    // Slashes, colons and inner dots become underscores; the .svg extension is kept, while .txt is
    // not and becomes _txt.
    assertEquals("a_b_c_d.svg", AttachmentHelper.getValidFileName("a/b:c.d.svg"));
    assertEquals("notes_txt", AttachmentHelper.getValidFileName("notes.txt"));
    // A long base is cut to 100 characters and .zip is added after the cut; a name without a kept
    // extension is cut to 100 characters in total.
    assertEquals("é".repeat(100) + ".zip", AttachmentHelper.getValidFileName("é".repeat(150) + ".zip"));
    assertEquals("a" + "é".repeat(99), AttachmentHelper.getValidFileName("a" + "é".repeat(150)));
    assertNull(AttachmentHelper.getValidFileName(null));
  }
}
