package com.branerix.gwtui.server.deployer;

/**
 * The outcome of a deployer step: the text sent in the <code>WorkbenchDeployer</code> header and the HTTP status.
 */
public class ResponseMessage {

    private String m_responseMessage;
    private int m_responseCode;

    public ResponseMessage(final String a_responseMessage, final int a_responseCode) {
        m_responseMessage = a_responseMessage;
        m_responseCode = a_responseCode;
    }

    public String getResponseMessage() {
        return m_responseMessage;
    }

    public void setResponseMessage(final String a_responseMessage) {
        m_responseMessage = a_responseMessage;
    }

    public int getResponseCode() {
        return m_responseCode;
    }

    public void setResponseCode(final int a_responseCode) {
        m_responseCode = a_responseCode;
    }
}
