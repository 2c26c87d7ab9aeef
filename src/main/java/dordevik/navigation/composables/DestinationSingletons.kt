/*
 * Holds twenty-three prebuilt content lambdas, one per navigation destination, as vals of a Kotlin
 * object, so each is built once when the object is first accessed and is then shared. Every lambda
 * has the same shape. c1.h_2.b receives a numeric key, false, and a body taking a k_2, an o_2
 * composer and an Int of changed flags. The body calls y_2.U under a y_2.L() check, then exactly
 * one screen-content function, then y_2.T under the same check. Fifteen lambdas pass only the
 * composer and 0, three pass a Pane, a boolean and 54, and five also forward the k_2 argument with
 * masked flags.
 */
package dordevik.navigation.composables

import com.stripe.android.financialconnections.model.FinancialConnectionsSessionManifest.Pane
import u0.o_2
import u0.y_2
import u4.k_2
import wh.q_2

/**
 * Composable content for each navigation destination, every lambda wrapped
 * in source-location tracing while a trace is in progress.
 */
internal object DestinationSingletons {

    /**
     * The key 1079878273 is repeated as the first argument of the y_2.U call inside this body.
     * Every lambda here pairs its own distinct integer the same way, and no two lambdas share one.
     * When a destination is added or copied, keep the two places in step and the value distinct
     * from the rest. The false second argument is the same for all twenty-three.
     */
    val destinationLambda1: q_2 = c1.h_2.b(
        1079878273,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            // The -1 argument is constant across all lambdas. Only the key, the incoming changed
            // bits and the trace string vary from one destination to the next.
            y_2.U(
                1079878273, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-1.<anonymous> (Destination.kt:95)"
            )
        }
        // Masking with 0xe (binary 1110) keeps bits 1 to 3 of changed and drops bit 0 and
        // everything above. For changed = 31 (binary 11111) the callee receives 14, and for
        // changed = 1 it receives 0. Only the lambdas that forward it apply this mask; the others
        // pass a literal value and never read it.
        oa.x_2.B(it, composer, changed and 0xe)
        // The closing y_2.T call sits under its own y_2.L() check, mirroring the opening one. When
        // both checks pass, the screen call always lies between the two.
        if (y_2.L()) {
            y_2.T()
        }
    }
    /**
     * This val, like every other in the object, is initialized once on first access to the object.
     * Every later read returns the same q_2 instance: the body runs on each invocation, but the
     * wrapper is not rebuilt.
     */
    val destinationLambda2: q_2 = c1.h_2.b(
        1970641677,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                1970641677, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-2.<anonymous> (Destination.kt:101)"
            )
        }
        // Here the k_2 argument is unused and the changed bits are not forwarded. The callee gets
        // the composer and 0, the form followed by fifteen of the twenty-three lambdas.
        ja.i_2.q(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda3: q_2 = c1.h_2.b(
        -734344057,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -734344057, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-3.<anonymous> (Destination.kt:107)"
            )
        }
        za.e_2.i(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda4: q_2 = c1.h_2.b(
        1516541222,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                1516541222, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-4.<anonymous> (Destination.kt:113)"
            )
        }
        // This lambda and the next both render Pane.PARTNER_AUTH and differ only in the boolean:
        // true here, false there. The constant 54 is passed unchanged to every jallelor call in
        // this object.
        com.stripe.android.financialconnections.features.jallelor.a_2.b(Pane.PARTNER_AUTH, true, composer, 54)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda5: q_2 = c1.h_2.b(
        -1823417641,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -1823417641, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-5.<anonymous> (Destination.kt:119)"
            )
        }
        // The incoming changed value is dropped in favour of the fixed flags. Whatever the caller
        // reports never reaches this content.
        com.stripe.android.financialconnections.features.jallelor.a_2.b(Pane.PARTNER_AUTH, false, composer, 54)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda6: q_2 = c1.h_2.b(
        -610989204,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -610989204, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-6.<anonymous> (Destination.kt:125)"
            )
        }
        // The accountpicker content takes no k_2, so it cannot vary with the argument passed to
        // this lambda. Only the composer and 0 reach it.
        com.stripe.android.financialconnections.features.accountpicker.a_2.p(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda7: q_2 = c1.h_2.b(
        633501636,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                633501636, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-7.<anonymous> (Destination.kt:131)"
            )
        }
        ab.v_2.c(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda8: q_2 = c1.h_2.b(
        -1053306213,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -1053306213, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-8.<anonymous> (Destination.kt:137)"
            )
        }
        ra.n_2.y(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda9: q_2 = c1.h_2.b(
        -258743460,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -258743460, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-9.<anonymous> (Destination.kt:143)"
            )
        }
        ia.f_2.h(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda10: q_2 = c1.h_2.b(
        256068251,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                256068251, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-10.<anonymous> (Destination.kt:149)"
            )
        }
        // This lambda and the next make the identical call t_2.C(composer, 0) and differ only in
        // their key and trace string. The two destinations therefore render the same content, and
        // any change to t_2.C reaches both.
        com.stripe.android.financialconnections.features.networkinglinksignup.t_2.C(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda11: q_2 = c1.h_2.b(
        -1533051144,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -1533051144, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-11.<anonymous> (Destination.kt:155)"
            )
        }
        com.stripe.android.financialconnections.features.networkinglinksignup.t_2.C(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda12: q_2 = c1.h_2.b(
        -247343796,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -247343796, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-12.<anonymous> (Destination.kt:167)"
            )
        }
        // Forwards it with changed masked by 0xe, exactly as the first lambda does. The callee
        // receives the caller's k_2 argument, unlike the zero-flag lambdas on either side.
        ta.l_2.x(it, composer, changed and 0xe)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda13: q_2 = c1.h_2.b(
        528080184,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                528080184, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-13.<anonymous> (Destination.kt:173)"
            )
        }
        ua.j_2.u(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda14: q_2 = c1.h_2.b(
        1575816320,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                1575816320, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-14.<anonymous> (Destination.kt:179)"
            )
        }
        // ua.j_2.u above and va.j_2.u here share a member name but sit under different prefixes,
        // so they are separate functions. The two destinations do not share content.
        va.j_2.u(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda15: q_2 = c1.h_2.b(
        1350225286,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                1350225286, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-15.<anonymous> (Destination.kt:185)"
            )
        }
        pa.l_2.q(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda16: q_2 = c1.h_2.b(
        2048073477,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                2048073477, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-16.<anonymous> (Destination.kt:191)"
            )
        }
        qa.l_2.x(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda17: q_2 = c1.h_2.b(
        -404597064,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -404597064, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-17.<anonymous> (Destination.kt:197)"
            )
        }
        ya.e_2.h(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda18: q_2 = c1.h_2.b(
        -361367997,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -361367997, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-18.<anonymous> (Destination.kt:203)"
            )
        }
        // Lambdas 18, 19 and 20 form a run that all forward it with changed and 0xe, each to a
        // different function. Together with the first and twelfth lambdas, these are the five that
        // pass the caller's k_2 on.
        ma.f_2.c(it, composer, changed and 0xe)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda19: q_2 = c1.h_2.b(
        -1040114807,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -1040114807, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-19.<anonymous> (Destination.kt:209)"
            )
        }
        wa.e_2.e(it, composer, changed and 0xe)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda20: q_2 = c1.h_2.b(
        -513144654,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                -513144654, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-20.<anonymous> (Destination.kt:215)"
            )
        }
        ha.d_2.d(it, composer, changed and 0xe)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda21: q_2 = c1.h_2.b(
        1233481887,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                1233481887, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-21.<anonymous> (Destination.kt:221)"
            )
        }
        // Back to the zero-flag form: la.g_2.k gets the composer and 0, and nothing from the
        // caller's own arguments.
        la.g_2.k(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }
    val destinationLambda22: q_2 = c1.h_2.b(
        1251583312,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                1251583312, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-22.<anonymous> (Destination.kt:227)"
            )
        }
        // This reuses the jallelor content with Pane.BANK_AUTH_REPAIR and false. It is the
        // third caller of the same function, after destinationLambda4 and destinationLambda5. A
        // change to that function's signature touches all three.
        com.stripe.android.financialconnections.features.jallelor.a_2.b(Pane.BANK_AUTH_REPAIR, false, composer, 54)
        if (y_2.L()) {
            y_2.T()
        }
    }
    /**
     * The last destination in the object. Its key, 554929450, also appears in the y_2.U call below
     * and is distinct from the twenty-two keys above.
     */
    val destinationLambda23: q_2 = c1.h_2.b(
        554929450,
        false
    ) { it: k_2, composer: o_2, changed: Int ->
        if (y_2.L()) {
            y_2.U(
                554929450, changed, -1,
                "com.stripe.android.financialconnections.navigation.ComposableSingletons\$DestinationKt.lambda-23.<anonymous> (Destination.kt:233)"
            )
        }
        // sa.c_2.c is called only from this lambda within the object, with the composer and 0,
        // like most destinations here.
        sa.c_2.c(composer, 0)
        if (y_2.L()) {
            y_2.T()
        }
    }

}
