/*
 * Sets the profileViewModel and readingsViewModel fields of an ActividadBaseTabsAmen from two
 * Dagger providers that are kept from construction. Each injectMembers call asks each provider for
 * a value, profile first and readings second, and hands it to the matching static setter, which
 * writes the field directly. The static setters can also be called on their own with view models
 * that are already built.
 */
package com.torronex.amenapp;

import com.torronex.amenapp.viewmodels.ProfileViewModel;
import com.torronex.amenapp.viewmodels.ReadingsViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActividadBaseTabsAmen_MembersInjector implements MembersInjector<ActividadBaseTabsAmen> {
    private final Provider<ProfileViewModel> profileViewModelProvider;
    private final Provider<ReadingsViewModel> readingsViewModelProvider;

    public ActividadBaseTabsAmen_MembersInjector(Provider<ProfileViewModel> profileViewModelProvider, Provider<ReadingsViewModel> readingsViewModelProvider) {
        this.profileViewModelProvider = profileViewModelProvider;
        this.readingsViewModelProvider = readingsViewModelProvider;
    }

    public static MembersInjector<ActividadBaseTabsAmen> create(Provider<ProfileViewModel> profileViewModelProvider, Provider<ReadingsViewModel> readingsViewModelProvider) {
        return new ActividadBaseTabsAmen_MembersInjector(profileViewModelProvider, readingsViewModelProvider);
    }

    @Override
    public void injectMembers(ActividadBaseTabsAmen instance) {
        // get() is called on every injection, so whether instances are shared depends on how the
        // providers are scoped.
        injectProfileViewModel(instance, this.profileViewModelProvider.get());
        injectReadingsViewModel(instance, this.readingsViewModelProvider.get());
    }

    public static void injectProfileViewModel(ActividadBaseTabsAmen instance, ProfileViewModel profileViewModel) {
        instance.profileViewModel = profileViewModel;
    }

    public static void injectReadingsViewModel(ActividadBaseTabsAmen instance, ReadingsViewModel readingsViewModel) {
        instance.readingsViewModel = readingsViewModel;
    }
}
