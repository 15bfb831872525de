// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The attachments of the site in memory, every version with its data. */
public class AttachmentManager {
  private final Map<Long, Map<String, TreeMap<Integer, Attachment>>> attachments = new HashMap<>();
  private final Map<Attachment, byte[]> data = new HashMap<>();
  private long nextId = 1000000;

  private TreeMap<Integer, Attachment> versions(ContentEntityObject ceo, String name) {
    return attachments.computeIfAbsent(ceo.getId(), id -> new HashMap<>()).computeIfAbsent(name, n -> new TreeMap<>());
  }

  public synchronized Attachment getAttachment(ContentEntityObject ceo, String name) {
    TreeMap<Integer, Attachment> versions = versions(ceo, name);
    return versions.isEmpty() ? null : versions.lastEntry().getValue();
  }

  public synchronized Attachment getAttachment(ContentEntityObject ceo, String name, int version) {
    return versions(ceo, name).get(version);
  }

  public synchronized InputStream getAttachmentData(Attachment attachment) {
    byte[] bytes = data.get(attachment);
    return bytes == null ? null : new ByteArrayInputStream(bytes);
  }

  /** Version 1 without a previous version, else one above it; the previous one stays as the older version. */
  public synchronized void saveAttachment(Attachment attachment, Attachment previous, InputStream in) throws IOException {
    TreeMap<Integer, Attachment> versions = versions(attachment.getContainer(), attachment.getFileName());
    if (previous == null) {
      versions.clear();
      attachment.setVersion(1);
    } else {
      data.put(previous, data.remove(versions.get(previous.getVersion())));
      versions.put(previous.getVersion(), previous);
      attachment.setVersion(previous.getVersion() + 1);
    }
    attachment.setId(nextId++);
    versions.put(attachment.getVersion(), attachment);
    data.put(attachment, in.readAllBytes());
  }

  /** All versions, the newest first. */
  public synchronized List<Attachment> getAllVersions(Attachment attachment) {
    return new ArrayList<>(versions(attachment.getContainer(), attachment.getFileName()).descendingMap().values());
  }

  public synchronized List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject ceo) {
    List<Attachment> latest = new ArrayList<>();
    for (TreeMap<Integer, Attachment> versions : attachments.getOrDefault(ceo.getId(), new HashMap<>()).values()) {
      if (!versions.isEmpty()) {
        latest.add(versions.lastEntry().getValue());
      }
    }
    return latest;
  }

  public synchronized void moveAttachment(Attachment attachment, String newName, ContentEntityObject container) {
    TreeMap<Integer, Attachment> versions = attachments.get(attachment.getContainer().getId()).remove(attachment.getFileName());
    for (Attachment version : versions.values()) {
      version.setFileName(newName);
      version.setContainer(container);
    }
    versions(container, newName).putAll(versions);
  }

  public synchronized void removeAttachmentFromServer(Attachment attachment) {
    TreeMap<Integer, Attachment> versions = attachments.get(attachment.getContainer().getId()).remove(attachment.getFileName());
    if (versions != null) {
      versions.values().forEach(data::remove);
    }
  }

  /** The name percent-encoded in UTF-8 as one path segment, a space as %20. */
  public String getAttachmentDownloadPath(ContentEntityObject ceo, String name) {
    return "/download/attachments/" + ceo.getId() + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
