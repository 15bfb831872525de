// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
  T doInTransaction();
}
