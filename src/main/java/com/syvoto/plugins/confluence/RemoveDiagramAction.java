/*
 * Deletes a diagram macro from a Confluence page and saves the page as a new version. execute
 * parses pageId and requires a loaded page, writable access mode, a diagramId and EDIT permission
 * for the current user. removeContentFromPage then removes graphity macros whose diagramId
 * matches. If none match, it removes ydiagram macros whose name parameter matches diagramName.
 */
package com.syvoto.plugins.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.xwork.ParameterSafe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class RemoveDiagramAction extends ConfluenceActionSupport {
  private PageManager pageManager;
  private String diagramId;
  private String diagramName;
  private String pageUrl;
  private String pageId;

  public RemoveDiagramAction(@ComponentImport PageManager pageManager) {
    this.pageManager = pageManager;
  }

  @Override
  public String execute() throws Exception {
    // pageId must be numeric. Long.parseLong throws NumberFormatException for null or other text,
    // and that exception leaves execute instead of returning ERROR.
    Page page = pageManager.getPage(Long.parseLong(this.pageId));

    if(page != null) {
      if(!accessModeService.isReadOnlyAccessModeEnabled() &&
        diagramId != null &&
        permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)
      ) {
        // ERROR is also returned when the checks pass but no matching macro was found.
        if(removeContentFromPage()) {
          return SUCCESS;
        }
      }
    }
    return ERROR;
  }

  private boolean removeContentFromPage() {
    // The page is fetched again and cloned before its body changes. The clone is passed to
    // saveContentEntity as the previous version.
    Page page = pageManager.getPage(Long.parseLong(this.pageId));
    Page originalPage = (Page)page.clone();
    String content = page.getBodyAsString();

    boolean matched = false;

    Pattern pattern = Pattern.compile("(?xs) # we need DOTALL (?s) since the macro may be on multiple lines\n" +
      "<ac:(structured-|)macro # allow both <ac:macro and <ac:structured-macro\n" +
      "[^>]+ac:name=[\"']graphity[\"']\n" +
      ".*? # skip forward to parameter with name='name'\n" +
      "<ac:parameter[^>]ac:name=[\"']diagramId[\"']>\n" +
      "(?<diagramId>[^<]*) # capture the diagram name to compare against the one to delete\n" +
      ".*? # capture the rest lazily\n" +
      "</ac:\\1macro> # matching end tag", Pattern.DOTALL | Pattern.COMMENTS);

    Matcher matcher = pattern.matcher(content);

    while(matcher.find()) {
      // The captured id is HTML-unescaped before comparing, so an id stored with entities such as
      // &amp; still matches the plain request value. replaceAll with a quoted pattern removes
      // every identical copy of the macro text from content. Meanwhile the matcher keeps scanning
      // the unchanged original string.
      if(diagramId.equals(StringEscapeUtils.unescapeHtml(matcher.group("diagramId")))) {
        content = content.replaceAll(Pattern.quote(matcher.group()), "");
        matched = true;
      }
    }

    if(!matched) {
      // The name-based search runs only when no graphity macro matched the id. A null diagramName
      // matches nothing here, because equals with null returns false.
      pattern = Pattern.compile("(?xs) # we need DOTALL (?s) since the macro may be on multiple lines\n" +
        "<ac:(structured-|)macro # allow both <ac:macro and <ac:structured-macro\n" +
        "[^>]+ac:name=[\"']ydiagram[\"']\n" +
        ".*? # skip forward to parameter with name='name'\n" +
        "<ac:parameter[^>]ac:name=[\"']name[\"']>\n" +
        "(?<diagramName>[^<]*) # capture the diagram name to compare against the one to delete\n" +
        ".*? # capture the rest lazily\n" +
        "</ac:\\1macro> # matching end tag", Pattern.DOTALL | Pattern.COMMENTS);
      matcher = pattern.matcher(content);

      while(matcher.find()) {
        if(StringEscapeUtils.unescapeHtml(matcher.group("diagramName")).equals(diagramName)) {
          content = content.replaceAll(Pattern.quote(matcher.group()), "");
          matched = true;
        }
      }
    }

    // Nothing is saved when no macro was removed.
    if(!matched) {
      return false;
    }
    page.setBodyAsString(content);
    pageManager.saveContentEntity(page, originalPage, null);

    return true;
  }

  @ParameterSafe
  public String getDiagramId() {
    return diagramId;
  }

  @ParameterSafe
  public void setDiagramId(String diagramId) {
    this.diagramId = diagramId;
  }

  @ParameterSafe
  public String getDiagramName() {
    return diagramName;
  }

  @ParameterSafe
  public void setDiagramName(String diagramName) {
    this.diagramName = diagramName;
  }

  @ParameterSafe
  public String getPageUrl() {
    return pageUrl;
  }

  @ParameterSafe
  public void setPageUrl(String pageUrl) {
    this.pageUrl = pageUrl;
  }

  @ParameterSafe
  public String getPageId() {
    return pageId;
  }

  @ParameterSafe
  public void setPageId(String pageId) {
    this.pageId = pageId;
  }
}
