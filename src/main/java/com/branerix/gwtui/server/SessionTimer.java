package com.branerix.gwtui.server;

/**
 * The inactivity timeout of an HTTP session, which the client may ask to be longer for a while.
 */
public class SessionTimer
{
    /** How many times longer the increased timeout is. */
    private static final int INCREASE_FACTOR = 4;

    private final int m_default;
    private boolean m_increased;

    /**
     * @param a_default the normal timeout in seconds
     */
    public SessionTimer(int a_default)
    {
        m_default = a_default;
    }

    public int getDefault()
    {
        return m_default;
    }

    /**
     * @return the timeout in seconds to use now, 0 when it doesn't change
     */
    public int setIncreased(boolean a_increased)
    {
        if (a_increased == m_increased || m_default <= 0)
        {
            return 0;
        }
        m_increased = a_increased;
        return a_increased ? m_default * INCREASE_FACTOR : m_default;
    }
}
