/*
 * Exercises the plug-in's servlets and actions end to end against the example host. Most tests
 * save the sample diagram through saveDiagram, then check what comes back: the stored page body,
 * entries of the diagram's zip attachment, JSON from a servlet, or the rendered HTML. Tests that
 * need an admin use "admin", ordinary work runs as "user", and a second non-admin, "other", checks
 * that stored data is kept apart per user.
 */
package com.syvoto.plugins.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.ExampleHost;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** One test for each job of the plug-in, through the example host. */
class JobsTest extends HostTestSupport {
  /**
   * Every save job goes to this servlet, and the "type" field picks the job.
   */
  private static final String SAVE = "/plugins/servlet/graphity-save-diagram";

  private String diagramId(JsonObject saved) {
    return saved.get("diagramId").getAsString();
  }

  @Test
  void rendersTheMacroForEachOutput() throws Exception {
    // With addDiagram the macro is inserted into page 1, so the view page has something to render.
    String id = diagramId(saveDiagram("addDiagram", "true"));
    String display = get("user", "/pages/viewpage.action?pageId=1");
    // The stored SVG comes back with a trailing newline. That is why "\n" is added here and other
    // checks trim.
    assertTrue(display.contains("src=\"data:image/svg+xml;base64," + Base64.getEncoder().encodeToString((SVG + "\n").getBytes())));
    assertTrue(display.contains("data-diagram-id=\"" + id + "\""));
    assertTrue(display.contains("class=\"graphity-edit\""));
    assertTrue(display.contains("data-diagram-data-servlet=\"" + host.getBaseUrl() + "/plugins/servlet/graphity-diagram-data-service\""));
    // A logged-in user gets an empty data-read-permission, while the anonymous request gets
    // "true", and it has no edit link.
    assertTrue(display.contains("data-read-permission=\"\"\n  data-image-width=\"800\" data-image-height=\"400\""));
    assertFalse(display.contains("graphity-description"));
    String anonymous = get(null, "/pages/viewpage.action?pageId=1");
    assertTrue(!anonymous.contains("graphity-edit") && anonymous.contains("data-read-permission=\"true\""));
    assertTrue(get("user", "/pages/viewpage.action?pageId=1&outputDeviceType=mobile").contains("graphity-mobile"));
    String preview = get("user", "/pages/viewpage.action?pageId=1&outputType=preview");
    // Only the preview output adds the description with the diagram's name.
    assertTrue(preview.contains("data:image/svg+xml;base64,") && preview.contains("<div class=\"graphity-description\">Flow</div>"));
    String pdf = get("user", "/pages/viewpage.action?pageId=1&outputType=pdf");
    // PDF export embeds a PNG instead of the SVG and adds a white background with black text.
    assertTrue(pdf.contains("graphity-export") && pdf.contains("src=\"data:image/png;base64,"));
    assertTrue(pdf.contains("background-color: #FFF; color: black;\""));
    // Word output uses a fixed 50px by 50px box.
    assertTrue(get("user", "/pages/viewpage.action?pageId=1&outputType=word").contains("width: 50px; height: 50px;"));

    // Page 2 gets a macro naming a diagram that does not exist and a "ydiagram" macro with no
    // name, and each shows its own error.
    setBody(2, "<ac:structured-macro ac:name=\"graphity\"><ac:parameter ac:name=\"name\">Gone</ac:parameter></ac:structured-macro>"
        + "<ac:structured-macro ac:name=\"ydiagram\"></ac:structured-macro>");
    String errors = get("user", "/pages/viewpage.action?pageId=2");
    assertTrue(errors.contains("graphity-empty-diagram") && errors.contains("The diagram Gone was not found."));
    assertTrue(errors.contains("The diagram has no name."));

    // This exports a PNG named "Plan #2.png" to page 2. A macro that has only the name "Plan #2"
    // and no diagram id then shows that PNG by link.
    post("user", "/plugins/servlet/graphity-export-attachment", "pageId", "2", "filename", "Plan #2.png",
        "content", Base64.getEncoder().encodeToString("old png".getBytes()));
    setBody(2, "<ac:structured-macro ac:name=\"graphity\"><ac:parameter ac:name=\"name\">Plan #2</ac:parameter></ac:structured-macro>");
    String old = get("user", "/pages/viewpage.action?pageId=2");
    // In the link, the space and the "#" are encoded as %20 and %23, as the helper URLEncoder
    // produces.
    assertTrue(old.contains("src=\"/download/attachments/2/Plan%20%232.png\""));
    // The download serves exactly the exported bytes.
    assertEquals("old png", get("user", "/download/attachments/2/Plan%20%232.png"));
    assertTrue(get("user", "/pages/viewpage.action?pageId=2&outputType=pdf").contains("graphity-export"));
  }

