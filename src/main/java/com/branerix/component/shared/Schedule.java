package com.branerix.component.shared;

import java.io.Serializable;

/**
 * Settings of a schedule (Gantt chart).
 */
public class Schedule implements Serializable
{

    /**
     * The width of a column, or of the split, of a schedule.
     */
    public static class ColSize implements Serializable
    {
        private String m_name;
        private int m_size;

        public ColSize()
        {
        }

        public ColSize(String a_name, int a_size)
        {
            m_name = a_name;
            m_size = a_size;
        }

        public String getName()
        {
            return m_name;
        }

        public int getSize()
        {
            return m_size;
        }
    }
}
