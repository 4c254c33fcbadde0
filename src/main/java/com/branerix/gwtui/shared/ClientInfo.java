package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * What the browser client tells about itself when it connects.
 */
public class ClientInfo implements Serializable
{
}
