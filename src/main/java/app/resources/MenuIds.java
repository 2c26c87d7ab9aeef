/*
 * Holds two named int constants for menu entries, with consecutive values.
 */
package app.resources;

abstract public class MenuIds {
    public static final int stripe_add_payment_method = 2131689475;
    public static final int stripe_payment_auth_web_view_menu = 2131689476;
}
