/*
 * Writes dependencies straight into ManageActivity fields e, f, g and h, one static method per
 * field. Nothing checks for null or call order, and calling a method again overwrites the earlier
 * value.
 */
package app.manage;

import app.paymentsheet.di.ViewModelDependencies;
import app.presenter.Presenter;
import com.stripe.android.paymentelement.embedded.manage.ManageActivity;
import com.stripe.android.paymentelement.embedded.manage.o_2;
import com.stripe.android.paymentsheet.analytics.EventReporter;

public abstract class ManageActivityInjector {
  public static void injectConfig(ManageActivity instance, Presenter config) {
    instance.e = config;
  }

  public static void injectReporter(ManageActivity instance, EventReporter reporter) {
    instance.h = reporter;
  }

  public static void injectForm(ManageActivity instance, o_2 form) {
    instance.f = form;
  }

  public static void injectCustomer(ManageActivity instance, ViewModelDependencies customer) {
    instance.g = customer;
  }
}
