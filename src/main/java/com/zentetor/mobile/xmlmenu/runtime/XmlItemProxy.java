package com.zentetor.mobile.xmlmenu.runtime;

import com.zentetor.mobile.xmlmenu.parser.Item;

/**
 * Runtime state wrapper around a parsed Item; the runtime compares proxies by identity when
 * locating them in its item lists.
 */
public class XmlItemProxy {

    /**
     * Item element.
     */
    private Item item = null;

    /**
     * Enabled flag.
     */
    private boolean enabled;

    /**
     * Flag that indicates that the item it's requesting the execution of a
     * command.
     */
    private boolean requestingCommand;

    /**
     * Flag that indicates that the item it is requesting for the authorization
     * token from the auth service.
     */
    private boolean requestingToken;

    /**
     * Constructor with parameters
     *
     * @param item Parameter that will have all the information concerning the item that will be shown.
     */
    public XmlItemProxy(Item item) {
        super();
        this.item = item;
        // Items start enabled so the first enable-state pass only reports items whose expression
        // evaluates to false.
        this.enabled = true;
        // Both request flags start cleared; nothing in this class sets them, so callers own their
        // lifecycle.
        this.requestingCommand = false;
        this.requestingToken = false;
    }

    /**
     * Is enabled getter.
     * 
     * @return Is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Is enabled setter.
     * 
     * @param enabled
     *            new enabled value.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Is requesting command getter.
     * 
     * @return true if the item is currently requesting the execution of a
     *         command.
     */
    public boolean isRequestingCommand() {
        return requestingCommand;
    }

    /**
     * Is requesting command setter.
     * 
     * @param requestingCommand
     *            A boolean with TRUE if the item is requesting the execution of
     *            a command.
     */
    public void setRequestingCommand(boolean requestingCommand) {
        this.requestingCommand = requestingCommand;
    }

    /**
     * Is requesting token getter.
     * 
     * @return A boolean with TRUE if the item is requesting an auth token.
     */
    public boolean isRequestingToken() {
        return requestingToken;
    }

    /**
     * Is requesting token setter.
     * 
     * @param requestingToken
     *            A boolean with TRUE if the item is requesting an auth token.
     */
    public void setRequestingToken(boolean requestingToken) {
        this.requestingToken = requestingToken;
    }

    /**
     * Item getter.
     * 
     * @return An item.
     */
    public Item getItem() {
        // Returns the wrapped item itself, so changes to its current icon or text are seen by
        // every holder.
        return item;
    }
}
