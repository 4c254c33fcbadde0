/*
 * Stand-in for the installer framework (com.branerix.install), which is not available here: the
 * members that the web UI install steps call, doing the real file work, with the installer
 * variables and labels from maps.
 */
package com.branerix.install.utils;

import java.util.ArrayList;

public class InstallableUnits extends ArrayList<InstallableUnit>
{
    private static final long serialVersionUID = 1L;

    /**
     * @param a_field "Key" or "Name"
     * @return the unit whose field has the value, null when there is none
     */
    public InstallableUnit containsValue(String a_field, String a_value)
    {
        for (InstallableUnit unit : this)
        {
            String value = "Key".equals(a_field) ? unit.getKey() : unit.getName();
            if (value.equals(a_value))
            {
                return unit;
            }
        }
        return null;
    }
}
