package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * An update that the browser client applies.
 */
public abstract class Update implements Serializable
{
}
