/*
 * Combines the controls, view-host, results and callbacks interfaces, and adds attaching to a
 * fragment and resetting.
 */
package stripe.hcaptcha;

import androidx.fragment.app.v_2;

import wg.Callbacks;
import wg.Controls;
import wg.Results;
import wg.ViewHost;

public interface HCaptchaHost extends Controls, ViewHost, Results, Callbacks {
    void attachFragment(v_2 fragment);

    void reset();
}
