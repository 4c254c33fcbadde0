/*
 * Calls the backend function getUserInfo in library ottstptcintdll with a single inout XML
 * parameter, then copies each recognised child of the returned XML into a UserInfo. doCall runs
 * the steps in order: build the request element, set up and execute the call, then walk the
 * result. Tag names are upper-cased and mapped to enums; unrecognised tags map to UNKNOWN and are
 * ignored. A THINERPFEATURES element is walked separately by parseThinERPFeatures. There, VERSION
 * attributes are parsed as floats and truncated, and numbers that fail to parse are logged and
 * skipped.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.component.shared.Pair;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.shared.Company;
import com.branerix.gwtui.shared.LanguageInfo;
import com.branerix.gwtui.shared.UserInfo;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

/**
 * Backend function call that retrieves the user info.
 * 
 */
public class GetUserInfoCall extends BackendFunctionCall
{

	private static final Logger LOG = ESAPI.getLogger(GetUserInfoCall.class);

	/**
	 * Sent to the backend as the webtoptiv attribute of the request element.
	 */
	public static final int WEBTOP_TIV = 2080;
	
	/**
	 * 
	 * UserInfo Tags
	 *
	 */
	private enum Tags
	{
		LANGUAGE,
		CUFIAUTHORIZATION,
		CURRENTPACK,
		CURRENTCOMPANY,
		LOGISTICCOMPANY,
		FINANCECOMPANY,
		TOOLSCOMPANY,
		DATALANG,
		MESSAGEMODE,
		LASTLOGINDATE,
		RUNPROGRAMALLOWED,
		LICENSEINFO,
		FIRSTDAYOFWEEK,
		CURRENTROLE,
		THINERPFEATURES,
		UNKNOWN;
		
		public static Tags toEnum(String a_str)
		{
			// valueOf throws for names that are not constants and for null; both map to UNKNOWN,
			// so new backend tags are skipped instead of breaking the parse.
			try { return valueOf(a_str); } catch(Exception ex) { return UNKNOWN; }
		}
	};
	
	/**
	 * 
	 * ThinERPFeatures Tags
	 *
	 */
	private enum FeatureTags
	{
		EXTENDED_COMPANY_RANGE,
		CHANGECOMPANY,
		ACTIVATEEVENT,
		UNICODE,
		STARTUPSESSIONS,
		XMLBASEDMENU,
		HIDEMENUITEMS,
		CHANGEDATALANG,
		COMPANYDESCRIPTION,
		TGINTWEBTOP,
		GANTTPERSO,
		UNKNOWN;
		
		public static FeatureTags toEnum(String a_str)
		{
			try { return valueOf(a_str); } catch(Exception ex) { return UNKNOWN; }
		}
	};
	
	
	public GetUserInfoCall(BaanDLLCall a_dllcall)
	{
		super(a_dllcall);
	}


	/**
	 * Do the call to the backend
	 * @param a_userInfo {@link UserInfo} the data transfer object
	 * @throws BaanDLLCallException in case of a failure in the backend
	 */
	public void doCall(UserInfo a_userInfo) throws BaanDLLCallException
	{
		Parameter result;
		
		// Create XML document and parameter.
		result = new Parameter("result", "inout");
		Element resultElement = createElement("result");
		// The request attributes travel on the same element that the backend fills, since the
		// parameter is declared inout.
		resultElement.setAttribute("webtoptiv", Integer.toString(WEBTOP_TIV));
		resultElement.setAttribute("HTMLUI", "true");
		resultElement.setAttribute("XI", "true");

		result.setValue(resultElement);
		
		initDllCall("ottstptcintdll", "getUserInfo", "void", new Parameter[] { result });
		execute();
		
		// Reads the XML value of this same parameter after execute has run.
		handleResult(a_userInfo, result);
	}

