/*
 * Deploys uploaded war files to Tomcat by unpacking each into its own directory and registering a
 * context file with the Tomcat manager. prepareArchive stops and wipes any earlier copy, then
 * streams the request body into <config>/workbenches/web/<target>/<target>.war and unpacks it in
 * place. It then writes META_INF/context.xml, whose docBase is that directory and whose ConfigPath
 * parameter names <config>/workbenches/<target>, and writes a log4j.xml into that config
 * directory. executeCommand maps LIST, DEPLOY, START and STOP onto the TomcatAdmin instance; it
 * sends any resulting manager URL with digest authentication and appends the reply code. init must
 * run first, because every path and the admin come from its config manager.
 */
package com.branerix.gwtui.server.deployer;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.XmlDoc;
import com.branerix.gwtui.server.util.UnpackUtil;
import com.branerix.gwtui.server.webserver.TomcatAdmin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.StringRenderer;
import org.w3c.dom.Element;

/**
 * Implementation of the ApplicationServer interface for Tomcat. Has methods for
 * transferring and setting up resources and configures the server to indicate
 * application configuration.
 * 
 * <br/>
 * Steps for transferring and executing a new web application archive:
 * <ol>
 * <li>Stop old web application.</li>
 * <li>Delete old files.</li>
 * <li>Transfer new web application archive (war).</li>
 * <li>Unpack web archive.</li>
 * <li>Configure server (make context.xml for server).</li>
 * <li>Setup server configuration.</li>
 * <li>Start new web application.</li>
 * </ol>
 */
public class TomcatApplicationServer implements ApplicationServer {

    private static final String PARAMETER_CONFIG_PATH = "ConfigPath"; 
    private static final String XML_VALUE_OVERRIDE = "false";
    private static final String XML_VALUE_NAME = "ConfigPath";
    private static final String XML_TAG_VALUE = "value";
    private static final String XML_TAG_OVERRIDE = "override";
    private static final String XML_TAG_NAME = "name";
    private static final String XML_TAG_PARAMETER = "Parameter";
    private static final String XML_TAG_DOCBASE = "docBase";
    private static final String XML_TAG_PATH = "path";
    private static final String XML_TAG_CONTEXT = "Context";
    private static final String DIR_WEB = "web";
    private static final String DIR_WORKBENCH = "workbenches";
    private static final String DIR_CONTEXT = "META_INF";
    private static final String FILE_CONTEXT = "context.xml";
    private static final String TEMPLATE = "com/branerix/gwtui/server/deployer/log4j.stg";
    private static final char DELIMITER = '$';
    /**
     * Root config directory taken from the config manager; every path this class builds sits under
     * it.
     */
    private File m_configPath;
    private ConfigManager m_configManager;
    private File m_warFile;
    /**
     * Per-target config directory, set by makeContextXML and read by makeLog4JConfig.
     */
    private File m_configDir;
    /**
     * The <config>/workbenches/web directory, which holds one directory per deployed target.
     */
    private File m_webDir;

    private static final Logger LOG = ESAPI.getLogger(TomcatApplicationServer.class);

    @Override
    public void init(final ServletConfig a_config) {
        m_configManager = ContextListener.getConfigManager(a_config.getServletContext());
        m_configPath = m_configManager.getConfigDir();
    }

