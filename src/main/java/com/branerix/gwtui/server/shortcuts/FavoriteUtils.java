package com.branerix.gwtui.server.shortcuts;

import java.util.List;

/**
 * Helpers for favourites.
 */
public final class FavoriteUtils
{
    private FavoriteUtils()
    {
    }

    /**
     * @return the path as the client names it: &lt;p id="a"/&gt;,&lt;p id="b"/&gt;
     */
    public static String serializePath(List<String> a_path)
    {
        StringBuilder path = new StringBuilder();
        for (String id : a_path)
        {
            if (path.length() > 0)
            {
                path.append(',');
            }
            path.append("<p id=\"").append(id).append("\"/>");
        }
        return path.toString();
    }

    /**
     * A favourite that starts something needs an action (a session code, process or
     * application); without one it can't be imported.
     */
    public static void checkAction(ShortcutItem a_item)
    {
        if (a_item.isSupported() && (a_item.getAction() == null || a_item.getAction().trim().isEmpty()))
        {
            a_item.setType(ShortcutItem.Type.unsupported);
            a_item.setSelect(false);
        }
    }
}
