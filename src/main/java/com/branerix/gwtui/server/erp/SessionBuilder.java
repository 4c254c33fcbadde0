/*
 * Turns the XML answer of the ERP server into an UpdateList for the browser. build walks the
 * children of the root, making a SessionUpdate for each SESSION and an error for each ERROR;
 * buildSession reads the session's attributes and child elements. UPLOAD and DOWNLOAD children
 * create BackendUploadFile and BackendDownloadFile resources in the given handle store. Only their
 * handles go to the client, which later upload and download requests resolve.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.component.shared.Pair;
import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.FileUploadInfo;
import com.branerix.gwtui.shared.LanguageInfo;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.UpdateList;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Builds the updates of the browser client from the answer of the ERP server to a call:
 * <pre>
 * &lt;UPDATES&gt;
 *   &lt;SESSION ID=".." FLOAT="TRUE" MODAL="TRUE" PARENTID=".." OLDID=".." SID=".." CPSID=".."&gt;
 *     &lt;CHANGECOMPANY ID=".." DESCRIPTION=".." COLOR=".."/&gt;
 *     &lt;CHANGEROLE ID=".." DESCRIPTION=".."/&gt;
 *     &lt;CHANGEDATALANGUAGE CODE=".." DESCRIPTION=".."/&gt;
 *     &lt;REFRESHTOPMENU/&gt;
 *     &lt;MESSAGE SEVERITY="ERROR|WARNING|INFO" CODE=".."&gt;text&lt;/MESSAGE&gt;
 *     &lt;TUPLE NUMBER=".."&gt;&lt;FIELD NAME=".."&gt;value&lt;/FIELD&gt;&lt;/TUPLE&gt;
 *     &lt;UPLOAD REMOTEFILE=".." MULTIPLE="TRUE"/&gt;
 *     &lt;DOWNLOAD REMOTEFILE=".."/&gt;
 *   &lt;/SESSION&gt;
 *   &lt;ERROR&gt;text&lt;/ERROR&gt;
 * &lt;/UPDATES&gt;
 * </pre>
 * An upload or download is registered in the handle store, and its handle goes to the client.
 */
public final class SessionBuilder
{
    /**
     * Static helpers only; no instances are made.
     */
    private SessionBuilder()
    {
    }

    public static UpdateList build(Element a_callResult, IsHandleStore a_handleStore)
    {
        UpdateList list = new UpdateList();
        // Children are visited in document order, and elements with other tags are skipped.
        for (Element element = XmlUtil.getFirstChildElement(a_callResult); element != null; element = XmlUtil.getNextSiblingElement(element))
        {
            if ("SESSION".equals(element.getTagName()))
            {
                list.addUpdate(buildSession(element, a_handleStore));
            }
            else if ("ERROR".equals(element.getTagName()))
            {
                list.addError(element.getTextContent());
            }
        }
        return list;
    }

