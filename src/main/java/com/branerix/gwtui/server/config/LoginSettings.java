/*
 * Exposes the login section of a shared HierarchicalConfiguration as typed getters and setters.
 * Each getter reads a slash-separated key under login and substitutes a default when the value is
 * missing, and each setter writes straight into the same configuration object. Per-user profile
 * editing permissions are stored as repeated user nodes under login/userprofiles, each holding a
 * name and an editing flag, and the nested UserProfilePermission carries one such pair. Lookups,
 * updates and deletions find a user node by scanning its positions for a matching name, so they
 * all rely on the position-indexed keys built in getUserprofileUserkey.
 */
package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.AuthenticationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.lang.StringUtils;

public class LoginSettings {
    private static final String KEY_HTTPS_PORT = "login/https.port";
    private static final String KEY_AUTHENTICATION_TYPE = "login/authtype";
    private static final String KEY_DEFAULT_ENVIRONMENT = "login/defenv";
    private static final String KEY_IFS_WS = "login/ifs.ws";
    private static final String KEY_IFS_RPID = "login/ifs.rpid";
    private static final String KEY_IFS_APPL_NAME = "login/ifs.applname";
    private static final String KEY_IFS_APPL_DESC = "login/ifs.appldesc";
    private static final String KEY_IFS_COOKIE_NAME = "login/ifs.cookie.name";
    private static final String KEY_IFS_COOKIE_DOMAIN = "login/ifs.cookie.domain";
    private static final String KEY_USERPROFILES = "login/userprofiles";
    private static final String KEY_USERPROFILES_USER = "login/userprofiles/user";
    private static final String KEY_USERPROFILES_ADDITIONAL_USER = "login/userprofiles user";
    /**
     * Suffixes appended to a user node key such as login/userprofiles/user[2] to address that
     * node's child values.
     */
    private static final String KEY_NAME_PROPERTY = "/name";
    private static final String KEY_USERPROFILE_EDITING_ALLOWED_PROPERTY = "/userprofile.editing.allowed";
    private static final String KEY_ALL_USERPROFILES_EDITING_PROHIBITED = "login/userprofiles/all.editing.prohibited";

    /**
     * Held by reference and shared with the caller; setters change this object in place and
     * nothing here saves it.
     */
    private final HierarchicalConfiguration m_config;

    public LoginSettings(HierarchicalConfiguration config) {
        m_config = config;
    }

    public int getHttpsPort() {
        // Falls back to 8445 when the key is absent; a stored value that is not numeric makes the
        // library throw instead of using the default.
        return m_config.getInt(KEY_HTTPS_PORT, 8445);
    }

    public void setHttpsPort(int httpsPort) {
        m_config.setProperty(KEY_HTTPS_PORT, httpsPort);
    }

    public AuthenticationType getAuthenticationType() {
        // The stored text must equal an enum constant name exactly, since valueOf throws
        // IllegalArgumentException otherwise; an absent key yields SSO_ADFS, and the setter stores
        // name() so the value reads back the same.
        return AuthenticationType.valueOf(m_config.getString(KEY_AUTHENTICATION_TYPE, AuthenticationType.SSO_ADFS.name()));
    }

    public void setAuthenticationType(AuthenticationType authType) {
        m_config.setProperty(KEY_AUTHENTICATION_TYPE, authType.name());
    }

    public String getDefaultEnvironment() {
        // A missing value becomes the empty string so callers need no null checks; the relying
        // party id, application name and description getters follow the same pattern.
        String environment = m_config.getString(KEY_DEFAULT_ENVIRONMENT);
        if (environment == null) {
            environment = "";
        }
        return environment;
    }

    public void setDefaultEnvironment(String environmentName) {
        m_config.setProperty(KEY_DEFAULT_ENVIRONMENT, environmentName);
    }

    public String getIfsWebService() {
        String webService = m_config.getString(KEY_IFS_WS);
        // isBlank also treats a value of only whitespace as unset, unlike the null-only checks in
        // the neighbouring getters, so such a value returns the fixed default URL.
        if (StringUtils.isBlank(webService)) {
            webService = "http://hostname.domain.com:9680/IFSServices/ConfigurationService.svc";
        }
        return webService;
    }

