/*
 * Pairs a SCIM tenant id with the id of the directory its users live in, fixed at construction.
 */
package org.obredor.atlaskerb.scim;

/**
 * A SCIM tenant and the directory that holds its users.
 */
public class ScimTenantConfig {

    private final String tenantId;
    private final long directoryId;

    public ScimTenantConfig(String tenantId, long directoryId) {
        this.tenantId = tenantId;
        this.directoryId = directoryId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getDirectoryId() {
        return directoryId;
    }
}
