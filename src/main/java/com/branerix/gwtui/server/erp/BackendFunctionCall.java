package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A call of a function of a DLL on the ERP server.
 */
public abstract class BackendFunctionCall
{
    /** Element of an out parameter that carries an error that doesn't interrupt the user. */
    private static final String NON_INTERRUPTING_ERROR = "NONINTERRUPTINGERROR";

    private final BaanDLLCall m_dllCall;
    private final boolean m_sanitize;
    private final Document m_document;
    private String m_dll;
    private String m_function;
    private String m_returnType;
    private Parameter[] m_parameters;
    private final List<String> m_errors = new ArrayList<String>();

    protected BackendFunctionCall(BaanDLLCall a_dllCall)
    {
        this(a_dllCall, false);
    }

    /**
     * @param a_sanitize whether {@link #sanitize(String)} removes the characters that XML can't
     *                   carry
     */
    protected BackendFunctionCall(BaanDLLCall a_dllCall, boolean a_sanitize)
    {
        m_dllCall = a_dllCall;
        m_sanitize = a_sanitize;
        try
        {
            m_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    protected Element createElement(String a_name)
    {
        return m_document.createElement(a_name);
    }

    protected void initDllCall(String a_dll, String a_function, String a_returnType, Parameter[] a_parameters)
    {
        m_dll = a_dll;
        m_function = a_function;
        m_returnType = a_returnType;
        m_parameters = a_parameters;
    }

    /**
     * Runs the call; the errors that don't interrupt the user are collected from its out
     * parameters.
     */
    protected void execute() throws BaanDLLCallException
    {
        m_errors.clear();
        m_dllCall.call(m_dll, m_function, m_returnType, m_parameters);
        for (Parameter parameter : m_parameters)
        {
            for (Element element = XmlUtil.getFirstChildElement(parameter.getXMLValue()); element != null;
                 element = XmlUtil.getNextSiblingElement(element))
            {
                if (NON_INTERRUPTING_ERROR.equals(element.getTagName()))
                {
                    m_errors.add(element.getTextContent());
                }
            }
        }
    }

    /**
     * @return the text without the characters XML can't carry when sanitizing; null stays null
     */
    protected String sanitize(String a_text)
    {
        if (a_text == null || !m_sanitize)
        {
            return a_text;
        }
        StringBuilder result = new StringBuilder(a_text.length());
        for (char c : a_text.toCharArray())
        {
            if (c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c != 0xFFFE && c != 0xFFFF))
            {
                result.append(c);
            }
        }
        return result.toString();
    }

    public boolean hasErrors()
    {
        return !m_errors.isEmpty();
    }

    public List<String> getErrors()
    {
        return new ArrayList<String>(m_errors);
    }
}
