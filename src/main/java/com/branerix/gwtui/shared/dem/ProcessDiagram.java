package com.branerix.gwtui.shared.dem;

import java.io.Serializable;

/**
 * A process diagram.
 */
public class ProcessDiagram implements Serializable
{
}
