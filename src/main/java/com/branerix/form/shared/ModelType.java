package com.branerix.form.shared;

/**
 * The kind of value a field holds.
 */
public enum ModelType
{
    STRING, INTEGER, ENUM
}
