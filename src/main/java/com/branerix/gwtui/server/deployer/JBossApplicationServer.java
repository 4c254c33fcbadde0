/*
 * Receives an uploaded war file for JBoss, adds deployment configuration to it and hands it to the
 * JBoss admin for deployment. prepareArchive streams the request body into a war file in a
 * temporary directory under the JBoss home, unpacks it, adds a configuration.properties pointing
 * at a per-target workbench config directory, repacks it and writes a log4j.xml into that
 * directory. A later DEPLOY command deploys that war and then calls cleanup, which deletes the
 * temporary directory. The war file and config directory live in instance fields between these
 * calls, so prepareArchive must come before DEPLOY on the same instance.
 */
package com.branerix.gwtui.server.deployer;

import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.util.UnpackUtil;
import com.branerix.gwtui.server.util.ZipUtil;
import com.branerix.gwtui.server.webserver.JBossAdmin;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.StringRenderer;

/**
 * Implementation for the ApplicationServer interface for JBoss.  Extracts the 
 * war file and writes the config properties given the workbench name for its 
 * configuration directory and stores the war file in a temporary directory.
 * When deploying, the server deploys with the newly created war file and then
 * cleans up the files.
 */
public class JBossApplicationServer implements ApplicationServer {


    /**
     * Set by init; supplies the config directory under which per-target workbench directories are
     * made, and is handed to the JBoss admin.
     */
    private ConfigManager m_configManager;
    /**
     * Current war file: set by prepareArchive, replaced by the repacked war in
     * createConfProperties, and reset to null by cleanup.
     */
    private File m_warFile;
    /**
     * Per-target workbench config directory, set by createConfProperties and read by
     * makeLog4JConfig.
     */
    private File m_configDir;
    /**
     * Classpath StringTemplate group file that holds the log4j_xml template.
     */
    private static final String TEMPLATE = "com/branerix/gwtui/server/deployer/log4j.stg";
    /**
     * Used as both the start and the stop delimiter of the template group.
     */
    private static final char DELIMITER = '$';
    private static final Logger LOG = ESAPI.getLogger(JBossApplicationServer.class);

    @Override
    public void init(ServletConfig a_config) {
        // Must run before prepareArchive, since that method reads the config manager.
        m_configManager = ContextListener.getConfigManager(a_config.getServletContext());
    }

    @Override
    public ResponseMessage prepareArchive(String a_target, HttpServletRequest a_request) throws DeployerException {
        // Temporary directory under the JBoss home that holds the uploaded war file
        String homeDir = System.getProperty("jboss.home.dir");
        File warFileDir = new File(homeDir, "temporaryWarFiles");
        File workbenchConfigDir = new File(m_configManager.getConfigDir(), "workbenches");
        // The war location and the workbench config directory are both built from the target name,
        // so each must resolve inside its base. A target such as "../x" canonicalises outside the
        // base and is rejected before anything is written.
        if (!isWithin(warFileDir, new File(warFileDir, a_target))
            || !isWithin(workbenchConfigDir, new File(workbenchConfigDir, a_target))) {
            LOG.error(Logger.EVENT_FAILURE, "Invalid target name for deployment: " + a_target);
            throw new DeployerException("Invalid target name: " + a_target);
        }
        // mkdir also returns false when the temporary directory already exists, so a directory
        // left behind by an earlier run blocks the upload with a 500 response.
        if (!warFileDir.mkdir()) {
            return new ResponseMessage("Failed while copying the WAR File", 500);
        }
        m_warFile = new File(warFileDir, a_target + ".war");
        ServletInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // data coming from the request is an InputStream
            inputStream = a_request.getInputStream();
            // data going to the file is an OutputStream
            outputStream = new BufferedOutputStream(new FileOutputStream(m_warFile));

            // try and do a fast copy from input to output
            IOUtils.copy(inputStream, outputStream);

        }
        catch (IOException ex) {
            LOG.error(Logger.EVENT_FAILURE,"!! Deployment MSG: Failed to create archive for " + a_target + " and deployment is aborted");
            throw new DeployerException("Failed while copying the WAR File");
        }
        finally {
            // Both streams are closed whether or not the copy succeeded; a copy failure has
            // already become a DeployerException.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
        // need to extract the warfile then insert config properties into the warfile.
        if (m_warFile.exists()) {
            if (!createConfProperties(a_target)) {
                LOG.error(Logger.EVENT_FAILURE,"Failed to create Configuration.properties for the warFile");
            } else {
                try {
                    // Runs only after createConfProperties succeeded, because that call sets
                    // m_configDir.
                    makeLog4JConfig(a_target);
                } catch (IOException e) {
                    LOG.error(Logger.EVENT_FAILURE, "Failed to create the log4j.xml config file");
                }
            }
            LOG.info(Logger.EVENT_UNSPECIFIED,"Created archive for " + a_target + " and is ready for deployment");
            return new ResponseMessage("Created archive, and is ready for deployment", 200);
        }
        LOG.error(Logger.EVENT_FAILURE, "Failed to create archive for " + a_target + " and deployment is aborted");
        return new ResponseMessage("Failed while copying the WAR File", 500);
    }

    @Override
    public ResponseMessage executeCommand(String a_target, Command a_command, HttpServletRequest a_request,
        HttpServletResponse a_response) {
        // Every command except DEPLOY returns this 500 message unchanged; for DEPLOY the admin
        // fills it in.
        ResponseMessage rMessage = new ResponseMessage("Executing command, nothing executed", 500);
        switch (a_command) {
        case DEPLOY:
            deployApplication(a_target, rMessage);
            // The temporary war directory is removed straight after deploying, whatever result the
            // admin recorded.
            cleanup();
            break;
        default:
            break;

        }
        return rMessage;
    }

