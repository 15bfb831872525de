// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.core;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;

import java.util.ArrayList;
import java.util.List;

/** Content with an id, a body and labels. */
public abstract class ContentEntityObject implements Versioned, Searchable, Cloneable {
  private long id;
  private String body = "";
  private List<Label> labels = new ArrayList<>();

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getIdAsString() {
    return String.valueOf(id);
  }

  public abstract String getUrlPath();

  public String getBodyAsString() {
    return body;
  }

  public void setBodyAsString(String body) {
    this.body = body;
  }

  public List<Label> getLabels() {
    return labels;
  }

  /** The example host keeps no history of content, so every object is its own latest version. */
  @Override
  public Versioned getLatestVersion() {
    return this;
  }

  /**
   * Only sets the container; Confluence also adds it to the content's attachment list.
   */
  public void addAttachment(Attachment attachment) {
    attachment.setContainer(this);
  }

  @Override
  public Object clone() {
    try {
      ContentEntityObject copy = (ContentEntityObject) super.clone();
      copy.labels = new ArrayList<>(labels);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
