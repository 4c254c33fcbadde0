package com.branerix.gwtui.server.erp;

import com.branerix.erpln.util.XmlUtil;

import org.w3c.dom.Element;

/**
 * The personalization of a session that the user saves.
 */
public final class SaveCustomizationsCall
{
    private SaveCustomizationsCall()
    {
    }

    /**
     * Adds the personalization data of the client to the element of a call.
     */
    public static void appendPersonalizationData(Element a_element, String a_data)
    {
        XmlUtil.createChildElementWithText(a_element, "PERSONALIZATION", a_data);
    }
}
