package com.pritelor.core.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.pritelor.analytics.AnalyticsManager;
import com.pritelor.analytics.GenericAnalyticsManager;
import com.pritelor.analytics.debug.DebugAnalyticsService;
import com.pritelor.analytics.google.GoogleAnalyticsService;
import com.pritelor.beacon.BeaconDAOFactory;
import com.pritelor.beacon.BeaconHelper;
import com.pritelor.beacon.BeaconMessageParser;
import com.pritelor.config.CONFIG;
import com.pritelor.core.barcode.BarcodeScannerFactory;
import com.pritelor.core.barcode.GenericBarcodeScannerFactory;
import com.pritelor.core.http.GenericHttpMessageHandler;
import com.pritelor.core.http.HttpMessageHandler;
import com.pritelor.core.interfaces.IShareScheduleSource;
import com.pritelor.core.log.CrashManager;
import com.pritelor.core.log.GenericCrashManager;
import com.pritelor.core.log.HockeyAppCrashTracker;
import com.pritelor.core.source.EmptyShareScheduleSource;
import com.pritelor.core.source.FacebookShareScheduleSource;
import com.pritelor.core.source.LinkedInShareScheduleSource;
import com.pritelor.player.service.AudioServiceManager;
import com.pritelor.player.service.GenericAudioServiceManager;
import com.pritelor.screen.barcode.BarcodeViewerDialogFragment;
import com.pritelor.screen.bot.BotComponent;
import com.pritelor.screen.bot.GenericBotComponent;
import com.pritelor.screen.bot.data.ebapiservice.EbBotApiConfig;
import com.pritelor.screen.bot.data.ebapiservice.EbBotApiService;
import com.pritelor.screen.search.results.AzimovSearchResultsFragmentFactory;
import com.pritelor.screen.search.results.SearchResultsFragmentFactory;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.ActionLinksAdapter;
import com.selbero.azimov.adapter.DetailEventAdapter;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.EventDetailEventAdapter;
import com.selbero.azimov.adapter.FavoritesEventsAdapter;
import com.selbero.azimov.adapter.IndexDetailEventAdapter;
import com.selbero.azimov.controllers.MatchesFragmentControllerImpl;
import com.selbero.azimov.factories.AccessRestrictionValidatorFactory;
import com.selbero.azimov.factories.CustomMenuItemFactory;
import com.selbero.azimov.factories.DefaultFavoriteFactory;
import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.factories.FavoriteIconFactory;
import com.selbero.azimov.factories.GenericProfileTileFactory;
import com.selbero.azimov.factories.IFavoriteFactory;
import com.selbero.azimov.factories.MeetingSectionFactory;
import com.selbero.azimov.factories.MenuItemFactory;
import com.selbero.azimov.factories.ProfileTileFactory;
import com.selbero.azimov.fragments.ActionLinks_Fragment;
import com.selbero.azimov.fragments.Favorites_EventsList_F;
import com.selbero.azimov.fragments.FeedbackList_F;
import com.selbero.azimov.interfaces.AccessRestrictionValidator;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.BeaconServiceManager;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.FavoriteListItem;
import com.selbero.azimov.interfaces.IExternalOptInApi;
import com.selbero.azimov.interfaces.IFavoriteIconFactory;
import com.selbero.azimov.interfaces.ILegacyNavSupportMapper;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.interfaces.MeetingAdapter;
import com.selbero.azimov.interfaces.TagFragmentController;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.pojo.MeetingFavoriteListItem;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeApiWithUsernamePassword;
import com.selbero.azimov.services.EbMatchesApi;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.FeedbackSyncApi;
import com.selbero.azimov.services.GetDocumentsRequest;
import com.selbero.azimov.services.GetSeatsRequest;
import com.selbero.azimov.services.MatchesApiRegistry;
import com.selbero.azimov.services.NoteSyncApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.services.RegistrationApi;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.services.SocialNetwork;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.UrbanAirship;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.UrlAuthReplacer;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.voting.VotingConfiguration;
import com.selbero.azimov.voting.VotingFavoriteFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Class to get product feature support.
 *
 */
