/*
 * Stand-in for IBM WebSphere's admin client library, which is not available here: the failure of an
 * administrative call.
 */
package com.ibm.websphere.management.exception;

public class AdminException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdminException(String message) {
        super(message);
    }
}
