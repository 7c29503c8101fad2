/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.prinoto.sicksu.utils.exception;

public class CustomException extends RuntimeException {
    public CustomException(String message) {
        super(message);
    }
}
