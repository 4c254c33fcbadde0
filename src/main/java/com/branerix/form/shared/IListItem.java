package com.branerix.form.shared;

/**
 * An item of a list box field.
 */
public interface IListItem
{
    int getValue();

    String getLabel();
}
