/*
 * Supplies ProfileViewModel instances built from a single Profile dependency, which is taken from
 * its provider on each get() call.
 */
package app.factory;

import app.di.viewmodel.Profile;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileViewModelFactory implements Factory<ProfileViewModel> {
  private final Provider<Profile> profileProvider;

  public ProfileViewModelFactory(Provider<Profile> profileProvider) {
    this.profileProvider = profileProvider;
  }

  @Override
  public ProfileViewModel get() {
    return newInstance(profileProvider.get());
  }

  /**
   * Only wraps the provider; nothing is asked for until get() is called on the returned factory.
   */
  public static ProfileViewModelFactory create(Provider<Profile> profileProvider) {
    return new ProfileViewModelFactory(profileProvider);
  }

  public static ProfileViewModel newInstance(Profile profile) {
    return new ProfileViewModel(profile);
  }
}
