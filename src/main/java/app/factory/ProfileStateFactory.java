/*
 * Builds ProfileState objects from one Profile, fetched from the stored provider whenever get()
 * runs and then passed to newInstance.
 */
package app.factory;

import app.di.viewmodel.Profile;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileStateFactory implements Factory<ProfileState> {
  private final Provider<Profile> profileProvider;

  public ProfileStateFactory(Provider<Profile> profileProvider) {
    this.profileProvider = profileProvider;
  }

  @Override
  public ProfileState get() {
    return newInstance(profileProvider.get());
  }

  public static ProfileStateFactory create(Provider<Profile> profileProvider) {
    return new ProfileStateFactory(profileProvider);
  }

  /**
   * Callers that already have a Profile can use this without Dagger.
   */
  public static ProfileState newInstance(Profile profile) {
    return new ProfileState(profile);
  }
}
