/*
 * Holds the Android view resource ids named loadingContainer and webView as constants.
 */
package stripe.hcaptcha;

public abstract class HCaptchaViewIds {
    public static final int loadingContainer = 2131362468;

    public static final int webView = 2131362926;
}
