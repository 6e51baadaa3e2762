/*
 * Talks to the backend's ad-control, login, ad-report and app-type endpoints and keeps their
 * results in shared preferences through PrefsHolder. queryAdControl first re-applies the last
 * cached control response. Then, at most once per 30 seconds, it posts per-reason error counts,
 * caches the new response and feeds it to applyForbiddenRules, which rebuilds AdFilter's forbidden
 * ids, platforms and AdStrategy. reportAdResult posts an ad outcome, stores the returned server
 * time that the control success path reads for expiry checks, and then calls queryAdControl(2).
 * queryAppType polls until both apk types are known, reposting queryTask on the main handler.
 * fetchServiceContact reads a CDN config on CoinSdk.executor and answers on the main handler.
 */
package core;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import adfilter.AdFilter;
import adfilter.AdStrategy;
import callback.AppTypeListener;
import callback.ReasonListener;
import callback.ResultListener;
import callback.StringCallback;
import com.lorsalin.coin.sdk.CoinSdk;
import com.lorsalin.coin.sdk.DeviceIds;
import com.lorsalin.coin.sdk.LifecycleProvider;
import model.AdReport;
import model.AdResult;
import model.ApkBuyType;
import model.ApkType;
import model.ServiceType;
import network.ApiError;
import network.ResponseListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdControlHelper {

    /**
     * Does nothing unless the SDK is initialized and holds an access token; type is sent as a
     * query parameter, and reportAdResult passes 2.
     */
    public static void queryAdControl(int type) {
        if (!CoinSdk.getInstance().isInitialized()) {
            return;
        }
        if (TextUtils.isEmpty(CoinSdk.getInstance().getAccessToken())) {
            return;
        }
        // The cached response is applied before the throttle check, using wall-clock time, so
        // rules that expired since the last fetch are dropped even when the network call is
        // skipped.
        String localJson = PrefsHolder.getInstance().prefs.getString("lck_lasctlcofrlt", "");
        if (!TextUtils.isEmpty(localJson)) {
            if (CoinSdk.getInstance().isDebug()) {
                Log.e("=====", "parse local ad control");
            }
            try {
                applyForbiddenRules(new JSONObject(localJson), System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // lck_lasctl is written only in onSuccess, so failed requests do not throttle; e.g. a
        // success 10 s ago gives 10000 < 30000 and returns here.
        long last = PrefsHolder.getInstance().prefs.getLong("lck_lasctl", 0);
        if (Math.abs(System.currentTimeMillis() - last) < 30000) {
            if (CoinSdk.getInstance().isDebug()) {
                Log.e("=====", "queryAdControl too frequently");
            }
            return;
        }
        // Counts are cleared when the stored reset time and the current server time fall on
        // different days. The stored time is then overwritten on every call that gets past the
        // throttle, so it tracks the last query rather than the last clear.
        long errCntResetTime = PrefsHolder.getInstance().prefs.getLong("lck_csjerrsnretim", 0L);
        long serverTime = CoinSdk.getInstance().getServerTime();
        if (!TimeWindows.isSameDay(errCntResetTime, serverTime)) {
            CoinSdk.getInstance().clearCsjErrorCounts();
        }
        PrefsHolder.getInstance().prefs.edit().putLong("lck_csjerrsnretim", serverTime).apply();
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject errCountObj = new JSONObject();
            // Only reasons listed in the previous response's rslist are reported; on a first run
            // the set is empty and errRsnData is an empty object.
            Set<String> reasons = PrefsHolder.getInstance().prefs.getStringSet("lck_csjerrsnset", Collections.<String>emptySet());
            for (String key : reasons) {
                errCountObj.put(key, CoinSdk.getInstance().getCsjErrorCount(key));
            }
            jsonObject.put("errRsnData", errCountObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new JsonRequest(UrlHelper.toUrl("https://api.example/api/v1/ad/control?type=" + type), jsonObject, new ResponseListener() {
            @Override
            public void onSuccess(@NonNull Object o) {
                PrefsHolder.getInstance().prefs.edit().putLong("lck_lasctl", System.currentTimeMillis()).apply();
                PrefsHolder.getInstance().prefs.edit().putString("lck_lasctlcofrlt", o.toString()).apply();
                if (o instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) o;
                    String ctmp = jsonObject.optString("ctmp");
                    // "1" enables the flag, any other non-empty value disables it, and a missing
                    // or empty ctmp leaves it as stored.
                    if (!ctmp.isEmpty()) {
                        PrefsHolder.getInstance().prefs.edit().putBoolean("lck_fkrwenble", "1".equals(ctmp)).apply();
                    }
                    // Reads the millisecond server time stored by reportAdResult, or 0 if none, in
                    // which case every rule with a positive etime stays active.
                    long serverTime = PrefsHolder.getInstance().prefs.getLong("lck_sevtim", 0);
                    applyForbiddenRules(jsonObject, serverTime);
                    try {
                        // getJSONArray throws when rslist is absent, so the stored reason set
                        // keeps its previous value.
                        JSONArray rslist = jsonObject.getJSONArray("rslist");
                        Set<String> reasons = new HashSet<>();
                        int len = rslist.length();
                        for (int i = 0; i < len; i++) {
                            reasons.add(rslist.get(i).toString());
                        }
                        PrefsHolder.getInstance().prefs.edit().putStringSet("lck_csjerrsnset", reasons).apply();
                        if (CoinSdk.getInstance().isDebug()) {
                            Log.e("=====", "csj err reason set : " + reasons);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(ApiError error) {

            }
        }) {
            @Override
            public void onRequestFailed(ApiError error) {
                // Codes 4031 and 4032 store the error data under lck_adfbidall; any other failure
                // clears it to an empty string.
                if (!"4031".equals(error.code) && !"4032".equals(error.code)) {
                    PrefsHolder.getInstance().prefs.edit().putString("lck_adfbidall", "").apply();
                } else {
                    PrefsHolder.getInstance().prefs.edit().putString("lck_adfbidall", error.getData()).apply();
                }
            }
        }.send();
    }

    public static void loginWeChat(String wechatCode, boolean allowPopup, @NonNull ResponseListener listener) {
        // 执行登录请求
        JSONObject jsonObject = new JSONObject();
        try {
            // If building tpId fails, the login is still sent with an empty body.
            jsonObject.put("tpId", DeviceIds.buildDeviceJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // allowPopup becomes invt=1 or invt=0; the code is appended to the query as given.
        String url = "https://api.example/api/v1/users/login?code=" + wechatCode + "&type=WeChat&invt=" + (allowPopup ? 1 : 0);
        JsonRequest request = new JsonRequest(UrlHelper.toUrl(url), jsonObject, new ResponseListener() {
            @Override
            public void onSuccess(@NonNull Object o) {
                if (o instanceof JSONObject) {
                    JSONObject data = (JSONObject) o;
                    // Token and uid are stored before the caller's listener runs, so the listener
                    // can already rely on them.
                    PrefsHolder.getInstance().prefs.edit().putString("lck_acctk", data.optString("accessToken"))
                            .putLong("lck_uid", data.optLong("uid")).apply();
                }
                listener.onSuccess(o);
            }

            @Override
            public void onError(ApiError error) {
                listener.onError(error);
            }
        });
        request.needsToken = false;
        request.send();
    }

    /**
     * Nothing happens without a configured reasonListener; if a getString fails partway, the
     * listener receives the entries read up to that point.
     */
    public static void deliverStringList(@NonNull JSONArray jsonArray) {
        ReasonListener reasonListener = CoinSdk.getInstance().getConfig().reasonListener;
        if (reasonListener != null) {
            ArrayList<String> reasonList = new ArrayList<>();
            try {
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    reasonList.add(jsonArray.getString(i));
                }
            } catch (Exception e) {
                // ignore
            }
            reasonListener.onReasons(reasonList);
        }
    }

    /**
     * An entry is active only while serverTime < etime; a missing etime reads as 0, so such
     * entries are dropped for any non-negative time. An empty id forbids the whole platform, e.g.
     * {platform:p, etime:2000} at time 1000 adds p to platformSet.
     */
    public static void applyForbiddenRules(@NonNull JSONObject jsonObject, long serverTime) {
        try {
            Set<String> platformSet = new HashSet<>();
            Set<Pair<String, String>> ids = new HashSet<>();
            JSONArray fbIds = jsonObject.optJSONArray("fbIds");
            if (fbIds == null) {
                fbIds = new JSONArray();
            }
            int fbIdsCount = fbIds.length();
            for (int i = 0; i < fbIdsCount; i++) {
                // A non-object element throws here and aborts the call before AdFilter is changed,
                // so the previous rules stay in force.
                JSONObject obj = fbIds.getJSONObject(i);
                String platform = obj.optString("platform");
                String id = obj.optString("id");
                if (serverTime < obj.optLong("etime")) {
                    if (TextUtils.isEmpty(id)) {
                        platformSet.add(platform);
                    } else {
                        ids.add(new Pair<>(platform, id));
                    }
                }
            }
            // Every currently forbidden id is removed before the new ones are added, so the set is
            // replaced rather than merged.
            AdFilter.removeForbiddenIds(AdFilter.getForbiddenIds());
            AdFilter.addForbiddenIds(ids);
            AdFilter.setForbiddenPlatforms(platformSet);
            if (CoinSdk.getInstance().isDebug()) {
                Log.e("=====", "forbidden ids " + ids);
                Log.e("=====", "forbidden platforms " + platformSet);
            }

            Set<String> pkgs = new HashSet<>();
            Set<String> titles = new HashSet<>();
            Set<String> companys = new HashSet<>();
            Set<String> adurls = new HashSet<>();
            JSONArray adStgs = jsonObject.optJSONArray("adStgs");
            if (adStgs == null) {
                adStgs = new JSONArray();
            }
            int adStgsCount = adStgs.length();
            for (int i = 0; i < adStgsCount; i++) {
                // A failure in this loop happens after the ids and platforms were already
                // replaced, leaving the new ids with the old strategy.
                JSONObject obj = adStgs.getJSONObject(i);
                String match_type = obj.optString("match_type");
                String match_ct = obj.optString("match_ct");
                long etime = obj.optLong("etime");
                if (serverTime < etime) {
                    // Entries with any other match_type are ignored.
                    switch (match_type) {
                        case "pkg":
                            pkgs.add(match_ct);
                            break;
                        case "ad_url":
                            adurls.add(match_ct);
                            break;
                        case "title":
                            titles.add(match_ct);
                            break;
                        case "company":
                            companys.add(match_ct);
                            break;
                    }
                }
            }
            // The strategy is rebuilt on every successful pass, so empty sets clear the previous
            // filters.
            AdFilter.setStrategy(new AdStrategy.Builder().titles(titles).packages(pkgs).adUrls(adurls).companies(companys).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void fetchServiceContact(@NonNull ServiceType type, @NonNull StringCallback callback) {
        CoinSdk.executor.execute(() -> {
            HttpURLConnection urlConnection = null;
            try {
                String api = "https://cdn.example/config/customer_service.json";
                URL url = new URL(UrlHelper.toUrl(api));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestProperty("connection", "keep-alive");
                urlConnection.setRequestProperty("Content-Encoding", "identity");
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                urlConnection.setRequestProperty("Charset", "UTF-8");
                urlConnection.connect();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String response = StreamUtils.readString(urlConnection.getInputStream());
                    JSONObject jsonObject = new JSONObject(response);
                    // ServiceType.OUT reads service_qq_w; every other type reads service_qq. A
                    // missing key throws and ends in the empty-string callback.
                    String key = type == ServiceType.OUT ? "service_qq_w" : "service_qq";
                    String serviceContact = jsonObject.getString(key);
                    // String.split drops trailing empty parts but keeps leading ones: "a,b" picks
                    // a or b, while ",a" may pick an empty string. An empty pick is not cached but
                    // is still passed to the callback.
                    String[] serviceQqs = serviceContact.split(",");
                    int len = serviceQqs.length;
                    // Pick one of the listed contacts at random
                    String qqPick = serviceQqs[new Random().nextInt(len)];
                    if (!TextUtils.isEmpty(qqPick)) {
                        PrefsHolder.getInstance().putString("lck_custsev_" + type.name(), qqPick);
                    }
                    // Every outcome is delivered through the main handler, with an empty string
                    // for a non-200 status or any exception.
                    CoinSdk.getInstance().getMainHandler().post(() -> {
                        if (CoinSdk.getInstance().isDebug()) {
                            Log.e("=====", "getServiceContact " + qqPick);
                        }
                        callback.onResult(qqPick);
                    });
                } else {
                    CoinSdk.getInstance().getMainHandler().post(() -> callback.onResult(""));
                }
            } catch (Exception e) {
                e.printStackTrace();
                CoinSdk.getInstance().getMainHandler().post(() -> callback.onResult(""));
            } finally {
                // Runs on success, failure and exception alike, once the connection exists.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        });
    }

    /**
     * Builds one flat body and posts it to the ad-result endpoint. Keys are put in order, so
     * extras override the fixed fields, common params override extras, and the fields written
     * after them override both.
     */
    public static void reportAdResult(AdReport request, @Nullable String vcToken, @Nullable String vcErrCode, @NonNull ResultListener<AdResult> listener) {
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("reqId", request.reqId);
            postBody.put("taskCode", request.taskCode);
            postBody.put("adPid", request.adPid);
            postBody.put("adSource", request.adSource);
            postBody.put("adType", request.adType);
            postBody.put("ecpm", request.ecpm);
            postBody.put("vdur", request.vdur);
            postBody.put("showTime", request.showTime);
            postBody.put("clickTime", request.clickTime);
            postBody.put("closeTime", request.closeTime);
            postBody.put("cvValid", request.cvValid);
            postBody.put("cvCode", request.cvCode);
            postBody.put("caseType", request.caseType);
            postBody.put("continueViewContinueShowNum", request.continueViewContinueShowNum);
            postBody.put("continueViewInterruptShowNum", request.continueViewInterruptShowNum);
            postBody.put("directViewShowNum", request.directViewShowNum);
            if (request.extras != null) {
                Set<Map.Entry<String, Object>> entrySet = request.extras.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    postBody.put(entry.getKey(), entry.getValue());
                }
            }
            for (Map.Entry<String, Object> entry : LifecycleProvider.getCommonParams().entrySet()) {
                postBody.put(entry.getKey(), entry.getValue());
            }
            // The vc fields are added only when either argument is present; vcSuccess is true only
            // if vcToken is non-null. org.json removes a key when put with null, so a failure has
            // no vcToken key.
            if (vcToken != null || vcErrCode != null) {
                boolean success = vcToken != null;
                postBody.put("vcSuccess", success);
                postBody.put("vcToken", vcToken);
                if (!TextUtils.isEmpty(vcErrCode)) {
                    postBody.put("vcErrCode", vcErrCode);
                }
            }
            if (request.adInfo != null) {
                postBody.put("adTitle", request.getAdTitle());
                postBody.put("adPackage", request.getAdPackage());
                postBody.put("adUrl", request.getAdUrl());
            }
            postBody.put("subAdPid", request.subAdPid);
            // ptype is 2 for Reward, 1 for Action, and absent for any other AdReport.
            if (request instanceof AdReport.Reward) {
                AdReport.Reward req = (AdReport.Reward) request;
                postBody.put("ptype", 2);
                postBody.put("rewardType", req.rewardType);
                postBody.put("redenv", req.redenv);
                postBody.put("baseAmount", req.baseAmount);
                postBody.put("round", req.round);
            } else if (request instanceof AdReport.Action) {
                AdReport.Action req = (AdReport.Action) request;
                postBody.put("ptype", 1);
                postBody.put("actionType", req.actionType);
                postBody.put("hasClick", req.hasClick);
                postBody.put("ctoken", req.ctoken);
                postBody.put("arpuChannel", req.arpuChannel);
                postBody.put("beginTime", req.beginTime);
            }
            postBody.put("tpId", DeviceIds.buildDeviceJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new JsonRequest(UrlHelper.toUrl("https://api.example/api/v1/task/adar"), postBody, new ResponseListener() {

            @Override
            public void onSuccess(@NonNull Object result) {
                if (result instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) result;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // serverTime arrives in seconds and is stored in milliseconds together with an
                    // elapsedRealtime snapshot, e.g. 1000 becomes 1000000. A missing or zero value
                    // clears both keys.
                    long serverTime = jsonObject.optLong("serverTime", 0L);
                    if (serverTime > 0) {
                        PrefsHolder.getInstance().prefs.edit().putLong("lck_sevelp", elapsedRealtime).apply();
                        PrefsHolder.getInstance().prefs.edit()
                                .putLong("lck_sevtim", serverTime * 1000L).apply();
                    } else {
                        PrefsHolder.getInstance().prefs.edit().putLong("lck_sevelp", 0L).apply();
                        PrefsHolder.getInstance().prefs.edit().putLong("lck_sevtim", 0L).apply();
                    }
                    boolean vcVerify = jsonObject.optBoolean("vcVerify", false);
                    PrefsHolder.getInstance().prefs.edit().putBoolean("lck_rvndcapa", vcVerify).apply();
                    AdResult adResult = AdResult.fromJson(jsonObject);
                    listener.onResponse(adResult);
                }
                // Called for every result, after onResponse when the result is a JSONObject.
                listener.onResponseBody(result.toString());
            }

            @Override
            public void onError(ApiError error) {
                listener.onError(error);
            }
        }).send();
        // Runs right after send() without waiting for the report response, so it may still read
        // the previous lck_sevtim; its own 30 s throttle applies.
        queryAdControl(2);
    }

    /**
     * Counts delayed retries scheduled by either callback below; scheduling stops once it reaches
     * 3.
     */
    public static int retryCount = 0;
    /**
     * A single shared instance, so removeCallbacks cancels any pending retry before a new one is
     * posted; force=true skips the 30 s throttle.
     */
    public static final Runnable queryTask = () -> queryAppType(true);

    /**
     * Returns early once both types are known or after 100 successful queries. The count is sent
     * as the retryCount parameter and is incremented only in onSuccess.
     */
    public static void queryAppType(boolean force) {
        if (!CoinSdk.getInstance().isInitialized()) {
            return;
        }
        if (TextUtils.isEmpty(CoinSdk.getInstance().getAccessToken())) {
            return;
        }
        if (CoinSdk.getInstance().getApkType() != ApkType.UNKNOWN
                && CoinSdk.getInstance().getApkBuyType() != ApkBuyType.UNKNOWN) {
            return;
        }
        int queryCount = PrefsHolder.getInstance().prefs.getInt("lck_apkgqrcnt", 0);
        if (queryCount >= 100) {
            if (CoinSdk.getInstance().isDebug()) {
                Log.e("=====", "queryAppType max query");
            }
            return;
        }
        long last = PrefsHolder.getInstance().prefs.getLong("lck_apkgqrtim", 0);
        if (!force && Math.abs(System.currentTimeMillis() - last) < 30000) {
            if (CoinSdk.getInstance().isDebug()) {
                Log.e("=====", "queryAppType too frequently");
            }
            return;
        }
        String url = "https://api.example/api/v1/users/dt?retryCount=" + queryCount;
        new JsonRequest(UrlHelper.toUrl(url), new JSONObject(), new ResponseListener() {
            @Override
            public void onSuccess(@NonNull Object o) {
                AppTypeListener appTypeListener = CoinSdk.getInstance().getConfig().appTypeListener;
                // Index 0 marks a failed apk type and index 1 a failed buy type; both stay false
                // when the response is not a JSONObject, so no retry is scheduled then.
                boolean[] failed = new boolean[]{false, false};
                if (o instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) o;
                    String apkTypeStr = jsonObject.optString("apkType");
                    ApkType apkType = null;
                    // Only "N" and "Y" are accepted; the enum ordinal is stored, and the listener
                    // fires only when the value differs from the current one.
                    if (apkTypeStr.equals("N")) {
                        apkType = ApkType.N;
                    } else if (apkTypeStr.equals("Y")) {
                        apkType = ApkType.Y;
                    }
                    if (apkType != null) {
                        ApkType old = CoinSdk.getInstance().getApkType();
                        PrefsHolder.getInstance().prefs.edit().putInt("lck_apkgtp", apkType.ordinal()).apply();
                        if (old != apkType) {
                            if (appTypeListener != null) {
                                appTypeListener.onApkTypeChanged(apkType);
                            }
                        }
                    } else {
                        failed[0] = true;
                    }
                    // Buy type is only ever set to Y; any other value counts as a failure and
                    // triggers a retry.
                    if ("Y".equals(jsonObject.optString("apkBuyType"))) {
                        ApkBuyType old = CoinSdk.getInstance().getApkBuyType();
                        ApkBuyType apkBuyType = ApkBuyType.Y;
                        PrefsHolder.getInstance().prefs.edit().putInt("lck_apkgbuytp", apkBuyType.ordinal()).apply();
                        if (old != apkBuyType) {
                            if (appTypeListener != null) {
                                appTypeListener.onApkBuyTypeChanged(apkBuyType);
                            }
                        }
                    } else {
                        failed[1] = true;
                    }
                }
                // The query time is stored even when parsing failed, so plain non-forced calls are
                // throttled for 30 s.
                PrefsHolder.getInstance().prefs.edit().putLong("lck_apkgqrtim", System.currentTimeMillis()).apply();
                // Retry a few times while either type is still unknown
                if (failed[0] || failed[1]) {
                    if (retryCount < 3) {
                        retryCount++;
                        CoinSdk.getInstance().getMainHandler().removeCallbacks(queryTask);
                        CoinSdk.getInstance().getMainHandler().postDelayed(queryTask, 10_000);
                    }
                }
                // Uses the count read before the request, so overlapping queries can each write
                // the same value.
                PrefsHolder.getInstance().prefs.edit().putInt("lck_apkgqrcnt", queryCount + 1).apply();
            }

            @Override
            public void onError(ApiError error) {
                // Network errors schedule a retry but update neither the query count nor the query
                // time.
                if (retryCount < 3) {
                    retryCount++;
                    CoinSdk.getInstance().getMainHandler().removeCallbacks(queryTask);
                    CoinSdk.getInstance().getMainHandler().postDelayed(queryTask, 10_000);
                }
            }
        }).send();
    }

}
