/*
 * Holds named int constants for color entries, all prefixed stripe_, which other code passes
 * around as plain identifiers. Seven of them get their values in a static initializer rather than
 * at declaration, so they are not constant expressions: javac does not inline them into callers,
 * and they cannot serve as switch case labels. The remaining fields are constant expressions and
 * are inlined. Every value in the class is distinct.
 */
package app.resources;

public abstract class ColorIds {
    /**
     * These are blank finals, so the static block below must assign each exactly once or the class
     * will not compile. Reading any of them forces ColorIds to initialize first.
     */
    public static final int stripe_accent_color_default;
    public static final int stripe_color_text_secondary_default;
    public static final int stripe_color_text_unselected_primary_default;
    public static final int stripe_color_text_unselected_secondary_default;
    public static final int stripe_control_normal_color_default;
    public static final int stripe_error_text_dark_theme;
    public static final int stripe_error_text_light_theme;

    static {
        stripe_accent_color_default = 2131100642;
        stripe_color_text_secondary_default = 2131100655;
        stripe_color_text_unselected_primary_default = 2131100656;
        stripe_color_text_unselected_secondary_default = 2131100657;
        stripe_control_normal_color_default = 2131100658;
        stripe_error_text_dark_theme = 2131100660;
        stripe_error_text_light_theme = 2131100661;
    }

    /**
     * Initialized with literals, these are compile-time constants copied into every class that
     * reads them. Changing a value here reaches those callers only after they are recompiled, and
     * reading one does not trigger class initialization.
     */
    public static final int stripe_add_payment_method_pressed = 2131100643;
    public static final int stripe_card_form_view_background_default = 2131100644;
    public static final int stripe_card_form_view_background_disabled = 2131100645;
    public static final int stripe_card_form_view_form_border = 2131100646;
    public static final int stripe_card_form_view_form_error = 2131100647;
    public static final int stripe_card_form_view_text_color = 2131100648;
    public static final int stripe_card_form_view_textinput_color = 2131100649;
    public static final int stripe_card_form_view_textinput_disabled_color = 2131100650;
    public static final int stripe_card_multiline_textinput_hint_color = 2131100651;
    public static final int stripe_card_widget_progress_background = 2131100652;
    public static final int stripe_card_widget_progress_foreground = 2131100653;
    public static final int stripe_clear_icon_tint = 2131100654;

    public static final int stripe_paymentsheet_background = 2131100670;

    public static final int stripe_paymentsheet_form_border = 2131100677;

    public static final int stripe_paymentsheet_toolbar_items_color = 2131100699;

    public static final int stripe_swipe_start_payment_method = 2131100700;
    public static final int stripe_swipe_threshold_payment_method = 2131100701;
    public static final int stripe_text_color_secondary = 2131100702;
    public static final int stripe_title_text_color = 2131100703;

    public static final int stripe_toolbar_color_default = 2131100704;
    public static final int stripe_toolbar_color_default_dark = 2131100705;
}
