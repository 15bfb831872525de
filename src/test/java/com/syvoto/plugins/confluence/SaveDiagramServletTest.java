/*
 * Drives the save-diagram servlet through HostTestSupport: whole ALL saves, the chunked HEADER,
 * graphData/imageData and FOOTER sequence, and the CLONE, CONFLICTS and unknown request types. The
 * tests check the page body and attachments left behind and the cause text of each refusal.
 * Parameters are passed as alternating names and values. The chunked path keeps state per
 * requestId between calls, so a header must come before its chunks and its footer.
 */
package com.syvoto.plugins.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvoto.plugins.confluence.helper.AttachmentHelper;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The macro edits and error paths of saving a diagram. */
class SaveDiagramServletTest extends HostTestSupport {
  /**
   * Path used for POST and GET alike; each request selects its work with the type parameter.
   */
  private static final String SAVE = "/plugins/servlet/graphity-save-diagram";

  /**
   * Puts a zip built by AttachmentHelper on page 1 under the given file name, like the attachment
   * of a macro that has only a name.
   */
  private void attachZip(String name) throws Exception {
    Attachment attachment = new Attachment();
    page(1).addAttachment(attachment);
    attachment.setFileName(name);
    byte[] zip = AttachmentHelper.getZipData(GRAPHML, SVG, "[]", "", "width=800\nheight=400");
    host.component(AttachmentManager.class).saveAttachment(attachment, null, new ByteArrayInputStream(zip));
  }

  @Test
  void givesANameOnlyMacroAnIdAndMovesItsAttachment() throws Exception {
    String other = "<ac:structured-macro ac:name=\"ydiagram\"><ac:parameter ac:name=\"name\">Other</ac:parameter></ac:structured-macro>";
    // In storage the & of the name is escaped as &amp;, while the attachment below uses _ in its
    // place.
    setBody(1, "<ac:structured-macro ac:name=\"ydiagram\"><ac:parameter ac:name=\"name\">Cost $1 &amp; more</ac:parameter></ac:structured-macro>" + other);
    attachZip("Cost $1 _ more.zip");

    // Saving by name alone finds that macro and its attachment. The attachment moves under the new
    // id and already holds one version, so this save becomes version 2.
    JsonObject saved = saveDiagram("name", "Cost $1 & more");
    String id = saved.get("diagramId").getAsString();
    assertEquals("2", saved.get("version").getAsString());
    assertNull(attachment(1, "Cost $1 _ more.zip"));
    assertEquals(2, attachment(1, id + ".zip").getVersion());

    String body = page(1).getBodyAsString();
    // The macro gains a macro-id attribute ahead of ac:name, plus diagramId and version
    // parameters. The $ is escaped for the regex and the &amp; stays as stored.
    Matcher macro = Pattern.compile("<ac:structured-macro ac:macro-id=\"[^\"]+\" ac:name=\"ydiagram\"><ac:parameter ac:name=\"name\">Cost \\$1 &amp; more</ac:parameter>"
        + "<ac:parameter ac:name=\"diagramId\">" + id + "</ac:parameter><ac:parameter ac:name=\"version\">2</ac:parameter></ac:structured-macro>").matcher(body);
    assertTrue(macro.find(), body);
    // The other macro is left untouched at the end.
    assertTrue(body.endsWith(other));
  }

  @Test
  void updatesOnlyTheMacroWithTheGivenMacroId() throws Exception {
    // Both macros share name, diagramId and version; only ac:macro-id tells them apart.
    String macro = "<ac:structured-macro ac:name=\"graphity\" ac:macro-id=\"MID\"><ac:parameter ac:name=\"name\">Flow</ac:parameter>"
        + "<ac:parameter ac:name=\"diagramId\">d1</ac:parameter><ac:parameter ac:name=\"version\">1</ac:parameter></ac:structured-macro>";
    setBody(1, macro.replace("MID", "m1") + macro.replace("MID", "m2"));
    saveDiagram("diagramId", "d1", "macroId", "m2");
    saveDiagram("diagramId", "d1", "macroId", "m2");
    // Only m2 changes. After two saves its version is 2, and ">1<" matches only the version
    // parameter, since the id is d1.
    assertEquals(macro.replace("MID", "m1") + macro.replace("MID", "m2").replace(">1<", ">2<"), page(1).getBodyAsString());
  }

  @Test
  void addsTheMacroOnceUnlessOverwriting() throws Exception {
    setBody(1, "<ac:layout><ac:layout-section ac:type=\"single\"><ac:layout-cell><p>Intro</p></ac:layout-cell></ac:layout-section></ac:layout>");
    // With append=bottom the new macro goes in a paragraph at the end of the last layout cell,
    // after Intro.
    String id = saveDiagram("addDiagram", "true", "append", "bottom", "diagramId", "d1").get("diagramId").getAsString();
    String body = page(1).getBodyAsString();
    assertTrue(body.startsWith("<ac:layout><ac:layout-section ac:type=\"single\"><ac:layout-cell><p>Intro</p>"), body);
    assertTrue(body.endsWith("<ac:parameter ac:name=\"version\">1</ac:parameter></ac:structured-macro></p></ac:layout-cell></ac:layout-section></ac:layout>"), body);

    // Adding the same id again without overwrite is refused as "exists", with the attachment file
    // name as the cause.
    JsonObject exists = saveDiagram("addDiagram", "true", "diagramId", id);
    assertEquals("exists", exists.get("result").getAsString());
    assertEquals("d1.zip", exists.get("cause").getAsString());
    assertEquals("2", saveDiagram("addDiagram", "true", "diagramId", id, "overwrite", "true").get("version").getAsString());
    // Without append, the overwriting add places a macro at the start of the first cell.
    assertTrue(page(1).getBodyAsString().startsWith("<ac:layout><ac:layout-section ac:type=\"single\"><ac:layout-cell><p><ac:structured-macro"));
  }

