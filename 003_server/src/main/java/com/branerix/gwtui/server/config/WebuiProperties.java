package com.branerix.gwtui.server.config;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.ConfigurationException;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Configuration properties for the whole app. Note that most classes implementing a sort of save key/value storage of possible different
 * values per environment should instead extend {@link BaseProperties}.
 */
public class WebuiProperties extends BaseProperties {

    public static final String KEY_ADMIN_PASSWORD = "general/adminpassword";
    public static final String KEY_WEBSERVICE_STATE = "general/webserviceenabled";

    public static final String DEFAULT_ADMIN_PASSWORD = "webui";

    private static final String KEY_WEBTOP_CONFIG = "general/webtopconfig";

    private static final String KEY_CLOUD_ENABLED = "general/cloudEnabled";

    /**
     * Field initializers run after the super constructor returns, so getConfig is available; all
     * these settings objects share one configuration, and writes through any of them go to the
     * same store.
     */
    private final EnvironmentAccessor m_environmentAccessor = new EnvironmentAccessor(getConfig());
    private final LoginSettings m_loginSettings = new LoginSettings(getConfig());
    private final HelpSettings m_helpSettings = new HelpSettings(getConfig());
    private final SynchronizerConfig m_synchrSettings = new SynchronizerConfig(getConfig());
    private final WebsphereSettings m_websphereSettings = new WebsphereSettings(getConfig());
    private final GenericDeploymentSettings m_genericDeploymentSettings = new GenericDeploymentSettings(getConfig());

    private final AttributeServiceSettings m_attrServiceSettings = new AttributeServiceSettings(getConfig());

    public WebuiProperties(File a_file) throws ConfigurationException {
        super(a_file, "webui");
    }

    public String getPassword(String a_key) {
        return getPassword(getConfig(), a_key);
    };

    public void setPassword(String a_key, String a_plainTextPassword) {
        setPassword(getConfig(), a_key, a_plainTextPassword);
    };

    public List<Environment> getEnvironments() {
        return m_environmentAccessor.getAll();
    }

    /**
     * Throws when the name is already taken, so an existing environment is never replaced.
     */
    public Environment createEnvironment(String a_name) {
        // Ensure we don't have the given environment
        Environment environment = m_environmentAccessor.getByName(a_name);
        if (environment != null) {
            throw new RuntimeException("Environment with this name already exists: " + a_name);
        }

        return m_environmentAccessor.create(a_name);
    }

    public Environment getNamedEnvironment(String a_name) {
        return m_environmentAccessor.getByName(a_name);
    }

    public void removeEnvironment(String environmentName) {
        m_environmentAccessor.delete(environmentName);
    }

    public LogicalIdAccessor getLogicalIdAccessor() {
        // A new accessor is built on each call, over the same shared configuration.
        return new LogicalIdAccessor(getConfig());
    }

    public AuthenticationType getAuthenticationType() {
        return m_loginSettings.getAuthenticationType();
    }

    public LoginSettings getLoginSettings() {
        return m_loginSettings;
    }

    public HelpSettings getHelpSettings() {
        return m_helpSettings;
    }

    public WebsphereSettings getWebsphereSettings() {
        return m_websphereSettings;
    }

    public GenericDeploymentSettings getGenericDeploymentSettings() {
        return m_genericDeploymentSettings;
    }

    public String getWebtopPath() {
        // An absent path reads as "", which is also what a caller sees after clearWebtopPath.
        String path = getConfig().getString(KEY_WEBTOP_CONFIG);
        if (path == null) {
            path = "";
        }
        return path;
    }

    public void clearWebtopPath() {
        getConfig().clearProperty(KEY_WEBTOP_CONFIG);
    }

    /**
     * Get property in the backing config.
     *
     * @param a_key key
     * @return value or null if not configured.
     */
    public String getValue(String a_key) {
        return getConfig().getString(a_key);
    }

    /**
     * Set property in the backing configuration.
     *
     * @param a_key key to set
     * @param a_value value to set
     */
    public void setValue(String a_key, String a_value) {
        // These checks run only with assertions enabled; otherwise any key and value are passed
        // on.
        assert a_key != null && !"".equals(a_key);
        assert a_value != null;

        getConfig().setProperty(a_key, a_value);
    }

    public SynchronizerConfig getSynchronizerConfig() {
        return m_synchrSettings;
    }

    /**
     *
     * @return boolean Returns true if cloud is enabled. Default is false.
     */
    public boolean isCloudEnabled() {
        return getConfig().getBoolean(KEY_CLOUD_ENABLED, false);
    }

    /**
     * Return the attribute service settings
     *
     * @return AttributeServiceSettings
     */
    public AttributeServiceSettings getAttrServiceSettings() {
        return m_attrServiceSettings;
    }

    static String getPassword(HierarchicalConfiguration a_config, String a_key) {
        // The stored value is the encrypted form; an absent key yields null, and nothing is
        // decrypted then.
        String encryptedPassword = a_config.getString(a_key);
        if (encryptedPassword == null) {
            return null;
        }

        return PasswordEncryption.getDecryptedPasswords(encryptedPassword);
    }

    static void setPassword(HierarchicalConfiguration a_config, String a_key, String a_plainTextPassword) {
        // Only the encrypted form is written, never the plain text.
        String encryptedPassword = PasswordEncryption.getEncryptionPassword(a_plainTextPassword);
        a_config.setProperty(a_key, encryptedPassword);
    }

}
