package com.branerix.gwtui.shared.dem;

import java.io.Serializable;

/**
 * Process modelling properties.
 */
public class DemProperties implements Serializable
{
}
