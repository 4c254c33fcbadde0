/*
 * Builds shortcut groups from an XML document at construction time. The first shortcutbar element
 * is located, each group below it becomes a ShortcutGroup, and each direct shortcut child becomes
 * a ShortcutItem built from the first element inside it, whose tag name selects the type. That
 * inner element's atr children supply the label, id, activity code and argument, and its context
 * elements are walked recursively into a list of ids that is serialized as the path. Group and
 * item ids come from two counters shared across the whole document, so both are numbered in
 * document order.
 */
package com.branerix.gwtui.server.shortcuts;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class for loading shortcut definitions from a worktop shortcuts document.
 * 
 */

public class WorktopFavoritesManager implements IFavoritesManager
{

   private static final String ELT_SHORTCUTBAR = "shortcutbar";

   private static final String ELT_GROUP = "group";

   private static final String ELT_ATR = "atr";

   private static final String ELT_SHORTCUT = "shortcut";

   private static final String ELT_CONTEXT = "context";

   private static final String ATTR_NAME = "name";

   private static final String VALUE_ID = "id";

   private static final String VALUE_TYPE = "type";

   private static final String VALUE_LABEL = "label";

   private static final String VALUE_ARG = "argument";

   private static final String VALUE_HELP = "help";

   private static final String VALUE_PROCESS = "process";

   private static final String VALUE_APPLICATION = "application";

   private static final String VALUE_ACTIVITY_CODE = "activity_code";

   /**
    * These are tag names of the inner shortcut element; toEnum maps any name without a matching
    * constant to unsupported instead of throwing.
    */
   public enum WebtopShortcutType
   {
      open_erp_folder_event, open_erp_session_event, open_erp_shortcut_event, view_process, view_repository_help, start_application, unsupported;

      public static WebtopShortcutType toEnum(String a_str)
      {
         try
         {
            return valueOf(a_str);
         }
         catch (Exception ex)
         {
            return unsupported;
         }
      }
   }

   /**
    * Incremented once per parsed group, giving the ids group-0, group-1 and so on.
    */
   private int m_groupId = 0;

   /**
    * Incremented only for shortcuts that are kept, so a dropped shortcut does not use up a number.
    */
   private int m_shortcutId = 0;

   private XmlDoc m_xmlDoc;

   private ArrayList<ShortcutGroup> m_groups = new ArrayList<ShortcutGroup>();

   /**
    * Creates an instance of the worktop shortcuts parser
    * 
    * @param a_xmlDoc
    *           Dom document of the shortcuts file
    * @throws ConfigurationException
    *           if the document has no root element
    */
   public WorktopFavoritesManager(XmlDoc a_xmlDoc) throws ConfigurationException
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

      if (document != null && document.hasChildNodes())
      {

         NodeList list = document.getElementsByTagName(ELT_SHORTCUTBAR);

         Element shortcutbar = null;
         if (list.getLength() >= 0)
         {
            // Only the first shortcutbar is read; when none exists, item(0) returns null and the
            // method returns with no groups.
            shortcutbar = (Element) list.item(0);
         }

         // if there is no shortcut data just return
         if (shortcutbar == null)
         {
            return;
         }

         // group elements are collected from every depth below the bar.
         NodeList groups = shortcutbar.getElementsByTagName(ELT_GROUP);
         for (int i = 0; i < groups.getLength(); i++)
         {
            Element groupEle = (Element) groups.item(i);
            ShortcutGroup group = parseGroup(groupEle);
            if (group != null)
            {
               m_groups.add(group);
            }
         }
      }

      // if no node, return error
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
         group.setId("group-" + m_groupId);
         m_groupId++;
         ArrayList<ShortcutItem> items = new ArrayList<ShortcutItem>();

