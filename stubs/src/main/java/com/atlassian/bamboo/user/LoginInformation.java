// Stand-in for the host's Bamboo API: a user's count of failed logins.
package com.atlassian.bamboo.user;

public class LoginInformation {
    private final String userName;
    private int authAttemptCount;

    public LoginInformation(String userName, int authAttemptCount) {
        this.userName = userName;
        this.authAttemptCount = authAttemptCount;
    }

    public String getUserName() {
        return userName;
    }

    public int getAuthAttemptCount() {
        return authAttemptCount;
    }

    public void incrementAuthAttemptCount() {
        authAttemptCount++;
    }
}
