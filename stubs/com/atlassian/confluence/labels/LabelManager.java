// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Labels on pages and attachments, in memory. */
public class LabelManager {
  private final Set<ContentEntityObject> labelled = Collections.newSetFromMap(new IdentityHashMap<>());

  public synchronized void addLabel(ContentEntityObject ceo, Label label) {
    if (!ceo.getLabels().contains(label)) {
      ceo.getLabels().add(label);
    }
    labelled.add(ceo);
  }

  public synchronized void removeLabel(ContentEntityObject ceo, Label label) {
    ceo.getLabels().remove(label);
  }

  /** The label of that name on any content, or null. */
  public synchronized Label getLabel(String name) {
    Label label = new Label(name);
    return getContent(label).isEmpty() ? null : label;
  }

  /** Takes the label off all content. */
  public synchronized void deleteLabel(Label label) {
    for (ContentEntityObject ceo : labelled) {
      ceo.getLabels().remove(label);
    }
  }

  public synchronized ContentList getContentForLabel(int offset, int maxResults, Label label) {
    List<ContentEntityObject> content = getContent(label);
    int from = Math.min(offset, content.size());
    return new ContentList(content.subList(from, (int) Math.min((long) from + maxResults, content.size())));
  }

  private List<ContentEntityObject> getContent(Label label) {
    List<ContentEntityObject> content = new ArrayList<>();
    for (ContentEntityObject ceo : labelled) {
      if (label != null && ceo.getLabels().contains(label)) {
        content.add(ceo);
      }
    }
    return content;
  }

  public static final class ContentList {
    private final List<ContentEntityObject> list;

    ContentList(List<ContentEntityObject> list) {
      this.list = new ArrayList<>(list);
    }

    public List<ContentEntityObject> getList() {
      return list;
    }
  }
}
