// Stand-in for the host's Crowd, SAL, event and plug-in services, with in-memory state.
package standin;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host's user store (users, attributes, groups, memberships, directories) and its SAL services
 * (application properties, plug-in settings, transactions, events, logins). Building one empties
 * the component registry and registers it there under each of its types.
 */
public class CrowdStandin implements CrowdService, CrowdDirectoryService, DirectoryInstanceLoader, TransactionTemplate,
        ApplicationProperties, EventPublisher, PluginSettingsFactory, PluginSettings, PluginAccessor,
        AuthenticationController, AuthenticationListener, UserManager {

    public static final long INTERNAL_DIRECTORY_ID = 1;

    private final String displayName;
    private final String version;
    private final Map<String, UserTemplate> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> members = new LinkedHashMap<>();
    private final Map<Long, RemoteDirectory> remoteDirectories = new HashMap<>();
    private final Map<String, Object> settings = new HashMap<>();
    /** Events published, in order. */
    public final List<Object> events = new ArrayList<>();
    /** Names of the users logged in through the authentication listener, in order. */
    public final List<String> logins = new ArrayList<>();
    /** Transactions run so far. */
    public int transactions;

    public CrowdStandin(String displayName, String version) {
        this.displayName = displayName;
        this.version = version;
        ComponentLocator.clear();
        for (Class<?> type : getClass().getInterfaces()) {
            register(type, this);
        }
        for (Class<?> type : CrowdStandin.class.getInterfaces()) {
            register(type, this);
        }
    }

    /** Registers a component under a type, as the host's container would. */
    @SuppressWarnings("unchecked")
    public static <T> void register(Class<T> type, Object component) {
        ComponentLocator.register(type, (T) component);
    }

    /** Creates the record of a new user; the Jira host makes its own kind. */
    protected UserTemplate newUser(String name, long directoryId, String displayName, String email, boolean active) {
        return new UserTemplate(name, directoryId, displayName, email, active);
    }

    // Seeding

    public UserTemplate addUser(String name, String displayName, String email, String... groups) {
        UserTemplate user = newUser(name, INTERNAL_DIRECTORY_ID, displayName, email, true);
        users.put(name, user);
        for (String group : groups) {
            addGroup(group).add(name);
        }
        return user;
    }

    public Set<String> addGroup(String name) {
        return members.computeIfAbsent(name, n -> new LinkedHashSet<>());
    }

    public Directory addDirectory(long id, RemoteDirectory remoteDirectory) {
        remoteDirectories.put(id, remoteDirectory);
        return () -> id;
    }

    public void setSetting(String key, Object value) {
        put(key, value);
    }

    // CrowdService

    @Override public User getUser(String name) {
        return name == null ? null : users.get(name);
    }

    @Override public UserWithAttributes getUserWithAttributes(String name) {
        return users.get(name);
    }

    @Override public void setUserAttribute(User user, String name, String value) throws OperationNotPermittedException {
        record(user).setValue(name, value);
    }

    @Override public Collection<User> getUsers() {
        return new ArrayList<>(users.values());
    }

    /**
     * The credential is ignored here, unlike Crowd, which stores it as the new user's password.
     */
    @Override public User addUser(User user, String credential) throws OperationNotPermittedException {
        if (users.containsKey(user.getName())) {
            throw new OperationNotPermittedException("User exists: " + user.getName());
        }
        UserTemplate record = newUser(user.getName(), user.getDirectoryId(), user.getDisplayName(), user.getEmailAddress(), user.isActive());
        users.put(user.getName(), record);
        return record;
    }

    @Override public User updateUser(User user) throws OperationNotPermittedException {
        UserTemplate record = record(user);
        record.setDisplayName(user.getDisplayName());
        record.setEmailAddress(user.getEmailAddress());
        record.setActive(user.isActive());
        return record;
    }

    @Override public Group getGroup(String name) {
        return members.containsKey(name) ? () -> name : null;
    }

    @Override public Collection<Group> getGroups() {
        List<Group> groups = new ArrayList<>();
        members.keySet().forEach(name -> groups.add(() -> name));
        return groups;
    }

    @Override public boolean isUserMemberOfGroup(User user, Group group) {
        return members.getOrDefault(group.getName(), Set.of()).contains(user.getName());
    }

    @Override public void addUserToGroup(User user, Group group) throws OperationNotPermittedException {
        record(user);
        members.get(group.getName()).add(user.getName());
    }

    @Override public void removeUserFromGroup(User user, Group group) throws OperationNotPermittedException {
        members.get(group.getName()).remove(user.getName());
    }

    private UserTemplate record(User user) throws OperationNotPermittedException {
        UserTemplate record = user == null ? null : users.get(user.getName());
        if (record == null) {
            throw new OperationNotPermittedException("No such user: " + user);
        }
        return record;
    }

    // Directories

    @Override public RemoteDirectory getDirectory(Directory directory) {
        return remoteDirectories.get(directory.getId());
    }

    // SAL

    @Override public <T> T execute(TransactionCallback<T> callback) {
        // No transaction is opened here: the callback simply runs, so nothing is rolled back if it
        // throws, unlike SAL's template, which runs it inside a host transaction.
        transactions++;
        return callback.doInTransaction();
    }

    @Override public String getVersion() {
        return version;
    }

    @Override public String getDisplayName() {
        return displayName;
    }

    @Override public void publish(Object event) {
        // No listener ever receives the event here; it is only recorded, while the host's event
        // publisher dispatches it to the registered listeners.
        events.add(event);
    }

    @Override public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override public Object get(String key) {
        return settings.get(key);
    }

    @Override public Object put(String key, Object value) {
        return value == null ? settings.remove(key) : settings.put(key, value);
    }

    @Override public void authenticationSuccess(Authenticator.Result result, HttpServletRequest request, HttpServletResponse response) {
        // Only the name is recorded here and no session is set up, while the host's authentication
        // listener logs the user in for the request.
        logins.add(result.getPrincipal().getName());
    }

    @Override public UserProfile getUserProfile(String username) {
        User user = getUser(username);
        return user == null ? null : user::getName;
    }
}
