/*
 * Drives the IMA ad flow for a MerideVideoPlayer. The constructor builds an AdsLoader. requestAds
 * reads the media model's IMA settings and preroll tag and submits a request. The loaded callback
 * stores, wires and initialises the AdsManager and hands the player an AdsController. onAdEvent
 * maps SDK events to player calls and analytics: LOADED starts the ad, the pause/resume-requested
 * pair brackets the ad's display in mIsAdDisplayed, and ALL_ADS_COMPLETED or any error starts the
 * content video.
 */
package ellebex.meride.meridelib.vidplayer;

import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import ellebex.meride.meridelib.Analytics.AkamaiAnalytics;
import ellebex.meride.meridelib.Analytics.MerideAnalytics;
import ellebex.meride.meridelib.Configuration.ImaParameter;

/**
 * Requests and plays IMA SDK video ads for a MerideVideoPlayer.
 */
public class MerideIMA implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {

    /**
     * Null until onAdsManagerLoaded runs, and reset to null after ALL_ADS_COMPLETED, which is why
     * onResume and onPause test it first.
     */
    public AdsManager mAdsManager;
    /**
     * Refreshed by setIMAparameter on every requestAds call, so it always reflects the media model
     * of the latest request.
     */
    ImaParameter imaParameter;

    private static String LOGTAG = MerideIMA.class.getSimpleName();
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private ViewGroup mAdUiContainer;
    /**
     * True only between CONTENT_PAUSE_REQUESTED and CONTENT_RESUME_REQUESTED; onPause uses it to
     * choose between pausing the ad and pausing the content.
     */
    private boolean mIsAdDisplayed;


    MerideVideoPlayer merideVideoPlayer;

    public MerideIMA(MerideVideoPlayer merideVideoPlayer, ViewGroup adUiContainer) {
        this.mAdUiContainer = adUiContainer;
        this.merideVideoPlayer = merideVideoPlayer;
        // Built here so that mSdkFactory and mAdsLoader already exist when requestAds is called.
        createAnAdsLoader();
    }

