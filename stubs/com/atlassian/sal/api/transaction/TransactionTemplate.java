// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.sal.api.transaction;

/** The example host keeps everything in memory, so a transaction is the callback run in turn. */
public class TransactionTemplate {
  /**
   * No real transaction here, so a failing callback rolls nothing back, unlike SAL's template.
   */
  public synchronized <T> T execute(TransactionCallback<T> callback) {
    return callback.doInTransaction();
  }
}
