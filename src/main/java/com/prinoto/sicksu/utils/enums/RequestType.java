/*
 * Declares two plain request categories with no fields or behaviour.
 */
package com.prinoto.sicksu.utils.enums;

public enum RequestType {
    WORKDAY,
    SITE_CUBE
}
