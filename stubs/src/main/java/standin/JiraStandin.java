// Stand-in for the host's Jira services, with in-memory state.
package standin;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarServiceImpl;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.crowd.embedded.encryptors.JiraEncryptor;
import com.atlassian.jira.crowd.embedded.ofbiz.OfBizUser;
import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.seraph.service.rememberme.RememberMeService;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Jira host: a {@link CrowdStandin} whose users are OfBizUsers (user key = user name), and the
 * Jira services around it (logins, avatars, issues and search, application roles, permissions,
 * user properties, system info, remember-me), all registered in the component registry.
 */
public class JiraStandin implements UserManager, LoginStore, AvatarManager, SearchService, JqlQueryParser,
        CommentManager, ChangeHistoryManager, GroupManager, ApplicationRoleManager, ApplicationAuthorizationService,
        GlobalPermissionManager, JiraAuthenticationContext, UserPropertyManager, SystemInfoUtils, RememberMeService {

    private static final Pattern UPDATED_WITHIN = Pattern.compile("(?i)\\s*updated\\s*>=\\s*-(\\d+)d\\s*");

    /** The user store and SAL services of this host. */
    public final CrowdStandin crowd;
    /** The avatar service; tests switch avatars off with {@code setAvatarsEnabled(false)}. */
    public final AvatarServiceImpl avatarService = new AvatarServiceImpl();
    /** Avatar images by avatar id. */
    public final Map<Long, byte[]> avatarImages = new LinkedHashMap<>();
    /** Remember-me tokens: cookie value ({@code <tokenId>:<token>}) to user name. */
    public final Map<String, String> rememberMeTokens = new LinkedHashMap<>();
    /** The logged-in user, cleared on logout. */
    public ApplicationUser loggedInUser;
    /** The database's JDBC URL, password included. */
    public String databaseUrl;

    private final Map<String, SeededIssue> issues = new LinkedHashMap<>();
    private final Map<ApplicationKey, Set<String>> roles = new LinkedHashMap<>();
    private final Set<String> adminUsers = new HashSet<>();
    private final Set<String> adminGroups = new HashSet<>();
    private final Map<String, Map<String, String>> properties = new HashMap<>();

    private JiraStandin(String version) {
        crowd = new CrowdStandin("Jira", version) {
            @Override protected UserTemplate newUser(String name, long directoryId, String displayName, String email, boolean active) {
                OfBizUser user = new OfBizUser(name, directoryId, displayName, email, active);
                user.setExternalId(UUID.randomUUID().toString());
                return user;
            }
        };
        for (Class<?> type : JiraStandin.class.getInterfaces()) {
            CrowdStandin.register(type, this);
        }
        CrowdStandin.register(AvatarService.class, avatarService);
        CrowdStandin.register(AvatarServiceImpl.class, avatarService);
        CrowdStandin.register(JiraEncryptor.class, new JiraEncryptor());
    }

    /** Builds the host (an empty registry filled anew) with the given version. */
    public static JiraStandin start(String version) {
        return new JiraStandin(version);
    }

    // Seeding

    /** Lets the members of the groups use the application; creates the groups. */
    public void addRole(ApplicationKey key, String... groups) {
        Set<String> roleGroups = roles.computeIfAbsent(key, k -> new LinkedHashSet<>());
        for (String group : groups) {
            crowd.addGroup(group);
            roleGroups.add(group);
        }
    }

    public void addAdminUser(String name) {
        adminUsers.add(name);
    }

    /** Makes the members of the group global admins; creates the group. */
    public void addAdminGroup(String group) {
        crowd.addGroup(group);
        adminGroups.add(group);
    }

    public Issue addIssue(String key, String projectTypeKey, Date updated) {
        SeededIssue issue = new SeededIssue(projectTypeKey, updated);
        issues.put(key, issue);
        return issue;
    }

    /** A comment on the issue by the user of that name (null: anonymous); it updates the issue. */
    public void addComment(String issueKey, String author, Date created) {
        addActivity(issueKey, author, created, true);
    }

    /** A change of the issue by the user of that key; it updates the issue. */
    public void addChange(String issueKey, String authorKey, Date created) {
        addActivity(issueKey, authorKey, created, false);
    }

    private void addActivity(String issueKey, String authorKey, Date created, boolean comment) {
        SeededIssue issue = issues.get(issueKey);
        (comment ? issue.comments : issue.changes).add(new Activity(authorKey, created));
        if (created.after(issue.updated)) {
            issue.updated = created;
        }
    }

    // Users and logins

    @Override public ApplicationUser getUserByName(String name) {
        return ApplicationUsers.from(crowd.getUser(name));
    }

    @Override public ApplicationUser getUserByKey(String key) {
        // The key is taken as the user name here; in Jira a user's key can differ from the name,
        // for example after the user is renamed.
        return getUserByName(key);
    }

    /** A successful login counts up {@code login.count} and sets {@code login.lastLoginMillis}. */
    @Override public void recordLoginAttempt(ApplicationUser user, boolean authenticated) {
        // A failed attempt is not recorded here at all, while Jira's login store also keeps count
        // of failed logins.
        if (!authenticated) {
            return;
        }
        UserWithAttributes record = crowd.getUserWithAttributes(user.getName());
        String count = record.getValue("login.count");
        try {
            crowd.setUserAttribute(record, "login.count", String.valueOf(count == null ? 1 : Long.parseLong(count) + 1));
            crowd.setUserAttribute(record, "login.lastLoginMillis", String.valueOf(System.currentTimeMillis()));
        } catch (OperationNotPermittedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void clearLoggedInUser() {
        loggedInUser = null;
    }

    @Override public Collection<ApplicationUser> getUsersInGroup(Group group) {
        return crowd.getUsers().stream()
                .filter(user -> crowd.isUserMemberOfGroup(user, group))
                .map(ApplicationUsers::from)
                .collect(Collectors.toList());
    }

    @Override public PropertySet getPropertySet(ApplicationUser user) {
        Map<String, String> map = properties.computeIfAbsent(user.getKey(), key -> new LinkedHashMap<>());
        return new PropertySet() {
            @Override public void setString(String key, String value) {
                map.put(key, value);
            }

            @Override public String getString(String key) {
                return map.get(key);
            }

            @Override public Collection<String> getKeys() {
                return new ArrayList<>(map.keySet());
            }

            @Override public void remove(String key) {
                map.remove(key);
            }
        };
    }

    // Applications and permissions; users are looked up by name

    @Override public Set<ApplicationRole> getRoles() {
        Set<ApplicationRole> result = new LinkedHashSet<>();
        roles.forEach((key, groups) -> result.add(new ApplicationRole() {
            @Override public ApplicationKey getKey() {
                return key;
            }

            @Override public Set<Group> getGroups() {
                return groups.stream().map(crowd::getGroup).collect(Collectors.toSet());
            }
        }));
        return result;
    }

    @Override public boolean hasAnyRole(ApplicationUser user) {
        return roles.keySet().stream().anyMatch(key -> canUseApplication(user, key));
    }

    @Override public boolean canUseApplication(ApplicationUser user, ApplicationKey key) {
        return inAnyGroup(user, roles.getOrDefault(key, Set.of()));
    }

    @Override public boolean hasPermission(GlobalPermissionKey key, ApplicationUser user) {
        // Every key but ADMINISTER gives false here, and no one is a system admin, while in Jira a
        // holder of SYSTEM_ADMIN also holds ADMINISTER.
        return key == GlobalPermissionKey.ADMINISTER && (inAnyGroup(user, adminGroups)
                || adminUsers.contains(user.getName()) && crowd.getUser(user.getName()) != null);
    }

    private boolean inAnyGroup(ApplicationUser user, Set<String> groups) {
        User member = crowd.getUser(user.getName());
        return member != null && groups.stream().anyMatch(group -> crowd.isUserMemberOfGroup(member, () -> group));
    }

    // Avatars

    @Override public Avatar create(String filename, String contentType, IconType type, IconOwningObjectId owner,
            InputStream image, Selection selection) throws IOException {
        // The image is stored as given: the file name, content type, icon type, owner and
        // selection are ignored, unlike Jira, which crops and scales the image to the selection
        // and ties the avatar to its owner.
        long id = AvatarServiceImpl.DEFAULT_AVATAR_ID + avatarImages.size() + 1;
        try (image) {
            avatarImages.put(id, image.readAllBytes());
        }
        return () -> id;
    }

    // Issues and search

    /** Understands only {@code updated >= -Nd}: issues updated in the last N days. */
    @Override public Query parseQuery(String jql) throws JqlParseException {
        Matcher matcher = UPDATED_WITHIN.matcher(jql);
        if (!matcher.matches()) {
            throw new JqlParseException("Not understood by the stand-in: " + jql);
        }
        return new UpdatedWithin(Long.parseLong(matcher.group(1)));
    }

    /** Every issue is visible to every user here. */
    @Override public SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
        if (!(query instanceof UpdatedWithin)) {
            throw new SearchException("Not a query of the stand-in: " + query);
        }
        Date since = Date.from(Instant.now().minus(((UpdatedWithin) query).days, ChronoUnit.DAYS));
        // The pager is ignored, so every match comes back in one result, unlike Jira, which
        // returns only the page that the pager describes.
        List<Issue> found = issues.values().stream().filter(issue -> !issue.updated.before(since)).collect(Collectors.toList());
        return () -> found;
    }

    @Override public List<Comment> getCommentsForUserSince(Issue issue, ApplicationUser user, Date since) {
        // The user is ignored here, so comments are not filtered by visibility, unlike Jira, which
        // leaves out comments that the user may not see.
        return new ArrayList<>(since(((SeededIssue) issue).comments, since));
    }

    @Override public List<ChangeHistory> getChangeHistoriesSince(Issue issue, Date since) {
        return new ArrayList<>(since(((SeededIssue) issue).changes, since));
    }

    private static List<Activity> since(List<Activity> activities, Date since) {
        return activities.stream().filter(activity -> !activity.created.before(since)).collect(Collectors.toList());
    }

    // System

    /** Public: the plug-in finds it by reflection. */
    public DatabaseMetaData getDatabaseMetaData() {
        return () -> databaseUrl == null ? null : databaseUrl
                .replaceAll("(?i)(password=)[^&;]*", "$1****")
                .replaceAll("(//[^/@:]*:)[^/@]*@", "$1****@");
    }

    @Override public void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        String value = (rememberMeTokens.size() + 1) + ":" + UUID.randomUUID();
        rememberMeTokens.put(value, username);
        // No max age is set, so the cookie lasts only as long as the browser session, unlike
        // Seraph, which gives the cookie the configured remember-me lifetime.
        Cookie cookie = new Cookie("seraph.rememberme.cookie", value);
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    /** A parsed {@code updated >= -Nd}. */
    private static final class UpdatedWithin implements Query {
        final long days;

        UpdatedWithin(long days) {
            this.days = days;
        }
    }

    private static final class SeededIssue implements Issue {
        final String projectTypeKey;
        Date updated;
        final List<Activity> comments = new ArrayList<>();
        final List<Activity> changes = new ArrayList<>();

        SeededIssue(String projectTypeKey, Date updated) {
            this.projectTypeKey = projectTypeKey;
            this.updated = updated;
        }

        @Override public Project getProjectObject() {
            return () -> () -> projectTypeKey;
        }
    }

    /** A comment on an issue or a change of it. */
    private final class Activity implements Comment, ChangeHistory {
        final String authorKey;
        final Date created;

        Activity(String authorKey, Date created) {
            this.authorKey = authorKey;
            this.created = created;
        }

        @Override public ApplicationUser getAuthorApplicationUser() {
            return getUserByKey(authorKey);
        }

        @Override public String getAuthorKey() {
            return authorKey;
        }
    }
}
