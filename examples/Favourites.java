/*
 * Reads a web UI shortcuts file and a worktop shortcuts file, given as the first and second
 * arguments, each through its own favourites manager. It then prints every group's id and quoted
 * title, followed by that group's items, indented.
 */
import com.branerix.gwtui.server.config.XmlDoc;
import com.branerix.gwtui.server.shortcuts.IFavoritesManager;
import com.branerix.gwtui.server.shortcuts.ShortcutGroup;
import com.branerix.gwtui.server.shortcuts.ShortcutItem;
import com.branerix.gwtui.server.shortcuts.WebuiFavoritesManager;
import com.branerix.gwtui.server.shortcuts.WorktopFavoritesManager;

import java.io.File;

/**
 * Example: reads a web UI and a worktop shortcuts file and prints their groups and items.
 *   examples/run Favourites.java examples/webui-shortcuts.xml examples/worktop-shortcuts.xml
 */
public class Favourites
{
    public static void main(String[] a_args) throws Exception
    {
        // Both file arguments must be given; a missing one fails here with an index exception
        // before anything is printed.
        IFavoritesManager[] managers = {new WebuiFavoritesManager(XmlDoc.parseFrom(new File(a_args[0]))),
            new WorktopFavoritesManager(XmlDoc.parseFrom(new File(a_args[1])))};
        for (IFavoritesManager manager : managers)
        {
            for (ShortcutGroup group : manager.getGroups())
            {
                System.out.println("group " + group.getId() + " \"" + group.getTitle() + "\"");
                for (ShortcutItem item : group.getItems())
                {
                    System.out.println("  " + item);
                }
            }
        }
    }
}
