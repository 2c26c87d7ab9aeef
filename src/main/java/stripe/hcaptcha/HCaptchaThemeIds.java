/*
 * Holds the Android resource id of the hCaptcha dialog theme as a constant.
 */
package stripe.hcaptcha;

public abstract class HCaptchaThemeIds {
    public static final int StripeHCaptchaDialogTheme = 2132017685;
}
