/*
 * Central singleton that an app starts once with its Application and SdkConfig, and that
 * afterwards answers queries from shared preferences and sends JSON requests to the backend. init
 * stores the context and config, starts the device-ID lookups, builds a TuringConfig and starts
 * the Turing manager under its lock, and loads the cached platform list. It then asks
 * AdControlHelper for ad control and app type, registers a package-added receiver and installs an
 * extra-info provider for ConfigManager. Most getters read keys from the PrefsHolder default
 * preferences, while error counts for "csj" providers live in a separate preference file. The
 * withdrawal and reward calls attach DeviceIds.buildDeviceJson, which reads the context stored
 * here, so init or setContext must run first.
 */
package com.lorsalin.coin.sdk;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fun.openid.sdk.FunOpenIDSdk;

import config.ConfigManager;
import config.ExtraInfoProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.AdControlHelper;
import core.ApplyWithdrawalCallback;
import core.BehaviorRewardCallback;
import core.DefaultStatusListener;
import core.DefaultTuringReporter;
import core.EventReporter;
import core.OaidCallback;
import core.PackageAddedReceiver;
import core.PrefsHolder;
import core.JsonRequest;
import core.StringBuilders;
import core.SubmitWithdrawalCallback;
import core.TextJoiner;
import core.TimeWindows;
import core.TuringChannel;
import core.TuringConfigBase;
import core.TuringHolder;
import core.TuringManager;
import core.UrlHelper;
import core.UserInfoCallback;
import core.WithdrawalInfoCallback;
import core.WithdrawalRecordsCallback;

import model.ApkBuyType;
import model.ApkType;
import model.ApplyResult;
import model.RewardResult;
import model.AdReport;
import model.AdResult;
import model.ServiceType;
import model.UserInfo;
import model.WithdrawalInfo;
import model.WithdrawalRecord;

import callback.ResultListener;
import callback.StringCallback;

import ad.AdBlockInfo;

public class CoinSdk {

    /**
     * volatile is required by the double-checked locking in getInstance, so that another thread
     * never sees a reference to a half-built object.
     */
    private static volatile CoinSdk instance = null;

    /**
     * Shared pool whose threads are created on demand and reused; DeviceIds runs the risk-engine
     * start and token fetches on it to keep them off the main thread.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper, so anything posted through getMainHandler runs on the UI thread
     * whichever thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until init or setContext runs; isAdbEnabled, isProxyEnabled, isVirtualEnvironment,
     * getChannelName and the DeviceIds helpers all read it.
     */
    private Context context;

    /**
     * Null before init; getConfig covers that case with a default-built config.
     */
    private SdkConfig config;

    private CoinSdk() {

    }

    /**
     * The first null check skips locking once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from creating two instances.
     */
    public static CoinSdk getInstance() {
        if (instance == null) {
            synchronized (CoinSdk.class) {
                if (instance == null) {
                    instance = new CoinSdk();
                }
            }
        }
        return instance;
    }

    /**
     * A stored JSON array is parsed and handed to AdControlHelper, and a malformed string is
     * dropped without delivering anything. With nothing stored but a non-empty access token, an
     * empty array is delivered instead. With neither, nothing is delivered.
     */
    private void loadForbiddenPlatforms() {
        PrefsHolder prefs = PrefsHolder.getInstance();
        String forbiddenPlatforms = prefs.preferences.getString("lck_forbiddplfom", "");
        if (!TextUtils.isEmpty(forbiddenPlatforms)) {
            try {
                JSONArray jsonArray = new JSONArray(forbiddenPlatforms);
                AdControlHelper.deliverStringList(jsonArray);
            } catch (Exception e) {
            }
        } else if (!TextUtils.isEmpty(getAccessToken())) {
            AdControlHelper.deliverStringList(new JSONArray());
        }
    }

