/*
 * Builds shortcut groups from an XML document as soon as the object is constructed. The first
 * CATEGORY whose NAME is "shortcuts" is located, each COMPONENT below it becomes a group, and each
 * PROPERTY below a component becomes either the group title or one shortcut item. A shortcut's
 * text is a string of name="value"; pairs, read one regex lookup at a time, after which its path
 * is rewritten into comma-separated <p id="..."/> segments. The resulting list is kept in a field
 * and returned as is by getGroups.
 */
package com.branerix.gwtui.server.shortcuts;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class for loading shortcut definitions from a webui shortcuts document.
 * 
 */

public class WebuiFavoritesManager implements IFavoritesManager
{

   private static final String ELT_CATEGORY = "CATEGORY";
   private static final String ELT_COMPONENT = "COMPONENT";
   private static final String ELT_PROPERTY = "PROPERTY";
   private static final String ATTR_NAME = "NAME";
   private XmlDoc m_xmlDoc;

   /**
    * These are the property names looked up in a shortcut string; each constant's name is used
    * literally in the regex, so renaming one changes what is matched.
    */
   public enum Property
   {
      desc, appl, type, action, path, argument1
   }

   private ArrayList<ShortcutGroup> m_groups = new ArrayList<ShortcutGroup>();

   /**
    * Creates an instance of the webui shortcuts parser
    * 
    * @param a_xmlDoc
    *           Dom document of the shortcuts file
    * @throws ConfigurationException
    *           if the document has no root element
    */
   public WebuiFavoritesManager(XmlDoc a_xmlDoc) throws ConfigurationException
   {
      m_xmlDoc = a_xmlDoc;
      extractInformation();
   }

   /**
    * Return an array of favorite groups that contain list of shortcuts.
    * 
    * 
    * @return array of groups
    */
   public ArrayList<ShortcutGroup> getGroups()
   {
      return m_groups;
   }

   private void extractInformation() throws ConfigurationException
   {
      final Element document = m_xmlDoc.getDocumentElement();

      // A root without children leaves the group list empty; only a missing root reaches the
      // exception below.
      if (document != null && document.hasChildNodes())
      {

         // getElementsByTagName searches all descendants, so the category may sit at any depth;
         // only the first one named "shortcuts" is used.
         NodeList list = document.getElementsByTagName(ELT_CATEGORY);

         Element category = null;
         for (int i = 0; i < list.getLength(); i++)
         {
            Element element = (Element) list.item(i);
            if (element.getAttribute(ATTR_NAME).equals("shortcuts"))
            {
               category = element;
               break;
            }
         }
         // if there is no shortcut data just return
         if (category == null)
         {
            return;
         }

         NodeList components = category.getElementsByTagName(ELT_COMPONENT);
         for (int i = 0; i < components.getLength(); i++)
         {
            Element component = (Element) components.item(i);
            ShortcutGroup group = parseGroup(component);
            if (group != null)
            {
               m_groups.add(group);
            }
         }
      }

      // if no node return error
      if (document == null)
      {
         throw new ConfigurationException("Missing information in the shortcuts file " + m_xmlDoc.getFile().getAbsolutePath());
      }
   }

   private ShortcutGroup parseGroup(Element a_groupElement)
   {

      ShortcutGroup group = null;

      if (a_groupElement != null)
      {
         group = new ShortcutGroup();
         // The component's NAME becomes the group id and the prefix of every item id, e.g. group
         // "main" with property "p1" gives the item id "main-p1".
         group.setId(a_groupElement.getAttribute(ATTR_NAME));

         ArrayList<ShortcutItem> items = new ArrayList<ShortcutItem>();

         NodeList shortcuts = a_groupElement.getElementsByTagName(ELT_PROPERTY);
         for (int i = 0; i < shortcuts.getLength(); i++)
         {
            Element shortcutEle = (Element) shortcuts.item(i);

            // A PROPERTY named "groupdata" carries the group title; every other one, nested
            // descendants included, is parsed as a shortcut.
            if (shortcutEle.getAttribute(ATTR_NAME).equals("groupdata"))
            {
               group.setTitle(shortcutEle.getTextContent());
            }
            else
            {
               ShortcutItem shortcutItem = parseShortcut(shortcutEle.getTextContent());
               // set additional ShortcutItem fields
               shortcutItem.setId(group.getId() + "-" + shortcutEle.getAttribute(ATTR_NAME));
               shortcutItem.setGroup(group.getId());
               // The select flag simply follows whether the item is supported.
               shortcutItem.setSelect(shortcutItem.isSupported());
               items.add(shortcutItem);
            }
         }
         group.setItems(items);
      }

      return group;
   }

