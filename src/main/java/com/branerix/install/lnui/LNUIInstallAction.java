package com.branerix.install.lnui;

import com.branerix.install.InstallerSupport;
import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * The installer's action for the web UI: backs up an earlier installation (and removes the folder
 * of the former webtop product), installs the templates, writes the Tomcat context file webui.xml
 * and, after the install, webuiProperties.xml, the shortcuts and the files kept from the backup.
 * Installer variables: INSTALLER_USER_INSTALL_DIR, INSTALLER_PRODUCT_VERSION_NUMBER,
 * INSTALLER_PRODUCT_BUILD_NUMBER, LNUI_U_PASSWORD, LNUI_U_BKHELP, LNUI_U_PORT.
 */
public class LNUIInstallAction extends LNUIUtils
{
    /** Folder of the former product that the web UI replaces. */
    private static final String WEBTOP_FOLDER = "webtop";
    private static final String[] TEMPLATES = {"lnui.tpl", "webuiProperties.tpl"};

    /**
     * Installs the web UI unit of the installer support into the install directory.
     * @param a_coreIU the core unit of the product
     * @return the files written
     */
    public static Vector<String> install(InstallerSupport a_support, InstallableUnit a_coreIU) throws Exception
    {
        InstallableUnit unit = a_support.getCurrentIU();
        String baseFolder = a_support.substitute("INSTALLER_USER_INSTALL_DIR");
        Vector<String> fileNames = new Vector<String>();

        String backupFolder = "";
        if (FindExistingIUs.getExistingIU(a_support, unit.getKey()) != null)
        {
            backupFolder = checkBackupAndRemoveWebtop(a_support, unit, baseFolder, unit.getKey());
            if (!backupFolder.isEmpty())
            {
                createWebtopBackup(a_support, unit, baseFolder, unit.getKey(), backupFolder);
            }
        }
        String oldWebtopFolder = "";
        if (FindExistingIUs.getExistingIU(a_support, WEBTOP_FOLDER) != null)
        {
            oldWebtopFolder = WEBTOP_FOLDER;
            String webtopBackup = checkBackupAndRemoveWebtop(a_support, unit, baseFolder, WEBTOP_FOLDER);
            if (!webtopBackup.isEmpty())
            {
                createWebtopBackup(a_support, unit, baseFolder, WEBTOP_FOLDER, webtopBackup);
            }
            removeWebtop(a_support, unit, baseFolder, WEBTOP_FOLDER);
        }

        String webFolder = GeneralUtils.fixFileName(baseFolder + "/" + unit.getKey());
        File configFolder = new File(webFolder, "config");
        configFolder.mkdirs();
        StringBuilder installed = new StringBuilder();
        for (String template : TEMPLATES)
        {
            File target = new File(configFolder, template);
            try (InputStream in = LNUIInstallAction.class.getResourceAsStream(template))
            {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            installed.append(target.getPath()).append('\n');
        }
        Files.write(new File(webFolder, "InstalledFiles").toPath(), installed.toString().getBytes(StandardCharsets.UTF_8));

        getXMLConfigFileContent(a_support, unit, fileNames);
        postInstall(a_support, unit, a_coreIU, fileNames, oldWebtopFolder, a_support.substitute("LNUI_U_PORT"),
                GeneralUtils.fixFileName(baseFolder + "/Shortcuts"), null, backupFolder, baseFolder, "web");
        FindExistingIUs.register(a_support, unit);
        return fileNames;
    }
}
