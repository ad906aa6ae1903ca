/*
 * Inflates the player layout and wires its start and fullscreen buttons. init checks connectivity,
 * shows a progress dialog and fetches the media configuration. On success it stores the
 * MediaModel, sets up MerideAnalytics and may start playback at once. start hands off either to
 * MerideIMA for a preroll or straight to startContentVideo, which picks the content URL, registers
 * the VideoView with MerideMediaManager and plays it. Events go to an optional MerideUserAction,
 * and the cast helper is resumed and paused as the view is attached and detached.
 */
package ellebex.meride.meridelib.vidplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import ellebex.meride.meridelib.Analytics.MerideAnalytics;
import ellebex.meride.meridelib.Configuration.MerideParameter;
import ellebex.meride.meridelib.R;
import ellebex.meride.meridelib.Util.DialogsUtils;
import ellebex.meride.meridelib.cast.ChromeCastMain;
import ellebex.meride.meridelib.webservice.Model.MediaModel;
import ellebex.meride.meridelib.webservice.Model.VideoModel;
import ellebex.meride.meridelib.webservice.listenerInterface.MediaDataListener;
import ellebex.meride.meridelib.webservice.listenerInterface.OnMerideInitilizeListener;
import ellebex.meride.meridelib.webservice.network.Api;

/**
 * The player view. init fetches the media configuration that the MerideParameter names
 * (baseURL + commonUrl + customerID/embedID), keeps the MediaModel with its MerideParameter, and
 * then, on autoplay or a click on start, plays the preroll through MerideIMA when there is one and
 * afterwards (or else) the content URL of the chosen format.
 */
public class MerideVideoPlayer extends FrameLayout {

    static final int SCREEN_NORMAL = 0;
    static final int SCREEN_FULLSCREEN = 2;

    public ViewGroup videoPlayerWithAdPlayback;
    View startButton;
    View fullscreenButton;
    int currentScreen = SCREEN_NORMAL;

    private final VideoView videoView;
    private final View loading;
    private MediaModel mediaModel;
    private String currentUrl;
    private boolean started;
    private MerideUserAction merideUserAction;
    private final ChromeCastMain chromeCastMain;
    private AdsController adsController;

    public MerideVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.meride_video_player, this);
        videoPlayerWithAdPlayback = findViewById(R.id.video_player_with_ad_playback);
        videoView = findViewById(R.id.video_view);
        loading = findViewById(R.id.loading);
        startButton = findViewById(R.id.start);
        fullscreenButton = findViewById(R.id.fullscreen);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before init has succeeded are ignored, because start and the pause and
                // resume calls need mediaModel.
                if (mediaModel == null) {
                    return;
                }
                // The first click starts the preroll or the content; every later click toggles
                // pause and resume on the content VideoView.
                if (!started) {
                    onEvent(MerideUserActionStandard.ON_CLICK_START_THUMB);
                    start();
                } else if (videoView.isPlaying()) {
                    goOnPlayOnPause();
                } else {
                    goOnPlayOnResume();
                }
            }
        });
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state first, then sets or clears only FLAG_FULLSCREEN by using it as
                // the mask, so other window flags keep their values. When the context is not an
                // Activity, only currentScreen changes.
                currentScreen = currentScreen == SCREEN_FULLSCREEN ? SCREEN_NORMAL : SCREEN_FULLSCREEN;
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).getWindow().setFlags(currentScreen == SCREEN_FULLSCREEN
                            ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });
        chromeCastMain = new ChromeCastMain(context, this);
    }

    public void init(final MerideParameter merideParameter, final OnMerideInitilizeListener listener) {
        // Fires before the connectivity check, so an offline listener gets this call first and
        // then noInternetConnection.
        listener.onMerideInitilizationStart();
        NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            listener.noInternetConnection("No internet connection");
            return;
        }
        final ProgressDialog dialog = DialogsUtils.showProgressDialog(getContext());
        String url = merideParameter.getBaseURL() + merideParameter.getCommonUrl()
                + merideParameter.getCustomerID() + "/" + merideParameter.getEmbedID();
        Api.getInstance().getMediadata(url, new MediaDataListener() {
            @Override
            public void onMediaDataComplete(MediaModel media) {
                // The dialog is dismissed on both the success path and the error path.
                dialog.dismiss();
                // Attached before any playback, because startContentVideo reads the video format
                // from this parameter.
                media.setMerideParameter(merideParameter);
                mediaModel = media;
                MerideAnalytics.init(media);
                listener.onMerideInitilizedSucess();
                // An explicitly set autoplay in the parameter wins; only when none is set does the
                // server's autoplay flag decide.
                if (merideParameter.isAutoPlaySet() ? merideParameter.isAutoPlay() : media.isAutoplay()) {
                    start();
                }
            }

            @Override
            public void onMediaDataError(String result) {
                dialog.dismiss();
                listener.onMerideInitilizedError(result);
            }
        });
    }

    public void setMerideUserAction(MerideUserAction merideUserAction) {
        this.merideUserAction = merideUserAction;
    }

    private void start() {
        // Set before any ad work starts, so a second click is treated as pause or resume rather
        // than a second start.
        started = true;
        if (mediaModel.getPreroll() != null) {
            // With a preroll, the content is not started here; a new MerideIMA is created for each
            // start and uses the ad container.
            new MerideIMA(this, videoPlayerWithAdPlayback).requestAds();
        } else {
            startContentVideo();
        }
    }

    public MediaModel getMediaModel() {
        return mediaModel;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /** The preroll's ad controls, once its ads are loaded. */
    public AdsController getAdsController() {
        return adsController;
    }

    public ChromeCastMain getChromeCastMain() {
        return chromeCastMain;
    }

    /** Cast sessions reach the player while it is attached. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        chromeCastMain.onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        chromeCastMain.onPause();
        super.onDetachedFromWindow();
    }

    /**
     * Stores the controller before raising the event, so a listener handling ADS_MANAGER_READY can
     * already call getAdsController.
     */
    void onAdsManagerReady(AdsController adsController) {
        this.adsController = adsController;
        onEvent(MerideUserActionStandard.ADS_MANAGER_READY);
    }

    void onStatePreparing() {
        loading.setVisibility(VISIBLE);
    }

    /**
     * Events are dropped while no MerideUserAction has been set.
     */
    void onEvent(int type) {
        if (merideUserAction != null) {
            merideUserAction.onEvent(type);
        }
    }

    void goOnPlayOnPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * Resumes content that has already started; before that, startContentVideo starts it.
     */
    void goOnPlayOnResume() {
        // Until startContentVideo has set currentUrl there is nothing to resume, so the call does
        // nothing.
        if (currentUrl != null) {
            videoView.start();
        }
    }

    /**
     * Plays the mp4 URL for VideoFormat.MP4 (or no format), the default (HLS) URL for M3U8.
     */
    void startContentVideo() {
        VideoModel video = mediaModel.getVideo();
        // Only the exact string "mp4" selects the mp4 URL, and any other value, such as the one
        // for M3U8, selects the default URL. The format string must not be null here.
        currentUrl = mediaModel.getMerideParameter().getVideoFormatString().equals("mp4")
                ? video.getMp4VideoURL() : video.getDefaultVideoURL();
        loading.setVisibility(GONE);
        // Makes this view the one that MerideMediaManager.isPlaying reports on for the whole app;
        // a player that starts content later replaces it.
        MerideMediaManager.videoView = videoView;
        videoView.setVideoURI(Uri.parse(currentUrl));
        videoView.start();
    }
}