    public void setIfsWebService(String webservice) {
        m_config.setProperty(KEY_IFS_WS, webservice);
    }

    public String getIfsRelyingPartyId() {
        String rpid = m_config.getString(KEY_IFS_RPID);
        if (rpid == null) {
            rpid = "";
        }
        return rpid;
    }

    public void setIfsRelyingPartyId(String rpid) {
        m_config.setProperty(KEY_IFS_RPID, rpid);
    }

    public String getIfsApplicationName() {
        String applName = m_config.getString(KEY_IFS_APPL_NAME);
        if (applName == null) {
            applName = "";
        }
        return applName;
    }

    public void setIfsApplicationName(String applName) {
        m_config.setProperty(KEY_IFS_APPL_NAME, applName);
    }

    public String getIfsApplicationDescription() {
        String applDescription = m_config.getString(KEY_IFS_APPL_DESC);
        if (applDescription == null) {
            applDescription = "";
        }
        return applDescription;
    }

    public void setIfsApplicationDescription(String applDescription) {
        m_config.setProperty(KEY_IFS_APPL_DESC, applDescription);
    }

    public void setIfsCookieName(String cookieName) {
        m_config.setProperty(KEY_IFS_COOKIE_NAME, cookieName);

    }

    public String getIfsCookieName() {
        // Relies on the library's default argument instead of an explicit null check, with the
        // same empty-string result.
        return m_config.getString(KEY_IFS_COOKIE_NAME, "");
    }

    public void setIfsCookieDomain(String cookieDomain) {
        m_config.setProperty(KEY_IFS_COOKIE_DOMAIN, cookieDomain);
    }

    public String getIfsCookieDomain() {
        return m_config.getString(KEY_IFS_COOKIE_DOMAIN, "");
    }

    public boolean isUserProfileEditingProhibited() {
        // Global switch, separate from the per-user flags; false when the key is absent.
        return m_config.getBoolean(KEY_ALL_USERPROFILES_EDITING_PROHIBITED, false);
    }

    public void setUserProfilesEditingProhibited(boolean a_prohibited) {
        m_config.setProperty(KEY_ALL_USERPROFILES_EDITING_PROHIBITED, a_prohibited);
    }

    public void setUserProfilePermission(UserProfilePermission a_userProfilePermisson) {
        boolean commandEditAllowed = a_userProfilePermisson.isUserProfileEditingAllowed();
        // Users are matched by name only, so an existing entry just has its editing flag
        // overwritten and no duplicate node is created.
        if (containsUserProfilePermisson(a_userProfilePermisson)) {
            m_config.setProperty(getUserprofileUserkey(a_userProfilePermisson) + KEY_USERPROFILE_EDITING_ALLOWED_PROPERTY, commandEditAllowed);
        } else {
            // When the userprofiles node already exists, the space-separated key appends a new user node below it
            // instead of adding a value to an existing one.
            if (m_config.getKeys(KEY_USERPROFILES).hasNext()) {
                m_config.addProperty(KEY_USERPROFILES_ADDITIONAL_USER + KEY_NAME_PROPERTY, a_userProfilePermisson.getUserName());
            } else {
                // With no userprofiles node yet, this plain path creates the parent and the first
                // user node together.
                m_config.addProperty(KEY_USERPROFILES_USER + KEY_NAME_PROPERTY, a_userProfilePermisson.getUserName());
            }
            // last() selects the user node appended just above, so the flag lands beside its name;
            // this must run after the name is added.
            m_config.addProperty(KEY_USERPROFILES_USER + "[last()]" + KEY_USERPROFILE_EDITING_ALLOWED_PROPERTY, commandEditAllowed);
        }
    }

    public boolean deleteUserProfilePermission(UserProfilePermission a_userProfilePermisson) {
        if (containsUserProfilePermisson(a_userProfilePermisson)) {
            // clearTree removes the whole user node, name and flag together; the flag in the
            // argument plays no part in the match.
            m_config.clearTree(getUserprofileUserkey(a_userProfilePermisson));
            return true;
        }
        return false;
    }

