package com.branerix.form.shared;

/**
 * The button beside a field.
 */
public interface IFieldButton
{
    String getCommand();
}
