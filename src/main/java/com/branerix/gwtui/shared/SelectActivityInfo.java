package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * The process activity that the user selected.
 */
public class SelectActivityInfo implements Serializable
{
}
