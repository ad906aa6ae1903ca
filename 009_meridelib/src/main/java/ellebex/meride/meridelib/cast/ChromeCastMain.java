/*
 * Connects the embedded video player to Cast receivers: it discovers routes, shows or hides a
 * route button as the count of discovered routes rises from or falls to zero, and tracks the
 * current cast session. When a session starts or resumes, the player's current URL is built into
 * media metadata and loaded on the receiver, and the local player view is hidden. The first status
 * update after a load opens the expanded controller screen. The host must forward onResume and
 * onPause so the listeners are added and removed in step. Pause, resume and seek silently do
 * nothing while no session is held.
 */
package ellebex.meride.meridelib.cast;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;

import ellebex.meride.meridelib.R;
import ellebex.meride.meridelib.vidplayer.MerideVideoPlayer;

public class ChromeCastMain {
    /**
     * Set by the start or resume callbacks or adopted in onResume, and cleared when a session ends
     * or fails; each remote command checks it for null first.
     */
    private CastSession mCastSession;
    private SessionManagerListener<CastSession> mSessionManagerListener;

    /**
     * Number of discovered routes, raised and lowered by the router callback to decide the
     * button's visibility.
     */
    private int mRouteCount = 0;
    private CastDevice mSelectedDevice;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    CastContext mCastContext;
    Context context;
    private MediaRouteButton mMediaRouteButton;
    private CastStateListener mCastStateListener;
    private static String LOGTAG = "ChromeCastMain";
    MerideVideoPlayer merideVideoPlayer;
    private MediaInfo mSelectedMedia;
    private SessionManager mSessionManager;
    private View mControllers;
    String uri;
    String img;
    String bImg;

    /**
     * Needs the player's layout already inflated, because the route button and controller views
     * are looked up in it. initButton runs after the button lookup because it styles that button.
     * The cast state and session listeners are built here but only registered in onResume.
     */
    public ChromeCastMain(Context context, MerideVideoPlayer merideVideoPlayer){
        this.context = context;
        this.merideVideoPlayer = merideVideoPlayer;

        mMediaRouter = MediaRouter.getInstance(context.getApplicationContext());
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(context.getResources()
                        .getString(R.string.app_id))).build();
        mMediaRouterCallback = new MyMediaRouterCallback();
        mMediaRouteButton = (MediaRouteButton) merideVideoPlayer.findViewById(R.id.media_route_button);

