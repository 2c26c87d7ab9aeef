/*
 * Holds four named int constants for integer entries: two progress fade durations, a date digits
 * length and a text alpha value.
 */
package app.resources;

abstract public class IntegerIds {
    public static final int stripe_card_widget_progress_fade_in_duration = 2131427402;
    public static final int stripe_card_widget_progress_fade_out_duration = 2131427403;

    public static final int stripe_date_digits_length = 2131427404;
    public static final int stripe_light_text_alpha_hex = 2131427405;

}
