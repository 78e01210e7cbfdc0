/*
 * An unchecked exception, so methods can throw it without declaring it; both constructors pass
 * straight to RuntimeException.
 */
package com.belmetor.money.make.cash.exception;

/**
 * Thrown where a case has no implementation.
 */
public class NotImplementedException extends RuntimeException {

    public NotImplementedException() {
        super();
    }

    public NotImplementedException(String message) {
        super(message);
    }
}