   /**
    * Parse a shortcut string made of name="value"; pairs for the properties
    * desc, appl, type, action, path and argument1.
    * 
    * 
    * @param a_shortcutStr
    * @return the parsed shortcut
    */
   private ShortcutItem parseShortcut(String a_shortcutStr)
   {
      ShortcutItem item = new ShortcutItem();

      item.setTitle(getPropertyValue(Property.desc, a_shortcutStr));
      item.setApplication(getPropertyValue(Property.appl, a_shortcutStr));
      item.setType(getPropertyValue(Property.type, a_shortcutStr));
      item.setAction(getPropertyValue(Property.action, a_shortcutStr));
      item.setPath(getPropertyValue(Property.path, a_shortcutStr));
      // This must run after the first setPath, because for non-dem items getPathProperty rebuilds
      // the path from item.getPath(); the type and application set above also decide which branch
      // it takes.
      item.setPath(getPathProperty(item, a_shortcutStr)); // adjust path value for some cases
      item.setArgument(getPropertyValue(Property.argument1, a_shortcutStr));

      FavoriteUtils.checkAction(item);
      return item;
   }

   private String getPropertyValue(Property a_property, String a_text)
   {
      String result = "";

      // The name must stand at the start, after a ';' or after '#P#', so a longer name ending in
      // the same letters does not match; for desc="Orders";appl="1"; the desc lookup yields
      // Orders, and a missing pair yields the empty string.
      String regexExpression = "(?:^|.*;|.*#P#)" + a_property.toString() + "=\"(.*?)\";";

      RegExp regExp = RegExp.compile(regexExpression);

      MatchResult matcher = regExp.exec(a_text.trim());
      if (matcher != null)
      {
         // The last group is the lazily captured text between the quotes.
         result = matcher.getGroup(matcher.getGroupCount() - 1);
      }

      return result;
   }

   private String getPathProperty(ShortcutItem a_item, String a_pathStr)
   {

      String path = "";

      // convert everything into the path form of <p id="..."/> segments
      if (a_item.isDem())
      {

         if (a_item.getType() == ShortcutItem.Type.demhelp)
         {

            // Captures the path text that precedes ",<demhelp"; if nothing matches, the path stays
            // empty.
            String regexExpression = "(?:^|.*;)path=\"(.*?)(?:,<demhelp.*)\"";

            RegExp regExp = RegExp.compile(regexExpression);

            MatchResult matcher = regExp.exec(a_pathStr);
            String groupStr = "";
            if (matcher != null)
            {

               groupStr = matcher.getGroup(matcher.getGroupCount() - 1);

               // is there special group (p id="..."/>)
               for (int i = 0; i < matcher.getGroupCount(); i++)
               {
                  if (matcher.getGroup(i).startsWith("<p id="))
                  {
                     groupStr = matcher.getGroup(i);
                     break;
                  }
               }

               // The help marker is appended as its own segment, e.g. <p id="x"/> becomes <p
               // id="x"/>,<p id="demhelp"/>.
               path = groupStr + ",<p id=\"demhelp\"/>";
            }
         }
         else
         {
            path = getPropertyValue(Property.path, a_pathStr);

            // A trailing bare 0000 id is wrapped into segment form: <p id="a"/>,0000 becomes <p
            // id="a"/>,<p id="0000"/>.
            if (path.endsWith("/>,0000"))
            {
               path = path.replace(",0000", ",<p id=\"0000\"/>");
            }
         }
      }
      else
      { // erp shortcut
         // ERP paths are plain comma-separated ids, so they are split and serialized behind a
         // fixed root segment; "10,20" becomes <p id="root"/>, followed by the serialized 10 and
         // 20.
         String[] parts = a_item.getPath().split(",");
         if (parts.length > 0)
         {
            path = "<p id=\"root\"/>," + FavoriteUtils.serializePath(Arrays.asList(parts));
         }
      }

      return path;
   }
}
