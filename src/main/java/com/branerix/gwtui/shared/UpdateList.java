package com.branerix.gwtui.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The updates and errors that an RPC call hands back to the browser client.
 */
public class UpdateList implements Serializable
{
    private ArrayList<Update> m_updates = new ArrayList<Update>();
    private ArrayList<String> m_errors = new ArrayList<String>();
    /** Errors that don't interrupt the user; null when there are none. */
    private List<String> m_nonIntErrors;

    public UpdateList()
    {
    }

    public List<Update> getUpdates()
    {
        return m_updates;
    }

    public void addUpdate(Update a_update)
    {
        m_updates.add(a_update);
    }

    public List<String> getErrors()
    {
        return m_errors;
    }

    public void addError(String a_error)
    {
        m_errors.add(a_error);
    }

    public void addErrors(List<String> a_errors)
    {
        if (a_errors != null)
        {
            m_errors.addAll(a_errors);
        }
    }

    public List<String> getNonIntErrors()
    {
        return m_nonIntErrors;
    }

    public void setNonIntErrors(List<String> a_nonIntErrors)
    {
        m_nonIntErrors = a_nonIntErrors;
    }
}
