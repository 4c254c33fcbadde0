/*
 * Produces the HTML summary block for the web UI settings, shown only when "lnui" appears in the
 * chosen feature list. Each value is read from an installer variable, paired with its label, and
 * formatted with the same font settings.
 */
package com.branerix.install.lnui;

import com.branerix.install.base.BaseSummaryAction;
import com.branerix.install.panels.InstallSummaryPanel;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallerUtils;

/**
 * Builds the installation summary text for the LN UI settings.
 */
public class SummaryAction extends BaseSummaryAction {

	/**
	 * Uses the current unit's key, so the summary is tied to whichever unit is being installed.
	 */
	public String getKey() {
		return m_support.getCurrentIU().getKey();
	}

	public String getSummaryText(String indent) {
		String selectedFeatureList = m_support.substitute("INSTALLER_CHOSEN_INSTALL_FEATURE_LIST");
		String toRet = "";

		// This is a substring test on the whole feature list, so any feature name that contains
		// lnui also matches.
		if (selectedFeatureList.contains("lnui")) {
			String lnuiSettings = InstallerUtils.getLabel(m_support, "L_SUM_LNUISETTINGS");
			String configDir = InstallerUtils.getLabel(m_support, "L_CONFIG_DIR");
			String webserver = InstallerUtils.getLabel(m_support, "L_SUM_WEBSERVER");
			String updatePassword = InstallerUtils.getLabel(m_support, "L_SUM_UPDATEPW");
			String bkHelp = InstallerUtils.getLabel(m_support, "L_SUM_BKHELP");

			String sText = null;

			String sOut = m_support.substitute("LNUI_U_CONFIG_DIR");
			// The web server choice is shown through a label whose key is "L_" plus the variable's
			// value, e.g. L_TOMCAT for TOMCAT.
			sText = InstallerUtils.getLabel(m_support, "L_" + m_support.substitute("LNUI_U_WEBSERVER"));
			String webServerText = sText;
			String updatePasswordText = m_support.substitute("LNUI_U_UPDATEPW");
			// Only "1" shows as true; any other value, including empty, shows as false.
			updatePasswordText =  updatePasswordText.equals("1") ? "true" : "false";

			String updateHelp = m_support.substitute("LNUI_U_BKHELP");
			updateHelp = updateHelp.equals("1") ? "true" : "false";

			// Only the heading uses the other flag values; the detail lines below all pass false
			// for the three flags.
			sText = GeneralUtils.getHTMLText(lnuiSettings, indent, InstallerUtils.GENFONTFACE,
					InstallerUtils.NORMAL, true, false, true);
			toRet += sText + "<br>";
			sText = InstallSummaryPanel.addLine(configDir, sOut);
			sText = GeneralUtils.getHTMLText(sText, indent, InstallerUtils.GENFONTFACE,
					InstallerUtils.NORMAL, false, false, false);
			toRet += sText;
			sText = InstallSummaryPanel.addLine(webserver, webServerText);
			sText = GeneralUtils.getHTMLText(sText, indent, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL,
					false, false, false);
			toRet += sText;
			sText = InstallSummaryPanel.addLine(updatePassword, updatePasswordText);
			sText = GeneralUtils.getHTMLText(sText, indent, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL,
					false, false, false);
			toRet += sText;
			sText = InstallSummaryPanel.addLine(bkHelp, updateHelp);
			sText = GeneralUtils.getHTMLText(sText, indent, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL,
				false, false, false);
			toRet += sText;
		}

		return toRet;
	}
}
