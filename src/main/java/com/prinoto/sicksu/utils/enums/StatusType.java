/*
 * Declares four plain status constants that carry no fields or methods.
 */
package com.prinoto.sicksu.utils.enums;

public enum StatusType {
    OK,
    NO,
    OFFLINE,
    ERROR
}
