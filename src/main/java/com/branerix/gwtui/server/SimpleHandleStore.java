/*
 * Maps increasing integer handles to resources under the store's lock. A resource is destroyed
 * once it leaves the map, and this happens outside the lock.
 */
package com.branerix.gwtui.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle store of an application; handles count up from 1.
 */
public class SimpleHandleStore implements IsHandleStore
{
    private final Map<Integer, Resource> m_resources = new HashMap<Integer, Resource>();
    private int m_lastHandle;

    @Override
    public synchronized int createHandle(Resource a_resource)
    {
        // The pre-increment makes the first handle 1; removed handles are never reused, and
        // destroy doesn't reset the counter.
        m_resources.put(++m_lastHandle, a_resource);
        return m_lastHandle;
    }

    @Override
    public synchronized Resource getObjectFromHandle(int a_handle)
    {
        return m_resources.get(a_handle);
    }

    @Override
    public void removeObject(int a_handle)
    {
        Resource resource;
        synchronized (this)
        {
            resource = m_resources.remove(a_handle);
        }
        // An unknown or already removed handle removes nothing and destroys nothing.
        if (resource != null)
        {
            resource.destroy();
        }
    }

    /**
     * Removes and destroys all resources.
     */
    public void destroy()
    {
        List<Resource> resources;
        synchronized (this)
        {
            // The resources are copied and the map cleared while the lock is held; they are
            // destroyed only after it is released.
            resources = new ArrayList<Resource>(m_resources.values());
            m_resources.clear();
        }
        for (Resource resource : resources)
        {
            resource.destroy();
        }
    }
}