public class Product {
    private static final String TAG = "eb.Product";

    private BeaconServiceManager mBeaconManager;
    private NoteSyncApi mNoteSyncApi;

    protected final Context mContext;
    private GenericCrashManager mCrashManager;
    private GenericAnalyticsManager mAnalyticManager;
    private AudioServiceManager mAudioServiceManager;
    private BotComponent mBotComponent;
    private BeaconDAOFactory mBeaconDAOFactory;
    private BeaconHelper mBeaconHelper;

    private static Product sInstance = null;

    /**
     * Call to setup the product singleton instance.
     *
     * @param context
     */
    public static void initialize(Context context) {

        // The custom subclass is found by convention: a class named ProductCustom in the
        // application's own package. For a package "com.example.app" the lookup is
        // "com.example.app.ProductCustom".
        String clazz = context.getPackageName() + ".ProductCustom";

        Class<?> cls = null;
        final String errMsg = "Class.forName: ";
        try {
            cls = Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, errMsg + clazz);
        } catch (Exception e) {
            Log.w(TAG, errMsg + clazz, e);
        }
        if (cls == null) {
            Log.w(TAG, "No custom product defined: " + clazz);
        } else {

            // Now try to runConstructor the new Class
            try {

                // The subclass must declare a constructor taking exactly one Context; any other
                // signature fails here and falls back to the base Product.
                Constructor<?> ct = cls.getDeclaredConstructor(Context.class);

                //Allow access to the constructor so you
                //do not need to define the class as Public

                ct.setAccessible(true);

                // Any failure while constructing the subclass is logged and leaves sInstance
                // unchanged, so the base Product is used below.
                sInstance = ((Product) ct.newInstance(context));

            } catch (Exception e) {
                Log.e(TAG, "runConstructor", e);
            }

        }

        // Fallback so getInstance never returns null once initialize has run, even when no custom
        // class exists or it failed to build.
        if (sInstance == null) {
            sInstance = new Product(context);
        }

