/*
 * Ten error constants for ad events, with no fields or behavior.
 */
package com.selnofen;

/** Error codes of ad events; AdReporter.errorCodeString gives their numbers. */
public enum ErrorCode {
    C1001, C2001, C2002, C2003, C3001, C3002, C3003, C4001, C4002, C4003
}
