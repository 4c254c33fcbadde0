/*
 * Runs the web UI install action against a temporary directory and checks the summary text, using
 * an InstallerSupport built from installer variables, the LNUI labels and a webui unit. The first
 * install is expected to write webui.xml with docBase and ConfigPath pointing into the install
 * directory, and to remove the .tpl templates. It must also store an admin password in
 * webuiProperties.xml that decrypts to the installer value, and a WebApp started from that file
 * must accept a digest login with it. Running install again is expected to back up the config, add
 * no duplicate context entries and leave the properties file untouched.
 */
package com.branerix.install.lnui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.WebApp;
import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.InstallableUnit;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The install steps of the web UI (first install and upgrade) and the summary text.
 */
public class InstallerTest
{
    private static final InstallableUnit CORE = new InstallableUnit("core", "Core", "1.0", "7", "Core");

    /**
     * The values are the ones the tests check. The config dir /opt/webui/config, web server
     * "tomcat" (shown as Apache Tomcat) and LNUI_U_UPDATEPW 1 (shown as true) appear in the
     * summary, and version 10.7 with build 1234 appears in the backup folder name. a_features is
     * the comma-separated list of chosen features.
     */
    private static InstallerSupport support(File a_dir, String a_features) throws Exception
    {
        Map<String, String> variables = new HashMap<String, String>();
        variables.put("INSTALLER_USER_INSTALL_DIR", a_dir.getPath());
        variables.put("INSTALLER_PRODUCT_VERSION_NUMBER", "10.7");
        variables.put("INSTALLER_PRODUCT_BUILD_NUMBER", "1234");
        variables.put("INSTALLER_CHOSEN_INSTALL_FEATURE_LIST", a_features);
        variables.put("LNUI_U_PASSWORD", "install-pw");
        variables.put("LNUI_U_CONFIG_DIR", "/opt/webui/config");
        variables.put("LNUI_U_WEBSERVER", "tomcat");
        variables.put("LNUI_U_UPDATEPW", "1");
        variables.put("LNUI_U_PORT", "18480");
        Properties labels = new Properties();
        // The labels are a resource next to LNUIInstallAction. If that resource is absent,
        // getResourceAsStream gives null and Properties.load throws a NullPointerException.
        try (InputStream in = LNUIInstallAction.class.getResourceAsStream("labels.properties"))
        {
            labels.load(in);
        }
        return new InstallerSupport(variables, new InstallableUnit("webui", "LNUI", "1.0", "7", "Web UI"), labels);
    }

    private static String read(File a_file) throws Exception
    {
        return new String(Files.readAllBytes(a_file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void summaryOnlyWithTheWebUiFeature() throws Exception
    {
        SummaryAction summary = new SummaryAction();
        // With the feature list "core,lnui" the summary must contain the web UI settings. With
        // "core" alone, the summary must be empty.
        summary.setInstallerSupport(support(new File("x"), "core,lnui"));
        String text = summary.getSummaryText("");
        assertTrue(text, text.contains("Configuration directory: /opt/webui/config") && text.contains("Web server: Apache Tomcat")
                && text.contains("Update administrator password: true") && text.contains("Back up help: false"));
        summary.setInstallerSupport(support(new File("x"), "core"));
        assertEquals("", summary.getSummaryText(""));
    }

    @Test
    public void installThenUpgrade() throws Exception
    {
        File dir = Files.createTempDirectory("install").toFile();
        InstallerSupport support = support(dir, "lnui");
        LNUIInstallAction.install(support, CORE);

        File config = new File(dir, "webui/config");
        String context = read(new File(config, "webui.xml"));
        assertTrue(context, context.contains("docBase=\"" + new File(dir, "webui/web").getPath() + "\""));
        assertTrue(context, context.contains("name=\"ConfigPath\" override=\"false\" value=\"" + config.getPath() + "\""));
        assertFalse(new File(config, "lnui.tpl").exists());
        assertFalse(new File(config, "webuiProperties.tpl").exists());
        File properties = new File(config, "webuiProperties.xml");
        // The capture group takes the text of the first adminpassword element, which must then
        // decrypt back to install-pw.
        Matcher password = Pattern.compile("<adminpassword>([^<]+)</adminpassword>").matcher(read(properties));
        assertTrue(password.find());
        assertEquals("install-pw", PasswordEncryption.getDecryptedPasswords(password.group(1)));

        WebApp app = new WebApp(read(properties));
        try
        {
            // Only a 200 counts as success, proving the password works for the Administrator
            // digest login. The finally block stops the app even when the assertion fails.
            assertEquals(200, app.digestGet("/servlet/admin", "Administrator", "install-pw").status);
        }
        finally
        {
            app.stop();
        }

        // The timestamp is read before the next runs, so the last assertion can prove the
        // properties file was not rewritten.
        long modified = properties.lastModified();
        LNUIInstallAction.install(support, CORE);
        // A second upgrade over an already upgraded directory checks that the JarScanner and
        // Manager entries are not added once per run.
        LNUIInstallAction.install(support, CORE);
        // The expected folder name combines webui, the unit fields 1.0 and 7, the product version
        // 10.7 and the build 1234.
        assertTrue(new File(dir, "Backups/webui_1.0_7_10.7_1234/config/webuiProperties.xml").exists());
        context = read(new File(config, "webui.xml"));
        // A limit of -1 keeps trailing empty strings, so the piece count minus one is the number
        // of occurrences, even when the tag ends the text. For example, one <JarScanner> gives two
        // pieces, and 2 - 1 = 1.
        assertEquals(1, context.split("<JarScanner>", -1).length - 1);
        assertEquals(1, context.split("<Manager pathname=\"\"/>", -1).length - 1);
        assertEquals(modified, properties.lastModified());
    }
}
