package org.obredor.atlaskerb.hostapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.crowd.model.user.UserTemplate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.CrowdStandin;
import standin.JiraStandin;

class JiraHostAppTest {

    private JiraStandin jira;
    private CrowdStandin host;
    private UserTemplate alice;
    private JiraHostApp app;

    @BeforeEach
    void start() {
        jira = JiraStandin.start("9.12.0");
        host = jira.crowd;
        alice = host.addUser("alice", "Alice Example", "alice@example.com", "jira-software-users");
        app = (JiraHostApp) HostAppFactory.create();
    }

    @Test
    void j1StartResolvesTheLoginStoreThroughTheHostLoader() throws Exception {
        for (String field : new String[]{"recordLoginMethod", "loginComponent", "fromUser", "beforeUserAuthenticateClass"}) {
            java.lang.reflect.Field f = JiraHostApp.class.getDeclaredField(field);
            f.setAccessible(true);
            assertNotNull(f.get(app), field);
        }
        new CrowdStandin("Confluence", "8.0");
        assertThrows(IllegalStateException.class, HostAppFactory::create);
    }
}