    /**
     * context and config are assigned before anything else because preloadConfig, the Turing start
     * and the extra-info provider read them back through getInstance(). Calling init a second time
     * repeats every step, including registering another receiver.
     */
    public void init(Application application, SdkConfig sdkConfig) {

        context = application;

        config = sdkConfig;

        debug = sdkConfig.debug;

        // The OAID arrives asynchronously through OaidCallback, so getOaid may still return empty
        // right after init.
        FunOpenIDSdk.getOaid(application, new OaidCallback(application));

        DeviceIds.startTuringSdk(application, null);

        DeviceIds.preloadConfig(application);

        // Configure and start the Turing risk SDK, logging its version info first
        DefaultTuringReporter turingReporter = new DefaultTuringReporter();
        // The builder keeps the application context and the reporter. Only appId and
        // statusListener are changed from the builder's defaults.
        TuringConfig.TuringConfigBuilder turingBuilder = new TuringConfig.TuringConfigBuilder(application, turingReporter);
        turingBuilder.appId = 123456;
        turingBuilder.statusListener = new DefaultStatusListener(application);
        TuringConfigBase turingConfig = new TuringConfig(turingBuilder);
        // Stored before the version banner is built, because the banner block reads
        // TuringManager.config back to add the url and c details.
        TuringManager.config = turingConfig;
        AtomicBoolean initializing = TuringManager.initializing;
        boolean isInitializing = initializing.get();
        int initCode = 0;
        // When another start is already in progress the whole block is skipped, initCode stays 0
        // and the token fetch below still runs.
        if (!isInitializing) {
            // Builds the one-line banner logged under the tag TuringFdJava. Each part adds ";"
            // only when its builder already holds text, so features grows from "rfr" to "rfr;rs"
            // with no leading separator.
            StringBuilder versionInfo = new StringBuilder();
            versionInfo.append(String.format(Locale.getDefault(), "TuringFD v%d", 74));
            versionInfo.append(" (95658355465D796A");
            versionInfo.append(", base");
            versionInfo.append(", b0f0c3e");
            StringBuilder features = new StringBuilder();
            if (features.toString().length() > 0) {
                features.append(";");
            }
            features.append("rfr");
            if (features.toString().length() > 0) {
                features.append(";");
            }
            String featureList = features.append("rs").toString();
            if (!TextUtils.isEmpty(featureList)) {
                versionInfo.append(", ");
                versionInfo.append(featureList);
            }
            versionInfo.append(", ");
            StringBuilder modules = new StringBuilder();
            if (modules.toString().length() > 0) {
                modules.append(";");
            }
            versionInfo.append(modules.append("wup").toString());
            versionInfo.append(String.format(Locale.getDefault(), ", compiled %s)", "2022_03_31_19_25_23"));
            TuringConfigBase currentConfig = TuringManager.config;
            if (currentConfig != null) {
                versionInfo.append(" [");
                StringBuilder details = new StringBuilder();
                // Together with the next steps, this gives a detail string such as
                // "url(...);c(123456)", with ";ext" added only when useExtension is set.
                String urlPart = TextJoiner.join(StringBuilders.newBuilder("url("), currentConfig.sessionTag, ")");
                if (details.toString().length() > 0) {
                    details.append(";");
                }
                details.append(urlPart);
                String channelPart = "c(" + currentConfig.appId + ")";
                if (details.toString().length() > 0) {
                    details.append(";");
                }
                details.append(channelPart);
                if (currentConfig.useExtension) {
                    if (details.toString().length() > 0) {
                        details.append(";");
                    }
                    details.append("ext");
                }
                versionInfo.append(details.toString());
                versionInfo.append("]");
            }
            Log.i("TuringFdJava", versionInfo.toString());
            // Holding TuringManager.lock lets only one thread check and change the ready and
            // initializing flags at a time. A positive appId is copied into TuringChannel.channel.
            // Otherwise the channel keeps its previous value, and if that is 0 the start below
            // ends with -10018.
            synchronized (TuringManager.lock) {
                int appId = turingConfig.appId;
                if (appId > 0) {
                    TuringChannel.channel = appId;
                }
                AtomicBoolean ready = TuringManager.ready;
                // If the manager is already ready, the new config is only applied and no new start
                // is attempted.
                if (ready.get()) {
                    TuringManager.applyConfig(turingConfig);
                } else if (!initializing.get()) {
                    initializing.set(true);
                    // prepareInit and then startInit must each return 0. The first non-zero result
                    // becomes initCode and clears ready. Every path of this branch ends with
                    // initializing reset to false at the bottom.
                    int result = TuringManager.prepareInit(turingConfig);
                    if (result == 0) {
                        result = TuringManager.startInit(turingConfig);
                        if (result == 0) {
                            // Both start steps can succeed and the start still fail when no
                            // channel was ever set; ready stays false and initCode becomes -10018.
                            if (TuringChannel.channel == 0) {
                                Log.e("TuringFdJava", "pleace input valid channel !");
                                ready.set(false);
                                initCode = -10018;
                            } else {
                                TuringHolder.instance.config = turingConfig;
                                TuringManager.applyConfig(turingConfig);
                                ready.set(true);
                                initializing.set(false);
                            }
                        } else {
                            ready.set(false);
                            initCode = result;
                        }
                    } else {
                        ready.set(false);
                        initCode = result;
                    }
                    initializing.set(false);
                }
            }
        }
        Log.e("===", "TuringSDK init code = " + initCode);
        // The device token is requested only after a successful start. fetchDeviceToken moves the
        // work off the main thread when called from it.
        if (initCode == 0) {
            DeviceIds.fetchDeviceToken(null);
        }

        loadForbiddenPlatforms();

        // Set before the ad-control queries and receiver registration, so isInitialized is already
        // true even if those steps fail.
        initialized = true;

        AdControlHelper.queryAdControl(1);

        AdControlHelper.queryAppType(true);
        try {
            // A failed registration is swallowed so that the rest of init still runs.
            IntentFilter packageIntentFilter = new IntentFilter();

            packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);

            // Package-added broadcasts carry a package: URI, so without this data scheme the
            // filter would match none of them.
            packageIntentFilter.addDataScheme("package");

            application.registerReceiver(new PackageAddedReceiver(), packageIntentFilter);
        } catch (Exception ignored) {

        }

