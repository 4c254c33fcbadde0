/*
 * Installer helpers for a web UI component that fill in its XML configuration and properties
 * files, back up or remove an older web installation, and swap the desktop shortcuts. Paths are
 * built from the install directory variable plus the unit's key, for example
 * <install>/<key>/config. getXMLConfigFileContent and the two webuiProperties methods share one
 * pattern: read a document through an InstallerXML instance, edit nodes, copy any existing target
 * file to a name suffixed with its modification time, write the result through that same instance,
 * then set the file's timestamp. postInstall runs the properties step before removeTplFiles,
 * because createWebuiProperties reads webuiProperties.tpl, which removeTplFiles deletes.
 */
package com.branerix.install.lnui;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.install.InstallerSupport;
import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LNUIUtils {

	/**
	 * Builds config/webui.xml and returns its full path. When no existing unit with this key is
	 * found, the source is config/lnui.tpl, and docBase and the ConfigPath parameter are set to
	 * this install. Otherwise the existing webui.xml is read and only JarScanner/JarScanFilter and
	 * Manager elements are added if absent. The path is also added to fileNames.
	 */
	protected static String getXMLConfigFileContent(InstallerSupport support, InstallableUnit currentIU, Vector<String> fileNames) throws Exception {

		// Stays 0 when the input file does not exist, because File.lastModified returns 0 then;
		// the timestamp step at the end is skipped in that case.
		long origLastModified = 0;

		String outputFile = null;

		String baseFolder = support.substitute("INSTALLER_USER_INSTALL_DIR");
		String webFolder = GeneralUtils.fixFileName(baseFolder + "/" + currentIU.getKey());
		String configFile = null;
		String configFolder = GeneralUtils.fixFileName(webFolder + "/config");

		String configFullName = GeneralUtils.fixFileName(configFolder + "/" + "webui.xml");
		outputFile = configFullName;
		LogFile.Log("Configuring " + configFullName, 0);
		File oFxml = new File(configFullName);
		InstallerXML installerXML = new InstallerXML();

		String inputFile = configFullName;
		String fileExt = "xml";

		InstallableUnit existingIU = FindExistingIUs.getExistingIU(support, currentIU.getKey());
		// The choice made here is kept in configFile: null means edit the existing webui.xml,
		// non-null means fill in the template. The later branch tests configFile for that reason.
		if (existingIU == null) {
			// no existing: read the specific template file instead
			configFile = "lnui.tpl";
			inputFile = GeneralUtils.fixFileName(configFolder + "/" + configFile);
			fileExt = "tpl";
		}

		try {
			String xmlString = null;
			Node xmlNode = null;

			File f = new File(inputFile);
			// Taken from the input file, not the output file, so a file built from the template
			// ends up with the template's timestamp.
			origLastModified = f.lastModified();

			Document doc = installerXML.readDocument(inputFile);
			doc.getDocumentElement().normalize();

			//get Context
			NodeList parentNodeList =  doc.getElementsByTagName("Context");
			// A document with no Context element cannot be edited; fileExt only makes the error
			// message name the file that was actually read.
			if (parentNodeList == null || parentNodeList.getLength() == 0) {
				String msg = "Context node not found in lnui." + fileExt;
				LogFile.Log(msg, 20);
				throw new Exception(msg);
			}

			// Only the first Context element is used; any further ones are left untouched.
			Element contextElement = (Element)parentNodeList.item(0);

			// Change values based on template
			NodeList nodeList = null;

			if (configFile == null) {
				// existing LNUI
				NodeList jarScanNodes = contextElement.getElementsByTagName("JarScanFilter");
				// The test is for JarScanFilter, not JarScanner, so a JarScanner without a filter
				// child still gets a second JarScanner appended.
				if (jarScanNodes == null || jarScanNodes.getLength() == 0) {
					// must add JarScanner & JarScanFilter
					Element childElem = doc.createElement("JarScanner");
					contextElement.appendChild(childElem); // place as last child
					childElem.appendChild(doc.createComment("" +
															"Skip JAR scanning to save start-up time. " +
															"See https://wiki.apache.org/tomcat/HowTo/FasterStartUp"));
					Element gchildElem = doc.createElement("JarScanFilter");
					childElem.appendChild(gchildElem); // place as last child
					gchildElem.setAttribute("defaultTldScan", "false");
					gchildElem.setAttribute("defaultPluggabilityScan", "false");
				}
				NodeList managerNodes = contextElement.getElementsByTagName("Manager");
				if (managerNodes == null || managerNodes.getLength() == 0) {
					// must add Manager element
					Element childElem = doc.createElement("Manager");
					contextElement.appendChild(childElem); // place as last child
					// The attribute is set to an empty string rather than left out.
					childElem.setAttribute("pathname", "");
				}
			} else {
				//get Docbase
				xmlNode = contextElement.getAttributes().getNamedItem("docBase");
				if (xmlNode != null) {
					// On an attribute node, setTextContent replaces the attribute value, for
					// example docBase becomes <install>/<key>/web.
					xmlNode.setTextContent(webFolder + File.separator + "web");
				}

				// get parameters
				nodeList = contextElement.getElementsByTagName("Parameter");
				for (int j = 0; j < nodeList.getLength();j++) {
					NamedNodeMap attribs = ((Element)nodeList.item(j)).getAttributes();
					xmlNode = attribs.getNamedItem("name");
					// Only the Parameter whose name is ConfigPath is changed, and its value
					// attribute is assumed present; every matching Parameter gets the same config
					// folder.
					if (xmlNode != null && xmlNode.getNodeValue().equals("ConfigPath")) {
						xmlNode = attribs.getNamedItem("value");
						xmlNode.setTextContent(configFolder);
					}
				}
			}

			// backup existing file
			if (oFxml.exists()) {
				// The backup name is the file name plus the millisecond timestamp, e.g.
				// webui.xml_<millis>, so each run's backup gets its own name unless the time is
				// unchanged.
				String lastModified = String.valueOf(oFxml.lastModified());
				GeneralUtils.copyFile(configFullName, configFullName + "_" + lastModified, true);
			}

			// No document is passed here, so the output comes from the state of the InstallerXML
			// instance that read doc; the edits above reach the file only through that shared
			// instance.
			xmlString = installerXML.createXMLString(4, 65);
			installerXML.writeXMLtoFile(configFullName, xmlString);

			GeneralUtils.addToVectorIfNotExists(fileNames, configFullName);

			LogFile.Log(configFullName + " created", 0);

		} catch (Exception e) {
			LogFile.Log(e.getMessage(), 20);
			// The error has already been logged, and rethrowing skips the timestamp reset below.
			throw e;
		}

		oFxml = new File(outputFile);

		if (origLastModified != 0) {
			oFxml.setLastModified(origLastModified);
		}

		return configFullName; // so we can use in backup
	}

	/**
	 * Returns the backup folder name of an existing webtop installation that still has installed files.
	 *
	 * @param support
	 * @param thisIU
	 * @param base
	 * @param oldWebTopFolderName
	 * @return the full path of the backup folder, or "" if no backup is needed.
	 */
	protected static String checkBackupAndRemoveWebtop(
		InstallerSupport support,
		InstallableUnit thisIU, String base, String oldWebTopFolderName) throws Exception {

		String backupWebtopFolderName = getBackupWebtopDir(support, thisIU, oldWebTopFolderName, base);

		// An empty name means no existing unit was found under oldWebTopFolderName, so no backup
		// is built.
		if (backupWebtopFolderName.equals(""))
		{
			return "";
		}
		else
		{
			// A backup is kept only if the old folder's InstalledFiles list has entries; with zero
			// entries the empty string is returned, which the caller treats as no backup.
			if (getNumWebtopInstalledFiles(base, oldWebTopFolderName) != 0 &&
					!backupWebtopFolderName.equals(""))
			{
				// it was an advanced configuration, backup needed
			}
			else
			{
				// basic: backup not needed, so flag for action by setting backup to ""
				backupWebtopFolderName = "";
			}
		}

		return backupWebtopFolderName;

	}

	/**
	 * Rebuilds the backup folder: any previous backup at that path is deleted first, then the
	 * whole old web folder is copied into it with progress shown in the installer.
	 */
	protected static void createWebtopBackup(
		InstallerSupport support,
		InstallableUnit currentIU,
		String baseFolder,
		String oldWebTopFolderName,
		String backupWebtopFolderName) throws Exception {

		String oldWebTopFullFolderName = baseFolder + File.separator + oldWebTopFolderName;
		File backupWebTopSourceFolder = new File(backupWebtopFolderName);

		if (backupWebTopSourceFolder.exists()) {
			support.setProgressStatusText(InstallerUtils.getLabel(support, "L_REMOVE_BACKUP"));
			LogFile.Log("Remove backup in " + backupWebtopFolderName, 0);
			// Deleting first means files from an earlier backup of the same version and build
			// cannot mix with the new copy.
			GeneralUtils.removeAllFilesAndFolders(backupWebtopFolderName, false);
		}

		// create directory
		backupWebTopSourceFolder.mkdirs();

		support.setProgressStatusText(InstallerUtils.getLabel1(support, "L_CREATE_BACKUP_WEBUI", currentIU.getExtendedDesc()));
		LogFile.Log("Create backup in " + backupWebtopFolderName, 0);

		Vector<String> excludes = new Vector<>();
		// Unless LNUI_U_BKHELP is "1", config/help under the old folder is put on the exclude list
		// and left out of the backup.
		if (!support.substitute("LNUI_U_BKHELP").equals("1")) {
			excludes.add(oldWebTopFullFolderName + File.separator + "config" + File.separator + "help");
		}

		// copy whole folder with exclude list
		InstallerUtils.copyAllFilesAndFoldersWithFilterAndProgress(support, oldWebTopFullFolderName, backupWebtopFolderName, excludes, true,
			InstallerUtils.getNumFilesInPath(oldWebTopFullFolderName), 0);
	}

	protected static void removeWebtop(
		InstallerSupport support,
		InstallableUnit currentIU,
		String baseFolder,
		String oldWebTopFolderName) {

		// delete this folder
		support.setProgressStatusText(InstallerUtils.getLabel1(support, "M_REMOVING_ADAPTER", currentIU.getExtendedDesc()));
		String oldWebTopFullFolderName = GeneralUtils.fixFileName(baseFolder + File.separator + oldWebTopFolderName);
		// Deletes the old web folder recursively; nothing here checks that a backup was made
		// first, so callers must run createWebtopBackup before this when one is needed.
		GeneralUtils.removeAllFilesAndFolders(oldWebTopFullFolderName, false);
		support.setProgressStatusText("");
	}

	/**
	 * Runs after the files are laid down. It writes the properties file, deletes the template
	 * files, replaces the shortcuts, and restores PDF.properties. Errors from the properties step
	 * are logged and do not stop the rest.
	 */
	protected static void postInstall(
		InstallerSupport support,
		InstallableUnit currentIU,
		InstallableUnit coreIU,
		Vector<String> fileNames,
		String oldWebTopFolderName,
		String webServerPort,
		String linkFolderName,
		String internetShortcutIconFileName,
		String backupFolder,
		String baseFolder,
		String localeBaseFolderName) {

		InstallableUnit existingIU = FindExistingIUs.getExistingIU(support, currentIU.getKey());
		// A missing existing unit means a fresh install, so webuiProperties.xml is generated from
		// its template; otherwise the existing file only gets the password update.
		if (existingIU == null) {
			// new LNUI
			try {
				createWebuiProperties(support, currentIU, coreIU, fileNames, oldWebTopFolderName);
			} catch (Exception e) {
				LogFile.Log("lnuiProperties.xml not updated " + e.getMessage(), 20, e.getStackTrace());
			}
		} else {
			try {
				updateWebuiProperties(support, currentIU, coreIU, fileNames, oldWebTopFolderName);
			} catch (Exception e) {
				LogFile.Log("lnuiProperties.xml not updated " + e.getMessage(), 20, e.getStackTrace());
			}
		}

		// Must follow the properties step: createWebuiProperties reads webuiProperties.tpl, which
		// this call deletes.
		removeTplFiles(support, currentIU);

		// Old shortcuts are cleared before new ones are made, so a new shortcut with the same name
		// as an old one is created afresh.
		removeShortcuts(support,  currentIU, webServerPort,  linkFolderName);

		// The name holds the port, e.g. "<name>Admin (on port 8080)", so installs on different
		// ports keep separate shortcuts.
		String adminShortcutFullFileName = linkFolderName + File.separator + currentIU.getName() + "Admin" +
			" (on port " + webServerPort + ")";
		String adminURL = "http://localhost:" + webServerPort + "/";
		adminURL += "webui/servlet/admin";
		LogFile.Log("Create shortcut: " + adminShortcutFullFileName + "URL: " + adminURL + "Icon file: " +
				internetShortcutIconFileName, 0);

		GeneralUtils.CreateInternetShortcut(adminShortcutFullFileName, adminURL, internetShortcutIconFileName);

		String helpShortcutFullFileName = linkFolderName + File.separator + currentIU.getName() + "Help" +
			" (on port " + webServerPort + ")";
		String helpURL = "http://localhost:" + webServerPort + "/";
		helpURL += "webui/servlet/webhelp";
		LogFile.Log("Create shortcut: " + helpShortcutFullFileName + "URL: " + helpURL + "Icon file: " +
				internetShortcutIconFileName, 0);

		GeneralUtils.CreateInternetShortcut(helpShortcutFullFileName, helpURL, internetShortcutIconFileName);

		// copy file 'PDF.properties' from previous install folder & backup (if any) to the
		// just created webui area
		if (oldWebTopFolderName != null && !oldWebTopFolderName.isEmpty() &&
			localeBaseFolderName != null && !localeBaseFolderName.isEmpty()) {
			String fileName = "/WEB-INF/lib/PDF.properties";
			copyFileFromBackup(support, currentIU, baseFolder + File.separator + oldWebTopFolderName, "/" + localeBaseFolderName + fileName, baseFolder);
		}
		// This copy runs after the one from the old folder, so when both exist the backup's file
		// is written last.
		if (backupFolder != null && !backupFolder.isEmpty() &&
			localeBaseFolderName != null && !localeBaseFolderName.isEmpty()) {
			String fileName = "/WEB-INF/lib/PDF.properties";
			copyFileFromBackup(support, currentIU, backupFolder, "/" + localeBaseFolderName + fileName, baseFolder);
		}
		support.setProgressStatusText("");
	}

	/**
	 * Removes IU shortcuts.
	 *
	 * @param support
	 * @param currentIU
	 * @param webServerPort
	 * @param linkFolderName
	 */
	protected static void removeShortcuts(InstallerSupport support, InstallableUnit currentIU,
		String webServerPort, String linkFolderName) {

		InstallableUnit existingIU = FindExistingIUs.getExistingIU(support, currentIU.getKey());
		// Names from the existing unit are tried with and without the port suffix. The fixed WebUI
		// and Webtop names below are tried in every case, so shortcuts with those names are
		// cleared even on a fresh install.
		if (existingIU != null) {
			String sName = existingIU.getName() + "Admin";
			removelnuiShortcut(sName, linkFolderName);
			removelnuiShortcut(sName + " (on port " + webServerPort + ")", linkFolderName);
			sName = existingIU.getName() + "Help";
			removelnuiShortcut(sName, linkFolderName);
			removelnuiShortcut(sName + " (on port " + webServerPort + ")", linkFolderName);
		}
		// in all cases: delete existing links
		removelnuiShortcut("WebUI" + " (on port " + webServerPort + ")", linkFolderName);
		removelnuiShortcut("WebUI" + "Admin" + " (on port " + webServerPort + ")", linkFolderName);
		removelnuiShortcut("WebUI" + "Help" + " (on port " + webServerPort + ")", linkFolderName);

		removelnuiShortcut("WebUI", linkFolderName);
		removelnuiShortcut("WebUI" + "Admin" , linkFolderName);
		removelnuiShortcut("WebUI" + "Help" , linkFolderName);

		removelnuiShortcut("Webtop", linkFolderName);
		removelnuiShortcut("Webtop" + "Admin", linkFolderName);
		removelnuiShortcut("Webtop" + "Help", linkFolderName);
	}

	/**
	 * Fills webuiProperties.xml from webuiProperties.tpl: in each child of every general element,
	 * adminpassword gets the encrypted password and webtopconfig gets the path from getConfigDir.
	 * Any exception, including the corrupt-file one, is caught below and logged, so it does not
	 * reach the caller.
	 */
	protected static void createWebuiProperties(InstallerSupport support, InstallableUnit currentIU,
		InstallableUnit coreIU, Vector<String> fileNames, String oldWebTopFolderName) throws Exception {

		try {
			String baseFolder = support.substitute("INSTALLER_USER_INSTALL_DIR");
			String webFolder = GeneralUtils.fixFileName(baseFolder + "/" + currentIU.getKey());
			// coreIU is passed as the unit argument, so the backup path inside getConfigDir is
			// built from the core unit's key, version, build and name.
			String webTopConfigPath = getConfigDir(support, coreIU, baseFolder, oldWebTopFolderName);
			String webTopPropertiesFullFileName = GeneralUtils.fixFileName(webFolder + "/config/webuiProperties.xml");
			String webuiPropertiesFullXMLFileName = GeneralUtils.fixFileName(webFolder + "/config/webuiProperties.tpl");
			LogFile.Log("Modifying " + webuiPropertiesFullXMLFileName, 0);

			File file = new File(webuiPropertiesFullXMLFileName);
			// Read from the template; after the write the generated XML file is given this time,
			// not the time of writing.
			long fileTime = file.lastModified();

			InstallerXML installerXML = new InstallerXML();
			String xmlString = null;

			Document doc = installerXML.readDocument(webuiPropertiesFullXMLFileName);

			NodeList nodeList = doc.getElementsByTagName("general");

			boolean adminpasswordFound = false;
			boolean webtopconfigFound = false;
			for (int s = 0;s < nodeList.getLength();s++) {
				Node node = nodeList.item(s);
				NodeList cList =node.getChildNodes();
				for (int i=0;i < cList.getLength();i++) {
					node = cList.item(i);
					String nodeName = node.getNodeName();
					if (nodeName.equals("adminpassword")) {
						//set password to be encrypted
						node.setTextContent(getEncryptedPassword(support));
						LogFile.Log("Changed adminPassword", 0);
						adminpasswordFound = true;
					} else if (nodeName.equals("webtopconfig")) {
						node.setTextContent(webTopConfigPath);
						webtopconfigFound = true;
					}
				}
			}
			// The template must contain both elements; if either is missing the write is skipped
			// and no XML file is produced.
			if (!adminpasswordFound || !webtopconfigFound) {
				String errMsg = "Corrupt file: " + webuiPropertiesFullXMLFileName;
				Exception e = new Exception(errMsg);
				// fillInStackTrace resets the trace to this point, which the constructor has just
				// recorded anyway.
				e.fillInStackTrace();
				LogFile.Log(errMsg, 20);
				throw e;
			}
			File oFxml = new File(webTopPropertiesFullFileName);
			if (oFxml.exists()) {
				String lastModified = String.valueOf(oFxml.lastModified());

				GeneralUtils.copyFile(webTopPropertiesFullFileName,
					webTopPropertiesFullFileName + "_" + lastModified, true);
			}

			xmlString = installerXML.createXMLString(4, 65);
			installerXML.writeXMLtoFile(webTopPropertiesFullFileName, xmlString);

			oFxml.setLastModified(fileTime);
			GeneralUtils.addToVectorIfNotExists(fileNames, webTopPropertiesFullFileName);
			LogFile.Log("lnuiProperties.xml modified successfully" + GeneralUtils.endLine(), 0);
		} catch (Exception e) {
			LogFile.Log("createWebuiProperties generated an error." + GeneralUtils.endLine(),
				20, e.getStackTrace());
		}
	}

	/**
	 * Updates the admin password in the existing webuiProperties.xml.
	 */
	protected static void updateWebuiProperties(InstallerSupport support, InstallableUnit currentIU,
												InstallableUnit coreIU, Vector<String> fileNames, String oldWebtopFolderName) throws Exception {
		try {
			String baseFolder = support.substitute("INSTALLER_USER_INSTALL_DIR");
			String webFolder = GeneralUtils.fixFileName(baseFolder + "/" + currentIU.getKey());
			String webTopPropertiesFullFileName = GeneralUtils.fixFileName(webFolder + "/config/webuiProperties.xml");
			LogFile.Log("Modifying " + webTopPropertiesFullFileName, 0);

			File oFxml = new File(webTopPropertiesFullFileName);
			// Saved before the rewrite and set again afterwards, so the updated file keeps its
			// earlier modification time.
			long lastModified = oFxml.lastModified();

			InstallerXML installerXML = new InstallerXML();
			String xmlString = null;

			Document doc = installerXML.readDocument(webTopPropertiesFullFileName);

			NodeList nodeList = doc.getElementsByTagName("general");

			boolean adminpasswordFound = false;
			for (int s = 0;s < nodeList.getLength();s++) {
				Node node = nodeList.item(s);
				NodeList cList =node.getChildNodes();
				for (int i=0;i < cList.getLength();i++) {
					node = cList.item(i);
					String nodeName = node.getNodeName();
					if (nodeName.equals("adminpassword")) {
						String encryptedPassword = getEncryptedPassword(support);
						// An empty result means no password was entered, so the stored value is
						// left as it is; the element still counts as found.
						if (!encryptedPassword.isEmpty()) {
							//set password to be encrypted but only if one has been entered
							node.setTextContent(encryptedPassword);
							LogFile.Log("Changed adminPassword", 0);
						}
						adminpasswordFound = true;
					}
				}
			}
			if (!adminpasswordFound) {
				String errMsg = "Corrupt file: " + webTopPropertiesFullFileName;
				Exception e = new Exception(errMsg);
				e.fillInStackTrace();
				LogFile.Log(errMsg, 20);
				throw e;
			}
			oFxml = new File(webTopPropertiesFullFileName);
			if (oFxml.exists()) {
				String lastModifiedDate = String.valueOf(oFxml.lastModified());

				GeneralUtils.copyFile(webTopPropertiesFullFileName,
						webTopPropertiesFullFileName + "_" + lastModifiedDate, true);
			}

			xmlString = installerXML.createXMLString(4, 65);
			installerXML.writeXMLtoFile(webTopPropertiesFullFileName, xmlString);

			oFxml.setLastModified(lastModified);
			GeneralUtils.addToVectorIfNotExists(fileNames, webTopPropertiesFullFileName);
			LogFile.Log("lnuiProperties.xml modified successfully" + GeneralUtils.endLine(), 0);
		} catch (Exception e) {
			LogFile.Log("createWebuiProperties generated an error." + GeneralUtils.endLine(),
				20, e.getStackTrace());
		}
	}

	/**
	 * Returns "" when oldWebtopFolderName is empty. Otherwise it reads <name lowercased>.xml from
	 * the unit's backup folder and takes the value of its WebtopConfigPath parameter, moving it
	 * into the backup when it pointed inside the old install.
	 */
	protected static String getConfigDir(InstallerSupport support, InstallableUnit currentIU,
										 String baseFolder, String oldWebtopFolderName) throws Exception {
		String configFolder = "";

		if (!"".equals(oldWebtopFolderName)) {
			// Built as <key>_<version>_<build>_<product version>_<product build>, e.g.
			// webui_10.5_3_10.7_2; it must match the folder name made by getBackupWebtopDir for
			// the same unit.
			String backupWebtopFolderName = currentIU.getKey() + "_" + currentIU.getVersion() + "_" +
					currentIU.getBuild() + "_" +
					support.substitute("INSTALLER_PRODUCT_VERSION_NUMBER") + "_" +
					support.substitute("INSTALLER_PRODUCT_BUILD_NUMBER");

			String xmlFileName = GeneralUtils.fixFileName(baseFolder + "/Backups/" + backupWebtopFolderName + "/config/" +
					currentIU.getName().toLowerCase() + ".xml");

			InstallerXML installerXML = new InstallerXML();

			Document doc = installerXML.readDocument(xmlFileName);
			doc.getDocumentElement().normalize();

			//get Context
			NodeList nodeList = doc.getElementsByTagName("Parameter");
			Element childElement = null;
			for (int i = 0; i < nodeList.getLength();i++) {

				NamedNodeMap attr = (((Element)nodeList.item(i)).getAttributes());
				Node node = attr.getNamedItem("name");
				// The name attribute is assumed to exist on every Parameter. If several parameters
				// match, the last one's value is returned.
				if (node.getTextContent().equals("WebtopConfigPath")) {
					node = attr.getNamedItem("value");

					configFolder = node.getTextContent();
					String oldWebtopFullFolderName = baseFolder + File.separator + currentIU.getKey();
					String backupWebTopFullFolderName = baseFolder + "/Backups/" + backupWebtopFolderName;
					backupWebTopFullFolderName = GeneralUtils.fixFileName(backupWebTopFullFolderName);
					if (configFolder.startsWith(oldWebtopFullFolderName)) {
						// Example: with base /opt/x and key webui, /opt/x/webui/config becomes
						// /opt/x/Backups/webui_10.5_3_10.7_2/config, because the old folder has
						// been backed up and replaced.
						configFolder = configFolder.replace(oldWebtopFullFolderName, backupWebTopFullFolderName);
					}
				}
			}
		}
		return configFolder;
	}

	/**
	 * Create a table with entries that match name (full path) of files that should not overwrite existing file
	 * @param currentIU
	 * @return
	 * @throws Exception
	 */
	protected static Hashtable<String, String> getIgnoreTable(InstallableUnit currentIU) throws Exception {
		// Stays null when the unit is not installed yet, so callers must handle null as "nothing
		// to skip".
		Hashtable <String, String> ht = null;

		InstallableUnits existingIUs = FindExistingIUs.getExistingIUs();
		// containsValue returns an object rather than a boolean; a non-null result means an
		// installed unit with this key exists.
		if (existingIUs != null && existingIUs.containsValue("Key", currentIU.getKey()) != null) {
			// webtop is already installed
			LogFile.Log("creating hashtable...", 0);
			ht = new Hashtable <>();

			// add images to table (all themes): format: full name: value is not relevant
			ht.put(GeneralUtils.fixFileName("images\\ssa\\header\\companylogo.gif"), "1");
			ht.put(GeneralUtils.fixFileName("images\\corporate\\header\\companylogo.gif"), "1");
			ht.put(GeneralUtils.fixFileName("images\\ms\\header\\companylogo.gif"), "1");
			ht.put(GeneralUtils.fixFileName("images\\purple\\header\\companylogo.gif"), "1");

			ht.put(GeneralUtils.fixFileName("images\\ssa\\header\\erphomebackground.jpg"), "1");

			ht.put(GeneralUtils.fixFileName("images\\purple\\webback.jpg"), "1");
			ht.put(GeneralUtils.fixFileName("images\\corporate\\webback.jpg"), "1");
			ht.put(GeneralUtils.fixFileName("images\\ms\\webback.jpg"), "1");

			LogFile.Log("The following files are ignored: ", 0);
			Enumeration<String> e = ht.keys();
			while (e.hasMoreElements()) {
				LogFile.Log(e.nextElement(), 0);
			}
		}
		return ht;
	}

	protected static void copyFileFromBackup(InstallerSupport support, InstallableUnit currentIU,
											 String backupFolder, String subfolder, String baseFolder) {

		//copy from backup webtop folder to new webui folder
		String sourceFile = backupFolder + subfolder;
		// The same relative subfolder is appended to both roots, e.g. backup +
		// /en/WEB-INF/lib/PDF.properties goes to <base>/<key>/en/WEB-INF/lib/PDF.properties.
		String targetFile = baseFolder + File.separator + currentIU.getKey() + subfolder;

		support.setProgressStatusText(InstallerUtils.getLabel1(support, "L_RESTORE", sourceFile));

		try {
			// A false result and an exception are both only logged; the install continues either
			// way.
			if (!GeneralUtils.copyFile(sourceFile, targetFile, true)) {
				LogFile.Log("Couldn't copy " + sourceFile + " to " + targetFile, 20);
			}
		} catch (Exception e) {
			LogFile.Log("Error copying " + sourceFile + " to " + targetFile + ". " + e.getMessage(),
					20, e.getStackTrace());
		}
	}
	/**
	 * Counts the entries read from the InstalledFiles list of the old folder; 0 means no list
	 * entries, which checkBackupAndRemoveWebtop takes to mean no backup is needed.
	 */
	private static int getNumWebtopInstalledFiles(String base, String oldFolderName) throws Exception
	{
		Vector<String> fileNames = new Vector<>();
		String webTopFolder = base + File.separator + oldFolderName + File.separator + "InstalledFiles";

		InstallerUtils.readInstalledFiles(webTopFolder, fileNames);
		return fileNames.size();
	}

	private static String getBackupWebtopDir(InstallerSupport support, InstallableUnit thisIU, String oldFolderName, String base)
	{
		// return backup webtop name
		String backupWebtopFolderName = "";
		// The old folder name is used as the unit key to look up; when no such unit exists the
		// empty string is returned.
		InstallableUnit existingIU = FindExistingIUs.getExistingIU(support, oldFolderName);
		if (existingIU != null) {
			// Example: <base>/Backups/webui_10.5_3_10.7_2 for old folder webui, installed version
			// 10.5 build 3, product 10.7 build 2.
			backupWebtopFolderName = base + File.separator + "Backups" + File.separator + oldFolderName + "_" + existingIU.getVersion() + "_" +
					existingIU.getBuild() + "_" +
					support.substitute("INSTALLER_PRODUCT_VERSION_NUMBER") + "_" +
					support.substitute("INSTALLER_PRODUCT_BUILD_NUMBER");
		}
		return backupWebtopFolderName;
	}

	private static void removelnuiShortcut(String name, String linkFolderName) {
		String linkFile;

		linkFile = "";
		// Windows shortcuts are looked for with .url and other systems with .lnk; a missing file
		// is skipped quietly.
		if (GeneralUtils.isWindows()) {
			linkFile = linkFolderName + File.separator + name + ".url";
		} else {
			linkFile = linkFolderName + File.separator + name + ".lnk";
		}

		File oF = new File(linkFile);
		if (oF.exists()) {
			if (oF.delete()) {
				LogFile.Log(linkFile + " deleted", 0);
			} else {
				LogFile.Log(linkFile + " not deleted", 0);
			}
		}
	}

	private static void removeTplFiles(InstallerSupport support, InstallableUnit currentIU) {
		String baseFolder = support.substitute("INSTALLER_USER_INSTALL_DIR");
		String webFolder = GeneralUtils.fixFileName(baseFolder + "/" + currentIU.getKey());
		String configFolder = GeneralUtils.fixFileName(webFolder + "/config");

		// The template name comes from the unit name in lower case, so it is deleted only when it
		// matches the file that was read.
		String configFullName = GeneralUtils.fixFileName(configFolder + "/" + currentIU.getName().toLowerCase() + ".tpl");

		File oF = new File(configFullName);

		if (oF.exists()) {
			oF.delete();
		}

		configFullName = GeneralUtils.fixFileName(webFolder + "/config/webuiProperties.tpl");
		oF = new File(configFullName);

		if (oF.exists()) {
			oF.delete();
		}
	}

	private static String getEncryptedPassword(InstallerSupport support) throws Exception{
		// substitute variable and set if exists; if not exists no action
		String password = support.substitute("LNUI_U_PASSWORD");

		// An empty result tells callers no password was entered; createWebuiProperties still
		// writes it, while updateWebuiProperties keeps the old value.
		if (password.isEmpty()) {
			return "";
		}

		// if necessary, call encryption
		String encryptedPassword = "";
		try {
			encryptedPassword = PasswordEncryption.getEncryptionPassword(password);
		} catch (Exception e) {
			LogFile.Log(e.getMessage(), 20, e.getStackTrace());
			// Logged here and rethrown, so callers' catch blocks handle it as well.
			throw e;
		}
		return encryptedPassword;

	}
}
