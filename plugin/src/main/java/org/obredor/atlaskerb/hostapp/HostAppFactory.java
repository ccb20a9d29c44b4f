/*
 * Looks up the host's services through ComponentLocator, builds the plug-in's own helpers once,
 * and picks the host adapter from the application's display name. One JsonWrapper instance goes
 * both to the adapter and to the IdpConfManager, and one PluginSettingsFactory backs both
 * configuration managers. The identity provider manager is set on the adapter only after
 * construction, so no constructor can read it. Any host other than Jira or Bamboo fails at once
 * rather than getting a partial adapter.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.identityproviders.IdpConfManager;
import org.obredor.atlaskerb.utils.JsonWrapper;

/**
 * Starts the plug-in: builds the adapter of the host it runs in from the host's components.
 */
public final class HostAppFactory {

    /**
     * Only static creation is offered, so no instance is ever made.
     */
    private HostAppFactory() {
    }

    /**
     * The adapter for the host's display name ("Jira" or "Bamboo", any case).
     *
     * @throws IllegalStateException for any other host
     */
    public static DefaultHostApp create() {
        ApplicationProperties applicationProperties = ComponentLocator.getComponent(ApplicationProperties.class);
        PluginSettingsFactory pluginSettingsFactory = ComponentLocator.getComponent(PluginSettingsFactory.class);
        JsonWrapper jsonWrapper = new JsonWrapper();
        // KerbConfManager is built here rather than looked up, on the same settings factory that
        // IdpConfManager gets below.
        KerbConfManager kerbConfManager = new KerbConfManager(pluginSettingsFactory);
        SafeRedirect safeRedirect = new SafeRedirect();
        TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
        AuthenticationListener authenticationListener = ComponentLocator.getComponent(AuthenticationListener.class);
        EventPublisher eventPublisher = ComponentLocator.getComponent(EventPublisher.class);
        AuthenticationController authenticationController = ComponentLocator.getComponent(AuthenticationController.class);
        PluginAccessor pluginAccessor = ComponentLocator.getComponent(PluginAccessor.class);
        CrowdDirectoryService crowdDirectoryService = ComponentLocator.getComponent(CrowdDirectoryService.class);
        CrowdService crowdService = ComponentLocator.getComponent(CrowdService.class);

        DefaultHostApp hostApp;
        // The display name is the only input to the choice, and the comparison ignores case, so
        // "JIRA" or "bamboo" both match.
        String product = applicationProperties.getDisplayName();
        if ("jira".equalsIgnoreCase(product)) {
            hostApp = new JiraHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
                    authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect,
                    kerbConfManager, jsonWrapper);
        } else if ("bamboo".equalsIgnoreCase(product)) {
            hostApp = new BambooHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
                    authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect,
                    kerbConfManager, jsonWrapper);
        } else {
            // A host named "Confluence", for example, ends here and no adapter is returned.
            throw new IllegalStateException("No adapter for host " + product);
        }
        // Both branches reach this step, so either adapter gets the same kind of manager, sharing
        // the JsonWrapper built above.
        hostApp.idpConfManager = new IdpConfManager(pluginSettingsFactory, jsonWrapper);
        return hostApp;
    }
}