    public List<UserProfilePermission> getUserProfilePermissions() {
        if (hasAtLeastOneUserProfilePermissonUser()) {
            List<UserProfilePermission> userProfilePermissons = new ArrayList<UserProfilePermission>();
            // getMaxIndex is zero-based while the key selector is one-based, hence i + 1: with
            // three user nodes maxIndex is 2 and the keys run from user[1] to user[3].
            int maxIndex = m_config.getMaxIndex(KEY_USERPROFILES_USER);
            for (int i = 0; i <= maxIndex; i++) {
                String userKey = KEY_USERPROFILES_USER + "[" + (i + 1) + "]";
                String name = m_config.getString(userKey + KEY_NAME_PROPERTY);
                // Read without a default, so every user node is expected to carry its editing
                // flag.
                boolean commandEditAllowed = m_config.getBoolean(userKey + KEY_USERPROFILE_EDITING_ALLOWED_PROPERTY);
                userProfilePermissons.add(new UserProfilePermission(name, commandEditAllowed));
            }
            // Entries keep their configuration order; callers get a read-only list, and changes go
            // through the setters.
            return Collections.unmodifiableList(userProfilePermissons);
        }
        return Collections.emptyList();
    }

    public UserProfilePermission getUserProfilePermission(String a_userName) {
        List<UserProfilePermission> userProfilePermissons = getUserProfilePermissions();
        for (UserProfilePermission userProfilePermisson : userProfilePermissons) {
            if (userProfilePermisson.getUserName().equals(a_userName)) {
                return userProfilePermisson;
            }
        }
        // An unknown name yields the shared empty permission, never null, so callers can call
        // isUserProfileEditingAllowed directly and get false.
        return UserProfilePermission.EMPTY_IMMUTABLE_INSTANCE;
    }

    public boolean containsUserProfilePermisson(UserProfilePermission a_userProfilePermisson) {
        // The empty string is the not-found result of getUserprofileUserkey, which it also returns
        // for a null argument.
        return !"".equals(getUserprofileUserkey(a_userProfilePermisson));
    }

    private String getUserprofileUserkey(UserProfilePermission a_userProfilePermisson) {
        // Skips the index scan entirely when no user node exists.
        if (a_userProfilePermisson != null && hasAtLeastOneUserProfilePermissonUser()) {
            String userName = a_userProfilePermisson.getUserName();
            int maxIndex = m_config.getMaxIndex(KEY_USERPROFILES_USER);
            for (int i = 0; i <= maxIndex; i++) {
                String userKey = KEY_USERPROFILES_USER + "[" + (i + 1) + "]";
                String name = m_config.getString(userKey + KEY_NAME_PROPERTY);
                if (name.equals(userName)) {
                    // Returns the position-qualified key of the first node whose name matches;
                    // callers append the property suffixes to it or pass it to clearTree.
                    return userKey;
                }
            }
        }
        return "";
    }

    private boolean hasAtLeastOneUserProfilePermissonUser() {
        // Any key at or below the user path counts, so one user node holding only a name is
        // enough.
        return m_config.getKeys(KEY_USERPROFILES_USER).hasNext();
    }

    /**
     * Whether a user may edit his user profiles.
     */
    public static class UserProfilePermission {
        /** The permission of a user without an entry: no name, editing not allowed. */
        public static final UserProfilePermission EMPTY_IMMUTABLE_INSTANCE = new UserProfilePermission("", false);

        private final String m_userName;
        private final boolean m_userProfileEditingAllowed;

        /**
         * Both values are fixed at construction, which keeps the shared empty instance unchanged.
         */
        public UserProfilePermission(String a_userName, boolean a_userProfileEditingAllowed) {
            m_userName = a_userName;
            m_userProfileEditingAllowed = a_userProfileEditingAllowed;
        }

        public String getUserName() {
            return m_userName;
        }

        public boolean isUserProfileEditingAllowed() {
            return m_userProfileEditingAllowed;
        }
    }
}
