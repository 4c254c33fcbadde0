/*
 * Holds an editable copy of the log configuration's root level and log folder. The constructor
 * reads both from a Log4jXmlDoc, the setters change them, and save compares them with a document
 * and can write them back. The log file's name is fixed at construction, so only its folder can
 * change.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.gwtui.server.log.Log4jPath;
import com.branerix.gwtui.server.log.Log4jXmlDoc;
import com.branerix.gwtui.server.log.LogLevel;

import java.io.File;

import org.apache.log4j.helpers.OptionConverter;

/**
 * The server log settings that the administrator edits: the log level and the log folder.
 */
public class LoggingSettings
{
    private LogLevel m_level;
    private Log4jPath m_logFilePath;
    private final String m_logFileName;

    public LoggingSettings(Log4jXmlDoc a_doc)
    {
        // The root level is matched against the LogLevel names in upper case; a level that matches
        // none of them leaves INFO.
        String level = a_doc.getRootLevel().toUpperCase();
        m_level = LogLevel.INFO;
        for (LogLevel value : LogLevel.values())
        {
            if (value.name().equals(level))
            {
                m_level = value;
            }
        }
        // Variables such as ${catalina.base} are expanded from the system properties first. With
        // catalina.base=/opt/tomcat, ${catalina.base}/logs/webui.log splits into the name
        // webui.log and the folder /opt/tomcat/logs.
        File file = new File(OptionConverter.substVars(a_doc.getLogFile(), System.getProperties()));
        m_logFileName = file.getName();
        m_logFilePath = Log4jPath.createDirectory(file.getParent());
    }

    public LogLevel getLevel()
    {
        return m_level;
    }

    public void setLevel(LogLevel a_level)
    {
        m_level = a_level;
    }

    public Log4jPath getLogFilePath()
    {
        return m_logFilePath;
    }

    public void setLogFilePath(Log4jPath a_path)
    {
        m_logFilePath = a_path;
    }

    /**
     * @param a_write whether to write the settings into the configuration
     * @return true when the settings differ from the configuration
     */
    public boolean save(Log4jXmlDoc a_doc, boolean a_write)
    {
        String file = new File(m_logFilePath.getPath(), m_logFileName).getPath();
        // Both paths are compared in expanded form, so a variable in the document still matches
        // its expanded value; the level comparison ignores case.
        boolean changed = !m_level.name().equalsIgnoreCase(a_doc.getRootLevel())
                || !file.equals(OptionConverter.substVars(a_doc.getLogFile(), System.getProperties()));
        if (changed && a_write)
        {
            a_doc.setRootLevel(m_level.name());
            // The path is written with its variables already expanded.
            a_doc.setLogFile(file);
        }
        return changed;
    }
}
