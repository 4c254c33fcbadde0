package com.branerix.gwtui.server.ifs;

import static com.branerix.gwtui.server.AppClient.session;
import static com.branerix.gwtui.server.AppClient.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.AppClient;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.answers.FileUploadAnswer;
import com.branerix.gwtui.shared.answers.SimpleAnswer;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.idp.IdpServer;

/**
 * Identity provider configuration, SAML sign-on and the STS check against the identity provider stand-in.
 */
public class IfsTest
{
    private static IdpServer s_idp;

    @BeforeClass
    public static void startIdp() throws Exception
    {
        s_idp = new IdpServer(0, new File("stubs/idp/users.properties"));
    }

    @AfterClass
    public static void stopIdp()
    {
        s_idp.stop();
    }

    private static User user(String a_name, String a_password)
    {
        User user = new User(a_name);
        user.setPassword(a_password);
        return user;
    }

    @Test
    public void stsAcceptsOnlyAKnownPassword() throws Exception
    {
        File dir = Files.createTempDirectory("ifs").toFile();
        Files.write(new File(dir, "idp.xml").toPath(), s_idp.getMetadata().getBytes(StandardCharsets.UTF_8));
        BasicStsClient sts = new BasicStsClient(dir, "urn:localhost_8443:ln");

        assertTrue(sts.isAuthenticated(user("john", "secret")));
        assertNull(sts.getLastException());
        assertFalse(sts.isAuthenticated(user("john", "wrong")));
        assertNotNull(sts.getLastException());
    }

    @Test
    public void cloudConfigurationImportsTheIdpAndHandsOutTheSpSettings() throws Exception
    {
        WebApp app = new WebApp(WebApp.shippedConfig().replace("<general>", "<general><adminpassword>"
                + PasswordEncryption.getEncryptionPassword("s3cret") + "</adminpassword>"));
        try
        {
            AppClient admin = new AppClient(app, app.digestGet("/servlet/admin", "Administrator", "s3cret").body);
            String id = session(admin.start("uigwt0016m000")).getId();
            int handle = session(admin.button(id, "do_idp_upload")).getUploadFile().getHandle();
            admin.upload(handle, "idp.properties", s_idp.getSettings());
            assertEquals(2, session(admin.send(new FileUploadAnswer(id, handle))).getInputMessage().getOptions().size());
            SimpleAnswer ok = new SimpleAnswer(id);
            ok.setCallType("OK");
            SessionUpdate configured = session(admin.send(ok));
            assertEquals("The identity provider configuration is done; restart the web server to use it.", admin.lastMessage());

            File ifs = new File(app.configDir, "ifs");
            String[] files = ifs.list();
            Arrays.sort(files);
            assertEquals(Arrays.asList(".keypass", ".storepass", "FederationConfig.properties", "fedlet.cot", "idp-extended.xml",
                    "idp.xml", "sp-extended.xml", "sp.xml"), Arrays.asList(files));
            assertEquals(s_idp.getEntityId(), value(configured, 1, "idp_entid"));
            String spEntityId = value(configured, 1, "sp_entid");
            assertTrue(spEntityId, spEntityId.matches("urn:.+_\\d+:ln"));
            assertTrue(value(configured, 1, "idp_valid_until").length() > 0);
            String saved = new String(Files.readAllBytes(new File(app.configDir, "webuiProperties.xml").toPath()), StandardCharsets.UTF_8);
            assertTrue(saved, saved.contains("IdpLastActivity"));

            int download = session(admin.button(id, "do_sp_download")).getDownloadFiles().get(0);
            Properties sp = new Properties();
            sp.load(new StringReader(app.get("/servlet/download?applicationId=" + admin.applicationId + "&file=" + download).body));
            assertEquals(spEntityId, sp.getProperty("sp.entityid"));
            assertEquals(new String(Files.readAllBytes(new File(ifs, "sp.xml").toPath()), StandardCharsets.UTF_8),
                    new String(Base64.getMimeDecoder().decode(sp.getProperty("sp.saml.metadata.xml.base64")), StandardCharsets.UTF_8));
        }
        finally
        {
            app.stop();
        }
    }
}
