package com.branerix.gwtui.server.config;

import javax.xml.transform.Transformer;

/**
 * Lets the owner of an {@link XmlDoc} set how the document is written.
 */
public interface XmlDocSaveHandler
{
    void setOutputProperties(Transformer a_transformer);
}
