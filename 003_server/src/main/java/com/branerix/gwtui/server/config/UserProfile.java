package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.User;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Per-user, per-environment profile; the name, user and environment live only in memory, while the
 * rest is read from and written to the backing configuration.
 */
public class UserProfile extends BaseProperties {
    private static final String KEY_HIDDEN = "hidden";
    private static final String KEY_ERP = "erp/";
    private static final String KEY_ERP_BSHELL = KEY_ERP + "bshell";
    private static final String KEY_ERP_COMMAND = KEY_ERP + "command";
    private static final String KEY_CLIENT_MODE = KEY_ERP + "mode";

    private static final String KEY_DEM = "dem/";
    private static final String KEY_DEM_DEFMODEL = KEY_DEM + "defaultModel";
    private static final String KEY_DEM_COMPANY = KEY_DEM + "company";
    private static final String KEY_DEM_CM_COMPANY = KEY_DEM + "cm.company";
    private static final String KEY_DEM_USER = KEY_DEM + "user";
    private static final String KEY_DEM_VERSION = KEY_DEM + "version";
    private static final String KEY_DEM_MODEL = KEY_DEM + "model";
    private static final String KEY_DEM_OPT_PHASE = KEY_DEM + "optimization.phase";
    private static final String KEY_DEM_USE_ERP = KEY_DEM + "use.erp.company";

    private static final String KEY_CLIENT_DATA = "clientdata/";
    private static final String KEY_CONNECTION_DELAY = "connectionDelayMs";

    private final User m_user;
    private final String m_environment;
    private String m_name;

    public UserProfile(File a_file, User a_user, String a_environment, String a_name) throws ConfigurationException {
        super(a_file, "profile");
        this.m_user = a_user;
        this.m_environment = a_environment;
        this.m_name = a_name;
    }

    /**
     * Copies only the ERP and DEM string settings; blank values in the source clear the key here
     * instead of storing an empty string.
     */
    public void copyFrom(UserProfile a_other) {
        setBshell(a_other.getBshell());
        setCommand(a_other.getCommand());

        setDemCMCompany(a_other.getDemCMCompany());
        setDemCompany(a_other.getDemCompany());
        setDemModel(a_other.getDemModel());
        setDemOptPhase(a_other.getDemOptPhase());
        setDemVersion(a_other.getDemVersion());

        setDemUser(a_other.getDemUser());
    }

    /**
     * Same as copyFrom plus the two DEM booleans, which copyFrom leaves untouched.
     */
    public void cloneWithDem(UserProfile a_other) {
        copyFrom(a_other);
        setDemDefaultModel(a_other.isDemDefaultModel());
        setDemUseErpCompany(a_other.isDemUseErpCompany());
    }

    public void setBshell(String a_value) {
        setOrClear(KEY_ERP_BSHELL, a_value);
    }

    public String getBshell() {
        return getConfig().getString(KEY_ERP_BSHELL);
    }

    public void setCommand(String a_value) {
        setOrClear(KEY_ERP_COMMAND, a_value);
    }

    public String getCommand() {
        return getConfig().getString(KEY_ERP_COMMAND);
    }

    public void setDemDefaultModel(boolean a_value) {
        getConfig().setProperty(KEY_DEM_DEFMODEL, a_value);
    }

    public boolean isDemDefaultModel() {
        // An absent key counts as true, as does the ERP company flag.
        return getConfig().getBoolean(KEY_DEM_DEFMODEL, true);
    }

    public void setDemCompany(String a_value) {
        setOrClear(KEY_DEM_COMPANY, a_value);
    }

    public String getDemCompany() {
        return getConfig().getString(KEY_DEM_COMPANY);
    }

    public void setDemCMCompany(String a_value) {
        setOrClear(KEY_DEM_CM_COMPANY, a_value);
    }

    public String getDemCMCompany() {
        return getConfig().getString(KEY_DEM_CM_COMPANY);
    }

