/*
 * Holds named int constants for dimension entries (margins, paddings, sizes, text sizes and
 * elevations) named after card, list, payment sheet and shipping widgets. Every field is a public
 * static final int set from a literal, so each is a constant expression that the compiler inlines
 * at its use sites and that may appear as a switch case label. All values in this class are
 * distinct and ascend down the file. They run consecutively through the masked card icon entries
 * and then skip ahead twice, before the two paymentoption entries and again before the shipping
 * group.
 */
package app.resources;

/**
 * Declared abstract with no explicit constructor, so it cannot be created with new but can still
 * be subclassed; all use goes through its static fields.
 */
public abstract class DimenIds {
    /**
     * Because these values are inlined, editing one here does not change already-compiled callers
     * until they are rebuilt. If two names shared a value, nothing at run time could tell them
     * apart.
     */
    public static final int stripe_activity_total_margin = 2131166234;
    public static final int stripe_add_address_vertical_margin = 2131166235;
    public static final int stripe_add_card_element_vertical_margin = 2131166236;
    public static final int stripe_add_card_expiry_middle_margin = 2131166237;
    public static final int stripe_add_card_total_margin = 2131166238;
    public static final int stripe_add_payment_method_vertical_padding = 2131166239;
    public static final int stripe_becs_debit_widget_edit_text_size = 2131166240;
    public static final int stripe_becs_debit_widget_mandate_acceptance_padding_top = 2131166241;
    public static final int stripe_card_brand_spinner_dropdown_drawable_padding = 2131166242;
    public static final int stripe_card_brand_spinner_dropdown_padding = 2131166243;
    public static final int stripe_card_brand_spinner_dropdown_width = 2131166244;
    public static final int stripe_card_brand_spinner_image_height = 2131166245;
    public static final int stripe_card_brand_spinner_image_width = 2131166246;
    public static final int stripe_card_brand_view_height = 2131166247;
    public static final int stripe_card_brand_view_width = 2131166248;
    public static final int stripe_card_cvc_initial_margin = 2131166249;
    public static final int stripe_card_expiry_initial_margin = 2131166250;
    public static final int stripe_card_form_view_card_elevation = 2131166251;
    public static final int stripe_card_form_view_error_text_margin_horizontal = 2131166252;
    public static final int stripe_card_form_view_error_textsize = 2131166253;
    public static final int stripe_card_form_view_text_input_layout_padding_horizontal = 2131166254;
    public static final int stripe_card_form_view_text_input_layout_padding_vertical = 2131166255;
    public static final int stripe_card_form_view_text_margin_horizontal = 2131166256;
    public static final int stripe_card_form_view_text_margin_vertical = 2131166257;
    public static final int stripe_card_form_view_text_minheight = 2131166258;
    public static final int stripe_card_form_view_textsize = 2131166259;
    public static final int stripe_card_icon_multiline_padding = 2131166260;
    public static final int stripe_card_icon_padding = 2131166261;
    public static final int stripe_card_number_text_input_layout_progress_end_margin = 2131166262;
    public static final int stripe_card_number_text_input_layout_progress_top_margin = 2131166263;
    public static final int stripe_card_widget_min_width = 2131166264;
    public static final int stripe_card_widget_progress_size = 2131166265;
    public static final int stripe_ciw_stripe_edit_text_size = 2131166266;
    public static final int stripe_cmw_edit_text_minheight = 2131166267;
    public static final int stripe_list_row_end_padding = 2131166268;
    public static final int stripe_list_row_height = 2131166269;
    public static final int stripe_list_row_start_padding = 2131166270;
    public static final int stripe_list_top_margin = 2131166271;
    public static final int stripe_masked_card_icon_height = 2131166272;
    public static final int stripe_masked_card_icon_width = 2131166273;

    /**
     * The numbering jumps here: the field above ends at 2131166273, this pair takes 2131166299 and
     * 2131166300, and the shipping group below resumes at 2131166307.
     */
    public static final int stripe_paymentsheet_paymentoption_card_height = 2131166299;
    public static final int stripe_paymentsheet_paymentoption_card_width = 2131166300;

    /**
     * From here to the end, the five entries take the consecutive values 2131166307 through
     * 2131166311.
     */
    public static final int stripe_shipping_check_icon_width = 2131166307;
    public static final int stripe_shipping_widget_horizontal_margin = 2131166308;
    public static final int stripe_shipping_widget_outer_margin = 2131166309;
    public static final int stripe_shipping_widget_vertical_margin = 2131166310;
    public static final int stripe_toolbar_elevation = 2131166311;
}
