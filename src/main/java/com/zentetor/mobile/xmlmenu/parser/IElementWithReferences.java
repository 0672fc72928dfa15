/*
 * Implemented by objects that resolve their stored ids through the reference storage.
 */
package com.zentetor.mobile.xmlmenu.parser;

public interface IElementWithReferences {
    void updateReferences(ControlsReferencesStorage controlsReferencesStorage);
}
