// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** One version of a file attached to a content entity. */
public class Attachment extends ContentEntityObject {
  private ContentEntityObject container;
  private String fileName;
  private String mediaType;
  private String versionComment;
  private long fileSize;
  private int version;

  public ContentEntityObject getContainer() {
    return container;
  }

  public void setContainer(ContentEntityObject container) {
    this.container = container;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getMediaType() {
    return mediaType;
  }

  public void setMediaType(String mediaType) {
    this.mediaType = mediaType;
  }

  public void setVersionComment(String versionComment) {
    this.versionComment = versionComment;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public int getVersion() {
    return version;
  }

  void setVersion(int version) {
    this.version = version;
  }

  @Override
  public String getUrlPath() {
    return "/download/attachments/" + container.getId() + "/" + fileName;
  }

  @Override
  public String toString() {
    return fileName + " v" + version;
  }
}
