/*
 * Hosts the libGDX game in an Android activity and supplies the platform services the shared game
 * code asks for through a GameListener: ads, analytics, sharing, in-app review, help desk and
 * purchases. onCreate builds that listener and starts the game, and the game calls initCore back,
 * which runs onInitCore once on the UI thread to load ads, set up the help desk and pass consent
 * flags to the ad networks. The interstitial and the rewarded ad each live in one field that stays
 * null until a load succeeds, and is cleared and reloaded after each show or failed show. Calls
 * that touch views or ad objects are posted with runOnUiThread, while the help-desk unread count
 * and keyboard height are cached in fields that their getters return as they stand.
 */
package com.galmemex.foxandgeese;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import billing.PlayBillingStandIn;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.pay.PurchaseManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameListener;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.NativeListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.InstallConfig;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidLauncher extends AndroidApplication {

    /**
     * Survey provider keys; surveyKey starts at SURVEY_NONE.
     */
    private static int SURVEY_NONE = -1;
    private static int IN_BRAIN = 1;
    private static int POLL_FISH = 0;

    /**
     * Loaded interstitial, or null while none is ready; playAdmobAd shows it, and its full-screen
     * callbacks null it and start the next load.
     */
    private InterstitialAd interstitialAdAdmob = null;
    /**
     * Loaded rewarded ad, or null while none is ready; isRewardAdLoaded reports exactly this
     * nullness to the game.
     */
    private RewardedAd rewardedVideoAd;
    private String testIdAdmob = "4014AA696C59C9A79E89ABADFC7A38D1";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Last keyboard height above 150 reported by HeightProvider, returned by getKeyboardHeight;
     * stays -1 until such a reading arrives.
     */
    private float keyboardSize = -1;
    /**
     * Set only by a successful queueReview request; showNativeReview and hasNativeReview both
     * depend on it being non-null.
     */
    private ReviewInfo reviewInfo;
    /**
     * Created in queueReview and reused by showNativeReview, which only reaches it after
     * reviewInfo is set, so the manager exists by then.
     */
    private ReviewManager manager;
    /**
     * Cached help-desk unread count, written by notification-count handlers and the support
     * delegate, read by getHelpShiftNotificationCount.
     */
    private int helpShiftCounter = 0;
    private int surveyKey = SURVEY_NONE;
    private int bestSurveyValue = -1;
    /**
     * Guards onInitCore so the SDK setup runs once per activity instance.
     */
    private boolean isInit = false;
    /**
     * Single purchase manager handed to the game by getPurchaseManager.
     */
    private final PurchaseManager purchaseManager = new PlayBillingStandIn();


	@Override
	protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Heights of 150 or less are dropped, so after readings of 820, 100 and 0 keyboardSize
        // still holds 820, the last real keyboard height.
        new HeightProvider(this)
                .init()
                .setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                if(height>150){
                    keyboardSize = height;
                }

            }
        });
        // Consent is set to true here at startup; onInitCore later replaces it with the stored
        // GDPR preference.
        AppLovinSdk.initializeSdk(this);
        AppLovinPrivacySettings.setHasUserConsent(true,this);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false,this);
        final AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The listener's methods may be called from the game thread, so those that touch views or
		// ad objects post their work with runOnUiThread.
		initialize(new FoxAndGeese(new GameListener() {
            @Override
            public void initCore() {
                onInitCore();
            }

            @Override
            public String getDeviceName() {
                return Build.MODEL;
            }

            @Override
            public void playInterstitialAd(final NativeListener iHandler) {
                runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        BBLogger.i("playInterstitialAd");

                        // Result is logged as success or failure, and failures are split by
                        // whether the online server reports internet access.
                        boolean ans = playAdmobAd(iHandler);
                        if(ans){
                            BBLogger.event("SHOW_AD_SUCCESS");
                        }else{
                            BBLogger.event("SHOW_AD_FAIL");
                            if(GameManager.getI().getOnlineServerNew().hasInternet()){
                                BBLogger.event("SHOW_AD_FAIL_ONLINE");
                            }else{
                                BBLogger.event("SHOW_AD_FAIL_OFFLINE");
                            }
                        }
                        // Tells the game whether an interstitial show was started; the later close
                        // or failed show arrives separately as adDone.
                        iHandler.playAd(ans);
                    }
                });
            }

            @Override
            public void playRewardAd(final NativeListener iHandler) {
                runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        // With an ad held, it is shown and the reward goes through
                        // GameManager.rewardUser; without one, a load is started and iHandler is
                        // not called on that path.
                        if (rewardedVideoAd != null) {

                            rewardedVideoAd.show(AndroidLauncher.this, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    GameManager.getI().rewardUser();
                                }
                            });

                            rewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    iHandler.adDone();
                                    // Cleared before reloading because loadRewardedVideo only
                                    // starts a request while the field is null.
                                    rewardedVideoAd = null;
                                    loadRewardedVideo();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    super.onAdDismissedFullScreenContent();
                                    iHandler.adDone();
                                    rewardedVideoAd = null;
                                    // Same clear-then-load order as the failure path, so each
                                    // rewarded ad is shown at most once.
                                    loadRewardedVideo();
                                }

                                @Override
                                public void onAdImpression() {
                                    // Called when an impression is recorded for an ad.
                                    super.onAdImpression();
                                }
                            });
                        }else {
                            loadRewardedVideo();
                        }
                    }
                });
            }

            @Override
            public void isRewardAdLoaded(final NativeListener iHandler) {
                runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        // Reports whether a rewarded ad is currently held, without starting a
                        // load.
                        if(rewardedVideoAd!=null){
                            iHandler.isRewardAdLoaded(true);
                        }else{
                            iHandler.isRewardAdLoaded(false);
                        }
                    }
                });
            }

            @Override
            public void reloadRewardAd() {

            }

            @Override
            public void reloadInterstitialAd() {

            }

            @Override
            public void getSurvey(NativeListener nativeListener) {

            }

            @Override
            public void showSurvey() {

            }

            @Override
            public int getOS() {
                return GameManager.OS_ANDROID;
            }

            @Override
            public String getCountryCode() {
                // Country from the resource configuration's locale, such as "US", or an empty
                // string when the locale has no country.
                return getContext().getResources().getConfiguration().locale.getCountry();
            }

            @Override
            public String getDeviceId() {
                // Reads the ANDROID_ID secure setting.
                return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            @Override
            public String getLanguage() {
                return Locale.getDefault().getLanguage();
            }

            @Override
            public void logEvent(String event, HashMap<String, String> params) {
                // Each parameter is copied into the bundle as a string; a null map sends the event
                // with an empty bundle, and nothing is sent before analytics is set up.
                Bundle bundle = new Bundle();
                // bundle contains all custom parameters
                if(params!= null){
                    for(Map.Entry<String, String> entry : params.entrySet()){
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                }
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(event, bundle);
                }
            }

            @Override
            public void shareLink(final String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the system share chooser with the URL as plain text and an empty
                        // chooser title.
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                        startActivity(Intent.createChooser(sharingIntent, ""));
                    }
                });
            }

            @Override
            public LinkedList<String> popOpenNotification() {
                BBLogger.i("popOpenNotification");
                // Returns a new empty list on every call.
                return new LinkedList<String>();
            }

            @Override
            public void crashLogCrashlytics(String s, String s1) {

            }

            @SuppressLint("NewApi")
            @Override
            public boolean hasNativeReview() {
                // if reviewInfo is not null we can give a review
                return reviewInfo!=null;
            }

            @SuppressLint("NewApi")
            @Override
            public void showNativeReview() {
                BBLogger.i("showNativeReview debug 0");
                // Returns quietly when queueReview has not yet obtained review info.
                if(reviewInfo==null){
                    return;
                }
                long timeStart = System.currentTimeMillis();

                Task<Void> flow = manager.launchReviewFlow(AndroidLauncher.this, reviewInfo);
                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        long timeEnd = System.currentTimeMillis();
                        // A completion within 10 ms of launch is taken to mean no review dialog
                        // appeared, so the home screen's store box is faded in with the
                        // goToStoreAndroid key; for example start 1000 and end 1004 gives 4, under
                        // 10.
                        if(timeEnd - timeStart < 10){
                            BBLogger.event("REVIEW_FAIL_DELAY");
                            GameManager.getI().getHomeScreen().getSendToStoreBox().fadeInMessageWithKey("","goToStoreAndroid");
                        }else{
                            BBLogger.event("REVIsEW_SUCCESS_1");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        BBLogger.event("REVIEW_FAIL_1");
                    }
                });
                BBLogger.i("showNativeReview debug 0");
            }

            @SuppressLint("NewApi")
            @Override
            public void queueReview() {
                // reviewInfo is never cleared after a show, so once loaded later calls return here
                // and the same info is reused.
                if(reviewInfo!=null){
                    BBLogger.i("queueReview is loaded already");
                    return;
                }
                BBLogger.i("queueReview");
                // Creates the manager that showNativeReview later uses to launch the flow.
                manager = ReviewManagerFactory.create(getContext());
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(@NonNull Task<ReviewInfo> task) {
                        if (task.isSuccessful()) {
                            reviewInfo = task.getResult();
                            BBLogger.event("SUCCESS_REVIEW_0");
                        } else {
                            // A failed request leaves reviewInfo null, so the next queueReview
                            // call retries.
                            reviewInfo = null;
                            BBLogger.event("FAIL_REVIEW_0");
                        }
                    }
                });
            }

            @SuppressLint("NewApi")
            @Override
            public void openHelpShift() {
                try {
                    BBLogger.i("openHelpShift");
                    // Player stats from preferences plus the client version, tagged "android", are
                    // attached to the FAQ screen.
                    final String[] tags = {"android"};
                    Map<String, Object> customMetadata = new HashMap<>();
                    customMetadata.put("elo", GameManager.getI().getPref().getElo());
                    customMetadata.put("credits", GameManager.getI().getPref().getCredits());
                    customMetadata.put("deviceId", GameManager.getI().getPref().getDeviceId());
                    customMetadata.put("appOpen", GameManager.getI().getPref().getAppOpen());
                    customMetadata.put("playedGames", GameManager.getI().getPref().getPlayedGames());
                    customMetadata.put("clientVersion", GameManager.CLIENT_VERSION);
                    customMetadata.put("isLockedChat", GameManager.getI().getPref().isLockedChat());
                    customMetadata.put("isLockedUser", GameManager.getI().getPref().isUserLocked());
                    customMetadata.put("isAdfree", GameManager.getI().getPref().isAdFree());
                    Metadata metadata = new Metadata(customMetadata, tags);

                    // Uses the listener's own getLanguage, the default locale's language code.
                    Core.setSDKLanguage(getLanguage());

                    // Contact-us is always offered unless the support-lock preference is set,
                    // which turns it off entirely.
                    Integer contactUsSettings = Support.EnableContactUs.ALWAYS;

                    if (GameManager.getI().getPref().isLockSupport()) {
                        contactUsSettings = Support.EnableContactUs.NEVER;
                    }

                    ApiConfig apiConfig = new ApiConfig.Builder()
                            .setCustomMetadata(metadata)
                            .setEnableContactUs(contactUsSettings)
                            .build();
                    Support.showFAQs(AndroidLauncher.this, apiConfig);
                } catch (Exception e) {
                    BBLogger.e("openHelpShift Error", e);
                }
            }

            @Override
            public void updateHelpShiftNotificationCount() {
                // asynchronously
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The count comes back as a Handler message whose obj is a Bundle with
                            // the key "value"; getHelpShiftNotificationCount then returns this
                            // cached value, 0 before any result arrives.
                            Support.getNotificationCount(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    Bundle resultBundle = (Bundle) msg.obj;
                                    helpShiftCounter = resultBundle.getInt("value");
                                }
                            }, new Handler());
                        } catch (Exception e) {
                            BBLogger.e(e);
                        }
                    }
                });
            }

            @Override
            public int getHelpShiftNotificationCount() {
                // Returns the last cached count without querying the help desk.
                return helpShiftCounter;
            }

            @Override
            public PurchaseManager getPurchaseManager() {
                return purchaseManager;
            }

            @Override
            public float getKeyboardHeight() {
                // Returns -1 until a keyboard height above 150 has been seen.
                return keyboardSize;
            }

            @Override
            public void logCrashlytics(String s, String s1) {

            }
        }), config);

        // Starts the Mobile Ads SDK; completion is only printed, and ad loading itself waits until
        // onInitCore.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                System.out.println("onInitializationComplete "+initializationStatus);
            }
        });
	}

	/**
	 * Sets up the ad, help-desk and consent SDKs once, posted to the UI thread; isInit is set
	 * before posting, so a second call returns at once even if the first runnable has not run yet.
	 */
	public void onInitCore(){
        if(isInit){
            return;
        }
        isInit = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One try covers every step, so an exception in any step skips the steps after it
                // and is only logged.
                try {
                    loadAds();

                    initHelpshift();


                    initOneSignal();
                    // InMobi consent object: gdpr_consent_available carries the stored GDPR flag,
                    // and gdpr is always "1".
                    JSONObject gdprConsent = new JSONObject();
                    try {
                        gdprConsent.put("gdpr_consent_available", GameManager.getI().getPref().isGDPR());
                        gdprConsent.put("gdpr",  "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    InMobiConsent.updateGDPRConsent(gdprConsent);


                    // Replaces the consent set in onCreate with the stored GDPR preference.
                    AppLovinPrivacySettings.setHasUserConsent(GameManager.getI().getPref().isGDPR(), getContext());
                    AppLovinSdkSettings settings = new AppLovinSdkSettings(getContext());
                    AppLovinSdk sdk = AppLovinSdk.getInstance("sdkKey",settings ,getContext() );
                    sdk.initializeSdk();

                } catch (Exception e) {
                    BBLogger.e("onInitCore ", e);
                }
            }
        });
    }

    /**
     * Returns true when an interstitial was held and its show was started, false otherwise; on
     * false it starts an interstitial load and a rewarded load if none is held.
     */
    private boolean playAdmobAd(final NativeListener iHandler){
        BBLogger.i("interstitialAdAdmob " + interstitialAdAdmob);
        if(interstitialAdAdmob != null) {


            BBLogger.event("SHOW_ADMOB_SUCCESS");

            interstitialAdAdmob.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    iHandler.adDone();
                    // Cleared before reloading because loadAdmobInterstitial only requests while
                    // the field is null.
                    interstitialAdAdmob = null;
                    loadAdmobInterstitial();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    super.onAdDismissedFullScreenContent();
                    iHandler.adDone();
                    interstitialAdAdmob = null;
                    loadAdmobInterstitial();
                }

                @Override
                public void onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    super.onAdImpression();
                }
            });
            // The callback is attached before show so that close and failure events reach it and
            // trigger adDone and the next load.
            interstitialAdAdmob.show(AndroidLauncher.this);


            return true;
        }
        // No interstitial ready: start loading it and, if missing, the rewarded ad, so both may be
        // ready for the next request.
        BBLogger.event("SHOW_ADMOB_FAIL");
        loadAdmobInterstitial();
        if(rewardedVideoAd==null){
            loadRewardedVideo();
        }
        return false;

    }

    /**
     * Starts both ad loads; each does nothing when its ad is already held.
     */
    public void loadAds() {
        BBLogger.i("loadAds");
        loadAdmobInterstitial();
        loadRewardedVideo();
    }

    /**
     * Builds AdMob's "npa" extra, where "1" requests non-personalised ads; a true isGDPR
     * preference maps to "0" and false to "1".
     */
    private Bundle getGDPRConsentAdmob() {
        String strValue;

        if(GameManager.getI().getPref().isGDPR()) {
            strValue = "0";
        } else {
            strValue = "1";
        }

        BBLogger.i("Adrequest NPA = " + strValue);
        Bundle extras = new Bundle();
        extras.putString("npa", strValue);
        return extras;
    }

    /**
     * Requests a rewarded ad on the UI thread only while none is held; success stores it, while a
     * failure is only logged and the next attempt waits for the next call.
     */
    private void loadRewardedVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoAd == null) {
                    AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getGDPRConsentAdmob()).build();

                    RewardedAd.load(AndroidLauncher.this, GameManager.getI().getAdmobRewardIdAndroid(), adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                            super.onAdLoaded(rewardedAd);
                            BBLogger.i("RewardedAd onAdLoaded " + rewardedAd);
                            rewardedVideoAd = rewardedAd;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            BBLogger.i("onAdFailedToLoad "+loadAdError);
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests an interstitial on the UI thread only while none is held; success stores it, and a
     * failed load is only logged.
     */
    private void loadAdmobInterstitial() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAdAdmob == null) {
                    AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getGDPRConsentAdmob()).build();

                    InterstitialAd.load(AndroidLauncher.this,GameManager.getI().getAdmobInterstitialIdAndroid(), adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd _interstitialAd) {
                            super.onAdLoaded(_interstitialAd);
                            BBLogger.i("InterstitialAd onAdLoaded: " + _interstitialAd.toString());
                            interstitialAdAdmob = _interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            BBLogger.i("onAdFailedToLoad: " + loadAdError.toString());
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume(){
	    super.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private void initOneSignal() {

    }

    /**
     * Registers the support SDK, installs it with the keys from GameManager, fetches the first
     * unread count, logs the player in and sets a delegate that keeps helpShiftCounter current;
     * only InstallException is caught here, and anything else reaches onInitCore's catch.
     */
    private void initHelpshift() {
        InstallConfig installConfig = new InstallConfig.Builder().build();
        // Initialize the HelpshiftSDK
        Core.init(Support.getInstance());

        try {
            Core.install(getApplication(),
                    GameManager.getI().getHelpshiftApiKey(),
                    GameManager.getI().getHelpshiftDomain(),
                    GameManager.getI().getHelpshiftAppIdAndroid(),
                    installConfig
            );

            // Fetches an initial unread count so the game can show it before any notification
            // arrives.
            Support.getNotificationCount(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Bundle resultBundle = (Bundle) msg.obj;
                    helpShiftCounter = resultBundle.getInt("value");
                }
            }, new Handler());

            // The help-desk user is identified by the stored user id and shown with the stored
            // user name.
            HelpshiftUser helpshiftUser = new HelpshiftUser.Builder(GameManager.getI().getPref().getUserId(), null)
                    .setName(GameManager.getI().getPref().getUserName())
                    .build();
            Core.login(helpshiftUser);

            Support.setDelegate(new Support.Delegate() {
                @Override
                public void sessionBegan() {
                    BBLogger.i("Helpshift: sessionBegan");
                    // Opening or closing a support session resets the unread count to 0.
                    helpShiftCounter = 0;
                }

                @Override
                public void sessionEnded() {
                    BBLogger.i("Helpshift: sessionEnded");
                    helpShiftCounter = 0;
                }

                @Override
                public void newConversationStarted(String conversationId) {
                    BBLogger.i("Helpshift: newConversationStarted");
                }

                @Override
                public void conversationEnded() {
                    BBLogger.i("Helpshift: conversationEnded");
                }

                @Override
                public void userRepliedToConversation(String conversationId) {
                    BBLogger.i("Helpshift: userRepliedToConversation");
                }

                @Override
                public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback) {
                    BBLogger.i("Helpshift: userCompletedCustomerSatisfactionSurvey");
                }

                @Override
                public void displayAttachmentFile(File image) {
                    BBLogger.i("Helpshift: displayAttachmentFile");
                }

                @Override
                public void displayAttachmentFile(Uri uri) {

                }

                @Override
                public void didReceiveNotification(int newMessagesCount) {
                    BBLogger.i("Helpshift: didReceiveNotification with unread " + newMessagesCount);
                    // Pushed notifications replace the cached count with the new unread total.
                    helpShiftCounter = newMessagesCount;
                }

                @Override
                public void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason) {
                    BBLogger.i("Helpshift: authenticationFailed");
                }
            });
        } catch (InstallException e) {
            BBLogger.e("Helpshift", e);
        }
    }

    /**
     * MultiDex must be installed right after the base context is attached so that classes in
     * secondary dex files can be loaded afterwards.
     */
    @Override
    protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
