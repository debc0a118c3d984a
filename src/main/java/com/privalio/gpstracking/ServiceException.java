/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.privalio.gpstracking;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
