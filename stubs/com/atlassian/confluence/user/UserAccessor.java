// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The users of the site and their groups, in memory. */
public class UserAccessor {
  private final Map<String, ConfluenceUser> users = new LinkedHashMap<>();
  private final Map<String, List<String>> groupMembers = new LinkedHashMap<>();

  public void addUser(ConfluenceUser user, List<String> groups) {
    users.put(user.getName(), user);
    for (String group : groups) {
      groupMembers.computeIfAbsent(group, g -> new ArrayList<>()).add(user.getName());
    }
  }

  public ConfluenceUser getUserByName(String name) {
    return name == null ? null : users.get(name);
  }

  public Group getGroup(String name) {
    // A group exists here only once a user is added to it, so a group without members gives null,
    // whereas the host also keeps groups without members.
    return groupMembers.containsKey(name) ? new Group(name) : null;
  }

  public List<String> getMemberNamesAsList(Group group) {
    return group == null ? new ArrayList<>() : new ArrayList<>(groupMembers.get(group.getName()));
  }

  public ProfilePicture getUserProfilePicture(User user) {
    return new ProfilePicture("/images/icons/profilepics/" + user.getName() + ".svg");
  }

  public static final class ProfilePicture {
    private final String uriReference;

    ProfilePicture(String uriReference) {
      this.uriReference = uriReference;
    }

    public String getUriReference() {
      return uriReference;
    }
  }
}
