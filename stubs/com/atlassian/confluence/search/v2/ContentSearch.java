// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.search.v2;

/** A search of content; only the constructor without a search filter exists here. */
public class ContentSearch {
  final SearchQuery query;
  final SearchSort sort;
  final int startOffset;
  final int limit;

  public ContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
    this.query = query;
    this.sort = sort;
    this.startOffset = startOffset;
    this.limit = limit;
  }
}
