/*
 * Holds named int constants for drawable entries: card brand templates, bank logos, icons and
 * backgrounds. Each is a literal-initialized static final int, so it is a constant expression
 * inlined into callers at compile time. Values are distinct and increase down the file, with gaps
 * between groups.
 */
package app.resources;

public abstract class DrawableIds {

    /**
     * The bare name stripe sits apart from the other entries, twelve below the next field's value
     * of 2131231064.
     */
    public static final int stripe = 2131231052;
    public static final int stripe_card_form_view_text_input_layout_background = 2131231064;

    public static final int stripe_card_progress_background = 2131231065;
    public static final int stripe_google_pay_mark = 2131231066;
    public static final int stripe_ic_add_black_32dp = 2131231068;
    public static final int stripe_ic_amex_template_32 = 2131231073;
    public static final int stripe_ic_arrow_down = 2131231075;

    /**
     * The bank entries take the consecutive values 2131231076 through 2131231093, one per name, in
     * alphabetical order of suffix.
     */
    public static final int stripe_ic_bank = 2131231076;
    public static final int stripe_ic_bank_becs = 2131231077;
    public static final int stripe_ic_bank_boa = 2131231078;
    public static final int stripe_ic_bank_capitalone = 2131231079;
    public static final int stripe_ic_bank_citi = 2131231080;
    public static final int stripe_ic_bank_compass = 2131231081;
    public static final int stripe_ic_bank_error = 2131231082;
    public static final int stripe_ic_bank_generic = 2131231083;
    public static final int stripe_ic_bank_morganchase = 2131231084;
    public static final int stripe_ic_bank_nfcu = 2131231085;
    public static final int stripe_ic_bank_pnc = 2131231086;
    public static final int stripe_ic_bank_stripe = 2131231087;
    public static final int stripe_ic_bank_suntrust = 2131231088;
    public static final int stripe_ic_bank_svb = 2131231089;
    public static final int stripe_ic_bank_td = 2131231090;
    public static final int stripe_ic_bank_usaa = 2131231091;
    public static final int stripe_ic_bank_usbank = 2131231092;
    public static final int stripe_ic_bank_wellsfargo = 2131231093;

    /**
     * The values in this group are spread out rather than consecutive, for example 2131231097 for
     * the cartebancaire entry and then 2131231102, but they still rise down the file.
     */
    public static final int stripe_ic_cartebancaire_template_32 = 2131231097;
    public static final int stripe_ic_checkmark_tinted = 2131231102;
    public static final int stripe_ic_clear = 2131231105;
    public static final int stripe_ic_diners_template_32 = 2131231111;
    public static final int stripe_ic_discover_template_32 = 2131231114;
    public static final int stripe_ic_error_amex = 2131231120;
    public static final int stripe_ic_interac_template_32 = 2131231126;
    public static final int stripe_ic_jcb_template_32 = 2131231129;
    public static final int stripe_ic_mastercard_template_32 = 2131231135;
    public static final int stripe_ic_trash = 2131231249;
    public static final int stripe_ic_unionpay_template_32 = 2131231251;
    public static final int stripe_ic_visa_template_32 = 2131231256;
    public static final int stripe_simple_button_background = 2131231277;
}
