/*
 * Carries the settings that ConfigDao saves and reads. As CatalogueTest shows, ConfigDao.getConfig
 * throws CONFIG_NOT_INIT_ERROR until a config has been saved. The secret keys are encrypted in the
 * table but held here decoded, as plain text.
 */
package kd.ai.aicc.core.domain;

/**
 * The hub configuration: the public cloud server and the keys used to sign calls to it.
 */
public class Config {

    private long id;

    private String publicCloudServerUrl;

    private String secretKey;

    private String proxyUserSecretKey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPublicCloudServerUrl() {
        return publicCloudServerUrl;
    }

    public void setPublicCloudServerUrl(String publicCloudServerUrl) {
        this.publicCloudServerUrl = publicCloudServerUrl;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getProxyUserSecretKey() {
        return proxyUserSecretKey;
    }

    public void setProxyUserSecretKey(String proxyUserSecretKey) {
        this.proxyUserSecretKey = proxyUserSecretKey;
    }
}
