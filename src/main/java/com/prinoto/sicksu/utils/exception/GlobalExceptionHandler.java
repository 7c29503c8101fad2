/*
 * Empty class with no members or annotations, so it adds no behaviour.
 */
package com.prinoto.sicksu.utils.exception;

public class GlobalExceptionHandler {
}
