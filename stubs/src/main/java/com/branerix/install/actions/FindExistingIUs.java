/*
 * Stand-in for the installer framework (com.branerix.install), which is not available here: the
 * members that the web UI install steps call, doing the real file work, with the installer
 * variables and labels from maps.
 */
package com.branerix.install.actions;

import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallableUnits;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The units installed in an install directory, as the registry file InstalledUnits.properties
 * there lists them (key=name|version|build|description).
 */
public final class FindExistingIUs
{
    private static final String REGISTRY = "InstalledUnits.properties";
    private static File s_installDir;

    private FindExistingIUs()
    {
    }

    private static Properties read(File a_installDir)
    {
        s_installDir = a_installDir;
        Properties registry = new Properties();
        File file = new File(a_installDir, REGISTRY);
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                registry.load(in);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    private static InstallableUnit unit(String a_key, String a_entry)
    {
        String[] parts = a_entry.split("\\|", -1);
        return new InstallableUnit(a_key, parts[0], parts[1], parts[2], parts[3]);
    }

    public static InstallableUnit getExistingIU(InstallerSupport a_support, String a_key)
    {
        String entry = read(new File(a_support.substitute("INSTALLER_USER_INSTALL_DIR"))).getProperty(a_key);
        return entry == null ? null : unit(a_key, entry);
    }

    /**
     * @return the units of the install directory that was looked at last
     */
    public static InstallableUnits getExistingIUs()
    {
        InstallableUnits units = new InstallableUnits();
        if (s_installDir != null)
        {
            Properties registry = read(s_installDir);
            for (String key : registry.stringPropertyNames())
            {
                units.add(unit(key, registry.getProperty(key)));
            }
        }
        return units;
    }

    /**
     * Records the unit as installed.
     */
    public static void register(InstallerSupport a_support, InstallableUnit a_unit) throws IOException
    {
        File installDir = new File(a_support.substitute("INSTALLER_USER_INSTALL_DIR"));
        Properties registry = read(installDir);
        registry.setProperty(a_unit.getKey(), a_unit.getName() + "|" + a_unit.getVersion() + "|" + a_unit.getBuild() + "|" + a_unit.getExtendedDesc());
        try (OutputStream out = new FileOutputStream(new File(installDir, REGISTRY)))
        {
            registry.store(out, "installed units");
        }
    }
}
