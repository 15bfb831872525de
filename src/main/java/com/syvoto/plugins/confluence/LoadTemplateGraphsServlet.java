/*
 * Builds a JSON array of template pages and the diagram samples on each, reading the page list
 * from the admin settings through AdminAction. Pages are skipped when null, deleted or not
 * viewable by the current user. For each remaining page, the body is scanned for graphity macros.
 * A macro becomes a sample only if it has a diagramId and a name, a version other than 0, and a
 * ZIP attachment named after the id. The JSON is assembled by hand in a StringBuilder and written
 * in one piece.
 */
package com.syvoto.plugins.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.syvoto.plugins.confluence.helper.LicenseHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class LoadTemplateGraphsServlet extends HttpServlet {
  private final BandanaManager bandanaManager;
  private final PageManager pageManager;
  private final AttachmentManager attachmentManager;
  private final PluginLicenseManager pluginLicenseManager;
  private final PermissionManager permissionManager;
  private final LocaleManager localeManager;

  public LoadTemplateGraphsServlet(
    @ComponentImport BandanaManager bandanaManager,
    @ComponentImport PageManager pageManager,
    @ComponentImport AttachmentManager attachmentManager,
    @ComponentImport PluginLicenseManager pluginLicenseManager,
    @ComponentImport LocaleManager localeManager,
    @ComponentImport PermissionManager permissionManager
  ) {
    this.bandanaManager = bandanaManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.pluginLicenseManager = pluginLicenseManager;
    this.localeManager = localeManager;
    this.permissionManager = permissionManager;
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);
    if(!licenseHelper.isValidLicense()) {
      try (PrintWriter out = resp.getWriter();) {
        out.println("{\"error\":\"License Error\":\"" + licenseHelper.getErrorString() + "\"}");
      }
      return;
    }

    StringBuilder builder = new StringBuilder();
    builder.append("[");

    ConfluenceUser user = AuthenticatedUserThreadLocal.get();

    // Matches one whole graphity macro. The back-reference \1 repeats the optional structured-
    // prefix, so an ac:structured-macro start tag needs the matching ac:structured-macro end tag.
    // The lazy .*? stops at the first such end tag.
    Pattern findMacroInBody = Pattern.compile("(?xs) # we need DOTALL (?s) since the macro may be on multiple lines\n" +
      "<ac:(structured-|)macro # allow both <ac:macro and <ac:structured-macro\n" +
      "[^>]+ac:name=[\"']graphity[\"']\n" +
      ".*? # skip forward to parameter with name='name'\n" +
      "(?<endTag></ac:\\1macro>) # matching end tag", Pattern.DOTALL | Pattern.COMMENTS);

    // In each parameter pattern, exactly one character other than > must sit between ac:parameter
    // and ac:name, usually a single space. The value is captured up to the next <.
    Pattern findId =
      Pattern.compile("<ac:parameter[^>]ac:name=[\"']diagramId[\"']>(?<diagramId>[^<]*)", Pattern.DOTALL);
    Pattern findName =
      Pattern.compile("<ac:parameter[^>]ac:name=[\"']name[\"']>(?<diagramName>[^<]*)", Pattern.DOTALL);
    Pattern findVersion =
      Pattern.compile("<ac:parameter[^>]ac:name=[\"']version[\"']>(?<diagramVersion>[^<]*)", Pattern.DOTALL);

    boolean pageFound = false;
    List<Page> pages = AdminAction.getTemplateGraphPagesStatic(bandanaManager, pageManager);
    for(Page page : pages) {
      // pageFound is set only for pages that pass these checks, because it decides below whether
      // there is a trailing comma to remove.
      if(page == null || !hasReadPermission(user, page) || "deleted".equals(page.getContentStatus())) {
        continue;
      }
      pageFound = true;

      builder.append("{\"title\": \"")
             .append(StringEscapeUtils.escapeJava(page.getDisplayTitle()))
             .append("\", \"pageId\": \"")
             .append(page.getId())
             .append("\", \"samples\": [");

      String content = page.getBodyAsString();
      Matcher macroMatcher = findMacroInBody.matcher(content);
      boolean matched = false;
      while(macroMatcher.find()) {
        String result = macroMatcher.group();
        Matcher idMatcher = findId.matcher(result);
        Matcher nameMatcher = findName.matcher(result);
        Matcher versionMatcher = findVersion.matcher(result);

        // The id and name patterns search only inside the matched macro text, so a parameter from
        // another macro on the page is never picked up.
        if(!idMatcher.find() || !nameMatcher.find()) {
          continue;
        }

        String diagramId = idMatcher.group("diagramId");
        String diagramName = nameMatcher.group("diagramName");
        // A macro without a version parameter is treated as version 0 and skipped, just like an
        // explicit 0.
        String diagramVersion = versionMatcher.find() ? versionMatcher.group("diagramVersion") : "0";

        if(diagramVersion.equals("0")) {
          continue;
        }

        // The attachment name uses the diagramId as it appears in the page body, before HTML
        // unescaping.
        if(attachmentManager.getAttachment(page, diagramId + ".zip") == null) {
          continue;
        }

        matched = true;
        // values are HTML-unescaped and then escaped for the JSON string literal
        builder.append("{\"diagramId\": \"").append(StringEscapeUtils.escapeJava(StringEscapeUtils.unescapeHtml(diagramId))).append("\", ");
        builder.append("\"diagramName\": \"").append(StringEscapeUtils.escapeJava(StringEscapeUtils.unescapeHtml(diagramName))).append("\",");
        builder.append("\"version\": \"").append(StringEscapeUtils.escapeJava(StringEscapeUtils.unescapeHtml(diagramVersion))).append("\"},");
      }

      // Every sample ends with a comma, and when at least one was written the last comma is cut.
      // Two samples therefore give {...},{...} inside the samples array, while a page with none
      // keeps an empty [].
      if(matched && builder.length() > 0) {
        builder.replace(builder.length() - 1, builder.length(), "");
      }

      builder.append("]},"); // page end
    }
    // Pages are trimmed the same way: each page closes with ]}, and only the last comma is
    // dropped. If no page qualifies, the output is [].
    if(pageFound && builder.length() > 0) {
      builder.replace(builder.length() - 1, builder.length(), "");
    }
    builder.append("]"); // pages

    // try-with-resources closes the stream after the single write.
    try (ServletOutputStream outputStream = resp.getOutputStream();) {
      outputStream.print(builder.toString());
      outputStream.flush();
    }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    doPost(req, resp);
  }

  private boolean hasReadPermission(ConfluenceUser user, Page page) {
    return permissionManager.hasPermission(user, Permission.VIEW, page);
  }
}