        // initNav runs on whichever instance was chosen, so a ProductCustom override of initNav is
        // the one that runs. postInit is not called here and must be invoked separately before the
        // analytics, beacon, audio, note, matches and bot members are non-null.
        sInstance.initNav();
    }

    /**
     * Constructor to setup the product support class.
     */
    protected Product(Context context) {
        mContext = context;
        // Crash tracking is set up in the constructor, before anything else, so it is available
        // even before postInit runs. Subclass overrides of initCrashTrackers run before the
        // subclass constructor body, so they must not rely on subclass fields.
        initCrashManager();
    }

    private void initCrashManager() {
        mCrashManager = new GenericCrashManager();
        initCrashTrackers(mCrashManager);
    }

    /**
     * Overrides must call super to keep the default HockeyApp tracker registered.
     */
    @CallSuper
    protected void initCrashTrackers(CrashManager manager) {
        // register the hockey app crash tracker by default
        manager.register(new HockeyAppCrashTracker(mContext));
    }

    @NonNull
    public CrashManager getCrashManager() {
        return mCrashManager;
    }


    private void initAnalytics() {
        mAnalyticManager = new GenericAnalyticsManager();
        initAnalyticServices(mAnalyticManager);
    }


    protected void initAnalyticServices(final AnalyticsManager manager) {
        // add google analytics
        manager.register(new GoogleAnalyticsService());

        // register this content only if requested
        if (Prefs.getInstance().getDebugModeOrBuild()) {
            manager.register(new DebugAnalyticsService());
        }
    }

    /**
     * For Beacon initialization, add a "initBeaconServices" method to the Product sub class.
     */
    private void initBeacons() {
        // Fully qualified because the imported BeaconServiceManager is the interface; this is the
        // concrete beacon implementation.
        mBeaconManager = new com.pritelor.beacon.BeaconServiceManager(mAnalyticManager);
        mBeaconHelper = new BeaconHelper(PrefsGlobal.getInstance());
        mBeaconDAOFactory = new BeaconDAOFactory();
        // will call "initBeaconServices" on the class.  The custom Product service should
        // implement this method to add custom Beacon Support handlers
        initBeaconServices(mBeaconManager);
    }

    private void initAudioServiceManager() {
        mAudioServiceManager = new GenericAudioServiceManager(mContext);
    }

    public AudioServiceManager getAudioServiceManager() {
        return mAudioServiceManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return mAnalyticManager;
    }

    /**
     * Init the BeaconServices for this Product instance.  If there are Beacon support services aside
     * from the base service design for this customer, they should be added here
     *
     * @param manager
     */
    protected void initBeaconServices(BeaconServiceManager manager) {
        // default to no extra services
    }

    protected void initNoteSyncApi() {
        mNoteSyncApi = new NoteSyncApi();
    }

    /**
     * @return Get the product instance for the current extension,
     * or NULL if no product has been initialized.
     */
    public static Product getInstance() {
        // Returns null until initialize has been called.
        return sInstance;
    }

    /**
     * @return An instance of the Product.
     */
    @Deprecated
    public static Product sharedInstance() {
        return getInstance();
    }

    /**
     * Sub-classes may override the returned value to ignore any 'silent' filters.
     *
     * @return Return TRUE to ignore any 'silent' filter defined for a view while directly viewing the view;
     * any other filters will still be applied.  Return FALSE to disable this behavior.  Defaults to "FALSE".
     */
    public boolean ignoreSilentFilters() {
        return false;
    }

    /**
     * Helper method that can be overridden to get the BeaconDAOFactory for this Product.  The
     * default instance is good for base implementations
     */
    public BeaconDAOFactory getBeaconDAOFactory() {
        return mBeaconDAOFactory;
    }

    /**
     * Custom implementation. Always check sub classes.
     */
    public boolean isGartner() {
        return false;
    }

    /**
     * To enable in test App class/method.
     */
    public boolean isTestSingle() {
        return false;
    }

    /**
     * Init/register product specific custom Nav entry point handlers.
     * Be sure to call super when overriding.
     */
    @CallSuper
    public void initNav() {
        // Register any custom Nav handlers here...
    }

    /**
     * Handle a pre-validated nav entry point.
     *
     * @param nav
     * @return Return TRUE to indicate that the nav entries was handled.
     */
    public boolean handleNav(@NonNull Nav nav) {
        return false;
    }

    public PushServiceAdapter getPushService() {
        return new UrbanAirship();
    }

    public BeaconMessageParser getBeaconMessageParser() {
        // A new parser is made on each call; before postInit it receives a null helper.
        return new BeaconMessageParser(mBeaconHelper);
    }

    public Collection<LifeCycleObserver> getCustomActivityControllers(Activity activity) {
        return new ArrayList<>();
    }

    public BeaconServiceManager getBeaconManager() {
        return mBeaconManager;
    }

    @NonNull
    public AttendeeApi getAttendeeApi() {
        // A configured class name takes precedence; an empty name, an unknown class or a failed
        // no-arg instantiation all fall back to the username and password implementation, so this
        // never returns null.
        final String className = CONFIG.classAttendeeSyncApi();
        if (!TextUtils.isEmpty(className)) {
            final Class clazz = Util.getClassFromString(className);
            if (clazz != null) {
                try {
                    return (AttendeeApi) clazz.newInstance();
                } catch (Exception ex) {
                    com.pritelor.core.util.Log.w(TAG, "Unable to instantiate AttendeeApi class " + className, ex);
                }
            } else {
                com.pritelor.core.util.Log.w(TAG, "Could not find AttendeeApi class " + className);
            }
        } else {
            com.pritelor.core.util.Log.i(TAG, "Custom attendee class not specified");
        }
        return new AttendeeApiWithUsernamePassword();
    }

    @NonNull
    public NoteSyncApi getNoteSyncApi() {
        return mNoteSyncApi;
    }

    @NonNull
    public IShareScheduleSource getShareScheduleSource() {
        // With sharing disabled, or with no matching network, an empty source is returned rather
        // than null.
        IShareScheduleSource source = new EmptyShareScheduleSource();
        if (CONFIG.enableShareMySchedule()) {
            String targetNetwork = CONFIG.shareMyScheduleSocialNetwork();

            SocialNetwork socialNetwork;
            try {
                // The configured name is matched case-insensitively against the enum, e.g.
                // "linkedin" becomes LINKEDIN. Locale.US keeps upper-casing stable on locales such
                // as Turkish. An unknown name maps to NONE; a null name is not caught here.
                socialNetwork = SocialNetwork.valueOf(targetNetwork.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                socialNetwork = SocialNetwork.NONE;
            }
            switch (socialNetwork) {
                case FACEBOOK:
                    source = new FacebookShareScheduleSource();
                    break;
                case LINKEDIN:
                    source = new LinkedInShareScheduleSource();
                    break;
                case NONE:
                    source = new EmptyShareScheduleSource();
                    break;
                default:
                    source = new EmptyShareScheduleSource();
                    break;
            }
        }
        return source;
    }

    /**
     * Overrides must call super; without it none of the managers, APIs or the bot are created and
     * their getters return null.
     */
    @CallSuper
    public void postInit() {
        // Analytics must come before beacons, because initBeacons passes mAnalyticManager into the
        // beacon service manager; swapping the order would hand it null.
        initAnalytics();
        initBeacons();
        initAudioServiceManager();
        initMatchesApi();
        initNoteSyncApi();
        initBot();

        // WebView debugging is only turned on for debug builds, and only from API 19, where
        // setWebContentsDebuggingEnabled exists.
        if (Util.isDebugBuild() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    protected void initMatchesApi() {
        MatchesApiRegistry.getInstance().registerDefaultApi(new EbMatchesApi());
    }

    protected void initBot() {
        final GenericBotComponent component = new GenericBotComponent();
        // The component listens for database updates so it can refresh when data changes.
        Model.registerOnDatabaseUpdateCompleteListener(component);

        // register the bot fragment
        Nav.reg("/bot", component.getFragment().getClass().getName());

        mBotComponent = component;

        // Runs after mBotComponent is set, so overrides may also read it through getBotComponent.
        initBotServices(mBotComponent);
    }

    protected void initBotServices(BotComponent component) {
        // register our bot api service
        final EbBotApiConfig config = new EbBotApiConfig();
        // The config also listens for database updates, apart from the component itself.
        Model.registerOnDatabaseUpdateCompleteListener(config);
        // The service is registered under the key "eventbase".
        component.getServiceManager().addService("eventbase", new EbBotApiService(mContext, config));
    }

    public final BotComponent getBotComponent() {
        return mBotComponent;
    }

    public DetailsSectionFactory getDetailsSectionFactory(
            DataObject dataObject, DetailsView detailsView) {
        // Meetings get their own section factory; every other type uses the generic one.
        if (dataObject.isType("meeting")) {
            return new MeetingSectionFactory(dataObject, detailsView);
        } else {
            return new DetailsSectionFactory(dataObject, detailsView);
        }
    }

    /**
     * Get an [EventAdapter] instance.
     *
     * @param activity  The activity context to use.
     * @param cursor    The cursor instance to load.
     * @param clickPath
     * @param pageName
     * @return Return the list adapter.
     */
    public EventAdapter getEventAdapter(FragmentActivity activity,
                                        Cursor cursor,
                                        View.OnClickListener clickPath,
                                        String pageName) {
        try {
            // A configured adapter class must have a public constructor taking FragmentActivity,
            // Cursor, View.OnClickListener and String in that order. Any lookup or construction
            // error is logged and the default adapter is returned.
            String customEventAdapterClass = CONFIG.eventAdapterClass();
            if (!TextUtils.isEmpty(customEventAdapterClass)) {
                Class<?> eventAdapterClass = Util.getClassFromString(customEventAdapterClass);
                if (eventAdapterClass != null) {
                    Constructor<?> eventAdapterConstructor = eventAdapterClass.getConstructor(
                            FragmentActivity.class, Cursor.class, View.OnClickListener.class, String.class);
                    return (EventAdapter) eventAdapterConstructor.newInstance(activity, cursor, clickPath, pageName);
                }
            }
        } catch (Exception ex) {
            com.pritelor.core.util.Log.e(this, com.pritelor.core.util.Log.currentMethodName(), ex);
        }
        return new EventAdapter(activity, cursor, clickPath, pageName);
    }

    /**
     * Get an [EventAdapter] instance.
     *
     * @param activity  The activity context to use.
     * @param clickPath
     * @return Return the list adapter.
     */
    public EventAdapter getEventDetailEventAdapter(FragmentActivity activity,
                                                   View.OnClickListener clickPath) {
        try {
            // A configured class here must have a public constructor taking FragmentActivity and
            // View.OnClickListener; on any failure EventDetailEventAdapter is used.
            String customEventAdapterClass = CONFIG.eventDetailAdapterClass();
            if (!TextUtils.isEmpty(customEventAdapterClass)) {
                Class<?> eventAdapterClass = Util.getClassFromString(customEventAdapterClass);
                if (eventAdapterClass != null) {
                    Constructor<?> eventAdapterConstructor = eventAdapterClass.getConstructor(
                            FragmentActivity.class, View.OnClickListener.class);
                    return (EventAdapter) eventAdapterConstructor.newInstance(activity, clickPath);
                }
            }
        } catch (Exception ex) {
            com.pritelor.core.util.Log.e(this, com.pritelor.core.util.Log.currentMethodName(), ex);
        }
        return new EventDetailEventAdapter(activity, clickPath);
    }

    public EventAdapter getIndexDetailEventAdapter(FragmentActivity activity,
                                                   DataObject sectionDataObject,
                                                   View.OnClickListener clickPath) {
        return new IndexDetailEventAdapter(activity, sectionDataObject, clickPath);
    }

    /**
     * Get an [EventAdapter] instance for the detail view.
     *
     * @param activity             The activity context to use.
     * @param onItemClickListener
     * @return Return the list adapter.
     */
    public EventAdapter getDetailEventAdapter(FragmentActivity activity,
                                              View.OnClickListener onItemClickListener) {
        return new DetailEventAdapter(activity, onItemClickListener);
    }

    /**
     * @return Rendering factory for Favorites UI components.
     */
    public IFavoriteIconFactory getFavoriteIconFactory() {
        return new FavoriteIconFactory();
    }

    public AccessRestrictionValidator getAccessRestrictionValidator() {
        return AccessRestrictionValidatorFactory.getValidator();
    }

    public UrlAuthReplacer getUrlAuthReplacer() {
        // An empty name gives the default replacer. A configured name that cannot be found or
        // created gives null, so callers must handle null.
        final String className = CONFIG.classUrlAuthReplacer();
        UrlAuthReplacer value = null;

        if (TextUtils.isEmpty(className)) {
            value = new UrlAuthReplacer();
        } else {
            try {
                final Class clazz = Util.getClassFromString(className);
                if (clazz != null) {
                    value = (UrlAuthReplacer) clazz.newInstance();
                }
            } catch (Exception ex) {
                com.pritelor.core.util.Log.e(TAG, "getUrlAuthReplacer", ex);
            }
        }

        return value;
    }

    /**
     * Get the [RegistrationStatus] for the event, using the configured registration class.
     *
     * @return Return the enum status or NULL if not set.
     */
    @Nullable
    public RegistrationSession.RegistrationStatus getRegistrationSessionStatus(Context context,
                                                                               Event dataObject) {
        // The configured class must declare a static getRegistrationStatusReflect(Context, Event);
        // it is invoked with a null receiver. Null is returned when no class is configured, the
        // lookup fails or the method returns null.
        String className = CONFIG.registrationClass();
        RegistrationSession.RegistrationStatus status = null;

        if (!TextUtils.isEmpty(className)) {
            try {
                Class<?> ReflectClass = Util.getClassFromString(className);
                if (ReflectClass != null) {
                    Method method = ReflectClass.getDeclaredMethod(
                            "getRegistrationStatusReflect", Context.class, Event.class);
                    status = (RegistrationSession.RegistrationStatus)
                            method.invoke(null, context, dataObject);
                }
            } catch (Exception ex) {
                com.pritelor.core.util.Log.e(this,
                        com.pritelor.core.util.Log.currentMethodName() + ": " + className, ex);
            }
        }

        return status;
    }

    @NonNull
    public FavoriteSyncApi getFavoriteSyncApi() {
        final String className = CONFIG.classFavoriteSyncApi();
        FavoriteSyncApi api = null;
        // Never returns null: an empty name, an unknown class or a failed instantiation all yield
        // the default FavoriteSyncApi.
        if (TextUtils.isEmpty(className)) {
            api = new FavoriteSyncApi();
        } else {
            try {
                final Class clazz = Util.getClassFromString(className);
                if (clazz != null) {
                    api = (FavoriteSyncApi) clazz.newInstance();
                }
            } catch (Exception ex) {
                if (!TextUtils.isEmpty(className)) {
                    com.pritelor.core.util.Log.e(this,
                            com.pritelor.core.util.Log.currentMethodName() + ": " + className, ex);
                }
            }
            if (api == null) {
                api = new FavoriteSyncApi();
            }
        }

        return api;
    }

    /**
     * Get the [RegisterSession] api that supports session registration.
     *
     * @return Return the api or NULL if not defined.
     */
    @Nullable
    public RegistrationApi getRegistrationApi() {
        // Null is returned when no class is configured or it cannot be created; callers must treat
        // that as no session registration support.
        String className = CONFIG.favoriteSyncRegisterforsessionsClass();
        RegistrationApi value = null;

        if (!TextUtils.isEmpty(className)) {
            try {
                Class<?> ReflectClass = Util.getClassFromString(className);

                if (ReflectClass != null) {
                    value = (RegistrationApi) ReflectClass.newInstance();
                }
            } catch (Exception ex) {
                com.pritelor.core.util.Log.e(this, com.pritelor.core.util.Log.currentMethodName(), ex);
            }
        }

        return value;
    }

    /**
     * Get the Fragment used to display the list of events that the user has favorited.
     *
     * @return Return the fragment to use.
     */
    public Fragment getFavoritesEventsList_F() {
        return new Favorites_EventsList_F();
    }

    /**
     * Get an [FavoritesEventsAdapter] instance.
     *
     * @param activity  The activity context to use.
     * @param cursor    The cursor instance to load.
     * @param clickPath
     * @param pageName
     * @return Return the list adapter.
     */
    public EventAdapter getFavoritesEventsAdapter(FragmentActivity activity,
                                                  Cursor cursor,
                                                  View.OnClickListener clickPath,
                                                  String pageName) {
        String customFavoriteEventAdapterClass = CONFIG.favoritesEventsAdapterClass();
        // Same four-argument constructor contract as getEventAdapter. The result must be a
        // FavoritesEventsAdapter, and only the four reflection exceptions are caught; anything
        // else, such as a ClassCastException, propagates.
        if (!TextUtils.isEmpty(customFavoriteEventAdapterClass)) {
            Class<?> eventAdapterClass = Util.getClassFromString(customFavoriteEventAdapterClass);
            if (eventAdapterClass != null) {
                try {
                    Constructor<?> eventAdapterConstructor = eventAdapterClass.getConstructor(
                            FragmentActivity.class, Cursor.class, View.OnClickListener.class, String.class);
                    return (FavoritesEventsAdapter) eventAdapterConstructor.newInstance(activity, cursor, clickPath, pageName);
                } catch (NoSuchMethodException e) {
                    com.pritelor.core.util.Log.d(TAG, "getFavoritesEventsAdapter NoSuchMethodException: " + e.getMessage());
                } catch (InvocationTargetException e) {
                    com.pritelor.core.util.Log.d(TAG, "getFavoritesEventsAdapter InvocationTargetException: " + e.getMessage());
                } catch (InstantiationException e) {
                    com.pritelor.core.util.Log.d(TAG, "getFavoritesEventsAdapter InstantiationException: " + e.getMessage());
                } catch (IllegalAccessException e) {
                    com.pritelor.core.util.Log.d(TAG, "getFavoritesEventsAdapter IllegalAccessException: " + e.getMessage());
                }
            }
        }

        return new FavoritesEventsAdapter(activity, cursor, clickPath, pageName);
    }

    public DialogFragment getBarcodeViewerFragment(Nav nav) {
        BarcodeViewerDialogFragment fragment = new BarcodeViewerDialogFragment();
        Bundle arg = new Bundle();
        // The nav is passed to the dialog through its arguments bundle so it survives fragment
        // re-creation.
        NavUtil.insertNavToBundle(nav, arg);
        fragment.setArguments(arg);
        return fragment;
    }

    public FeedbackList_F getFeedbackList() {
        return new FeedbackList_F();
    }

    public GetDocumentsRequest getDocumentManager() {
        return new GetDocumentsRequest();
    }

    public IExternalOptInApi getExternalOptInApi() {
        return null;
    }

    /**
     * Get the BETA flag for the [MULTI-EVENT] asset picker, read from the resource flags.
     *
     * @return Return the flag state.
     */
    public boolean isMultEventGuide() {
        // Read from a boolean resource, so it can differ per build or resource qualifier.
        return mContext.getResources().getBoolean(R.bool.CONFIG_multi_db_picker);
    }

    /**
     * @return Return whether a per-pid login override is allowed.  Defaults to "FALSE".
     */
    public boolean allowsPerPidLoginOverride() {
        return false;
    }

    /**
     * @return Return the [ILegacyNavSupportMapper] used to map the legacy URI nav support into nav.
     */
    public ILegacyNavSupportMapper getLegacyNavSupportMapper() {
        return null;
    }

    public GetSeatsRequest getSeatRequest(Activity activity, String eventId, GetSeatsRequest.OnSeatsResultsListener listener) {
        return new GetSeatsRequest(activity, eventId, listener);
    }

    /**
     * Ability to run product specific logic to pull data from the
     * [Pid] and inject the values into the [PrefsCache].
     */
    public void injectPidValuesIntoPrefsCache(Pid pid) {

        // Only when the pid supplies a reset page URL is that URL cached and password recovery
        // switched on; otherwise the cache is left untouched.
        if (!TextUtils.isEmpty(pid.getPassword_reset_page_url())) {
            PrefsCache.getInstance().put(
                    Settings.getStringCacheId("CONFIG_favorite_sync_forgot_password", null),
                    pid.getPassword_reset_page_url());
            PrefsCache.getInstance().put(
                    Settings.getStringCacheId("CONFIG_password_recovery_enabled", "false"), true);

        }
    }

    /**
     * Default username for debugging.
     *
     * @return Return the configured username or NULL if not set.
     */
    @Nullable
    public String debugDefaultUserName() {
        return null;
    }

    /**
     * Default password for debugging.
     *
     * @return Return the configured password or NULL if not set.
     */
    @Nullable
    public String debugDefaultPassword() {
        return null;
    }

    /**
     * @return Return the stored external token.
     */
    @Nullable
    public String getPrefExterToken() {
        // An absent value comes back as the empty string default, not null.
        return Sync.getExtPreferences().get("external_token", "");
    }

    /**
     * @return Return the stored external user id.
     */
    @Nullable
    public String getPrefExterUserId() {
        return Sync.getExtPreferences().get("external_user_id", "");
    }


    /**
     * @return Return the stored external user permissions.
     */
    @Nullable
    public String getPrefExterUserPermissions() {
        return Sync.getExtPreferences().get("external_user_permissions", "");
    }


    /**
     * Override to return the factory instance for building section components within the detail view when the attendee is resolved.
     */
    public DetailsSectionFactory getAttendeeDetailsSectionFactory(DataObject attendee, DetailsView detailsView) {
        // Defaults to the same factory used for any data object, so attendees of type "meeting"
        // would get the meeting factory.
        return getDetailsSectionFactory(attendee, detailsView);
    }

    public CustomMenuItemFactory getCustomMenuItemFactory() {
        return new CustomMenuItemFactory();
    }

    public MenuItemFactory getMenuItemFactory() {
        return new MenuItemFactory();
    }

    /**
     * @return Return a task to run after the database has finished updating, or NULL.
     */
    @Deprecated
    public Runnable runAfterDatabaseUpdate() {
        return null;
    }

    public FeedbackSyncApi getFeedbackSyncApi() {
        FeedbackSyncApi api;
        final String className = CONFIG.classFeedbackSyncApi();
        // An empty name gives the shared default instance. A configured class must expose a public
        // static no-arg getInstance; any failure falls back to the default instance.
        if (TextUtils.isEmpty(className)) {
            api = FeedbackSyncApi.getInstance();
        } else {
            try {
                final Class clazz = Util.getClassFromString(className);
                if (clazz != null) {
                    Method instance = clazz.getMethod("getInstance");
                    api = (FeedbackSyncApi) instance.invoke(null);
                } else {
                    api = FeedbackSyncApi.getInstance();
                }
            } catch (Exception e) {
                com.pritelor.core.util.Log.e(TAG, "reflect", e);
                api = FeedbackSyncApi.getInstance();
            }
        }
        return api;
    }

    public IFavoriteFactory getFavoriteFactory() {
        // use the voting favorite factory when voting is enabled
        boolean votingEnabled = new VotingConfiguration().isVotingEnabled();
        return votingEnabled ? new VotingFavoriteFactory() : new DefaultFavoriteFactory();
    }

    public MeetingAdapter getMeetingsAdapter() {
        return null;
    }

    public FavoriteListItem getMeetingListItem(Meeting meeting, FragmentActivity activity) {
        return new MeetingFavoriteListItem(meeting, activity);
    }

    public TagFragmentController createMatchesFragmentController(AzimovFragment reference) {
        return new MatchesFragmentControllerImpl(reference);
    }

    public void customLoadingStep(Runnable doNext, Loader loader) {
        // Products can run custom loading steps in these methods
        doNext.run();
    }

    public ActionLinksAdapter getActionLinksAdapter(AzimovFragment fragment,
                                                    Cursor c,
                                                    String pageUri,
                                                    Integer defaultLabelResourceId,
                                                    ActionLinks_Fragment.OnRowSelectedListener onSelectedListener) {
        return null;
    }

    public BeaconHelper getBeaconHelper() {
        return mBeaconHelper;
    }

    public HttpMessageHandler getHttpMessageHandler() {
        return new GenericHttpMessageHandler();
    }

    public DetailsDisplay.DisplayStyle getDetailDisplayStyle(String styleName) {
        return new DetailsDisplay.DisplayStyle(styleName);
    }

    @NonNull
    public BarcodeScannerFactory getBarcodeScannerFactory() {
        return new GenericBarcodeScannerFactory();
    }

    @NonNull
    public ProfileTileFactory getProfileTilesFactory() {
        return new GenericProfileTileFactory();
    }

    @NonNull
    public List<String> getAllPossibleDisplayStyles() {
        return DetailsDisplay.EStyle.getAllStyles();
    }

    @NonNull
    public SearchResultsFragmentFactory getSearchResultsFragmentFactory() {
        return new AzimovSearchResultsFragmentFactory();
    }
}