         NodeList children = a_groupElement.getChildNodes();
         for (int i = 0; i < children.getLength(); i++)
         {
            // Only direct element children are considered; text and comment nodes are skipped.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
            {

               Element child = (Element) children.item(i);

               // An atr named label sets the group title; any other atr child of the group is
               // ignored.
               if (child.getNodeName().equals(ELT_ATR) && child.getAttribute(ATTR_NAME).equals(VALUE_LABEL))
               {
                  group.setTitle(child.getTextContent());
               }
               else if (child.getNodeName().equals(ELT_SHORTCUT))
               {
                  ShortcutItem shortcut = createShortcut(child);
                  if (shortcut != null)
                  {
                     shortcut.setId("shortcut-" + m_shortcutId);
                     shortcut.setGroup(group.getId());
                     m_shortcutId++;

                     items.add(shortcut);
                  }
               }
            }
         }
         group.setItems(items);
      }
      return group;
   }

   // create a shortcut from one of these:
   // open_erp_folder_event
   // open_erp_session_event
   // open_erp_shortcut_event
   // view_process
   // view_repository_help
   // start_application
   private ShortcutItem createShortcut(Element shortcutElement)
   {
      ShortcutItem item = null;

      if (shortcutElement != null)
      {
         NodeList children = shortcutElement.getChildNodes();
         for (int i = 0; i < children.getLength(); i++)
         {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
               Element shortcut = (Element) children.item(i);

               // Only the first element child is used, and its tag name decides the type;
               // view_process, for example, gives application dem and type processflow.
               WebtopShortcutType type = WebtopShortcutType.toEnum(shortcut.getNodeName());
               item = new ShortcutItem();
               // The application must be set before parseERPShortcut, which checks isDem to decide
               // whether the path gets a root segment.
               item.setApplication(getApplication(type));
               item.setType(convertToGeneralAppl(type));
               item = parseERPShortcut(shortcut, item);
               return item;
            }
         }

      }

      return item;
   }

   private ShortcutItem parseERPShortcut(Element shortcutElement, ShortcutItem a_item)
   {
      NodeList children = shortcutElement.getChildNodes();
      String id = "";
      String label = "";
      String argument = "";
      String path = "";
      String activityCode = "";

      for (int i = 0; i < children.getLength(); i++)
      {
         if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
         {
            Element e = (Element) children.item(i);

            // When the same atr name occurs more than once, the last value wins.
            if (e.getNodeName().equals(ELT_ATR))
            {
               String attr = e.getAttribute(ATTR_NAME);

               if (attr.equals(VALUE_LABEL))
               {
                  label = e.getTextContent();
               }
               else if (attr.equals(VALUE_ID))
               {
                  id = e.getTextContent();
               }
               else if (attr.equals(VALUE_ACTIVITY_CODE))
               {
                  activityCode = e.getTextContent();
               }
               else if (attr.equals(VALUE_ARG))
               {
                  argument = e.getTextContent();
               }

            }
            else if (e.getNodeName().equals(ELT_CONTEXT))
            {
               List<String> ctx = parseContext(new ArrayList<String>(), e);
               if (ctx.size() > 0)
               {

                  // Non-dem paths start with a root segment placed before the serialized context
                  // ids.
                  if (!a_item.isDem())
                  {
                     path = "<p id=\"root\"/>,";
                  }

                  path += FavoriteUtils.serializePath(ctx);
               }
            }
         }
      }

      // A shortcut with neither an id nor a path is dropped, and the caller then leaves the
      // shortcut counter unchanged.
      if (StringUtils.isEmpty(id) && StringUtils.isEmpty(path))
      {
         return null;
      }

      a_item.setTitle(label);
      a_item.setPath(path);
      a_item.setArgument(argument);
      // set additional ShortcutItem fields

      a_item.setSelect(a_item.isSupported());

      WebtopShortcutType type = WebtopShortcutType.toEnum(shortcutElement.getNodeName());

      // start_application shortcuts use their activity code as the action; every other type uses
      // the id.
      a_item.setAction(type == WebtopShortcutType.start_application ? activityCode : id);
      FavoriteUtils.checkAction(a_item);

      return a_item;
   }

   private List<String> parseContext(List<String> a_path, Element a_contextElement)
   {
      NodeList children = a_contextElement.getChildNodes();
      // Holds the most recent type value, so a type atr must come before the id atr it qualifies;
      // before any type it is empty, which counts as valid.
      String pathSegment = "";

      for (int i = 0; i < children.getLength(); i++)
      {
         if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
         {
            Element e = (Element) children.item(i);

            if (e.getNodeName().equals(ELT_ATR))
            {
               String attr = e.getAttribute(ATTR_NAME);

               if (attr.equals(VALUE_TYPE))
               {
                  pathSegment = e.getTextContent();
               }
               else if (attr.equals(VALUE_ID) && isValidPathSegment(pathSegment))
               {
                  // Ids under a user, dmb_folder or erp_root type are left out of the path.
                  String seg = e.getTextContent();
                  // Application ids, and process ids shorter than four characters, are left-padded
                  // with zeros to four characters, e.g. 7 becomes 0007; ids already four or more
                  // characters long stay unchanged.
                  if (pathSegment.equals(VALUE_APPLICATION) || (pathSegment.equals(VALUE_PROCESS) && seg.length() < 4))
                  {
                     int n = 4 - seg.length();
                     for (int j = 0; j < n; j++)
                     {
                        seg = "0" + seg;
                     }
                  }
                  else if (pathSegment.equals(VALUE_HELP))
                  {
                     // A help id is replaced by the fixed segment demhelp.
                     seg = "demhelp";
                  }
                  // Segments are appended in document order to the shared list. A nested context
                  // is followed by a recursive call that returns at once, so siblings after it are
                  // not read and the outer ids come first.
                  a_path.add(seg);
               }
            }
            else if (e.getNodeName().equals(ELT_CONTEXT))
            {
               // only one context
               return parseContext(a_path, e);
            }
         }
      }
      return a_path;
   }

   private boolean isValidPathSegment(String a_type)
   {
      return !a_type.equals("user") && !a_type.equals("dmb_folder") && !a_type.equals("erp_root");
   }

   private boolean isERPShortcut(WebtopShortcutType a_type)
   {
      return a_type == WebtopShortcutType.open_erp_folder_event || a_type == WebtopShortcutType.open_erp_session_event || a_type == WebtopShortcutType.open_erp_shortcut_event;
   }

   private ShortcutItem.Application getApplication(WebtopShortcutType a_type)
   {
      // Only the three open_erp event types count as ERP; every other type, unsupported included,
      // maps to the dem application.
      return isERPShortcut(a_type) ? ShortcutItem.Application.erp : ShortcutItem.Application.dem;
   }

   private ShortcutItem.Type convertToGeneralAppl(WebtopShortcutType a_type)
   {
      // open_erp_folder_event has no case of its own and, like unsupported, falls through to
      // Type.unsupported.
      switch (a_type)
      {
         case open_erp_session_event:
         case open_erp_shortcut_event:
            return ShortcutItem.Type.session;
         case view_process:
            return ShortcutItem.Type.processflow;
         case view_repository_help:
            return ShortcutItem.Type.demhelp;
         case start_application:
            return ShortcutItem.Type.application;
         default:
            return ShortcutItem.Type.unsupported;
      }
   }
}
