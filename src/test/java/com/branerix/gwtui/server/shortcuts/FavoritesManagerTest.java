/*
 * Checks that the web UI and worktop favourite readers turn shortcut XML into groups of items with
 * their titles, ids, actions, arguments, selection flags and paths. Every path entry is expected
 * as a comma-separated list of <p id="..."/> elements. The tests read the example files under
 * examples/, relative to the working directory, or read inline XML that doc() writes to a
 * temporary file first. A document with no root element must be refused with a
 * ConfigurationException.
 */
package com.branerix.gwtui.server.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The favourites of the web UI and worktop shortcut files.
 */
public class FavoritesManagerTest
{
    /**
     * XmlDoc is built from a file in this code, so the inline XML is written as UTF-8 to a new
     * temporary file, which is then parsed.
     */
    private static XmlDoc doc(String a_xml) throws Exception
    {
        File file = File.createTempFile("shortcuts", ".xml");
        Files.write(file.toPath(), a_xml.getBytes(StandardCharsets.UTF_8));
        return XmlDoc.parseFrom(file);
    }

    @Test
    public void webuiFormat() throws Exception
    {
        List<ShortcutGroup> groups = new WebuiFavoritesManager(XmlDoc.parseFrom(new File("examples/webui-shortcuts.xml"))).getGroups();
        assertEquals(1, groups.size());
        assertEquals("Sales", groups.get(0).getTitle());
        ShortcutItem session = groups.get(0).getItems().get(0);
        assertEquals("sales-s1", session.getId());
        assertEquals("tdsls4100m000", session.getAction());
        assertEquals("<p id=\"root\"/>,<p id=\"0001\"/>,<p id=\"0002\"/>", session.getPath());
        assertEquals("100", session.getArgument());
        assertTrue(session.isSelect());
        // The first item of the group is expected to be selected and the second not, so both
        // values of the flag are covered.
        assertFalse(groups.get(0).getItems().get(1).isSelect());
    }

    @Test
    public void webuiDemPaths() throws Exception
    {
        // The PROPERTY values are escaped XML, so once parsed the path of "h" reads abc,<demhelp
        // id="7"/> and the path of "p" reads <p id="12"/>,0000.
        List<ShortcutItem> items = new WebuiFavoritesManager(doc("<ROOT><CATEGORY NAME=\"shortcuts\"><COMPONENT NAME=\"g\">"
                + "<PROPERTY NAME=\"h\">desc=\"Help\";appl=\"dem\";type=\"demhelp\";action=\"7\";path=\"abc,&lt;demhelp id=&quot;7&quot;/&gt;\";</PROPERTY>"
                + "<PROPERTY NAME=\"p\">desc=\"Flow\";appl=\"dem\";type=\"processflow\";action=\"12\";path=\"&lt;p id=&quot;12&quot;/&gt;,0000\";</PROPERTY>"
                + "</COMPONENT></CATEGORY></ROOT>")).getGroups().get(0).getItems();
        // The <demhelp id="7"/> entry is expected to become <p id="demhelp"/>, taking the element
        // name rather than 7. In the next check, the bare 0000 is expected to be wrapped as <p
        // id="0000"/>, while the existing <p id="12"/> is kept as it is.
        assertEquals("abc,<p id=\"demhelp\"/>", items.get(0).getPath());
        assertEquals("<p id=\"12\"/>,<p id=\"0000\"/>", items.get(1).getPath());
    }

    @Test
    public void worktopFormat() throws Exception
    {
        List<ShortcutItem> items = new WorktopFavoritesManager(XmlDoc.parseFrom(new File("examples/worktop-shortcuts.xml"))).getGroups().get(0).getItems();
        assertEquals("<p id=\"root\"/>,<p id=\"0007\"/>", items.get(0).getPath());
        assertEquals(ShortcutItem.Type.session, items.get(0).getType());
        assertTrue(items.get(1).isDem());
        assertEquals("ACT042", items.get(1).getAction());
        assertEquals("<p id=\"0012\"/>", items.get(1).getPath());
    }

    @Test(expected = ConfigurationException.class)
    public void documentWithoutRootElement() throws Exception
    {
        // A newly created document for empty.xml is expected to be refused as soon as the manager
        // is constructed.
        new WebuiFavoritesManager(XmlDoc.createNew(new File("empty.xml")));
    }
}
