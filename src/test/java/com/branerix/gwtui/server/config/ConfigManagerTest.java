/*
 * Exercises ConfigManager on temporary directories. Changes made on locked properties are written
 * to webuiProperties.xml and published only when the lock is released with true, and a new manager
 * on the same directory reads them back unchanged. The remaining tests load the project config
 * file and check environment and logical id lookup, ordering and removal, and that a password that
 * cannot be decrypted reads as null.
 */
package com.branerix.gwtui.server.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigManagerTest
{
    private static ConfigManager newManager(File a_dir) throws Exception
    {
        // The first argument is null here; only the directory is needed.
        return new ConfigManager(null, a_dir);
    }

    @Test
    public void savedPropertiesAreReadBackAfterARestart() throws Exception
    {
        File dir = Files.createTempDirectory("config").toFile();
        ConfigManager manager = newManager(dir);

        WebuiProperties properties = manager.getAndLockProperties();
        properties.createEnvironment("dev").getName();
        properties.setTrace(true);
        properties.setMessageDetailLevel(MessageDetailLevel.VERBOSE);
        properties.setPassword(WebuiProperties.KEY_ADMIN_PASSWORD, "secret");
        // Releasing with true saves and publishes, so getProperties then sees one environment.
        manager.releasePropertiesLock(properties, true);
        assertEquals(1, manager.getProperties().getEnvironments().size());

        // A new manager on the same directory reads only the file, so this checks what was saved,
        // the password included.
        WebuiProperties reread = newManager(dir).getProperties();
        assertEquals("dev", reread.getEnvironments().get(0).getName());
        assertTrue(reread.isTrace());
        assertEquals(MessageDetailLevel.VERBOSE, reread.getMessageDetailLevel());
        assertEquals("secret", reread.getPassword(WebuiProperties.KEY_ADMIN_PASSWORD));

        // Saving unchanged properties again has to give a byte-identical file.
        byte[] saved = Files.readAllBytes(new File(dir, "webuiProperties.xml").toPath());
        ConfigManager again = newManager(dir);
        again.releasePropertiesLock(again.getAndLockProperties(), true);
        assertArrayEquals(saved, Files.readAllBytes(new File(dir, "webuiProperties.xml").toPath()));
    }

    @Test
    public void discardedChangesAreNotPublished() throws Exception
    {
        File dir = Files.createTempDirectory("config").toFile();
        ConfigManager manager = newManager(dir);
        WebuiProperties properties = manager.getAndLockProperties();
        properties.createEnvironment("dev");
        // false discards: neither the published properties nor the file get the environment.
        manager.releasePropertiesLock(properties, false);

        assertTrue(manager.getProperties().getEnvironments().isEmpty());
        assertTrue(newManager(dir).getProperties().getEnvironments().isEmpty());
        // the lock was released: another change can be made
        WebuiProperties again = manager.getAndLockProperties();
        manager.releasePropertiesLock(again, false);
    }

    @Test
    public void environmentsAndLogicalIdsFromTheFile() throws Exception
    {
        File dir = Files.createTempDirectory("config").toFile();
        Files.copy(new File("config/webuiProperties.xml").toPath(), new File(dir, WebuiProperties.FILENAME).toPath());
        WebuiProperties properties = newManager(dir).getProperties();

        Environment environment = properties.getNamedEnvironment("dev");
        assertEquals("localhost", environment.getHost());
        assertEquals(17150, environment.getPort());
        assertEquals("baanlogin", environment.getActivation());
        assertNull(properties.getNamedEnvironment("prod"));
        // A logical id maps to an environment name; an unknown id gives null.
        assertEquals("dev", properties.getLogicalIdAccessor().getByName("lid://infor.ln.dev").getEnvironment());
        assertNull(properties.getLogicalIdAccessor().getByName("lid://unknown"));

        properties.createEnvironment("B");
        properties.createEnvironment("a");
        // "a" comes before "B" and "dev", so the ordering ignores case; a plain string order would
        // put "B" first.
        assertEquals("a", properties.getOrderedEnvironments().get(0).getName());
        properties.removeEnvironment("dev");
        assertNull(properties.getNamedEnvironment("dev"));
        // After removing dev, B and a remain.
        assertEquals(2, properties.getEnvironments().size());
    }

    @Test
    public void passwordThatCannotBeDecryptedReadsAsNull() throws Exception
    {
        File dir = Files.createTempDirectory("config").toFile();
        WebuiProperties properties = newManager(dir).getProperties();
        // setValue stores the raw text, which getPassword cannot decrypt, so it gives null.
        properties.setValue(WebuiProperties.KEY_ADMIN_PASSWORD, "plain text");
        assertNull(properties.getPassword(WebuiProperties.KEY_ADMIN_PASSWORD));
    }
}
