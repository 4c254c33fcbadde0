package com.branerix.gwtui.server.shortcuts;

import java.util.List;

/**
 * Reads the favourites of a shortcuts file: its groups with their items.
 */
public interface IFavoritesManager
{
    List<ShortcutGroup> getGroups();
}
