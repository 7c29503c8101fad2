/*
 * Unchecked, so callers need not declare it; the two-argument constructor keeps the underlying
 * cause.
 */
package com.prinoto.sicksu.utils.exception;

/**
 * Apigee 토큰 발급 실패
 */
public class TokenRequestException extends RuntimeException {
    public TokenRequestException(String message) {
        super(message);
    }

    public TokenRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
