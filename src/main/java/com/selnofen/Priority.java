/*
 * Order matters: Request.compareTo takes the higher ordinal first, so NORMAL precedes LOW.
 */
package com.selnofen;

/**
 * Priority values. Requests will be processed from higher priorities to lower priorities,
 * in FIFO order.
 */
public enum Priority {
    LOW,
    NORMAL
}
