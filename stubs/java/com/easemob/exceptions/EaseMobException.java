/*
 * Stand-in for the Easemob chat SDK (com.easemob.exceptions.EaseMobException), which cannot be
 * had for this build. Thrown by EMMessage's attribute getters when an attribute is missing or of
 * another type.
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    private static final long serialVersionUID = 1L;

    public EaseMobException(String message) {
        super(message);
    }
}
