/*
 * Holds the Android resource id of the hCaptcha fragment layout as a constant.
 */
package stripe.hcaptcha;

public abstract class HCaptchaLayoutIds {
    public static final int stripe_hcaptcha_fragment = 2131558626;
}
