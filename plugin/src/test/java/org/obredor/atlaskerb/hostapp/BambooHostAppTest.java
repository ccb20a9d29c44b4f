package org.obredor.atlaskerb.hostapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.atlassian.crowd.model.user.UserTemplate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.BambooStandin;

class BambooHostAppTest {

    private BambooStandin host;
    private UserTemplate alice;
    private BambooHostApp app;

    @BeforeEach
    void start() {
        host = new BambooStandin("9.6.0");
        alice = host.addUser("alice", "Alice Example", "alice@example.com", "bamboo-users");
        app = (BambooHostApp) HostAppFactory.create();
    }

    @Test
    void b1StartPicksTheFileExtractorByVersion() throws Exception {
        java.lang.reflect.Field extractor = BambooHostApp.class.getDeclaredField("fileExtractor");
        extractor.setAccessible(true);
        assertInstanceOf(BambooHostApp.Bamboo6FileExtractor.class, extractor.get(app));
        new BambooStandin("5.10.3");
        assertInstanceOf(BambooHostApp.Bamboo5FileExtractor.class, extractor.get(HostAppFactory.create()));
    }
}
