/*
 * Holds named int constants for view entries: edit texts, text input layouts, containers, toolbars
 * and rows found across address, card, bank, shipping and web view screens. Every field is a
 * literal-initialized public static final int, a constant expression that the compiler inlines
 * into callers. No two fields here share a value. None repeats a value from ColorIds, DimenIds,
 * DrawableIds, IntegerIds, LayoutIds or MenuIds, since each class draws from its own numeric
 * range.
 */
package app.resources;

/**
 * Abstract and holding only static members, so it is used through its fields rather than through
 * instances; a subclass would inherit these names unchanged.
 */
public abstract class ViewIds {

    public static final int account_number_edit_text = 2131361841;
    public static final int account_number_text_input_layout = 2131361842;
    public static final int action_close = 2131361856;
    public static final int action_save = 2131361899;
    public static final int add_payment_method_card = 2131361924;

    public static final int app_bar = 2131361944;

    /**
     * This entry's value, 2131361964, is larger than the next one's, 2131361956, so the order of
     * names in the file does not track numeric order.
     */
    public static final int billing_address_widget = 2131361964;
    public static final int bank_list = 2131361956;
    public static final int borderless = 2131361968;
    public static final int brand_check = 2131361978;
    public static final int brand_icon = 2131361979;
    public static final int brand_text = 2131361981;
    public static final int bsb_edit_text = 2131361991;
    public static final int bsb_text_input_layout = 2131361992;
    public static final int card_brand_view = 2131362083;
    public static final int card_loading = 2131362084;
    public static final int card_multiline_widget = 2131362085;
    public static final int card_multiline_widget_container = 2131362086;
    public static final int card_number_edit_text = 2131362087;

    public static final int card_number_input_container = 2131362088;
    public static final int card_number_text_input_layout = 2131362089;
    public static final int check_icon = 2131362099;
    public static final int chevron = 2131362154;
    public static final int container = 2131362175;
    public static final int country_autocomplete_aaw = 2131362185;
    public static final int country_layout = 2131362186;
    public static final int country_postal_divider = 2131362187;
    /**
     * Several names come in pairs of an edit text and its text input layout that take consecutive
     * values, for example cvc_edit_text at 2131362193 and cvc_text_input_layout at 2131362194.
     */
    public static final int cvc_edit_text = 2131362193;
    public static final int cvc_text_input_layout = 2131362194;

    public static final int description = 2131362213;
    public static final int details = 2131362222;
    public static final int email_edit_text = 2131362254;
    public static final int email_text_input_layout = 2131362255;
    public static final int errors = 2131362264;
    public static final int et_address_line_one_aaw = 2131362266;
    public static final int et_address_line_two_aaw = 2131362267;
    public static final int et_card_number = 2131362268;
    public static final int et_city_aaw = 2131362269;
    public static final int et_cvc = 2131362270;
    public static final int et_expiry = 2131362272;
    public static final int et_name_aaw = 2131362273;
    public static final int et_phone_number_aaw = 2131362274;
    public static final int et_postal_code = 2131362275;
    public static final int et_postal_code_aaw = 2131362276;
    public static final int et_state_aaw = 2131362277;
    public static final int expiry_date_edit_text = 2131362286;
    public static final int expiry_date_text_input_layout = 2131362287;
    public static final int fragment_container = 2131362306;
    public static final int image = 2131362408;
    public static final int label = 2131362441;
    public static final int mandate_acceptance_text_view = 2131362474;
    public static final int masked_card_item = 2131362477;

    public static final int name_edit_text = 2131362542;
    public static final int name_text_input_layout = 2131362543;
    /**
     * postal_code through postal_code_text_input_layout take the consecutive values 2131362620 to
     * 2131362623. progress_bar, near the end of the file at 2131362632, falls just after that run.
     */
    public static final int postal_code = 2131362620;
    public static final int postal_code_container = 2131362621;
    public static final int postal_code_edit_text = 2131362622;
    public static final int postal_code_text_input_layout = 2131362623;
    public static final int root = 2131362656;
    public static final int select_shipping_method_widget = 2131362694;
    public static final int shipping_info_widget = 2131362706;
    public static final int standard = 2131362747;
    public static final int stripe_add_payment_method_footer = 2131362766;
    public static final int stripe_add_payment_method_form = 2131362767;

    /**
     * The stripe_ prefixed entries, from the add payment method footer through the payment methods
     * footer, run consecutively from 2131362766 to 2131362772 despite the blank line before this
     * one.
     */
    public static final int stripe_default_reader_id = 2131362768;
    public static final int stripe_payment_methods_add_card = 2131362769;
    public static final int stripe_payment_methods_add_fpx = 2131362770;
    public static final int stripe_payment_methods_add_netbanking = 2131362771;
    public static final int stripe_payment_methods_footer = 2131362772;
    public static final int textView = 2131362821;

    public static final int text_input_card_number = 2131362823;
    public static final int text_input_cvc = 2131362824;
    public static final int text_input_expiry_date = 2131362827;
    /**
     * The tl_ entries run consecutively from 2131362844 to 2131362854 in alphabetical order of
     * name, and toolbar follows at 2131362856.
     */
    public static final int tl_address_line1_aaw = 2131362844;
    public static final int tl_address_line2_aaw = 2131362845;
    public static final int tl_card_number = 2131362846;
    public static final int tl_city_aaw = 2131362847;
    public static final int tl_cvc = 2131362848;
    public static final int tl_expiry = 2131362849;
    public static final int tl_name_aaw = 2131362850;
    public static final int tl_phone_number_aaw = 2131362851;
    public static final int tl_postal_code = 2131362852;
    public static final int tl_postal_code_aaw = 2131362853;
    public static final int tl_state_aaw = 2131362854;
    public static final int toolbar = 2131362856;
    public static final int view_stub = 2131362910;
    public static final int web_view = 2131362927;
    public static final int web_view_container = 2131362928;

    /**
     * These seven trailing entries sit outside the file's mostly ascending order; for instance,
     * name at 2131362541 sits just below name_edit_text's 2131362542. Their place in the file has
     * no effect on their values.
     */
    public static final int progress_bar = 2131362632;
    public static final int icon = 2131362396;
    public static final int name = 2131362541;
    public static final int price = 2131362628;
    public static final int second_row_layout = 2131362686;
    public static final int selected_icon = 2131362698;
    public static final int shipping_methods = 2131362707;
}
