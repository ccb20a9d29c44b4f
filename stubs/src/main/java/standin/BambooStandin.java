// Stand-in for the host's Bamboo services, with in-memory state.
package standin;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionServiceInternal;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.LoginInformation;
import com.atlassian.bamboo.user.LoginInformationDao;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.jira.crowd.embedded.encryptors.JiraEncryptor;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.user.UserManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Bamboo host: the common host plus Bamboo's users, failed login counts, secret encryption
 * and user creation switch. Building one registers it under each of its types.
 */
public class BambooStandin extends CrowdStandin implements BambooUserManager, LoginInformationManager,
        LoginInformationDao, SecretEncryptionServiceInternal, UserManager {

    private static final JiraEncryptor SCHEME = new JiraEncryptor();

    /** Failed login counts by user name; a user of the store without an entry has none. */
    public final Map<String, Integer> failedLoginAttempts = new HashMap<>();
    /** Whether users can be created. */
    public boolean creative = true;

    public BambooStandin(String version) {
        super("Bamboo", version);
    }

    @Override public BambooUser getBambooUser(String name) {
        User user = getUser(name);
        return user == null ? null : user::getName;
    }

    @Override public boolean isCreative() {
        return creative;
    }

    /** Stamps the user's last authentication time, then records the login; an unknown user throws. */
    @Override public void authenticationSuccess(Authenticator.Result result, HttpServletRequest request, HttpServletResponse response) {
        try {
            setUserAttribute(getUser(result.getPrincipal().getName()), "lastAuthenticated", String.valueOf(System.currentTimeMillis()));
        } catch (OperationNotPermittedException e) {
            throw new IllegalStateException(e);
        }
        super.authenticationSuccess(result, request, response);
    }

    // Failed logins, kept for the users of the store

    @Override public LoginInformation getLoginInformationByUserName(String username) {
        return getUser(username) == null ? null : new LoginInformation(username, failedLoginAttempts.getOrDefault(username, 0));
    }

    @Override public void save(LoginInformation loginInformation) {
        failedLoginAttempts.put(loginInformation.getUserName(), loginInformation.getAuthAttemptCount());
    }

    @Override public int getFailedLoginAttemptsCount(String username) {
        return known(username).getAuthAttemptCount();
    }

    @Override public void resetFailedLoginAttemptsCount(String username) {
        known(username);
        failedLoginAttempts.put(username, 0);
    }

    private LoginInformation known(String username) {
        LoginInformation loginInformation = getLoginInformationByUserName(username);
        if (loginInformation == null) {
            throw new IllegalArgumentException("No such user: " + username);
        }
        return loginInformation;
    }

    // Secrets: the stand-ins' one scheme, kept in the Jira encryptor stand-in

    @Override public boolean isEncrypted(String value) {
        return value != null && value.startsWith(JiraEncryptor.PREFIX);
    }

    @Override public String encrypt(String value) {
        return SCHEME.encrypt(value);
    }

    /** A value without the prefix, or not Base64 after it, throws. */
    @Override public String decrypt(String value) {
        if (!isEncrypted(value)) {
            throw new IllegalArgumentException("Not encrypted");
        }
        return SCHEME.decrypt(value);
    }
}