    private void createAnAdsLoader() {
        // Create an AdsLoader

        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(merideVideoPlayer.getContext());

        // Add listener for when ads are loaded
        mAdsLoader.addAdErrorListener(MerideIMA.this);
        // Fires after a request succeeds; each load replaces mAdsManager, and this object listens
        // for that manager's errors and events as well as the loader's.
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {

                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(MerideIMA.this);
                mAdsManager.addAdEventListener(MerideIMA.this);
                // The manager is initialised before the player gets its controller; the SDK then
                // sends LOADED, which onAdEvent answers with start().
                mAdsManager.init();

                merideVideoPlayer.onAdsManagerReady(new AdsController(mAdsManager));
                AkamaiAnalytics.handleAdLoaded();
            }
        });
    }

    public void requestAds() {
        // Must run before the request is built, because the timeout on the next lines is read from
        // the imaParameter this call sets.
        setIMAparameter();
        merideVideoPlayer.onStatePreparing();

        AdDisplayContainer mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
        mAdDisplayContainer.setAdContainer(mAdUiContainer);

        AdsRequest mRequest = mSdkFactory.createAdsRequest();
        mRequest.setVastLoadTimeout(imaParameter.getLoadVideoTimeout());
        Log.e(LOGTAG, "imaParameter :: " + imaParameter.getLoadVideoTimeout());

        setAdtagUrl(mRequest);
        mRequest.setAdDisplayContainer(mAdDisplayContainer);
        mAdsLoader.requestAds(mRequest);
    }

    private void setIMAparameter() {
        imaParameter = merideVideoPlayer.getMediaModel().getMerideParameter().getIma();
        mAdsLoader.getSettings().setDebugMode(imaParameter.isDebug());
        Log.e(LOGTAG, "imaParameter :: " + imaParameter.isDebug());
        // The language is applied only for a non-null, non-empty locale; otherwise the loader
        // keeps its current language setting.
        if (imaParameter.getLocale() != null && !imaParameter.getLocale().isEmpty()) {
            mAdsLoader.getSettings().setLanguage(imaParameter.getLocale());
            Log.e(LOGTAG, "imaParameter :: " + imaParameter.getLocale());
        }
    }

    /**
     * With a preroll, tag T and suffix S give T + "&" + S, and an empty suffix leaves T as it is.
     * Without a media model or preroll, the tag is set to an empty string and the request is still
     * sent.
     */
    private void setAdtagUrl(AdsRequest mRequest) {
        String DefaultAdURL = "";
        if (merideVideoPlayer.getMediaModel() != null && merideVideoPlayer.getMediaModel().getPreroll() != null) {
            DefaultAdURL = merideVideoPlayer.getMediaModel().getPreroll().getDefaultAdURL();
            String AdvSuffix = merideVideoPlayer.getMediaModel().getMerideParameter().getAdvSuffix();
            if (!AdvSuffix.equalsIgnoreCase("")) {
                DefaultAdURL = DefaultAdURL + "&" + AdvSuffix;
            }
            mRequest.setAdTagUrl(DefaultAdURL);
            Log.e(LOGTAG, "DefaultAdURL: " + DefaultAdURL);
        } else {
            Log.e(LOGTAG, "DefaultAdURL: Url not found");
            mRequest.setAdTagUrl("");
        }
    }

    @Override
    public void onAdEvent(AdEvent event) {

        Log.e(LOGTAG, "Event: " + event.getType());

        // These are the suggested event types to handle. For full list of all ad event
        // types, see the documentation for AdEvent.AdEventType.
        switch (event.getType()) {
            // Start the ad and report AD_STARTED to the player and to analytics.
            case LOADED:
                // AdEventType.LOADED will be fired when ads are ready to be played.
                // AdsManager.start() begins ad playback. This method is ignored for VMAP or
                // ad rules playlists, as the SDK will automatically start executing the
                // playlist.
                mAdsManager.start();
                merideVideoPlayer.onEvent(MerideUserActionStandard.AD_STARTED);
                MerideAnalytics.advertiseStarted();
                break;
            // Pause the content and mark the ad as displayed.
            case CONTENT_PAUSE_REQUESTED:
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                mIsAdDisplayed = true;
                merideVideoPlayer.goOnPlayOnPause();
                break;
            // Clear the ad flag and resume the content.
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start playing your content.
                mIsAdDisplayed = false;
                merideVideoPlayer.goOnPlayOnResume();
                break;
            // The manager is destroyed and nulled, so a later onPause falls through to pausing the
            // content. The player is then told the ad ended and the content is started.
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                merideVideoPlayer.onEvent(MerideUserActionStandard.AD_ENDED);
                MerideAnalytics.advertiseEnded();
                merideVideoPlayer.startContentVideo();
                break;
            case TAPPED:
                merideVideoPlayer.onEvent(MerideUserActionStandard.AD_CLICKED);
                break;
            // STARTED, the three quartiles, COMPLETED and PAUSED only feed ad-progress analytics;
            // PAUSED is reported as a stop.
            case STARTED:
                AkamaiAnalytics.handleAdStarted();
                break;
            case FIRST_QUARTILE:
                AkamaiAnalytics.handleAdFirstQuartile();
                break;
            case MIDPOINT:
                AkamaiAnalytics.handleAdMidPoint();
                break;
            case THIRD_QUARTILE:
                AkamaiAnalytics.handleAdThirdQuartile();
                break;
            case COMPLETED:
                AkamaiAnalytics.handleAdComplete();
                break;
            case PAUSED:
                AkamaiAnalytics.handleAdStopped();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Any loader or manager error sends analytics, starts the content video and reports
        // AD_ERROR, so a failed ad falls through to the content.
        Log.e(LOGTAG, "Ad Error: " + adErrorEvent.getError().getMessage());
        MerideAnalytics.advertiseEmptyOrOnError();
        merideVideoPlayer.startContentVideo();
        merideVideoPlayer.onEvent(MerideUserActionStandard.AD_ERROR);
        AkamaiAnalytics.handleAdError(adErrorEvent.getError().getErrorCode().toString(), adErrorEvent.getError().getMessage());
    }

    public void onResume() {
        // Resumes the ad only while it is displayed; otherwise nothing is resumed here.
        if (mAdsManager != null && mIsAdDisplayed) {
            mAdsManager.resume();
        }
    }

    public void onPause() {
        // Pauses the ad while it is shown; otherwise, including when no manager exists, it pauses
        // the content instead.
        if (mAdsManager != null && mIsAdDisplayed) {
            mAdsManager.pause();
        } else {
            merideVideoPlayer.goOnPlayOnPause();
        }
    }
}