    private static SessionUpdate buildSession(Element a_session, IsHandleStore a_handleStore)
    {
        SessionUpdate update = new SessionUpdate();
        // attribute() maps a missing attribute to null, whereas DOM getAttribute gives an empty
        // string, so these ids tell absent from empty.
        update.setId(attribute(a_session, "ID"));
        // Only the exact value TRUE counts; true, yes or a missing attribute give false.
        update.setFloat("TRUE".equals(a_session.getAttribute("FLOAT")));
        update.setModal("TRUE".equals(a_session.getAttribute("MODAL")));
        update.setParentId(attribute(a_session, "PARENTID"));
        update.setOldId(attribute(a_session, "OLDID"));
        update.setSid(attribute(a_session, "SID"));
        update.setCpsId(attribute(a_session, "CPSID"));
        for (Element element = XmlUtil.getFirstChildElement(a_session); element != null; element = XmlUtil.getNextSiblingElement(element))
        {
            String tag = element.getTagName();
            if ("CHANGECOMPANY".equals(tag))
            {
                // These use getAttribute directly, so a missing ID, DESCRIPTION or COLOR becomes
                // an empty string, not null.
                update.setChangeCompany(element.getAttribute("ID"), element.getAttribute("DESCRIPTION"));
                update.setCompanyColor(element.getAttribute("COLOR"));
            }
            else if ("CHANGEROLE".equals(tag))
            {
                update.setChangeRole(new Pair<String, String>(element.getAttribute("ID"), element.getAttribute("DESCRIPTION")));
            }
            else if ("CHANGEDATALANGUAGE".equals(tag))
            {
                update.setChangeDataLanguage(new LanguageInfo(element.getAttribute("CODE"), element.getAttribute("DESCRIPTION")));
            }
            else if ("REFRESHTOPMENU".equals(tag))
            {
                update.setRefreshTopMenu(true);
            }
            else if ("MESSAGE".equals(tag))
            {
                addMessage(update, element);
            }
            else if ("TUPLE".equals(tag))
            {
                update.addTupleUpdate(buildTuple(element));
            }
            else if ("UPLOAD".equals(tag))
            {
                boolean multiple = "TRUE".equals(element.getAttribute("MULTIPLE"));
                // The remote file becomes a BackendUploadFile; with MULTIPLE it is the folder that
                // receives each uploaded file by name.
                int handle = a_handleStore.createHandle(new BackendUploadFile(element.getAttribute("REMOTEFILE"), multiple));
                // Only the handle and the multiple flag go to the client; the remote path stays on
                // the server.
                update.setUploadFile(new FileUploadInfo(handle, multiple));
            }
            else if ("DOWNLOAD".equals(tag))
            {
                // Each DOWNLOAD registers its own BackendDownloadFile and adds its handle to the
                // update.
                update.addDownloadFile(a_handleStore.createHandle(new BackendDownloadFile(element.getAttribute("REMOTEFILE"))));
            }
        }
        return update;
    }

    private static void addMessage(SessionUpdate a_update, Element a_element)
    {
        Message message = new Message();
        // Enum valueOf is case-sensitive and throws IllegalArgumentException for a missing
        // SEVERITY or any name not in Message.Severity, which aborts the whole build.
        message.setSeverity(Message.Severity.valueOf(a_element.getAttribute("SEVERITY")));
        message.setCode(a_element.getAttribute("CODE"));
        message.setText(a_element.getTextContent());
        // The list is created on the first MESSAGE; later messages append to it in document order.
        if (a_update.getNonIntMessages() == null)
        {
            a_update.setNonIntMessages(new ArrayList<Message>());
        }
        a_update.getNonIntMessages().add(message);
    }

    private static TupleUpdate buildTuple(Element a_tuple)
    {
        TupleUpdate tuple = new TupleUpdate();
        // NUMBER must be a decimal int: NUMBER="3" gives tuple 3, while a missing attribute makes
        // parseInt throw NumberFormatException.
        tuple.setNumber(Integer.parseInt(a_tuple.getAttribute("NUMBER")));
        // Every child element is read as a field, whatever its tag: <FIELD NAME="qty">5</FIELD>
        // gives the field qty with value 5.
        for (Element field = XmlUtil.getFirstChildElement(a_tuple); field != null; field = XmlUtil.getNextSiblingElement(field))
        {
            FieldUpdate update = new FieldUpdate();
            update.setName(field.getAttribute("NAME"));
            update.setValue(field.getTextContent());
            tuple.addFieldUpdate(update);
        }
        return tuple;
    }

    /**
     * @return the attribute's value, null when the element doesn't have it
     */
    private static String attribute(Element a_element, String a_name)
    {
        // For <SESSION ID="s1">, asking for ID gives s1 and asking for PARENTID gives null.
        return a_element.hasAttribute(a_name) ? a_element.getAttribute(a_name) : null;
    }
}
