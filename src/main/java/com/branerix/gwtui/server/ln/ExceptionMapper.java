/*
 * Translates a numeric connection exception reason code into a label code and a default English
 * message. Both public lookups go through Reason.valueOf(int), which maps known codes to a
 * constant and every other code to OTHER, so neither lookup returns null. The class only has
 * static members and cannot be instantiated.
 */
package com.branerix.gwtui.server.ln;

/**
 * Maps connection exception reason codes to label codes and messages.
 */
public class ExceptionMapper {

    /**
     * Each constant pairs a label code with a fallback message.
     */
    private enum Reason {

        HOST("mess.login.hostname",
             "Error connecting to LN server; check environment properties hostname and port"),
        LOGIN("mess.login.failure",
              "Backend authentication failure; check username and password"),
        IPCBOOT("mess.login.ipcboot",
                "Error connecting to LN server; check environment properties bse and bshell"),
        BSHELL("mess.login.bshell",
               "Error connecting to LN server; check environment property command"),
        PROTOCOL("mess.comm.protocol",
                 "Connection with LN server broken; protocol violation"),
        SESSION_TIMEOUT("mess.session.timeout",
                        "Connection broken due to session timeout"),
        OTHER("mess.comm.broken",
              "Connection with LN server broken");

        private String m_label;
        private String m_message;

        private Reason(String a_label, String a_message) {
            m_label = a_label;
            m_message = a_message;
        }

        // maps the numeric reason code of the connection exception
        private static Reason valueOf(int a_reason) {
            Reason instance;
            // Codes 6 and 7 both map to PROTOCOL. Code 5, zero, negatives and anything above 8
            // fall to OTHER; for example, 5 gives "mess.comm.broken".
            switch (a_reason) {
            case 1:
                instance = HOST;
                break;
            case 2:
                instance = LOGIN;
                break;
            case 3:
                instance = IPCBOOT;
                break;
            case 4:
                instance = BSHELL;
                break;
            case 6:
                instance = PROTOCOL;
                break;
            case 7:
                instance = PROTOCOL;
                break;
            case 8:
                instance = SESSION_TIMEOUT;
                break;
            default:
                instance = OTHER;
                break;
            }
            return instance;
        }

    }

    /**
     * For example, reason 2 resolves to LOGIN and returns "mess.login.failure".
     */
    public static String getLabelCode(int a_baanConnectionExceptionReason) {
        return Reason.valueOf(a_baanConnectionExceptionReason).m_label;
    }

    /**
     * For example, reason 8 resolves to SESSION_TIMEOUT and returns "Connection broken due to
     * session timeout".
     */
    public static String getMessage(int a_baanConnectionExceptionReason) {
        return Reason.valueOf(a_baanConnectionExceptionReason).m_message;
    }

    private ExceptionMapper() {
        // never called
    }

}