  @Test
  void savesADiagramWholeAndInChunks() throws Exception {
    // The width and theme parameters are copied into the inserted macro.
    JsonObject saved = saveDiagram("addDiagram", "true", "width", "300px", "theme", "Blue & Gray");
    assertEquals("success", saved.get("result").getAsString());
    String id = diagramId(saved);
    String body = page(1).getBodyAsString();
    assertTrue(body.startsWith("<ac:structured-macro ac:name=\"graphity\""));
    assertTrue(body.contains("<ac:parameter ac:name=\"diagramId\">" + id + "</ac:parameter>"));
    // The width is followed directly by the display-format parameter, so this check also fixes
    // their order.
    assertTrue(body.contains("<ac:parameter ac:name=\"width\">300px</ac:parameter><ac:parameter ac:name=\"display-format\">"));
    // The "&" in the theme is escaped in the storage format.
    assertTrue(body.contains("<ac:parameter ac:name=\"theme\">Blue &amp; Gray</ac:parameter>"));
    assertEquals(SVG, entry(1, id + ".zip", "diagram.svg").trim());
    // The zip also carries a version properties entry next to the SVG.
    assertEquals("version=1.2", entry(1, id + ".zip", "META-INF/version.properties"));

    String graph = gzip64(GRAPHML);
    // A chunked save starts with a HEADER that names a requestId and announces 2 graph chunks and
    // 1 image chunk. Each following chunk carries the same requestId and its index.
    String header = post("user", SAVE, "type", "HEADER", "requestId", "r1", "pageId", "1", "name", "Flow", "diagramId", id,
        "graphChunks", "2", "imageChunks", "1", "imageWidth", "800", "imageHeight", "400", "customData", "[]");
    // The check is textual, so it depends on the space after the colon in the JSON reply.
    assertTrue(header.contains("\"requestId\": \"r1\""));
    // The graph is split after 10 Base64 characters, and index 1 is sent before index 0. The
    // stored graphml still matches, so the chunks are joined by index, not by arrival.
    post("user", SAVE, "type", "graphData", "requestId", "r1", "index", "1", "data", graph.substring(10));
    post("user", SAVE, "type", "graphData", "requestId", "r1", "index", "0", "data", graph.substring(0, 10));
    post("user", SAVE, "type", "imageData", "requestId", "r1", "index", "0", "data", gzip64(SVG));
    // The FOOTER finishes the save. This is the second save of the id, so it reports version 2 and
    // writes that version into the macro.
    JsonObject footer = postJson("user", SAVE, "type", "FOOTER", "requestId", "r1");
    assertEquals("2", footer.get("version").getAsString());
    assertEquals(GRAPHML, entry(1, id + ".zip", "diagram.graphml").trim());
    assertTrue(page(1).getBodyAsString().contains("<ac:parameter ac:name=\"version\">2</ac:parameter>"));
  }

  @Test
  void clonesADiagram() throws Exception {
    // The macro id is given so that the clone can find this macro on the page.
    String id = diagramId(saveDiagram("addDiagram", "true", "macroId", "m1"));
    // Cloning version 1 gives a new id with its own zip holding the same SVG. The page's macro is
    // rewritten to the new id.
    JsonObject cloned = postJson("user", SAVE, "type", "CLONE", "pageId", "1", "diagramId", id, "macroId", "m1",
        "name", "Flow", "version", "1");
    String newId = diagramId(cloned);
    assertNotEquals(id, newId);
    assertEquals(SVG, entry(1, newId + ".zip", "diagram.svg").trim());
    assertTrue(page(1).getBodyAsString().contains("<ac:parameter ac:name=\"diagramId\">" + newId + "</ac:parameter>"));
  }

