package com.selnofen;

/**
 * Listener that takes the data of any controller as a plain Object.
 */
public interface AdListener extends AdControllerListener<Object> {
}
