/*
 * Answers property lookups by passing them unchanged to the provider given at construction; being
 * abstract, it must be subclassed, and subclasses may override getProperty.
 */
package com.zentetor.mobile.xmlmenu.runtime;

public abstract class XmlItemPropertyProviderProxy implements
        IXmlItemPropertyProvider {

    /**
     * Actual property provider for this instance.
     */
    private IXmlItemPropertyProvider actualProvider = null;

    public XmlItemPropertyProviderProxy(IXmlItemPropertyProvider actualProvider) {
        this.actualProvider = actualProvider;
    }

    @Override
    public String getProperty(String propertyName, String itemId) {
        // The provider is stored without a null check, so a null one fails here on the first
        // lookup.
        return this.actualProvider.getProperty(propertyName, itemId);
    }
}