    @Override
    public ResponseMessage prepareArchive(final String a_target, final HttpServletRequest a_request)
        throws DeployerException {

        ServletInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        String targetDir = a_target;
        File workbenchDir = new File(m_configPath, DIR_WORKBENCH);
        m_webDir = new File(workbenchDir, DIR_WEB);
        File warDir = new File(m_webDir, targetDir);
        // The war directory and the config directory are both named by the target, so each must
        // resolve inside its base. A target such as "../other" is rejected before anything is
        // stopped or deleted.
        if (!isWithin(m_webDir, warDir) || !isWithin(workbenchDir, new File(workbenchDir, targetDir))) {
            LOG.error(Logger.EVENT_FAILURE, "Invalid target name for deployment: " + targetDir);
            throw new DeployerException("Invalid target name: " + targetDir);
        }
        File contextDir = new File(warDir, DIR_CONTEXT);
        File contextFile = new File(contextDir, FILE_CONTEXT);
        m_warFile = new File(warDir, targetDir + ".war");


        try {
            // A previous deployment of the same target is stopped through the manager, and its
            // whole directory, war and unpacked files alike, is deleted before the new upload.
            if (warDir.exists()) {
                // Clean up directory and remove old war files
                executeCommand(targetDir, Command.STOP, a_request, null);
                deleteFiles(warDir.listFiles(), warDir);
            }
            // mkdirs returns false if the directory is already present, so this relies on the
            // deletion above having removed it.
            if (!warDir.mkdirs() || !m_warFile.createNewFile()) {
                throw new DeployerException("Failed to create Web Application Archive.");
            }
            outputStream = new BufferedOutputStream(new FileOutputStream(m_warFile));
            inputStream = a_request.getInputStream();

            // get inputStream to file
            IOUtils.copy(inputStream, outputStream);
        } catch (final IOException e) {
            LOG.error(Logger.EVENT_FAILURE, e.getMessage(), e);
            throw new DeployerException(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }

        // UnZip and create config files
        try {
            // The war is unpacked into its own directory, which becomes the context docBase; the
            // war file stays beside the unpacked content until cleanup.
            UnpackUtil.unpack(m_warFile, warDir);
            makeContextXML(contextFile, targetDir);
            // Must follow makeContextXML, which sets m_configDir.
            makeLog4JConfig(a_target);
        } catch (final IOException e) {
            LOG.error(Logger.EVENT_FAILURE, e.getMessage(), e);
            throw new DeployerException(e.getMessage(), e);
        }

        return new ResponseMessage("Transferring Web Application Archive Completed.", 200);
    }

    @Override
    public ResponseMessage executeCommand(final String a_target, final Command a_command,
        final HttpServletRequest a_request, final HttpServletResponse a_response) throws DeployerException {
        
        // Default reply for commands without a branch; the admin calls update this message.
        ResponseMessage rMessage = new ResponseMessage("Failed to execute command: " + a_command.toString(), 500);
        String targetUrl = null;
        HttpURLConnection connection = null;
        TomcatAdmin admin = TomcatAdmin.getInstance(m_configManager);
        
        switch (a_command) {
        case LIST:
            admin.list(a_request, a_response, rMessage);
            break;

        case DEPLOY:
            // The context file path is rebuilt from m_configPath instead of m_webDir, so DEPLOY
            // also works on an instance where prepareArchive was not called. It must match the
            // path makeContextXML wrote.
            File webDir = new File(new File(m_configPath, DIR_WORKBENCH), DIR_WEB);
            File contextFile = new File(new File(new File(webDir, a_target), DIR_CONTEXT), FILE_CONTEXT);
            targetUrl = admin.deploy(a_request, a_target, contextFile.getAbsolutePath(), rMessage);
            break;

        case START:
            targetUrl = admin.start(a_request, a_target, rMessage);
            break;

        case STOP:
            targetUrl = admin.stop(a_request, a_target, rMessage);
            break;
        default:
            break;

        }
        // Nothing to send to the Tomcat manager
        if (targetUrl == null) {
            return rMessage;
        }

        try {
            // An exception from digestAuthenticate propagates; the finally block then finds no
            // connection to read.
            connection = admin.digestAuthenticate(targetUrl);

        } finally {

            if (connection != null) {

                int response = 0;
                try {
                    // Retrieves the reply status of the manager.
                    response = connection.getResponseCode();
                } catch (final IOException e) {
                    throw new DeployerException("Failed to interpret Server reply.");
                }

                connection.disconnect();

                // For example, a message "Deployed" with a manager reply of 200 becomes "Deployed
                // - Response code: 200".
                rMessage.setResponseMessage(rMessage.getResponseMessage() + " - Response code: " + response);
            }
        }

        return rMessage;
    }

    /**
     * Create a new context file for the tomcat server
     * @param a_contextFile
     *            The file that will create values for the server to deploy
     * @param a_targetDir
     *            Name of the target directory
     * @throws DeployerException The deployer failed
     */
    private void makeContextXML(final File a_contextFile, final String a_targetDir) throws DeployerException {
        // Walks up four parents. For /cfg/workbenches/web/app1/META_INF/context.xml this gives
        // META_INF, the war directory app1, web and workbenches, so m_configDir becomes
        // /cfg/workbenches/app1.
        File contextDir = a_contextFile.getParentFile();
        File warDir = contextDir.getParentFile();
        File webDir = warDir.getParentFile();
        File workbenchDir = webDir.getParentFile();
        m_configDir = new File(workbenchDir, a_targetDir);
        

        try {
            // createNewFile returns false if context.xml already exists, for instance if the
            // unpacked war supplied one, and that case ends in a DeployerException.
            if (!contextDir.exists()) {
                if (!contextDir.mkdirs()) {
                    throw new DeployerException("Error creating context file.");
                }
                if (!a_contextFile.createNewFile()) {
                    throw new DeployerException("Error creating context file.");
                }
            } else {
                if (!a_contextFile.createNewFile()) {
                    throw new DeployerException("Error creating context file.");
                }
            }
        } catch (final IOException e) {
            throw new DeployerException(e.getMessage(), e.getCause());
        }

        try {
            // Writes a Context element with path "/<target>" and docBase set to the war directory,
            // holding one Parameter with name ConfigPath, override false and the config directory
            // as its value. Any ConfigurationException is replaced by a generic message.
            XmlDoc doc = XmlDoc.createNew(a_contextFile);

            Element contextElement = doc.createRootElement(XML_TAG_CONTEXT);
            contextElement.setAttribute(XML_TAG_PATH, "/" + a_targetDir);
            contextElement.setAttribute(XML_TAG_DOCBASE, warDir.getAbsolutePath());

            Element parameterElement = doc.appendElement(contextElement, XML_TAG_PARAMETER);
            parameterElement.setAttribute(XML_TAG_NAME, PARAMETER_CONFIG_PATH);
            parameterElement.setAttribute(XML_TAG_OVERRIDE, XML_VALUE_OVERRIDE);
            parameterElement.setAttribute(XML_TAG_VALUE, m_configDir.getAbsolutePath());

            doc.save();
        } catch (final ConfigurationException e) {
            throw new DeployerException("Error creating context file.");
        }

    }

    /**
     * Delete the files of a directory, if the parent directory is not null, then the directory will also be deleted.
     * @param a_children
     *            The children files that will be deleted.
     * @param a_parent
     *            If not null this directory is also deleted.
     * @throws IOException An IO error occurred.
     */
    private void deleteFiles(final File[] a_children, final File a_parent) throws IOException {

        // Deletes depth-first: a directory's contents go before the directory itself, and
        // recursive calls pass null as the parent, so only the top-level call deletes a_parent.
        // Entries that are neither files nor directories are skipped. The first failed delete
        // aborts with an IOException, leaving the remaining entries in place.
        for (int n = 0; n < a_children.length; n++) {
            if (a_children[n].isFile()) {
                if (!a_children[n].delete()) {
                    throw new IOException("Failed to delete file: " + a_children[n].getAbsolutePath());
                }
            } else if (a_children[n].isDirectory()) {
                deleteFiles(a_children[n].listFiles(), null);

                if (!a_children[n].delete()) {
                    throw new IOException("Failed to delete directory: " + a_children[n].getAbsolutePath());
                }
            }
        }

        if (a_parent != null) {
            if (!a_parent.delete()) {
                throw new IOException("Failed to delete directory: " + a_parent.getAbsolutePath());
            }
        }
    }

    /**
     * Same check as elsewhere: the canonical path of a_file must start with the canonical base
     * plus a separator. So the base itself is refused, and so is a sibling such as
     * /cfg/workbenches/webx.
     */
    private static boolean isWithin(final File a_base, final File a_file) throws DeployerException {
        try {
            String base = a_base.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return a_file.getCanonicalPath().startsWith(prefix);
        } catch (final IOException e) {
            throw new DeployerException(e.getMessage(), e);
        }
    }

    @Override
    public String getType() {
        // Reads the server info from the config manager, so init must have run.
        return m_configManager.getServerInfo();
    }

    @Override
    public boolean cleanup() {
        // Only the war file is deleted; the unpacked directory is kept because the context uses it
        // as its docBase. Returns true when there is no war file to delete.
        boolean success = true;
        if (m_warFile != null) {
            success = m_warFile.delete();
            m_warFile = null;
        }
        return success;
    }

    /**
     * Creates m_configDir if needed and renders log4j.xml into it, logging to <target>.txt under
     * ${catalina.base}/logs. An existing log4j.xml is left as it is.
     */
    private void makeLog4JConfig(final String a_target) throws IOException {
        if (!m_configDir.exists()) {
            // mkdir creates only one level; its parent, workbenches, already exists here because
            // it contains the web directory.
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
            // The ${catalina.base} text is passed as an attribute value, so it reaches the XML
            // unchanged.
            template.add("configPath", "${catalina.base}/logs/" + a_target + ".txt" );
            template.write(log4j, null);
            LOG.info(Logger.EVENT_SUCCESS,"Created log4j.xml config file");
        }
    }

}
