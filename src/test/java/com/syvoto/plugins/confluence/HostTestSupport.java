/*
 * Each test gets its own users, pages and host, so no state carries over between tests. Subclasses
 * talk to the host over HTTP through send, post and get, which log in with Basic auth by user
 * name, or stay anonymous when the user is null. They read and change pages and attachments
 * directly through the host's components. saveDiagram posts the sample graph and SVG, gzipped and
 * Base64-encoded, to the save servlet.
 */
package com.syvoto.plugins.confluence;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvoto.plugins.confluence.helper.AttachmentHelper;

import host.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the example host on a temporary site for each test and reaches it over HTTP. The test
 * begins behind the licence check: its own mock licence manager answers a valid licence.
 */
abstract class HostTestSupport {
  /**
   * The 800x400 size matches imageWidth and imageHeight in saveDiagram, and the macro tests rely
   * on its 2:1 ratio.
   */
  static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"800px\" height=\"400px\"><rect width=\"800\" height=\"400\" fill=\"#0A0\"/></svg>";
  static final String GRAPHML = "<graphml><graph id=\"G\"><node id=\"n0\"/></graph></graphml>";

  /**
   * JUnit creates a new directory for each test.
   */
  @TempDir
  Path site;
  ExampleHost host;
  /**
   * It answers no error by default; a test can stub an error later, and that changes the following
   * responses.
   */
  final PluginLicense license = mock(PluginLicense.class);
  final HttpClient client = HttpClient.newHttpClient();

  @BeforeEach
  void startHost() throws Exception {
    // The format is name=full name|email|group. Only "admin" is in confluence-administrators, and
    // "other" has no email.
    Files.writeString(site.resolve("users.properties"),
        "admin=Ada Admin|admin@example.com|confluence-administrators\nuser=Uma User|user@example.com|\nother=Otto Other||\n");
    Files.writeString(site.resolve("pages.properties"), "1=Diagrams\n2=Notes\n");
    Files.createDirectories(site.resolve("pages"));
    // Page 1 starts with this body; tests that remove the macro expect it back.
    Files.writeString(site.resolve("pages/1.xml"), "<p>Intro</p>");
    when(license.getError()).thenReturn(Option.none());
    PluginLicenseManager licenseManager = mock(PluginLicenseManager.class);
    when(licenseManager.getLicense()).thenReturn(Option.some(license));
    // Port 0 is passed, so tests take the address from getBaseUrl instead of assuming one.
    host = startHost(licenseManager);
  }

  /**
   * This step is kept separate so that a test can stop the host and restart it with a different
   * licence manager.
   */
  ExampleHost startHost(PluginLicenseManager licenseManager) throws Exception {
    ExampleHost started = new ExampleHost(site, 0, licenseManager);
    started.start();
    return started;
  }

  @AfterEach
  void stopHost() throws Exception {
    host.stop();
  }

  /**
   * Sends every request as a form POST. params are name/value pairs; only the values are
   * URL-encoded, so names such as "x[]" go out unchanged. The password is always "x".
   */
  HttpResponse<String> send(String user, String path, String... params) throws Exception {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < params.length; i += 2) {
      form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=')
          .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
    }
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
    if (user != null) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
    }
    // Returns the whole response, so callers can check the status code; post keeps only the body.
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  String post(String user, String path, String... params) throws Exception {
    return send(user, path, params).body();
  }

  JsonObject postJson(String user, String path, String... params) throws Exception {
    // Throws if the body is not a JSON object.
    return JsonParser.parseString(post(user, path, params)).getAsJsonObject();
  }

  /**
   * A plain GET with no body; the caller must already have encoded the query.
   */
  String get(String user, String pathAndQuery) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + pathAndQuery));
    if (user != null) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
  }

  static String gzip64(String text) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The gzip stream must be closed before the bytes are read, because closing writes the
    // trailer; reading earlier would give incomplete data.
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
      gzip.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  /** Saves the sample diagram whole (type=ALL); the given parameters come first, so they win. */
  JsonObject saveDiagram(String... params) throws Exception {
    // Defaults: a whole save onto page 1 named "Flow", with the 800x400 size, a white background
    // and empty custom data.
    String[] all = {"type", "ALL", "pageId", "1", "name", "Flow", "graph", gzip64(GRAPHML), "image", gzip64(SVG),
        "imageWidth", "800", "imageHeight", "400", "backgroundColor", "#FFF", "customData", "[]"};
    // An overridden name is sent twice. For example, saveDiagram("pageId", "2") posts pageId=2
    // before pageId=1.
    String[] merged = new String[all.length + params.length];
    System.arraycopy(params, 0, merged, 0, params.length);
    System.arraycopy(all, 0, merged, params.length, all.length);
    return postJson("user", "/plugins/servlet/graphity-save-diagram", merged);
  }

  Page page(long id) {
    return host.component(PageManager.class).getPage(id);
  }

  /**
   * Writes the body straight into the page store without HTTP, so the next render uses it.
   */
  void setBody(long id, String body) {
    page(id).setBodyAsString(body);
  }

  Attachment attachment(long pageId, String name) {
    return host.component(AttachmentManager.class).getAttachment(page(pageId), name);
  }

  /**
   * Unzips the named attachment, takes one entry and decodes it as UTF-8.
   */
  String entry(long pageId, String zipName, String entryName) throws IOException {
    AttachmentManager attachmentManager = host.component(AttachmentManager.class);
    return new String(AttachmentHelper.getEntry(entryName,
        attachmentManager.getAttachmentData(attachment(pageId, zipName))), StandardCharsets.UTF_8);
  }
}
