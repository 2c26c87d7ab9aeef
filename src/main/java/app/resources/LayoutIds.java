/*
 * Holds named int constants for layout entries covering payment method, card input, bank, country,
 * shipping and web view screens. All are literal-initialized static final ints, so callers get the
 * values inlined at compile time and can use them as switch case labels. The values are distinct
 * and ascend down the file. Some numbers are skipped, such as 2131558603 between the becs debit
 * widget and the card brand choice list entries.
 */
package app.resources;

public abstract class LayoutIds {

    public static final int stripe_3ds2_transaction_layout = 2131558592;
    public static final int stripe_activity = 2131558593;
    public static final int stripe_add_payment_method_activity = 2131558596;
    public static final int stripe_add_payment_method_card_view = 2131558597;
    public static final int stripe_add_payment_method_row = 2131558598;
    public static final int stripe_address_widget = 2131558599;
    public static final int stripe_bank_item = 2131558600;
    public static final int stripe_bank_list_payment_method = 2131558601;
    public static final int stripe_becs_debit_widget = 2131558602;
    public static final int stripe_card_brand_choice_list_view = 2131558604;
    public static final int stripe_card_brand_spinner_dropdown = 2131558605;
    public static final int stripe_card_brand_spinner_main = 2131558606;

    /**
     * The blank lines around this entry do not affect numbering: card brand view through card
     * widget progress view run consecutively from 2131558607 to 2131558611.
     */
    public static final int stripe_card_brand_view = 2131558607;

    public static final int stripe_card_form_view = 2131558608;
    public static final int stripe_card_input_widget = 2131558609;
    public static final int stripe_card_multiline_widget = 2131558610;
    public static final int stripe_card_widget_progress_view = 2131558611;
    public static final int stripe_country_dropdown_item = 2131558621;
    public static final int stripe_country_text_view = 2131558622;

    public static final int stripe_google_pay_row = 2131558625;
    public static final int stripe_horizontal_divider = 2131558627;
    public static final int stripe_masked_card_row = 2131558629;
    public static final int stripe_masked_card_view = 2131558630;
    public static final int stripe_payment_auth_web_view_activity = 2131558631;
    public static final int stripe_select_card_brand_view = 2131558634;
    public static final int stripe_shipping_info_page = 2131558635;
    public static final int stripe_shipping_method_page = 2131558636;

    public static final int stripe_shipping_method_view = 2131558637;
    public static final int stripe_shipping_method_widget = 2131558638;
    public static final int stripe_vertical_divider = 2131558639;

}
