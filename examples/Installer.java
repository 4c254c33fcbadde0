/*
 * Fills in the variables an installer would set and loads the install action's labels. It prints
 * the summary, then runs the web UI install action twice with the same settings, so the second run
 * meets what the first one wrote. At the end it lists every regular file under the install
 * directory.
 */
import com.branerix.install.InstallerSupport;
import com.branerix.install.lnui.LNUIInstallAction;
import com.branerix.install.lnui.SummaryAction;
import com.branerix.install.utils.InstallableUnit;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Example: plays the installer for the web UI twice (install, then upgrade) into an install
 * directory, printing the summary and what was written.
 *   examples/run Installer.java [install dir] [admin password]
 */
public class Installer
{
    public static void main(String[] a_args) throws Exception
    {
        // Without an argument a new temporary directory is used, so each such run starts from an
        // empty directory.
        File installDir = a_args.length > 0 ? new File(a_args[0]) : Files.createTempDirectory("install").toFile();
        Map<String, String> variables = new HashMap<String, String>();
        variables.put("INSTALLER_USER_INSTALL_DIR", installDir.getAbsolutePath());
        variables.put("INSTALLER_PRODUCT_VERSION_NUMBER", "10.7");
        variables.put("INSTALLER_PRODUCT_BUILD_NUMBER", "1234");
        variables.put("INSTALLER_CHOSEN_INSTALL_FEATURE_LIST", "core,lnui");
        variables.put("LNUI_U_PASSWORD", a_args.length > 1 ? a_args[1] : "s3cret");
        // The config directory lies inside the install directory, so files placed there also
        // appear in the listing at the end.
        variables.put("LNUI_U_CONFIG_DIR", new File(installDir, "webui/config").getAbsolutePath());
        variables.put("LNUI_U_WEBSERVER", "tomcat");
        variables.put("LNUI_U_UPDATEPW", "1");
        variables.put("LNUI_U_BKHELP", "0");
        variables.put("LNUI_U_PORT", "18480");
        Properties labels = new Properties();
        // The resource name is relative, so it is looked up in the package of LNUIInstallAction;
        // if it is absent the stream is null and load throws.
        try (InputStream in = LNUIInstallAction.class.getResourceAsStream("labels.properties"))
        {
            labels.load(in);
        }
        InstallerSupport support = new InstallerSupport(variables, new InstallableUnit("webui", "LNUI", "1.0", "7", "Web UI"), labels);
        SummaryAction summary = new SummaryAction();
        summary.setInstallerSupport(support);
        System.out.println("summary:\n" + summary.getSummaryText("  "));
        for (String run : new String[] {"install", "upgrade"})
        {
            System.out.println("== " + run + ": " + LNUIInstallAction.install(support, new InstallableUnit("core", "Core", "1.0", "7", "Core")));
        }
        // The walk stream is closed by the try, which releases the directory handles it holds
        // open.
        try (Stream<Path> files = Files.walk(installDir.toPath()))
        {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println(installDir.toPath().relativize(file)));
        }
    }
}
