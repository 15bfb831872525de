// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.search.v2.SearchSort;

public class CreatedSort implements SearchSort {
  private final Order order;

  public CreatedSort(Order order) {
    this.order = order;
  }

  public Order getOrder() {
    return order;
  }
}