	private void handleResult(UserInfo a_userInfo, Parameter result)
	{
		Element resultNode = (Element)result.getXMLValue();
		// Descends two levels, into the first child of the result and then into that child's first
		// child; the tag name of the wrapper level is not checked.
		Element element = XmlUtil.getFirstChildElement(resultNode); // userinfo
		element = XmlUtil.getFirstChildElement(element); // first info element
		
		for (; element != null; element = XmlUtil.getNextSiblingElement(element))
		{
			// Upper-casing lets "currentCompany" and "CURRENTCOMPANY" both match the enum.
			String tag = element.getTagName().toUpperCase();
			switch (Tags.toEnum(tag))
			{
				case LANGUAGE:
				{
					String bidiValue = element.getAttribute("bidi");
					// Only the exact lowercase "true" enables bidi; a missing attribute reads as
					// "" and gives false.
					a_userInfo.setBidi(("true".equals(bidiValue)));
					
					for (Element element2 = XmlUtil.getFirstChildElement(element); element2 != null; element2 = XmlUtil.getNextSiblingElement(element2))
					{
						String nodeName = element2.getTagName();
						// The code tag is matched regardless of case, while description must be
						// lowercase.
						if ("code".equalsIgnoreCase(nodeName))
						{
							String languageCode = element2.getTextContent();
							a_userInfo.setLanguageCode(languageCode);
						}
						else if ("description".equals(nodeName))
						{
							String languageString = element2.getTextContent().trim();
							a_userInfo.setLanguageDescription(languageString);
						}
					}
					break;
				}
				case CUFIAUTHORIZATION:
				{
					String personalizationAllowed = element.getTextContent().trim();
					// Only "1" sets the flag; any other value leaves UserInfo untouched rather
					// than setting false.
					if ("1".equalsIgnoreCase(personalizationAllowed))
					{
						a_userInfo.setPersonalizationAllowed(true);
					}
					break;
				}
				case CURRENTPACK:
				{
					String packageCombination = element.getTextContent();
					a_userInfo.setCurrPack(packageCombination);
					break;
				}
				case CURRENTCOMPANY:
					a_userInfo.setCompany(parseCompany(element));
					break;
				case LOGISTICCOMPANY:
					a_userInfo.setLogisticCompany(parseCompany(element));
					break;
				case FINANCECOMPANY:
					a_userInfo.setFinancialCompany(parseCompany(element));
					break;
				case TOOLSCOMPANY:
					a_userInfo.setToolsCompany(parseCompany(element));
					break;
				case CURRENTROLE:
				{
					String currentRole = element.getTextContent();
					String roleDescription = element.getAttribute("description");
					// A missing attribute reads as "", which is passed on without trimming.
					if (!StringUtils.isEmpty(roleDescription))
					{
						roleDescription = roleDescription.trim();
					}
					a_userInfo.setCurrentRole(new Pair(currentRole, roleDescription));
					break;
				}
				case DATALANG:
				{
					Element codeElement = XmlUtil.getFirstChildElementNamed(element, "code", false);
					Element descElement = XmlUtil.getFirstChildElementNamed(element, "description", false); 
					// The data language is set only for a non-empty code; the description is
					// optional and becomes null when absent.
					if (codeElement != null)
					{
						String code = codeElement.getTextContent();
						if (code != null && !code.isEmpty())
						{
							String desc = (descElement != null) ? descElement.getTextContent().trim() : null;
							a_userInfo.setDataLang(new LanguageInfo(code, desc));
						}
					}
					break;
				}
				case MESSAGEMODE:
				{
					// When messagemode = 2 then we don't allow dialogs
					String messageMode = element.getTextContent();
					// Compared without trimming, so only the exact text "2" enables this mode.
					if ("2".equals(messageMode))
					{
						a_userInfo.setNonInteruptingMessageMode(true);
					}
					break;
				}
				case LASTLOGINDATE:
				{
					// the date is set in unixtime format; an empty element (no login yet) sets none
					String loginDate = StringUtils.trimToNull(element.getTextContent());
					if (loginDate != null)
					{
						long value = Long.parseLong(loginDate);
						// Seconds are converted to the milliseconds Date expects, e.g. 1000000000
						// becomes 1000000000000.
						a_userInfo.setLastLoginDate(new Date(value * 1000));
					}
					break;
				}
				case RUNPROGRAMALLOWED:
				{
					String runProgramAllowed = element.getTextContent().trim();
					if ("true".equalsIgnoreCase(runProgramAllowed))
					{
						a_userInfo.setRunProgramAlllowed(true);
					}
					break;
				}
				case LICENSEINFO:
				{
					// Positional: the first child holds the message and the second child holds the
					// continue flag, which is true only for "1".
					Element element2 = XmlUtil.getFirstChildElement(element);
					if (element2 != null)
					{
						String licenseMessage = element2.getTextContent();
						a_userInfo.setLicenseMessage(licenseMessage);
						element2 = XmlUtil.getNextSiblingElement(element2);
						if (element2 != null)
						{
							String licenseContinue = element2.getTextContent();
							a_userInfo.setLicenseContinue("1".equals(licenseContinue));
						}
					}
					break;
				}
				case FIRSTDAYOFWEEK:
				{
					String firstDayOfWeek = element.getTextContent();
					a_userInfo.setFirstDayOfWeek(Integer.parseInt(firstDayOfWeek));
					break;
				}
				case THINERPFEATURES:
					parseThinERPFeatures(a_userInfo, element);
					break;
				default:
					break;
			}
		}
	}

