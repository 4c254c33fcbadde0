package com.branerix.gwtui.server;

/**
 * Keeps resources under numeric handles that the browser client can name.
 */
public interface IsHandleStore
{
    int createHandle(Resource a_resource);

    /**
     * @return the resource, null for an unknown handle
     */
    Resource getObjectFromHandle(int a_handle);

    void removeObject(int a_handle);
}