    public void setDemUser(String a_value) {
        setOrClear(KEY_DEM_USER, a_value);
    }

    public String getDemUser() {
        return getConfig().getString(KEY_DEM_USER);
    }

    public void setDemVersion(String a_value) {
        setOrClear(KEY_DEM_VERSION, a_value);
    }

    public String getDemVersion() {
        return getConfig().getString(KEY_DEM_VERSION);
    }

    public void setDemModel(String a_value) {
        setOrClear(KEY_DEM_MODEL, a_value);
    }

    public String getDemModel() {
        return getConfig().getString(KEY_DEM_MODEL);
    }

    public void setDemOptPhase(String a_value) {
        setOrClear(KEY_DEM_OPT_PHASE, a_value);
    }

    public String getDemOptPhase() {
        return getConfig().getString(KEY_DEM_OPT_PHASE);
    }

    public void setDemUseErpCompany(boolean a_value) {
        getConfig().setProperty(KEY_DEM_USE_ERP, a_value);
    }

    public boolean isDemUseErpCompany() {
        return getConfig().getBoolean(KEY_DEM_USE_ERP, true);
    }

    public User getUser() {
        return m_user;
    }

    public String getEnvironment() {
        return m_environment;
    }

    public void setName(String a_name) {
        // Changes only the in-memory name; nothing in the configuration is renamed.
        this.m_name = a_name;
    }

    public String getName() {
        return m_name;
    }

    public void setHidden(boolean hidden) {
        getConfig().setProperty(KEY_HIDDEN, hidden);
    }

    public boolean isHidden() {
        return getConfig().getBoolean(KEY_HIDDEN, false);
    }

    public int getConnectionDelay() {
        // An absent key means no delay.
        return getConfig().getInt(KEY_CONNECTION_DELAY, 0);
    }

    /**
     * Get client data value for given <code>key</code>.
     *
     * @param key
     * @return Client data value for the given key (or <code>null</code> if it doesn't exist)
     */
    public String getClientData(String key) {
        // Invalid keys read as null, and the setter and remover below ignore them silently.
        if (isValidClientDataKey(key)) {
            return getConfig().getString(KEY_CLIENT_DATA + key);
        }
        return null;
    }

    /**
     * Set client data for the given <code>key</code>, overwriting the existing value if the key already exists.
     *
     * @param key The key to set or overwrite
     * @param data Value to associate with key
     */
    public void setClientData(String key, String data) {
        if (isValidClientDataKey(key)) {
            getConfig().setProperty(KEY_CLIENT_DATA + key, data);
        }
    }

    /**
     * Remove a key and its associated client data value from the profile.
     *
     * @param key The key to remove
     */
    public void removeClientData(String key) {
        if (isValidClientDataKey(key)) {
            getConfig().clearProperty(KEY_CLIENT_DATA + key);
        }
    }

    @Override
    public String toString() {
        return "profile '" + m_name + "' (env=" + m_environment + ", user=" + m_user + ")";
    }

    /**
     * Ensure the provided client data key contains only alphanumerical characters.
     *
     * @param key The client data key to check
     * @return true if valid, false otherwise
     */
    private boolean isValidClientDataKey(String key) {
        // Only letters and digits pass, so a key cannot add path separators, indexes or spaces to
        // the configuration path; the check is Unicode-wide, and an empty key passes.
        for (char c : key.toCharArray()) {
            if (!Character.isLetterOrDigit(c)) {
                return false;
            }
        }

        return true;
    }

    private void setOrClear(String a_key, String a_value) {
        // Null or whitespace-only values remove the key, so the getters then return null rather
        // than a blank string.
        if (StringUtils.isNotBlank(a_value)) {
            getConfig().setProperty(a_key, a_value);
        } else {
            getConfig().clearProperty(a_key);
        }
    }

    public String getClientMode() {
        // An absent key yields "default".
        return getConfig().getString(KEY_CLIENT_MODE, "default");
    }

}
