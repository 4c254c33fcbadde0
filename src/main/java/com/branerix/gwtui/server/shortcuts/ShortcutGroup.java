/*
 * A mutable bean for one group of favourites: its id, title and item list.
 */
package com.branerix.gwtui.server.shortcuts;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of favourites.
 */
public class ShortcutGroup
{
    private String m_id;
    private String m_title;
    /**
     * Starts as an empty list; getItems hands out this list itself, so items added to it belong to
     * the group.
     */
    private List<ShortcutItem> m_items = new ArrayList<ShortcutItem>();

    public String getId()
    {
        return m_id;
    }

    public void setId(String a_id)
    {
        m_id = a_id;
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String a_title)
    {
        m_title = a_title;
    }

    public List<ShortcutItem> getItems()
    {
        return m_items;
    }

    public void setItems(List<ShortcutItem> a_items)
    {
        m_items = a_items;
    }
}