  @Test
  void refusesWritesWithoutPermission() throws Exception {
    // A complete ALL save; with no user it is refused, and the body keeps HostTestSupport's
    // default "<p>Intro</p>".
    String[] params = {"type", "ALL", "pageId", "1", "name", "Flow", "graph", gzip64(GRAPHML), "image", gzip64(SVG), "customData", "[]", "addDiagram", "true"};
    assertEquals("You don't have write permissions.", postJson(null, SAVE, params).get("cause").getAsString());
    assertEquals("<p>Intro</p>", page(1).getBodyAsString());
    // "AAAA" is valid base64 but not gzip data, so it is rejected as invalid.
    assertEquals("The sent data is not valid.", postJson("user", SAVE, "type", "ALL", "pageId", "1", "name", "Flow",
        "graph", "AAAA", "image", gzip64(SVG)).get("cause").getAsString());
    // Leaving out the image gives the POST-limit cause.
    assertEquals("The diagram was not received. Probably the POST limit was exceeded.",
        postJson("user", SAVE, "type", "ALL", "pageId", "1", "name", "Flow", "graph", gzip64(GRAPHML)).get("cause").getAsString());
    assertEquals("No diagram id to clone.", postJson("user", SAVE, "type", "CLONE", "pageId", "1").get("cause").getAsString());
    // CONFLICTS with no diagramId reports 0 duplicates instead of failing.
    assertEquals("0", postJson("user", SAVE, "type", "CONFLICTS", "pageId", "1").get("duplicates").getAsString());
    // With no type parameter, null is concatenated into the message.
    assertEquals("Unknown request type null", postJson("user", SAVE).get("cause").getAsString());

    // The raw response is checked: it is labelled text/plain though its body is JSON, and the type
    // comes back unescaped inside the JSON string.
    HttpResponse<String> unknown = send("user", SAVE, "type", "Save <draft>");
    assertEquals("text/plain", unknown.headers().firstValue("Content-Type").orElse(""));
    assertEquals("Unknown request type Save <draft>", JsonParser.parseString(unknown.body()).getAsJsonObject().get("cause").getAsString());
    // HEADER returns the requestId, quotes included.
    assertEquals("r \"1\"", postJson("user", SAVE, "type", "HEADER", "requestId", "r \"1\"", "pageId", "1").get("requestId").getAsString());

    // Compared with the save refused at the start, this request comes from a user but has no
    // customData. The test expects an error result and an unchanged body.
    assertEquals("error", postJson("user", SAVE, "type", "ALL", "pageId", "1", "name", "Flow", "graph", gzip64(GRAPHML),
        "image", gzip64(SVG), "addDiagram", "true").get("result").getAsString());
    assertEquals("<p>Intro</p>", page(1).getBodyAsString());

    String query = "?type=ALL&pageId=1&name=Flow&customData=%5B%5D&addDiagram=true&graph=" + URLEncoder.encode(gzip64(GRAPHML), StandardCharsets.UTF_8)
        + "&image=" + URLEncoder.encode(gzip64(SVG), StandardCharsets.UTF_8);
    get("user", SAVE + query);
    assertEquals("<p>Intro</p>", page(1).getBodyAsString());
    assertEquals("0", JsonParser.parseString(get("user", SAVE + "?type=CONFLICTS&pageId=1&diagramId=d1")).getAsJsonObject().get("duplicates").getAsString());
  }

  @Test
  void rejectsChunksThatDoNotFitTheHeader() throws Exception {
    // A chunk sent before any header finds no request data.
    assertTrue(post("user", SAVE, "type", "graphData", "requestId", "r1", "index", "0", "data", "x")
        .contains("Request data for r1 missing"));
    // The header promises two graph chunks and one image chunk, so the only valid image index is
    // 0.
    post("user", SAVE, "type", "HEADER", "requestId", "r1", "pageId", "1", "name", "Flow", "graphChunks", "2", "imageChunks", "1", "customData", "[]");
    assertTrue(post("user", SAVE, "type", "imageData", "requestId", "r1", "index", "1", "data", "x")
        .contains("Invalid chunk index sent for imageData, index: 1"));
    // A chunk without data is refused.
    assertTrue(post("user", SAVE, "type", "graphData", "requestId", "r1", "index", "0").contains("No chunk data sent"));
    post("user", SAVE, "type", "graphData", "requestId", "r1", "index", "0", "data", gzip64(GRAPHML));
    post("user", SAVE, "type", "imageData", "requestId", "r1", "index", "0", "data", gzip64(SVG));
    // Graph chunk 1 was never sent, so the footer fails. The servlet builds the text with no space
    // between the index and "missing".
    assertEquals("Chunk 1missing", postJson("user", SAVE, "type", "FOOTER", "requestId", "r1").get("cause").getAsString());
    // The failed footer leaves no state for r1, so a second footer finds no request data.
    assertEquals("Request data for r1 missing", postJson("user", SAVE, "type", "FOOTER", "requestId", "r1").get("cause").getAsString());
    assertNotNull(page(1));
  }
}
