/*
 * Checks two page edits made through HostTestSupport's host: removing a diagram macro with the
 * removediagram action, and the migration servlet, which the test expects to give name-only
 * ydiagram macros the graphity parameters and to split their zip attachment into JSON and GraphML
 * attachments. The helpers build macro markup and zip attachments in memory. Each test sets page
 * bodies, calls an endpoint as some user, then reads the body and attachments back.
 */
package com.syvoto.plugins.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The macro edits of removing a diagram and of the migration. */
class PageEditsTest extends HostTestSupport {
  /**
   * Posted to with mode=migrate; a second post in the same test checks that migrating again
   * changes nothing.
   */
  private static final String MIGRATION = "/plugins/servlet/graphity-migration";

  /**
   * Bodies are compared as whole strings, so this markup must match exactly what the edits leave
   * behind; the diagramId parameter is left out when the id is null.
   */
  private String macro(String name, String diagramId) {
    return "<ac:structured-macro ac:name=\"" + name + "\"><ac:parameter ac:name=\"name\">N</ac:parameter>"
        + (diagramId != null ? "<ac:parameter ac:name=\"diagramId\">" + diagramId + "</ac:parameter>" : "")
        + "</ac:structured-macro>";
  }

  /**
   * The entries alternate an entry name and its text, so an odd count reads past the array at
   * entries[i + 1]. The zip stream is closed by try-with-resources before toByteArray, so the
   * bytes are a complete archive.
   */
  private void attach(long pageId, String name, String... entries) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    Attachment attachment = new Attachment();
    // The attachment is put on the page before it is saved, so the manager stores it under that
    // page.
    page(pageId).addAttachment(attachment);
    attachment.setFileName(name);
    host.component(AttachmentManager.class).saveAttachment(attachment, null, new ByteArrayInputStream(bytes.toByteArray()));
  }

  private String read(long pageId, String name) throws Exception {
    // Gives the attachment's current data as UTF-8 text.
    return new String(host.component(AttachmentManager.class).getAttachmentData(attachment(pageId, name)).readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void removesTheMacroOfTheDiagramIdOrElseOfTheName() throws Exception {
    // The diagram name is always N; each call appends its own diagramId.
    String remove = "/plugins/graphity/removediagram.action?pageId=1&diagramName=N&diagramId=";
    setBody(1, macro("graphity", "d1") + macro("graphity", "d2") + "<p>x</p>" + macro("ydiagram", null));
    get("user", remove + "d2");
    // Only the macro with id d2 goes; the paragraph and the id-less ydiagram stay.
    assertEquals(macro("graphity", "d1") + "<p>x</p>" + macro("ydiagram", null), page(1).getBodyAsString());
    get("user", remove + "d9");
    // No macro has id d9, so the name N decides: the id-less ydiagram is removed while graphity
    // d1, also named N, stays.
    assertEquals(macro("graphity", "d1") + "<p>x</p>", page(1).getBodyAsString());
    // A request with no user gets the error text, and the next line checks that the body is
    // unchanged.
    assertTrue(get(null, remove + "d1").contains("The diagram could not be removed."));
    assertEquals(macro("graphity", "d1") + "<p>x</p>", page(1).getBodyAsString());
  }

  @Test
  void migratesANameOnlyDiagramAndAddsTheCloudParameters() throws Exception {
    // Adds a diagram macro to page 1; its id is later expected as that macro's graphityMacroId.
    String id = saveDiagram("addDiagram", "true").get("diagramId").getAsString();
    String ydiagram = "<ac:structured-macro ac:name=\"ydiagram\"><ac:parameter ac:name=\"name\">Net</ac:parameter>"
        + "<ac:parameter ac:name=\"toolbar\">false</ac:parameter></ac:structured-macro>";
    setBody(1, page(1).getBodyAsString() + ydiagram);
    // The custom data's first element holds only svgTransform; macro.properties gives width 20 and
    // height 10.
    attach(1, "Net.zip", "Net.graphml", GRAPHML, "Net.svg", "<svg/>", "CustomData.json", "[{\"svgTransform\":\"m\"},{\"a\":1}]",
        "META-INF/macro.properties", "width=20\nheight=10");
    // The storage form escapes & and the quotes, while the attachment is named with the plain
    // characters.
    setBody(2, macro("graphity", "R&amp;D &quot;v2&quot;"));
    attach(2, "R&D \"v2\".zip", "diagram.graphml", GRAPHML);

    // A plain user is refused before anything is migrated.
    assertEquals(MigrationServlet.INSUFFICIENT_PERMISSIONS_FOR_MIGRATION, postJson("user", MIGRATION, "mode", "migrate").get("cause").getAsString());
    JsonObject result = postJson("admin", MIGRATION, "mode", "migrate").getAsJsonObject("data");
    JsonArray errors = result.getAsJsonArray("errors");
    assertEquals(1, errors.size());
    // This page's attachment is expected to fail, and the error shows the page link and the
    // escaped attachment name.
    assertTrue(errors.get(0).getAsString().contains("pageId=2'>Page 2</a>: Could not migrate attachment: R&amp;D &quot;v2&quot;.zip"));
    // The count arrives as a JSON number, so it is read with getAsDouble.
    assertEquals(2.0, result.get("processedMacros").getAsDouble());

    String body = page(1).getBodyAsString();
    assertTrue(body.contains("<ac:parameter ac:name=\"graphityMacroId\">" + id + "</ac:parameter>"));
    assertTrue(body.contains("<ac:parameter ac:name=\"graphityDisplayFormat\">static</ac:parameter>"));
    // The migrated macro gains an ac:macro-id attribute. The greedy group runs to the last closing
    // tag, which is right only because the ydiagram was appended last.
    Matcher migrated = Pattern.compile("<ac:structured-macro ac:name=\"ydiagram\" ac:macro-id=\"[^\"]+\">(.*)</ac:structured-macro>").matcher(body);
    assertTrue(migrated.find(), body);
    String parameters = migrated.group(1);
    // toolbar=false becomes graphityShowToolbar=false.
    assertTrue(parameters.contains("<ac:parameter ac:name=\"graphityShowToolbar\">false</ac:parameter>"));
    assertTrue(parameters.contains("<ac:parameter ac:name=\"graphityEnableLinks\">true</ac:parameter>"));
    assertTrue(parameters.contains("<ac:parameter ac:name=\"graphityDisplayFormat\">interactive</ac:parameter>"));
    assertTrue(parameters.contains("<ac:parameter ac:name=\"graphityVersion\">1</ac:parameter>"));
    // The new id has the graphity- prefix and names the new attachments.
    Matcher newId = Pattern.compile("<ac:parameter ac:name=\"graphityMacroId\">(graphity-[^<]+)</ac:parameter>").matcher(parameters);
    assertTrue(newId.find());

    // Traced: custom data [{"svgTransform":"m"},{"a":1}] gives svgTransform "m" and data
    // [{"a":1}], the svg entry becomes svg, and width 20 comes from macro.properties.
    JsonObject json = JsonParser.parseString(read(1, newId.group(1) + ".json")).getAsJsonObject();
    assertEquals("<svg/>", json.get("svg").getAsString());
    assertEquals("m", json.get("svgTransform").getAsString());
    assertEquals("[{\"a\":1}]", json.get("data").toString());
    assertEquals(20, json.get("width").getAsInt());
    assertEquals(GRAPHML, read(1, newId.group(1) + ".graphml"));
    // No zip is written under the new id, and the original Net.zip is kept.
    assertNull(attachment(1, newId.group(1) + ".zip"));
    assertNotNull(attachment(1, "Net.zip"));

    // Migrating again must change nothing: the saved diagram's JSON attachment stays at version 1,
    // and page 1 still has two graphityMacroId parameters, so split gives three pieces.
    postJson("admin", MIGRATION, "mode", "migrate");
    assertEquals(1, attachment(1, id + ".json").getVersion());
    assertEquals(3, page(1).getBodyAsString().split("graphityMacroId").length);
  }
}
