// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.search.v2.sort.CreatedSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/** Searches the pages for macro usage; pages are created in the order of their ids. */
public class SearchManager {
  public enum EntityVersionPolicy {
    LATEST_VERSION
  }

  private final PageManager pageManager;

  public SearchManager(PageManager pageManager) {
    this.pageManager = pageManager;
  }

  public List<Searchable> searchEntities(ContentSearch search, EntityVersionPolicy policy) throws InvalidSearchException {
    // This stub answers only a macro usage query by scanning every page body, whereas the host's
    // search uses its index and also takes other query types.
    if (!(search.query instanceof MacroUsageQuery)) {
      throw new InvalidSearchException("Unsupported query");
    }
    Pattern macro = Pattern.compile("<ac:(structured-)?macro[^>]*ac:name=[\"']"
        + Pattern.quote(((MacroUsageQuery) search.query).getMacroName()) + "[\"']");
    List<Searchable> result = new ArrayList<>();
    for (Page page : pageManager.getAllPages()) {
      if (macro.matcher(page.getBodyAsString()).find()) {
        result.add(page);
      }
    }
    if (search.sort instanceof CreatedSort && ((CreatedSort) search.sort).getOrder() == SearchSort.Order.DESCENDING) {
      Collections.reverse(result);
    }
    int from = Math.min(search.startOffset, result.size());
    return result.subList(from, (int) Math.min((long) from + search.limit, result.size()));
  }
}
