package com.branerix.component.shared;

/**
 * How an element of a form is shown.
 */
public enum VisualState
{
    ENABLED, DISABLED, READONLY, HIDDEN
}