    @Override
    public String getType() {
        return "jboss";
    }

    @Override
    public boolean cleanup() {
        boolean success = false;
        if (m_warFile != null) {
            try {
                // Removes the whole temporary directory, including any unpacked folder left behind
                // by a failed createConfProperties. If that throws, it falls back to deleting just
                // the war file.
                FileUtils.deleteDirectory(m_warFile.getParentFile());
                success = true;
            } catch (IOException e) {
                if (m_warFile.delete()) {
                    success = true;
                }
            }

        }
        // Reset even when deletion failed, so a second call finds no war file and returns false.
        m_warFile = null;
        return success;
    }

    /**
     * Tests whether a_file's canonical path lies strictly below a_base. A separator is appended to
     * the base so that a sibling sharing the prefix is refused: with base /srv/tmp, the path
     * /srv/tmpx/app does not match. The base itself also fails. Errors while canonicalising become
     * a DeployerException.
     */
    private static boolean isWithin(File a_base, File a_file) throws DeployerException {
        try {
            String base = a_base.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return a_file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            throw new DeployerException(e.getMessage(), e);
        }
    }

    private void deployApplication(String a_target, ResponseMessage a_rMessage) {
        JBossAdmin admin = JBossAdmin.getInstance(m_configManager);
        admin.deploy(a_rMessage, m_warFile, a_target);
    }

    /**
     * Rebuilds m_warFile so that it contains a configuration.properties. The war is unpacked into
     * a folder named after the target beside it, the file is added, the original war is deleted,
     * and the folder is zipped back under the same name. Returns false when a directory or the
     * properties file cannot be created or the old war cannot be deleted; IO errors become a
     * DeployerException.
     */
    private boolean createConfProperties(String a_target) throws DeployerException {
        File unpackedWar = new File(m_warFile.getParent(), a_target);
        // make child directory of the same name of the war file
        if (!unpackedWar.mkdir()) {
            return false;
        }
        // check if workbench config directory exists, else create
        File workbenchConfigDir = new File(m_configManager.getConfigDir(), "workbenches");
        if (!workbenchConfigDir.exists() && !workbenchConfigDir.mkdir()) {
            return false;
        }
        Writer out = null;
        try {
            // unzip the war file
            UnpackUtil.unpack(m_warFile, unpackedWar);
            // Check if file not already created
            File confProperties = new File(unpackedWar, "configuration.properties");
            // Returns false, leaving the war unchanged, if the unpacked war already contains
            // configuration.properties.
            if (!confProperties.createNewFile()) {
                return false;
            }

            // create configuration.properties with the configpath write the folder as same name of the warFile
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(confProperties), "UTF8"));
            m_configDir = new File(workbenchConfigDir, a_target);
            // Backslashes become forward slashes, so a Windows path C:\cfg\workbenches\app1 is
            // written as ConfigPath=C:/cfg/workbenches/app1.
            out.write("ConfigPath=" + m_configDir.getAbsolutePath().replace('\\', '/'));
            // Closed here so the contents are flushed to disk before the folder is zipped.
            out.close();
            // delete old warFile
            if (!m_warFile.delete()) {
                return false;
            }
            // zip up folder to a new warFile
            m_warFile = new File(unpackedWar.getParent() + File.separator + a_target + ".war");
            ZipUtil.zipFile(m_warFile.getAbsolutePath(), unpackedWar.getAbsolutePath());
            // The unpacked folder is removed once it is zipped, leaving only the new war in the
            // temporary directory.
            FileUtils.deleteDirectory(unpackedWar);
            LOG.info(Logger.EVENT_SUCCESS,"Successfully created configuration properties file");
            return true;

        } catch (IOException e) {
            LOG.error(Logger.EVENT_FAILURE, "Failed to create Configuration properties file", e);
            throw new DeployerException("Failed to create configuration properties file", e);
        }
        finally {
            if (out != null) {
                IOUtils.closeQuietly(out);
            }
        }
    }

    /**
     * Creates m_configDir if needed and renders log4j.xml into it from the template, pointing the
     * log file at <target>.txt in the JBoss log directory. An existing log4j.xml is left
     * untouched, so it survives redeployments.
     */
    private void makeLog4JConfig(String a_target) throws IOException {
        if (!m_configDir.exists()) {
            if (!m_configDir.mkdir()) {
                LOG.error(Logger.EVENT_FAILURE,"Failed to create Log4J log file configDir: " + m_configDir.getAbsolutePath());
                throw new IOException("Failed to create Log4J log file configDir");
            }
        }
        File log4j = new File(m_configDir, "log4j.xml");
        if (log4j.exists()) {
            LOG.info(Logger.EVENT_UNSPECIFIED,"Skipped creating log4j.xml config file");
        }
        else {
            STGroupFile group = new STGroupFile(TEMPLATE, DELIMITER, DELIMITER);
            group.registerRenderer(String.class, new StringRenderer());
            ST template = group.getInstanceOf("log4j_xml");
            // The ${jboss.server.log.dir} text is an attribute value, not template syntax, so it
            // is written into the XML as it stands.
            template.add("configPath", "${jboss.server.log.dir}/" + a_target + ".txt" );
            template.write(log4j, null);
            LOG.info(Logger.EVENT_SUCCESS,"Created log4j.xml config file");
        }
    }

}
