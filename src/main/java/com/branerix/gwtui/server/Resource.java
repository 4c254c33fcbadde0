package com.branerix.gwtui.server;

/**
 * Something an application holds under a handle, such as a file on its way to or from the user.
 */
public interface Resource
{
    /**
     * Frees what the resource holds; called when its handle is removed or the application ends.
     */
    void destroy();
}
