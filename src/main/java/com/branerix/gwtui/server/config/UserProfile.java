package com.branerix.gwtui.server.config;

import com.branerix.component.shared.SkinTheme;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.User;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Implements the profile of a specific user.
 *
 */

public class UserProfile extends BaseProperties
  {
  /**
   * Keys under "erp/" and "dem/" are grouped by prefix; client data entries are stored below
   * "clientdata/" plus a caller key.
   */
  private static final String KEY_HIDDEN     = "hidden";
  private static final String KEY_ERP        = "erp/";
  private static final String KEY_ERP_BSHELL = KEY_ERP + "bshell";
  private static final String KEY_ERP_COMMAND = KEY_ERP + "command";
  private static final String KEY_CLIENT_MODE  = KEY_ERP + "mode";
  private static final String KEY_DEM        = "dem/";
  private static final String KEY_DEM_DEFMODEL = KEY_DEM + "defaultModel";
  private static final String KEY_DEM_COMPANY = KEY_DEM + "company";
  private static final String KEY_DEM_CM_COMPANY = KEY_DEM + "cm.company";
  private static final String KEY_DEM_USER    = KEY_DEM + "user";
  private static final String KEY_DEM_VERSION = KEY_DEM + "version";
  private static final String KEY_DEM_MODEL = KEY_DEM + "model";
  private static final String KEY_DEM_OPT_PHASE = KEY_DEM + "optimization.phase";
  private static final String KEY_DEM_USE_ERP = KEY_DEM + "use.erp.company";
  private static final String KEY_DEM_ONLY_MAIN = KEY_DEM + "only.main";
  private static final String KEY_DEM_SHOW_EXCLUDED = KEY_DEM + "show.excluded";
  private static final String KEY_CLIENT_DATA = "clientdata/";
  private static final String KEY_CONNECTION_DELAY = "connectionDelayMs";
  private static final String KEY_ARIA = "aria";
  private static final String KEY_SKIN = "skin";
  private static final String KEY_QUICK_SELECTION = "quick.selection";
  
  private final User m_user;
  private final String m_environment;
  private String m_name;

  /**
   * Standard constructor
   * @param a_file The user profile file
   * @param a_user The user the profile is defined for
   * @param a_environment The environment the profile is defined for
   * @param a_name The profile name 
   * @throws ConfigurationException If the configuration cannot be loaded
   */
  
  public UserProfile(File a_file, User a_user, String a_environment, String a_name)
                     throws ConfigurationException
    {
    // Only the file and the fixed name "profile" go to the base class; user, environment and name
    // are kept here and are never written into the file.
    super(a_file, "profile");
    m_user = a_user;
    m_environment = a_environment;
    m_name = a_name;
    }

  /**
   * This method copies the properties of another profile, except:
   * <ul>
   *   <li>Client data</li>
   *   <li>DEM user options</li>
   * </ul>
   * @param a_other The other profile     
   */
  
  public void copyFrom(UserProfile a_other)
    {
    // String values go through setOrClear, so a blank value in the other profile removes the value
    // here instead of leaving the old one. Client data, the DEM default model, DEM
    // use-ERP-company, the tri-state DEM flags, hidden and skin are not copied.
    setBshell(a_other.getBshell());
    setCommand(a_other.getCommand());
    setDemCMCompany(a_other.getDemCMCompany());
    setDemCompany(a_other.getDemCompany());
    setDemModel(a_other.getDemModel());
    setDemOptPhase(a_other.getDemOptPhase());
    setDemVersion(a_other.getDemVersion());
    setDemUser(a_other.getDemUser());
    setAria(a_other.isAria());
    setListBoxQuickSelection(a_other.getListBoxQuickSelection());
    }
  
  /**
   * This method clones all properties of another profile. Note that the 
   * infrastructure data like location of the profile configuration or
   * name is not affected by this method.
   * @param a_other The other profile     
   */

  public void cloneComplete(UserProfile a_other)
    {
    // Name, user and environment stay unchanged, because copyFrom only touches configuration keys.
    copyFrom(a_other);
    
    // Only these client data keys are copied; any other client data in the other profile is left
    // out. All of them are letters only, so they pass isValidClientDataKey.
    String [] clientKeys = 
      {
      "RunProgramHistory",
      "RecentlyUsedHistory",
      "Favorites",
      "Bookmarks",
      "LandingPageLayout",
      "ShellPanelCollapsed"
      };
    for (String key : clientKeys)
      {
      String value = a_other.getClientData(key);
      // An empty or missing value is skipped, not cleared, so a value this profile already has for
      // that key survives the clone.
      if (StringUtils.isNotEmpty(value)) setClientData(key, value);
      }
    // The getters fall back to true when the key is absent, so this writes an explicit true even
    // if the other profile never stored one.
    setDemDefaultModel(a_other.isDemDefaultModel());
    setDemUseErpCompany(a_other.isDemUseErpCompany());
    // An UNDEFINED value removes the key here rather than storing it.
    setDemOnlyShowMainProcesses(a_other.getDemOnlyShowMainProcesses());
    setDemShowExcluded(a_other.getDemShowExcluded());
    }
  
  /**
   * This method copies the properties of another profile and its DEM model settings.
   * @param a_other The other profile
   */

  public void cloneWithDem(UserProfile a_other)
    {
    copyFrom(a_other);
    setDemDefaultModel(a_other.isDemDefaultModel());
    setDemUseErpCompany(a_other.isDemUseErpCompany());
    }

  /**
   * Sets the name of the Infor ERP session definition to be used.
   * @param a_value The ERP session definition to use, if blank the setting
   *                will be cleared.
   */
  
  public void setBshell(String a_value)
    {
    // A whitespace-only value counts as blank and clears the key, so "  " is never stored.
    setOrClear(KEY_ERP_BSHELL, a_value);
    }
  
  /**
   * Gets the name of the BSHELL session definition.
   * @return The BSHELL session definition
   * @see #setBshell(String)
   */
  
  public String getBshell()
    {
    return getConfig().getString(KEY_ERP_BSHELL);
    }
  
  /**
   * Sets the Infor ERP session command.
   * @param a_value The session command, if blank the session command will
   *                be cleared.
   * @see #getCommand()        
   */
  
  public void setCommand(String a_value)
    {
    setOrClear(KEY_ERP_COMMAND, a_value);
    }
  
  /**
   * Gets the previously saved Infor ERP signon command.
   * @return The saved signon command 
   * @see #setCommand(String)
   */
  
  public String getCommand()
    {
    return getConfig().getString(KEY_ERP_COMMAND);
    }

  /**
   * Set the "use default DEM model" attribute.
   * @param a_value The "default" flag
   * @see #isDemDefaultModel()     
   */
  
  public void setDemDefaultModel(boolean a_value)
    {
    getConfig().setProperty(KEY_DEM_DEFMODEL, a_value);
    }
  
  /**
   * Gets a value indicating if the DEM default model should be used instead
   * of the model of the connected environment.
   * @return If the default model should be used. 
   * @see #setDemDefaultModel(boolean)     
   */
  
  public boolean isDemDefaultModel()
    {
    // With no stored value the default model is used, matching the default of isDemDefaultModel.
    return getConfig().getBoolean(KEY_DEM_DEFMODEL, true);
    }
  
  /**
   * Sets the Infor ERP company the DEM portal should be signed on to (optional).
   * @param a_value The company number, may be empty to not store an optional 
   *                company.
   */
  
  public void setDemCompany(String a_value)
    {
    setOrClear(KEY_DEM_COMPANY, a_value);
    }
  
  /**
   * Returns the optional Infor ERP company the DEM portal should be signed on to.
   * @return The optional company number
   */
  
  public String getDemCompany()
    {
    return getConfig().getString(KEY_DEM_COMPANY);
    }

  /**
   * Sets the Infor ERP company the CM portal should use for signon.
   * @param a_value The company, may be empty to not store an company for 
   *                CM signon.
   */
  
  public void setDemCMCompany(String a_value)
    {
    setOrClear(KEY_DEM_CM_COMPANY, a_value);
    }
  
  /**
   * Returns the optional Infor ERP company the CM portal should use for signon.
   * @return The company used for signon to CM
   */
  
  public String getDemCMCompany()
    {
    return getConfig().getString(KEY_DEM_CM_COMPANY);
    }
  
  /**
   * Sets the user ID the DEM portal should be signed on to (optional).
   * @param a_value The user, may be empty to not store an optional user.
   */
  
  public void setDemUser(String a_value)
    {
    setOrClear(KEY_DEM_USER, a_value);
    }
  
  /**
   * Returns the optional user signed on to for DEM.
   * @return The optional DEM user
   */
  
  public String getDemUser()
    {
    return getConfig().getString(KEY_DEM_USER);
    }

  /**
   * Sets the DEM version to be used.
   * @param a_value The version number, may be empty to not store an optional 
   *                DEM version.
   */
  
  public void setDemVersion(String a_value)
    {
    setOrClear(KEY_DEM_VERSION, a_value);
    }
  
  /**
   * Returns the optional DEM version to be used.
   * @return The DEM version number
   */
  
  public String getDemVersion()
    {
    return getConfig().getString(KEY_DEM_VERSION);
    }

  /**
   * Sets the DEM model to be used.
   * @param a_value The model, may be empty to not store an optional 
   *                DEM model
   */
  
  public void setDemModel(String a_value)
    {
    setOrClear(KEY_DEM_MODEL, a_value);
    }
  
  /**
   * Returns the optional DEM model to be used.
   * @return The DEM model to be used
   */
  
  public String getDemModel()
    {
    return getConfig().getString(KEY_DEM_MODEL);
    }

  /**
   * Sets the DEM optimization phase to be used.
   * @param a_value The optimization phase, may be empty to not store an optional 
   *                DEM optimization phase.
   */
  
  public void setDemOptPhase(String a_value)
    {
    setOrClear(KEY_DEM_OPT_PHASE, a_value);
    }
  
  /**
   * Returns the optional DEM optimization phase to be used.
   * @return The optional DEM optimization phase
   */
  
  public String getDemOptPhase()
    {
    return getConfig().getString(KEY_DEM_OPT_PHASE);
    }
  
  /**
   * Sets a value indicating if the company of the connected ERP
   * session should be used for DEM sessions instead of the
   * default company.
   * @param value The "use ERP Company" flag.
   * @see #isDemUseErpCompany() 
   */
  
  public void setDemUseErpCompany(boolean value)
    {
    getConfig().setProperty(KEY_DEM_USE_ERP, value);
    }
  
  /**
   * Gets a boolean indicating if the company of the ERP session
   * should be used.
   * @return The "use ERP Company flag".
   * @see #setDemUseErpCompany(boolean)
   */
  
  public boolean isDemUseErpCompany()
    {
    // With no stored value the ERP session company is used.
    return getConfig().getBoolean(KEY_DEM_USE_ERP, true);
    }

  /**
   * Sets a flag indicating if only the main processes in a model should be
   * displayed or all processes.
   * @param a_value The value of the flag, if undefined, any custom setting 
   *                will be removed.
   * @see #getDemOnlyShowMainProcesses()
   */
  
  public void setDemOnlyShowMainProcesses(TriState a_value)
    {
    setTriStateValue(KEY_DEM_ONLY_MAIN, a_value);
    }
  
  /**
   * Returns the saved setting for the "only show main processes"
   * flag.
   * @return the setting, may be "undefined" which indicates that the default
   *         should be used.
   * @see #setDemOnlyShowMainProcesses(TriState)     
   */

  public TriState getDemOnlyShowMainProcesses()
    {
    return getTriStateValue(KEY_DEM_ONLY_MAIN);
    }
  
  /**
   * Sets a flag indicating if hidden and disabled processes should be 
   * displayed, too.
   * @param a_value The value of the flag, if undefined, any custom setting 
   *                will be removed.
   * @see #getDemShowExcluded()
   */
  
  public void setDemShowExcluded(TriState a_value)
    {
    setTriStateValue(KEY_DEM_SHOW_EXCLUDED, a_value);
    }
  
  /**
   * Returns the saved setting of the "display excluded processes"
   * flag.
   * @return the setting, may be "undefined" which indicates that the default
   *         should be used.
   * @see #setDemShowExcluded(TriState)     
   */

  public TriState getDemShowExcluded()
    {
    return getTriStateValue(KEY_DEM_SHOW_EXCLUDED);
    }
  
  /**
   * Set the ARIA property.
   * @param a_value The property
   * @see #isAria()     
   */
  
  public void setAria(boolean a_value)
    {
    getConfig().setProperty(KEY_ARIA, a_value);
    }
  
  /**
   * Gets the ARIA property of the profile.
   * @return The ARIA property.
   * @see #setAria(boolean)     
   */
  public boolean isAria()
    {
    return getConfig().getBoolean(KEY_ARIA, false);
    }
  
  /**
   * Gets the user the profile has been defined for.
   * @return The user
   */
  
  public User getUser()
    {
    return m_user;
    }

  /**
   * Gets the environment the profile has been defined for.
   * @return The environment name
   */
  
  public String getEnvironment()
    {
    return m_environment;
    }

  /**
   * Sets the name of the profile.
   * @param a_name The new profile name
   */

  public void setName(String a_name)
    {
    m_name = a_name;
    }
  
  /**
   * Gets the configured profile name.
   * @return The profile name
   */
  
  public String getName()
    {
    return m_name;
    } 

  /**
   * Sets the hidden attribute.
   * @param hidden The hidden flag
   */

  public void setHidden(boolean hidden)
    {
    getConfig().setProperty(KEY_HIDDEN, hidden);
    }
  
  /**
   * Gets the hidden attribute of the profile. 
   * @return The hidden attribute
   */
  
  public boolean isHidden()
    {
    return getConfig().getBoolean(KEY_HIDDEN, false);
    }

  /**
   * Gets the delay to be used for the connection.
   * @return Delay in milliseconds to be used for connection
   */
  public int getConnectionDelay()
    {
    // There is no setter for this value; it only comes from the file and is 0 ms when absent.
    return getConfig().getInt(KEY_CONNECTION_DELAY, 0);
    }
  
  /**
   * Gets some client data for the profile.
   * @param key The key of the data
   * @return The client data or <code>null</code> if the key is invalid,
   *         or there is no data with the given key.
   * @see #setClientData(String, String)     
   */
  
  public String getClientData(String key)
    {
    // The key must not be null, because the validation calls key.toCharArray(). An invalid key
    // gives null, the same result as a missing entry.
    if (isValidClientDataKey(key))
      {
      return getConfig().getString(KEY_CLIENT_DATA + key);
      }
    return null;
    }

  /**
   * Saves some client data for later reference. 
   * @param key The key for the data, must only contain letters and digits
   * @param data The data to be saved
   * @see #getClientData(String)
   * @see #removeClientData(String)     
   */
  
  public void setClientData(String key, String data)
    {
    if (isValidClientDataKey(key))
      {
      // An invalid key is ignored with no error, so the caller cannot tell the data was not saved.
      getConfig().setProperty(KEY_CLIENT_DATA + key, data);
      }
    }
  
  /**
   * Removes some client data from the configuration.
   * @param key The key of the data
   */
  
  public void removeClientData(String key)
    {
    if (isValidClientDataKey(key))
      {
      // An invalid key is ignored with no error, like in setClientData.
      getConfig().clearProperty(KEY_CLIENT_DATA + key);
      }
    }
  
  /**
   * Returns a readable string of the profile.
   * @return The profile name, environment and user
   */
  
  @Override
  public String toString()
    {
    return "profile '" + m_name + "' (env=" + m_environment + ", user=" + m_user + ")";
    }
  
  /**
   * Keeps every client key inside the "clientdata/" prefix: "a/b" or "a.b" are rejected, so no
   * client key can reach another profile key. Character.isLetterOrDigit also accepts non-ASCII
   * letters and digits. An empty key passes and maps to "clientdata/" itself.
   */
  private boolean isValidClientDataKey(String key)
    {
    // only letters and digits are allowed in a key
    char [] chars = key.toCharArray();
    for (char c : chars)
      {
      if (!Character.isLetterOrDigit(c)) return false;
      }
    return true;
    }
  
  private void setOrClear(String a_key, String a_value)
    {
    // isNotBlank rejects null, "" and whitespace-only values, and all three clear the key.
    if (StringUtils.isNotBlank(a_value))
      {
      getConfig().setProperty(a_key, a_value);
      }
    else 
      {
      getConfig().clearProperty(a_key);
      }
    }
  
  private void setTriStateValue(String a_key, TriState a_value)
    {
    // A null value throws NullPointerException; UNDEFINED is expressed by removing the key, never
    // by storing it.
    if (a_value.equals(TriState.UNDEFINED))
      {
      getConfig().clearProperty(a_key);
      }
    else
      {
      // Stored as toString() and read back with TriState.toEnum, so the two must round-trip.
      getConfig().setProperty(a_key, a_value.toString());
      }
    }
  
  private TriState getTriStateValue(String a_key)
    {
    // An absent key yields UNDEFINED's string, so toEnum always receives a value.
    String string = getConfig().getString(a_key, TriState.UNDEFINED.toString());
    return TriState.toEnum(string);
    }

  /**
   * Returns the configured client mode.
   * @return The client mode, <code>default</code> if not configured.
   */
  
  public String getClientMode()
    {
    // "default" is returned when no mode is configured; there is no setter here.
    return getConfig().getString(KEY_CLIENT_MODE, "default");
    }
  
  /**
   * Returns the configured color skin.
   * @return One of the available skins.
   */
  public SkinTheme getSkin()
    {
    String value = getConfig().getString(KEY_SKIN);
    // No default is passed, so the absent case is left to SkinTheme.strToEnum.
    return SkinTheme.strToEnum(value);
    }

  /**
   * Sets the color skin.
   * @param a_skin The value, if <code>null</code> the skin will be removed from
   *               the configuration file.
   * @see #getSkin()
   */
  
  public void setSkin(SkinTheme a_skin)
    {
    if (a_skin != null)
      {
      // Stored as toString(), the form strToEnum reads back.
      getConfig().setProperty(KEY_SKIN, a_skin.toString());
      }
    else 
      {
      getConfig().clearProperty(KEY_SKIN);
      }
    }

  /**
   * Gets the Listbox Quick Selection flag from the profile settings.
   * @return The Listbox quick selection flag
   */
  
  public boolean getListBoxQuickSelection()
  {
    return getConfig().getBoolean(KEY_QUICK_SELECTION, false);
  }
  
  /**
   * Sets or changes the Listbox quick Selection flag
   * @param quickSelection The Listbox quick selection flag
   */
  
  public void setListBoxQuickSelection(boolean quickSelection)
  {
    getConfig().setProperty(KEY_QUICK_SELECTION, quickSelection);
  }

  }
