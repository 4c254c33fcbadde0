/*
 * Stand-in for the installer framework (com.branerix.install), which is not available here: the
 * members that the web UI install steps call, doing the real file work, with the installer
 * variables and labels from maps.
 */
package com.branerix.install.utils;

public final class LogFile
{
    private LogFile()
    {
    }

    /**
     * @param a_level 0 information, 20 error
     */
    public static void Log(String a_message, int a_level)
    {
        System.out.println((a_level >= 20 ? "[error] " : "[log] ") + a_message);
    }

    public static void Log(String a_message, int a_level, StackTraceElement[] a_stackTrace)
    {
        Log(a_message, a_level);
    }
}