  @Test
  void countsTheMacrosSharingADiagramId() throws Exception {
    String macro = "<ac:structured-macro ac:name=\"graphity\"><ac:parameter ac:name=\"diagramId\">d1</ac:parameter></ac:structured-macro>";
    // There are two d1 macros, one after a paragraph and one adjacent, plus a d2. The count of 2
    // shows that only matching ids are counted, wherever they sit.
    setBody(1, macro + "<p/>" + macro + macro.replace("d1", "d2"));
    JsonObject conflicts = postJson("user", SAVE, "type", "CONFLICTS", "pageId", "1", "diagramId", "d1");
    assertEquals("2", conflicts.get("duplicates").getAsString());
  }

  @Test
  void loadsAnEntryOfADiagram() throws Exception {
    String id = diagramId(saveDiagram());
    // An entry is picked either by entryType, or by entryName together with a version.
    assertEquals(SVG, get("user", "/plugins/servlet/graphity-diagram-data-service?pageId=1&diagramId=" + id + "&entryType=svg").trim());
    assertEquals(GRAPHML, get("user", "/plugins/servlet/graphity-diagram-data-service?pageId=1&diagramId=" + id
        + "&entryName=diagram.graphml&version=1").trim());
  }

  @Test
  void readsTheVersionOfADiagram() throws Exception {
    String id = diagramId(saveDiagram());
    // A second save of the same id raises the version to 2.
    saveDiagram("diagramId", id);
    JsonObject version = postJson("user", "/plugins/servlet/graphity-attachment-version", "pageId", "1", "diagramId", id);
    assertEquals("2", version.get("version").getAsString());
  }

