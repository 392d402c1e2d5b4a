/*
 * Builds the app's object graph and injects two view models into ActividadBaseTabsAmen. The
 * constructor runs initialize, which creates one provider per dependency: OkHttpClient and Moshi
 * feed Retrofit, Retrofit feeds AmenService, AmenService feeds AmenRepository, and the repository
 * feeds ProfileViewModel. DoubleCheck wraps each of these providers, so each object is built on
 * its first get and then shared for the life of this component. Only the ViewModelModule instance
 * is held; the other modules are reached through their static methods.
 */
package com.torronex.amenapp.di.components;

import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.ActividadBaseTabsAmen_MembersInjector;
import com.torronex.amenapp.api.AmenRepository;
import com.torronex.amenapp.api.AmenService;
import com.torronex.amenapp.di.modules.ApiModule;
import com.torronex.amenapp.di.modules.ApiModule_ProvideAmenRepository$app_releaseFactory;
import com.torronex.amenapp.di.modules.ApiModule_ProvideAmenService$app_releaseFactory;
import com.torronex.amenapp.di.modules.NetworkModule;
import com.torronex.amenapp.di.modules.NetworkModule_ProvideMoshi$app_releaseFactory;
import com.torronex.amenapp.di.modules.NetworkModule_ProvideOkHttpClient$app_releaseFactory;
import com.torronex.amenapp.di.modules.NetworkModule_ProvideRetrofitInterface$app_releaseFactory;
import com.torronex.amenapp.di.modules.SchedulerModule;
import com.torronex.amenapp.di.modules.SchedulerModule_Io$app_releaseFactory;
import com.torronex.amenapp.di.modules.ViewModelModule;
import com.torronex.amenapp.di.modules.ViewModelModule_ProvideProfileViewModelFactory;
import com.torronex.amenapp.di.modules.ViewModelModule_ProvideReadingsViewModelFactory;
import com.torronex.amenapp.viewmodels.ProfileViewModel;
import com.torronex.amenapp.viewmodels.ReadingsViewModel;
import com.squareup.moshi.Moshi;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Each provider field is assigned once in initialize and read by inject, so none is null after
   * construction.
   */
  private Provider<ProfileViewModel> provideProfileViewModelProvider;

  private Provider<AmenRepository> provideAmenRepository$app_releaseProvider;

  private Provider<AmenService> provideAmenService$app_releaseProvider;

  private Provider<Retrofit> provideRetrofitInterface$app_releaseProvider;

  private Provider<OkHttpClient> provideOkHttpClient$app_releaseProvider;

  private Provider<Moshi> provideMoshi$app_releaseProvider;

  private Provider<ReadingsViewModel> provideReadingsViewModelProvider;

  /**
   * Private, so instances come only from Builder.build or create.
   */
  private DaggerAppComponent(ViewModelModule viewModelModuleParam) {
    initialize(viewModelModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same as builder().build(), so a default ViewModelModule is created.
   */
  public static AppComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final ViewModelModule viewModelModuleParam) {
    this.provideOkHttpClient$app_releaseProvider =
        DoubleCheck.provider(NetworkModule_ProvideOkHttpClient$app_releaseFactory.create());
    this.provideMoshi$app_releaseProvider =
        DoubleCheck.provider(NetworkModule_ProvideMoshi$app_releaseFactory.create());
    // The scheduler factory is passed in unwrapped. It is read only when the memoized Retrofit is
    // first built, so it is called once here.
    this.provideRetrofitInterface$app_releaseProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideRetrofitInterface$app_releaseFactory.create(
                provideOkHttpClient$app_releaseProvider,
                provideMoshi$app_releaseProvider,
                SchedulerModule_Io$app_releaseFactory.create()));
    this.provideAmenService$app_releaseProvider =
        DoubleCheck.provider(
            ApiModule_ProvideAmenService$app_releaseFactory.create(
                provideRetrofitInterface$app_releaseProvider));
    this.provideAmenRepository$app_releaseProvider =
        DoubleCheck.provider(
            ApiModule_ProvideAmenRepository$app_releaseFactory.create(
                provideAmenService$app_releaseProvider));
    this.provideProfileViewModelProvider =
        DoubleCheck.provider(
            ViewModelModule_ProvideProfileViewModelFactory.create(
                viewModelModuleParam, provideAmenRepository$app_releaseProvider));
    // Unlike the profile model, this one takes no repository, only the module.
    this.provideReadingsViewModelProvider =
        DoubleCheck.provider(
            ViewModelModule_ProvideReadingsViewModelFactory.create(viewModelModuleParam));
  }

  @Override
  public void inject(ActividadBaseTabsAmen activity) {
    injectActividadBaseTabsAmen(activity);
  }

  /**
   * Both providers are memoized, so every activity injected by this component gets the same two
   * view model instances. The first call to get builds the whole network chain behind
   * ProfileViewModel.
   */
  private ActividadBaseTabsAmen injectActividadBaseTabsAmen(ActividadBaseTabsAmen instance) {
    ActividadBaseTabsAmen_MembersInjector.injectProfileViewModel(
        instance, provideProfileViewModelProvider.get());
    ActividadBaseTabsAmen_MembersInjector.injectReadingsViewModel(
        instance, provideReadingsViewModelProvider.get());
    return instance;
  }

  public static final class Builder {
    private ViewModelModule viewModelModule;

    private Builder() {}

    public AppComponent build() {
      // A module supplied by the caller takes priority; otherwise a new one is created with its
      // no-argument constructor.
      if (viewModelModule == null) {
        this.viewModelModule = new ViewModelModule();
      }
      return new DaggerAppComponent(viewModelModule);
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component.
     */
    @Deprecated
    public Builder apiModule(ApiModule apiModule) {
      // Rejects null and then drops the argument, so passing a configured module has no effect on
      // the graph.
      Preconditions.checkNotNull(apiModule);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component.
     */
    @Deprecated
    public Builder networkModule(NetworkModule networkModule) {
      Preconditions.checkNotNull(networkModule);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component.
     */
    @Deprecated
    public Builder schedulerModule(SchedulerModule schedulerModule) {
      Preconditions.checkNotNull(schedulerModule);
      return this;
    }

    /**
     * Throws NullPointerException on null. The last call before build decides which module is
     * used.
     */
    public Builder viewModelModule(ViewModelModule viewModelModule) {
      this.viewModelModule = Preconditions.checkNotNull(viewModelModule);
      return this;
    }
  }
}