	private Company parseCompany(Element a_element)
	{
		String company = a_element.getTextContent();
		String description = a_element.getAttribute("description");
		// Passed on as is; a missing attribute gives "".
		String color = a_element.getAttribute("COMPANY_COLOR");
		if (!StringUtils.isEmpty(description))
		{
			description = description.trim();
		}
		return new Company(company, description, color);
	}

	/**
	 * Static because it only writes to the UserInfo passed in.
	 */
	private static void parseThinERPFeatures(UserInfo a_userInfo, Element a_element)
	{
		// Start with first child
		for (Element element = XmlUtil.getFirstChildElement(a_element);
			 element != null;
			 element = XmlUtil.getNextSiblingElement(element))
		{
			String tag = element.getTagName().toUpperCase();
			switch (FeatureTags.toEnum(tag))
			{
				case EXTENDED_COMPANY_RANGE:
					try
					{
						// A missing attribute reads as "", which fails to parse; the error is
						// logged and the setter is not called.
						a_userInfo.setNumCompanyDigits(Integer.parseInt(
								element.getAttribute("NUM_OF_DIGITS")));
					}
					catch (NumberFormatException e)
					{
						LOG.error(Logger.EVENT_FAILURE, "Error parsing EXTENDED_COMPANY_RANGE NUM_OF_DIGITS", e);
					}
					break;
				case CHANGECOMPANY:
					try
					{
						// The float is truncated to int, e.g. "2.5" gives 2 and "3" gives 3; an
						// empty value throws NumberFormatException.
						a_userInfo.setChangeCompanyVersion((int)Float.parseFloat(
								element.getAttribute("VERSION")));
					}
					catch (NumberFormatException e)
					{
						LOG.error(Logger.EVENT_FAILURE, "Error parsing CHANGECOMPANY VERSION", e);
					}
					break;
				case ACTIVATEEVENT:
					try
					{
						a_userInfo.setActivateEventVersion((int)Float.parseFloat(
								element.getAttribute("VERSION")));
					}
					catch (NumberFormatException e)
					{
						LOG.error(Logger.EVENT_FAILURE, "Error parsing ACTIVATEEVENT VERSION", e);
					}
					break;
				case STARTUPSESSIONS:
					// The mere presence of this element enables the feature; no attributes are
					// read.
					a_userInfo.setStartupSessions(true);
					break;
				case UNICODE:
				{
					String unicode = element.getTextContent().trim();
					// Trimmed and compared ignoring case, so " YES " also enables unicode.
					if ("yes".equalsIgnoreCase(unicode))
					{
						a_userInfo.setUnicode(true);
					}
					break;
				}
				case XMLBASEDMENU:
					try
					{
						a_userInfo.setMenuVersion((int)Float.parseFloat(
								element.getAttribute("VERSION")));
					}
					catch (NumberFormatException e)
					{
						LOG.error(Logger.EVENT_FAILURE, "Error parsing XMLBASEMENU VERSION", e);
					}
					break;
				case HIDEMENUITEMS:
					try
					{
						a_userInfo.setHideMenu((int)Float.parseFloat(
								element.getAttribute("VERSION")));
					}
					catch (NumberFormatException e)
					{
						LOG.error(Logger.EVENT_FAILURE, "Error parsing HIDEMENUITEMS VERSION", e);
					}
					break;
				case CHANGEDATALANG:
					// Presence alone allows changing the data language.
					a_userInfo.setDataLangChangeAllowed(true);
					break;
				case COMPANYDESCRIPTION:
				{
					try
					{
						a_userInfo.setHasCompanyDescription((int)Float.parseFloat(
								element.getAttribute("VERSION")));
					}
					catch (NumberFormatException e)
					{
						LOG.error(Logger.EVENT_FAILURE, "Error parsing COMPANYDESCRIPTION VERSION", e);
					}
					break;
				}
				case TGINTWEBTOP:
					try
					{
						a_userInfo.setTgintVersion((int)Float.parseFloat(
								element.getAttribute("VERSION")));
					}
					catch (NumberFormatException e)
					{
						LOG.error(Logger.EVENT_FAILURE, "Error parsing TGINTWEBTOP VERSION", e);
					}
					break;
				case GANTTPERSO:
					try
					{
						a_userInfo.setGanttPersoVersion((int)Float.parseFloat(
								element.getAttribute("VERSION")));
					}
					catch (NumberFormatException e)
					{
						LOG.error(Logger.EVENT_FAILURE, "Error parsing GANTTPERSO VERSION", e);
					}
					break;
				default:
					break;
			}
		}
	}
}