  @Test
  void exportsAFileAsAnAttachment() throws Exception {
    // The bytes are arbitrary, and some are above 0x7F.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    JsonObject result = postJson("user", "/plugins/servlet/graphity-export-attachment", "pageId", "1",
        "filename", "flow.png", "content", Base64.getEncoder().encodeToString(png));
    assertEquals("success", result.get("result").getAsString());
    assertEquals("image/png", attachment(1, "flow.png").getMediaType());
    // Exported attachments get the "Graphity" label.
    assertTrue(attachment(1, "flow.png").getLabels().contains(new Label("Graphity")));
    // ISO-8859-1 maps each byte to exactly one char, so this compares the stored bytes exactly;
    // UTF-8 decoding could alter the high bytes.
    assertEquals(new String(png, java.nio.charset.StandardCharsets.ISO_8859_1),
        new String(host.component(com.atlassian.confluence.pages.AttachmentManager.class)
            .getAttachmentData(attachment(1, "flow.png")).readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
  }

  @Test
  void storesLoadsAndDeletesApplicationData() throws Exception {
    String servlet = "/plugins/servlet/graphity-application-data";
    post("user", servlet, "mode", "storeAppState", "data", "dark");
    assertEquals("dark", postJson("user", servlet, "mode", "loadAppState").get("data").getAsString());
    // App state is stored per user: "other" sees nothing of what "user" stored.
    assertNull(postJson("other", servlet, "mode", "loadAppState").get("data"));
    post("user", servlet, "mode", "deleteAppState");
    assertNull(postJson("user", servlet, "mode", "loadAppState").get("data"));

    // Custom palettes are kept per user under an id, and each can be deleted on its own.
    post("user", servlet, "mode", "storeCustomPalette", "id", "p1", "data", "shapes");
    assertEquals("shapes", postJson("user", servlet, "mode", "loadCustomPalette", "id", "p1").get("data").getAsString());
    post("user", servlet, "mode", "deleteCustomPalette", "id", "p1");
    assertNull(postJson("user", servlet, "mode", "loadCustomPalette", "id", "p1").get("data"));

    // Quotes and a backslash round-trip unchanged.
    post("user", servlet, "mode", "storeAppState", "data", "{\"theme\":\"C:\\dark\"}");
    assertEquals("{\"theme\":\"C:\\dark\"}", postJson("user", servlet, "mode", "loadAppState").get("data").getAsString());
    // This makes 40 concurrent stores on 4 threads: for each of 20 ids, both "admin" and "other"
    // store their own name. Afterwards each user reads back only its own value for every id, so
    // concurrent writes by different users do not overwrite each other.
    ExecutorService pool = Executors.newFixedThreadPool(4);
    List<Future<String>> stores = new ArrayList<>();
    for (int i = 0; i < 20; i++) {
      for (String user : new String[] {"admin", "other"}) {
        String id = "c" + i;
        // user and id are fresh per iteration, so each task captures its own pair.
        stores.add(pool.submit(() -> post(user, servlet, "mode", "storeCustomPalette", "id", id, "data", user)));
      }
    }
    for (Future<String> store : stores) {
      // get rethrows any failure of a store, and the 30-second limit turns a hung request into an
      // error instead of a stalled test.
      store.get(30, TimeUnit.SECONDS);
    }
    pool.shutdown();
    for (int i = 0; i < 20; i++) {
      assertEquals("admin", postJson("admin", servlet, "mode", "loadCustomPalette", "id", "c" + i).get("data").getAsString());
      assertEquals("other", postJson("other", servlet, "mode", "loadCustomPalette", "id", "c" + i).get("data").getAsString());
    }
  }

  @Test
  void managesGlobalPalettes() throws Exception {
    String servlet = "/plugins/servlet/graphity-global-palettes";
    // The palette's owner is the admin who added it.
    JsonObject added = postJson("admin", servlet, "action", "add-global-palette", "id", "g1", "name", "Shapes", "graphml", GRAPHML);
    assertEquals("admin", added.getAsJsonObject("data").get("owner").getAsString());
    JsonObject palette = postJson("user", servlet, "action", "get-global-palette", "id", "g1").getAsJsonObject("data");
    assertEquals(GRAPHML, palette.get("graphml").getAsString());
    // An ordinary user can read the palette but can neither edit it nor create global palettes,
    // and the "uml" built-in palette is on by default.
    assertEquals("false", palette.get("canEdit").getAsString());
    JsonArray names = postJson("user", servlet, "action", "get-global-palette-names").getAsJsonArray("data");
    assertEquals("Shapes", names.get(0).getAsJsonObject().get("name").getAsString());
    assertEquals("false", postJson("user", servlet, "action", "get-create-permission").getAsJsonObject("data")
        .get("createGlobalPalettePermission").getAsString());
    assertEquals("true", postJson("user", servlet, "action", "get-built-in-palettes").getAsJsonObject("data")
        .get("uml").getAsString());
    post("admin", servlet, "action", "remove-global-palette", "id", "g1");
    assertEquals(0, postJson("user", servlet, "action", "get-global-palette-names").getAsJsonArray("data").size());
  }

  @Test
  void loadsTheAdminSettings() throws Exception {
    // A token is generated first. The logged-in user then receives k_0 and the anonymous request
    // does not, while setting1 and the private key are never sent.
    post("admin", "/admin/graphity/configure.action", "action", "generate-collaboration-server-token");
    JsonObject settings = postJson("user", "/plugins/servlet/graphity-load-admin-settings");
    assertEquals("true", settings.get("showFeedback").getAsString());
    assertEquals("en", settings.get("confluenceUserLocale").getAsString());
    assertNull(settings.get("setting1"));
    assertNull(settings.get("collaborationServerSecretPrivateKey"));
    assertNotNull(settings.get("k_0"));
    assertNull(postJson(null, "/plugins/servlet/graphity-load-admin-settings").get("k_0"));
  }

  @Test
  void listsTheTemplateGraphs() throws Exception {
    String id = diagramId(saveDiagram("addDiagram", "true"));
    // Page 1 becomes the only template page, so its saved diagram is listed as a sample under the
    // page title.
    post("admin", "/admin/graphity/configure.action", "action", "submit-save-template-graphs", "templateGraphPages[]", "1");
    JsonArray pages = JsonParser.parseString(post("user", "/plugins/servlet/graphity-load-template-graphs")).getAsJsonArray();
    JsonObject template = pages.get(0).getAsJsonObject();
    assertEquals("Diagrams", template.get("title").getAsString());
    JsonObject sample = template.getAsJsonArray("samples").get(0).getAsJsonObject();
    assertEquals(id, sample.get("diagramId").getAsString());
    assertEquals("Flow", sample.get("diagramName").getAsString());
  }

  @Test
  void migratesAndRevertsTheDiagrams() throws Exception {
    // A migration with no old macros on the site still reports 100 percent.
    assertEquals(100.0, postJson("admin", "/plugins/servlet/graphity-migration", "mode", "migrate").getAsJsonObject("data")
        .get("progress").getAsDouble());
    // The body of page 1 is kept so it can be compared after the revert.
    String id = diagramId(saveDiagram("addDiagram", "true"));
    String before = page(1).getBodyAsString();
    saveDiagram("pageId", "2", "diagramId", "old1");
    // Page 2 gets a legacy ac:macro pointing at a diagram that was saved under the id "old1".
    String plain = "<ac:macro ac:name=\"graphity\"><ac:parameter ac:name=\"diagramId\">old1</ac:parameter></ac:macro>";
    setBody(2, plain);
    String servlet = "/plugins/servlet/graphity-migration";
    JsonObject migrated = postJson("admin", servlet, "mode", "migrate").getAsJsonObject("data");
    assertEquals(100.0, migrated.get("progress").getAsDouble());
    assertEquals(0, migrated.getAsJsonArray("errors").size());
    // Migration adds a graphityMacroId parameter to both macros and writes a .json attachment
    // holding the SVG and a .graphml attachment next to the zip.
    assertTrue(page(1).getBodyAsString().contains("<ac:parameter ac:name=\"graphityMacroId\">" + id + "</ac:parameter>"));
    JsonObject json = JsonParser.parseString(new String(host.component(com.atlassian.confluence.pages.AttachmentManager.class)
        .getAttachmentData(attachment(1, id + ".json")).readAllBytes())).getAsJsonObject();
    assertEquals(SVG, json.get("svg").getAsString().trim());
    assertNotNull(attachment(1, id + ".graphml"));
    assertTrue(page(2).getBodyAsString().contains("<ac:parameter ac:name=\"graphityMacroId\">old1</ac:parameter>"));

    // The revert restores both bodies exactly and deletes the .json and .graphml attachments, but
    // keeps the zip.
    postJson("admin", servlet, "mode", "revert");
    assertEquals(before, page(1).getBodyAsString());
    assertEquals(plain, page(2).getBodyAsString());
    assertNull(attachment(1, id + ".json"));
    assertNull(attachment(1, id + ".graphml"));
    assertNotNull(attachment(1, id + ".zip"));
    // The update mode answers with the result "progress".
    assertEquals("progress", postJson("admin", servlet, "mode", "update").get("result").getAsString());
  }

  @Test
  void reportsTheCollaborationServerSettings() throws Exception {
    JsonObject settings = JsonParser.parseString(get("user", "/plugins/servlet/graphity-collaboration-server")).getAsJsonObject();
    // These are the defaults before any admin save.
    assertEquals("https://collaboration.example/rtc", settings.get("endpoint").getAsString());
    assertEquals("false", settings.get("enabled").getAsString());
  }

  @Test
  void administersTheSettings() throws Exception {
    String admin = "/admin/graphity/configure.action";
    assertTrue(get("admin", admin).contains("<form id=\"general-settings\""));
    // "gist" is sent as both "on" and "false" and ends up checked, while "showFeedback" sent as
    // "false" ends up unchecked.
    post("admin", admin, "action", "submit-save-general-settings", "gist", "on", "gist", "false", "showFeedback", "false");
    String page = get("admin", admin);
    assertTrue(page.contains("<input type=\"checkbox\" name=\"gist\" checked=\"checked\"/>"));
    assertTrue(page.contains("<input type=\"checkbox\" name=\"showFeedback\"/>"));

    // A wss URL with a port and a path passes validation and is reported as the endpoint.
    post("admin", admin, "action", "submit-collaboration-server-settings", "collaborationEnabled", "on", "collaborationExternalURL", "wss://rtc.example:9000/x");
    JsonObject collaboration = JsonParser.parseString(get("user", "/plugins/servlet/graphity-collaboration-server")).getAsJsonObject();
    assertEquals("wss://rtc.example:9000/x", collaboration.get("endpoint").getAsString());
    assertEquals("true", collaboration.get("enabled").getAsString());

    post("admin", admin, "action", "submit-save-built-in-palettes", "uml", "false");
    assertEquals("false", postJson("user", "/plugins/servlet/graphity-global-palettes", "action", "get-built-in-palettes")
        .getAsJsonObject("data").get("uml").getAsString());

    // The field is posted twice: first the file name, then the content. The listing shows the name
    // without ".graphml", along with the creator.
    assertTrue(post("admin", admin, "action", "submit-add-global-palette", "addGlobalPalette", "flow.graphml", "addGlobalPalette", GRAPHML)
        .contains("The palette was added."));
    String paletteId = postJson("admin", "/plugins/servlet/graphity-global-palettes", "action", "get-global-palette-names")
        .getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString();
    assertTrue(get("admin", admin).contains("flow - created by admin"));
    // Palettes are removed by the id the names listing reports.
    post("admin", admin, "action", "submit-remove-global-palettes", "removeGlobalPalettes", paletteId);
    assertFalse(get("admin", admin).contains("flow - created by admin"));

    String token = post("admin", admin, "action", "generate-collaboration-server-token").trim();
    // The action returns the new 32-character token as plain text, and the admin page then shows
    // it.
    assertEquals(32, token.length());
    assertTrue(get("admin", admin).contains("<span class=\"token\">" + token + "</span>"));

    diagramId(saveDiagram("addDiagram", "true"));
    JsonArray pages = JsonParser.parseString(post("admin", admin, "action", "scanForTemplatePages")).getAsJsonArray();
    assertEquals("Diagrams", pages.get(0).getAsJsonObject().get("text").getAsString());
    // The scan finds page 1, since it holds a diagram; it is not selected because no template
    // pages have been chosen.
    assertFalse(pages.get(0).getAsJsonObject().get("selected").getAsBoolean());
  }

  @Test
  void opensTheEditorPage() throws Exception {
    // The editor page gets the page id, the user's full name, the base URL and the licence state
    // from the request and the host.
    String editor = get("user", "/plugins/graphity/adddiagram.action?pageId=1&diagramName=My%20Flow&diagramId=d1&macroId=m1&mode=edit&confluenceRoot=/wiki");
    assertTrue(editor.contains("data-page-id=\"1\""));
    assertTrue(editor.contains("data-encoded-diagram-name=\"My%20Flow\""));
    assertTrue(editor.contains("data-user-full-name=\"Uma User\""));
    assertTrue(editor.contains("data-base-url=\"" + host.getBaseUrl() + "\""));
    assertTrue(editor.contains("data-license-valid=\"true\""));
    assertTrue(get("user", "/plugins/graphity/adddiagram.action?pageId=1&diagramName=%D0%A1%D1%85%D0%B5%D0%BC%D0%B0")
        .contains("data-encoded-diagram-name=\"%D0%A1%D1%85%D0%B5%D0%BC%D0%B0\""));
    // This name is not echoed as sent: the page's attribute differs from the query value.
    assertTrue(get("user", "/plugins/graphity/adddiagram.action?pageId=1&diagramName=%C3%83%C2%A9")
        .contains("data-encoded-diagram-name=\"%C3%A9\""));
    // For an anonymous user the picture path starts with confluenceRoot, and the icon is served
    // without login.
    assertTrue(get(null, "/plugins/graphity/adddiagram.action?pageId=1&confluenceRoot=/wiki")
        .contains("data-user-picture=\"/wiki/download/resources/com.syvoto.plugins.confluence.graphity/icons/anonymous.svg\""));
    assertTrue(get(null, "/download/resources/com.syvoto.plugins.confluence.graphity/icons/anonymous.svg").startsWith("<svg"));
  }

  @Test
  void removesADiagramMacro() throws Exception {
    String id = diagramId(saveDiagram("addDiagram", "true"));
    // The macro is removed from page 1 and its body is back to the starting paragraph. The
    // response points to the given pageUrl.
    String result = get("user", "/plugins/graphity/removediagram.action?pageId=1&diagramId=" + id + "&pageUrl=/pages/viewpage.action?pageId=1");
    assertTrue(result.contains("url=/pages/viewpage.action?pageId=1"));
    assertEquals("<p>Intro</p>", page(1).getBodyAsString());
  }

  @Test
  void refusesJobsWithTheHostsOwnLicenceManager() throws Exception {
    host.stop();
    // The restart uses a licence manager that the host constructs itself instead of the mock, so
    // the plug-in finds no licence.
    host = startHost(new PluginLicenseManager());
    // The save fails with a no-licence cause and leaves the page body untouched, and the editor
    // shows the licence message.
    assertTrue(saveDiagram("addDiagram", "true").get("cause").getAsString().endsWith("license.error.no_license"));
    assertEquals("<p>Intro</p>", page(1).getBodyAsString());
    assertTrue(get("user", "/plugins/graphity/adddiagram.action?pageId=1").contains("No valid license for Graphity was found."));
  }
}
