package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * Customizations of a session that the browser client saves.
 */
public class SaveCustomizationsInfo implements Serializable
{
}