        // The provider is evaluated on each getExtraInfo call, so the token and device flags
        // reflect the state at that moment, with each flag encoded as 1 or 0. A JSONException
        // leaves the object holding only the keys written before it.
        ConfigManager.setExtraInfoProvider(new ExtraInfoProvider() {
            @Override
            public JSONObject getExtraInfo() {
                JSONObject object = new JSONObject();
                try {
                    object.put("at", getAccessToken());
                    object.put("s_ab", isAdbEnabled() ? 1 : 0);
                    object.put("s_vn", isProxyEnabled() ? 1 : 0);
                    object.put("s_ally", isVirtualEnvironment() ? 1 : 0);
                    object.put("s_rt", isRooted() ? 1 : 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return object;
            }
        });
    }

    /**
     * Removes every key in the default preferences, including the access token, uid, OAID and
     * cached settings. The csj error counts are kept because they live in a separate file.
     */
    public void clearAllPrefs() {
        PrefsHolder prefs = PrefsHolder.getInstance();
        prefs.preferences.edit().clear().apply();
    }

    public void clearCsjErrorCounts() {
        Log.e("===", "clear csj error count");
        PrefsHolder csjPrefs = getCsjPrefs();
        csjPrefs.preferences.edit().clear().apply();
    }

    /**
     * Each reason has its own key, so for reason "timeout" the key is "lck_csjerrsn_timeout", and
     * a stored 2 becomes 3.
     */
    private void increaseCsjErrorCount(String reason) {
        PrefsHolder csjPrefs = getCsjPrefs();
        String key = "lck_csjerrsn_" + reason;
        long count = csjPrefs.getLong(key) + 1;
        csjPrefs.putLong(key, count);
        if (debug) {
            Log.e("===", "increase csj error reason = " + reason + " , count = " + count);
        }
    }

    /**
     * Copied from SdkConfig in init. getApkType and getApkBuyType check getConfig().debug instead
     * of this field.
     */
    public boolean debug = false;

    public boolean isDebug() {
        return debug;
    }

    /**
     * In-memory copy of the OAID; getOaid reloads it from preferences whenever it is empty.
     */
    private String oaid = "";

    private boolean initialized = false;


    public boolean isRooted() {
        return TimeWindows.isRooted();
    }

    public boolean isProxyEnabled() {
        return TimeWindows.isProxyEnabled(context);
    }

    /**
     * Returns the empty string when nothing is stored, which loadForbiddenPlatforms treats as not
     * logged in.
     */
    public String getAccessToken() {
        PrefsHolder prefs = PrefsHolder.getInstance();
        return prefs.preferences.getString("lck_acctk", "");
    }

    /**
     * Removes the token and the uid in two separate edits.
     */
    public void clearLoginInfo() {
        PrefsHolder prefs = PrefsHolder.getInstance();

        SharedPreferences sharedPreferences = prefs.preferences;
        sharedPreferences.edit().remove("lck_acctk").apply();
        sharedPreferences.edit().remove("lck_uid").apply();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Never returns null. Before init each call builds a fresh default config, so changes made to
     * the returned object are not kept.
     */
    public SdkConfig getConfig() {
        if (config != null) {
            return config;
        }
        return new SdkConfig.SdkConfigBuilder().build();
    }

    /**
     * Only providers whose name starts with "csj" are handled. The reported reason is the second
     * space-separated word of msg, so "E1 timeout occurred" reports "timeout". Each reason in the
     * stored set that appears anywhere in msg has its own counter raised, so a message matching
     * two reasons raises both. With a null msg the event is sent without a reason and no counter
     * changes.
     */
    public void reportCsjLoadError(String priorityProvider, String aid, int code, String msg) {
        if (priorityProvider == null || !priorityProvider.startsWith("csj")) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("aid", aid);
        map.put("code", code);
        if (msg != null) {
            String[] split = msg.split(" ");
            if (split.length > 1) {
                map.put("reason", split[1]);
            }
        }
        EventReporter.report("csj_load_err", map);
        PrefsHolder prefs = PrefsHolder.getInstance();
        // The stored set is only iterated here and never changed; when the key is absent the empty
        // default means no counters move.
        Set<String> csjErrReason = prefs.preferences.getStringSet("lck_csjerrsnset", Collections.<String>emptySet());
        Iterator<String> iterator = csjErrReason.iterator();
        while (iterator.hasNext()) {
            String reason = iterator.next();
            if (msg != null && msg.contains(reason)) {
                increaseCsjErrorCount(reason);
            }
        }
    }

    /**
     * Reads the same "lck_csjerrsn_" key that increaseCsjErrorCount writes, from the separate csj
     * file.
     */
    public long getCsjErrorCount(String reason) {
        PrefsHolder csjPrefs = getCsjPrefs();
        return csjPrefs.getLong("lck_csjerrsn_" + reason);
    }

    /**
     * Returns the private file named "csj_err_reason", kept apart from the default preferences
     * that clearAllPrefs wipes.
     */
    public PrefsHolder getCsjPrefs() {
        return PrefsHolder.of("csj_err_reason", Context.MODE_PRIVATE);
    }

    /**
     * Persisted as well as cached, so getOaid can return the value after the in-memory field has
     * been lost.
     */
    public void setOaid(String oaid) {
        this.oaid = oaid;
        PrefsHolder prefs = PrefsHolder.getInstance();
        prefs.preferences.edit().putString("lck_oaid", oaid).apply();
    }

    /**
     * Repeats the three device-ID steps of init using the stored context, so init or setContext
     * must have run before.
     */
    public void initRiskEngine() {
        DeviceIds.startTuringSdk(context, null);
        DeviceIds.preloadConfig(context);
        DeviceIds.fetchDeviceToken(null);
    }

    public boolean isAdbEnabled() {
        ContentResolver cr = context.getContentResolver();
        // The secure setting defaults to 0, so a missing value counts as disabled.
        return Settings.Secure.getInt(cr, Settings.Secure.ADB_ENABLED, 0) != 0;
    }

    public boolean isVirtualEnvironment() {
        return TimeWindows.isVirtualEnvironment(context);
    }

    /**
     * Cached result of getChannelName.
     */
    private String channelName;

    /**
     * 获取渠道名
     */
    public String getChannelName() {
        // The meta-data lookup runs only while the cache is empty. A missing meta-data entry
        // leaves it null, so null is returned and the lookup repeats on the next call.
        if (TextUtils.isEmpty(channelName)) {
            try {
                String packageName = context.getPackageName();
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                if (metaData != null) {
                    channelName = metaData.getString("sdk.coin.vn");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return channelName;
    }

    public boolean isRewardEnabled() {
        PrefsHolder prefs = PrefsHolder.getInstance();
        SharedPreferences sharedPreferences = prefs.preferences;
        // Defaults to true when the key has never been written.
        return sharedPreferences.getBoolean("lck_fkrwenble", true);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Runs after verifyRisk and fetchUserInfo to query the app type again with the false flag.
     */
    public void resetRequestState() {
        AdControlHelper.queryAppType(false);
    }

    /**
     * The captcha flag is one-shot: it is cleared before the captcha opens, so only the next
     * verification shows it. On the captcha path the result is reported with either a ticket or a
     * failure code. Otherwise the report is sent at once with both null.
     */
    public void verifyRisk(AdReport request, @NonNull ResultListener<AdResult> callback) {
        PrefsHolder prefs = PrefsHolder.getInstance();
        boolean showCaptcha = prefs.preferences.getBoolean("lck_rvndcapa", false);
        if (showCaptcha) {
            prefs.preferences.edit().putBoolean("lck_rvndcapa", false).apply();
            Captcha.CaptchaListener listener = new Captcha.CaptchaListener() {
                @Override
                public void onSuccess(String ticket) {
                    AdControlHelper.reportAdResult(request, ticket, null, callback);
                }

                @Override
                public void onFail(String code) {
                    AdControlHelper.reportAdResult(request, null, code, callback);
                }
            };
            // The listener is held in a static field, so a second captcha started before the first
            // finishes replaces the first one's listener.
            Captcha.listener = listener;
            Context appContext = CoinSdk.getInstance().getContext();
            Intent intent = new Intent(appContext, Captcha.CaptchaActivity.class);
            // Needed because the activity is started from the application context and not from an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } else {
            AdControlHelper.reportAdResult(request, null, null, callback);
        }
        // Runs immediately and does not wait for the captcha or the report to finish.
        resetRequestState();
    }

    public void fetchUserInfo(@NonNull ResultListener<UserInfo> callback) {
        String url = UrlHelper.toUrl("https://api.sdk.example/api/v1/users");
        // The request goes out with an empty JSON body.
        new JsonRequest(url, new JSONObject(), new UserInfoCallback(callback)).send();
        resetRequestState();
    }


    public void fetchCustomSetting(@NonNull ServiceType settingType, @NonNull StringCallback callback) {
        PrefsHolder prefs = PrefsHolder.getInstance();
        // The key is "lck_custsev_" plus the enum constant's name.
        String key = StringBuilders.newBuilder("lck_custsev_").append(settingType.name()).toString();
        String value = prefs.preferences.getString(key, "");
        // A cached value is returned synchronously on the caller's thread. Only a missing or empty
        // value leads to a fetch through AdControlHelper.
        if (!TextUtils.isEmpty(value)) {
            callback.onResult(value);
        } else {
            AdControlHelper.fetchServiceContact(settingType, callback);
        }
    }

    /**
     * 查询积分提现规则
     */
    public void fetchWithdrawalInfo(@NonNull ResultListener<WithdrawalInfo> callback) {
        // Same URL as submitWithdrawal but sent with an empty body and parsed by a different
        // callback.
        String url = UrlHelper.toUrl("https://api.sdk.example/api/v1/task/withdrawal");
        JsonRequest jsonRequest = new JsonRequest(url, new JSONObject(), new WithdrawalInfoCallback(callback));
        jsonRequest.send();
    }

    public void fetchWithdrawalRecords(@NonNull ResultListener<List<WithdrawalRecord>> callback) {
        String url = UrlHelper.toUrl("https://api.sdk.example/api/v1/task/withdrawal/record");
        JsonRequest jsonRequest = new JsonRequest(url, new JSONObject(), new WithdrawalRecordsCallback(callback));
        jsonRequest.send();
    }

    /**
     * identityType 1 is added only for channel 1. If a put fails the body stays partial, but the
     * request is still sent.
     */
    public void submitWithdrawal(String code, int channel, @NonNull ResultListener<Boolean> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            data.put("channel", channel);
            if (channel == 1) {
                data.put("identityType", 1);
            }
            // Building the device JSON may also start account-ID, token and Turing fetches in the
            // background.
            data.put("tpId", DeviceIds.buildDeviceJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = UrlHelper.toUrl("https://api.sdk.example/api/v1/task/withdrawal");
        JsonRequest jsonRequest = new JsonRequest(url, data, new SubmitWithdrawalCallback(callback));
        jsonRequest.send();
    }

    public void applyWithdrawal(@Nullable Long amount, int payChannel, @NonNull ResultListener<ApplyResult> callback) {
        JSONObject data = new JSONObject();
        try {
            // A null amount leaves the key out entirely instead of sending zero.
            if (amount != null) {
                data.put("amount", amount);
            }
            data.put("payChannel", payChannel);
            if (payChannel == 1) {
                data.put("identityType", 1);
            }
            data.put("tpId", DeviceIds.buildDeviceJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = UrlHelper.toUrl("https://api.sdk.example/api/v1/task/withdrawal/apply");
        JsonRequest jsonRequest = new JsonRequest(url, data, new ApplyWithdrawalCallback(callback));
        jsonRequest.send();
    }

    public void fetchBehaviorReward(String aid, @NonNull ResultListener<RewardResult> resultCallback) {
        JSONObject data = new JSONObject();
        try {
            // The aid argument is sent under the key "uid".
            data.put("uid", aid);
            data.put("tpId", DeviceIds.buildDeviceJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = UrlHelper.toUrl("https://api.sdk.example/api/v1/task/behaviorReward");
        JsonRequest jsonRequest = new JsonRequest(url, data, new BehaviorRewardCallback(resultCallback));
        jsonRequest.send();
    }

    public String getOaid() {
        if (TextUtils.isEmpty(oaid)) {
            PrefsHolder prefs = PrefsHolder.getInstance();
            oaid = prefs.preferences.getString("lck_oaid", "");
        }
        return oaid;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public long getServerTime() {
        PrefsHolder prefs = PrefsHolder.getInstance();
        // Returns 0 when no server time has been stored.
        return prefs.preferences.getLong("lck_sevtim", 0L);
    }

    public long getUid() {
        PrefsHolder prefs = PrefsHolder.getInstance();
        // Returns 0 when no user is stored.
        return prefs.preferences.getLong("lck_uid", 0L);
    }

    @NonNull
    public ApkType getApkType() {
        PrefsHolder prefs = PrefsHolder.getInstance();
        // The stored int is used as an index into ApkType.values(), so it must be a valid ordinal.
        // When the key is absent, UNKNOWN's ordinal is used.
        int type = prefs.preferences.getInt("lck_apkgtp", ApkType.UNKNOWN.ordinal());
        ApkType apkType = ApkType.values()[type];
        if (getConfig().debug) {
            Log.e("=====", "get a type " + apkType);
        }
        return apkType;
    }

    @NonNull
    public ApkBuyType getApkBuyType() {
        PrefsHolder prefs = PrefsHolder.getInstance();
        // The stored int is used as an index into ApkBuyType.values(), so it must be a valid
        // ordinal. When the key is absent, UNKNOWN's ordinal is used.
        int type = prefs.preferences.getInt("lck_apkgbuytp", ApkBuyType.UNKNOWN.ordinal());
        ApkBuyType apkBuyType = ApkBuyType.values()[type];
        if (getConfig().debug) {
            Log.e("=====", "get b type " + apkBuyType);
        }
        return apkBuyType;
    }

    @Nullable
    public AdBlockInfo getAdBlockInfo() {
        PrefsHolder prefs = PrefsHolder.getInstance();
        // Returns null both when nothing is stored and when the stored text is not valid JSON.
        String jsonStr = prefs.preferences.getString("lck_adfbidall", "");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return AdBlockInfo.fromJson(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