        mControllers = merideVideoPlayer.findViewById(R.id.controllers);
        initButton();
        mMediaRouteButton.setRouteSelector(mMediaRouteSelector);
        // Discovery starts at once, before the first onResume, so routes can be counted and the
        // button shown early.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        setupCastListener();
        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    Log.e(LOGTAG,"showIntroductoryOverlay");

                }
                if (newState == CastState.CONNECTED) {
                    Log.e(LOGTAG,"CastState.CONNECTED");

                }
            }
        };

        // Lets the Cast framework configure the button from the shared context.
        CastButtonFactory.setUpMediaRouteButton(context.getApplicationContext(), mMediaRouteButton);
        mCastContext = CastContext.getSharedInstance(context);
        mSessionManager = CastContext.getSharedInstance(context).getSessionManager();
    }

    /**
     * Reads the media router theme's drawable for the external-route state and recycles the
     * attribute array once the drawable is taken. It then tints the drawable with the library's
     * theme color and sets it as the button's remote indicator.
     */
    private void initButton() {
        Context castContext =
                new ContextThemeWrapper(context, android.support.v7.mediarouter.R.style.Theme_MediaRouter);
        Drawable drawable = null;
        TypedArray a =
                castContext.obtainStyledAttributes(
                        null,
                        android.support.v7.mediarouter.R.styleable.MediaRouteButton,
                        android.support.v7.mediarouter.R.attr.mediaRouteButtonStyle,
                        0);
        drawable = a.getDrawable(android.support.v7.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        a.recycle();
        DrawableCompat.setTint(drawable, context.getResources().getColor(R.color.theme_color));
        mMediaRouteButton.setRemoteIndicatorDrawable(drawable);
    }

    /**
     * The seek offset is ignored; playback always starts at 0, as MP4 or HLS per the player's
     * video format.
     */
    public void playUrl(long seekToInAdvance,String url){
        // A format string of "mp4" selects video/mp4 and anything else selects the HLS type.
        // Because getVideoFormatString yields "mp4" for any value but M3U8, an unset format also
        // maps to video/mp4. The title and poster come from the player's media model, with an
        // empty studio and a zero duration.
        String mimeType = merideVideoPlayer.getMediaModel().getMerideParameter().getVideoFormatString().equals("mp4")
                ? "video/mp4" : "application/x-mpegurl";
        mSelectedMedia =  buildMediaInfo(
                merideVideoPlayer.getMediaModel().getTitle(),
                "",
                0,
                url,
                mimeType,
                merideVideoPlayer.getMediaModel().getVideo().getPoster(),
                merideVideoPlayer.getMediaModel().getVideo().getPoster());

        // Loads with autoplay from position 0; when no session is held this returns without
        // sending anything.
        loadRemoteMedia(mSelectedMedia,true,0);
    }

    private void setupCastListener() {
        // Start and resume lead to onApplicationConnected, while the end callback and both failure
        // callbacks lead to onApplicationDisconnected. The starting, ending and resuming callbacks
        // only log, and suspension is ignored.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                Log.e(LOGTAG,"onSessionEnded");

                // Only the session is cleared here; the context keeps its listeners for
                // onResume and onPause.
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended){
                Log.e(LOGTAG,"onSessionResuming");
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                Log.e(LOGTAG,"onSessionResumeFailed");

                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                Log.e(LOGTAG,"onSessionStarted");
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                Log.e(LOGTAG,"onSessionStartFailed");

                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
                Log.e(LOGTAG,"onSessionStarting");

            }

            @Override
            public void onSessionEnding(CastSession session) {
                Log.e(LOGTAG,"onSessionEnding");

            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
                Log.e(LOGTAG,"onSessionResuming");

            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            private void onApplicationConnected(CastSession castSession) {
                Log.e(LOGTAG,"onApplicationConnected "+merideVideoPlayer.getCurrentUrl());
                mCastSession = castSession;

                // Connecting or resuming a session restarts the current URL on the receiver;
                // before the content has a URL, the player goes on playing here.
                if (merideVideoPlayer.getCurrentUrl() != null) {
                    playUrl(0,merideVideoPlayer.getCurrentUrl().toString());
                    setMerideVisibility(View.GONE);
                }
            }

            // Drops only the session reference; the player view is made visible again when the
            // route is unselected.
            private void onApplicationDisconnected() {
                mCastSession = null;
            }

        };
    }

    /**
     * Skips the call while the player's ad-capable view is not yet set.
     */
    private void setMerideVisibility(int visibility) {
        if(merideVideoPlayer.videoPlayerWithAdPlayback != null)
            merideVideoPlayer.videoPlayerWithAdPlayback.setVisibility(visibility);
    }

    /**
     * Restarts the discovery that onPause removed and registers both listeners again. If no
     * session is held but the framework already has one, for example one started while this was
     * paused, that session is adopted and the local view hidden without reloading media.
     */
    public void onResume(){
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        if(mCastContext != null && mCastStateListener != null){
            Log.e(LOGTAG,"onResume");
            mCastContext.addCastStateListener(mCastStateListener);
            mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);

            if (mCastSession == null) {
                mCastSession = CastContext.getSharedInstance(context).getSessionManager()
                        .getCurrentCastSession();
                if (mCastSession != null){
                    setMerideVisibility(View.GONE);
                }

            }
        }
        else{
            Log.e(LOGTAG,"mCastContext or  mCastStateListener is null");
        }

    }

    /**
     * Undoes onResume's registrations. mCastSession is kept, so remote commands still work while
     * paused, and onResume does not adopt a new session over it.
     */
    public void onPause(){
        Log.e(LOGTAG,"onPause");
        mMediaRouter.removeCallback(mMediaRouterCallback);

        if(mCastContext != null && mCastStateListener != null){
            mCastContext.removeCastStateListener(mCastStateListener);
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }
        else{
            Log.e(LOGTAG,"mCastContext or  mCastStateListener is null");
        }
    }

    /**
     * Builds movie-type metadata and a buffered stream description; imageUrl is read only when
     * thumbnailUrl is not null.
     */
    private static MediaInfo buildMediaInfo(String title, String studio, int duration, String mediaUrl,
                                            String mimeType, String thumbnailUrl, String imageUrl) {
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        // The poster is added twice, as thumbnail and as large image, when the media has one.
        if (thumbnailUrl != null) {
            movieMetadata.addImage(new WebImage(Uri.parse(thumbnailUrl)));
            movieMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
        }

        return new MediaInfo.Builder(mediaUrl).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimeType).setMetadata(movieMetadata).build();
    }

    /**
     * Returns without loading when there is no session or remote client. The listener is attached
     * before load so the status change caused by the load is seen. It opens the expanded controls
     * on the first status update and then removes itself, so each load opens the screen once.
     */
    private void loadRemoteMedia(MediaInfo mSelectedMedia, boolean autoPlay,int position) {
        if (mCastSession == null) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                Intent intent = new Intent(context, ExpandedControlsActivity.class);
                context.startActivity(intent);
                remoteMediaClient.removeListener(this);
            }

            @Override
            public void onMetadataUpdated() {
            }

            @Override
            public void onQueueStatusUpdated() {
            }

            @Override
            public void onPreloadStatusUpdated() {
            }

            @Override
            public void onSendingRemoteMediaRequest() {
            }

            @Override
            public void onAdBreakStatusUpdated() {
            }
        });
        remoteMediaClient.load(mSelectedMedia, autoPlay,position);
    }


    /**
     * Counts discovered routes to toggle the button. For example, adding two routes gives a count
     * of 2, and the button was shown on the first. Removing one leaves 1 and the button stays
     * visible; removing the second reaches 0 and hides it.
     */
    private class MyMediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.e(LOGTAG, "onRouteAdded");

            if (++mRouteCount == 1) {
                // Show the button when a device is discovered.
                mMediaRouteButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.e(LOGTAG, "onRouteRemoved");

            if (--mRouteCount == 0) {
                // Hide the button if there are no devices discovered.
                mMediaRouteButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.e(LOGTAG, "onRouteSelected");

            // Keeps the device carried in the selected route's extras.
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.e(LOGTAG, "onRouteUnselected: info=" + info);

            mSelectedDevice = null;
            // Shows the player's video again when the cast route is dropped.
            setMerideVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the expanded controller screen directly, without loading media.
     */
    public void openExpnadable(){
        Intent intent = new Intent(context, ExpandedControlsActivity.class);
        context.startActivity(intent);
    }


    /**
     * Releases the current route through the router. While the router callback is registered, this
     * reaches onRouteUnselected, which shows the local view again.
     */
    public void disconnectSession() throws IOException {
        if (mMediaRouter != null) {
            // unselect the route
            mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_UNKNOWN);
        }
    }

    /**
     * Pause, resume and seek go to the receiver's remote client and do nothing without a session;
     * seekTo takes a position in milliseconds.
     */
    public void pause() {
        if (mCastSession == null) {
            return;
        }
        mCastSession.getRemoteMediaClient().pause();
    }

    public void resume() {
        if (mCastSession == null) {
            return;
        }
        mCastSession.getRemoteMediaClient().play();
    }

    public void seekTo(long milliseconds) {
        if (mCastSession == null) {
            return;
        }
        mCastSession.getRemoteMediaClient().seek(milliseconds);
    }
}
