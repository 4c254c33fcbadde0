package com.branerix.gwtui.shared.dem;

import java.io.Serializable;

/**
 * A role of a process.
 */
public class Role implements Serializable
{
}
