/*
 * AkaCommon is a process-wide singleton: initialize(Context) stores the application context and
 * creates an instance whose constructor starts a background thread. That thread discovers
 * component registrars and builds a ComponentRuntime seeded with the app's AkaOptions and Context.
 * The runtime then serves get lookups, receives each push message for every component that handles
 * pushes, and supplies the highest-priority URL stream handler. All static state (instance, flags,
 * registrars, listeners, context) is shared under one lock. Listeners learn the outcome of each
 * discovery attempt, and getInstance starts a new attempt when the last one ended without success.
 */
package com.akamai.android.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.akamai.android.AkaOptions;
import com.akamai.android.AkaPushNotificationHandler;
import com.akamai.android.AkaStreamHandler;
import com.akamai.android.annotations.KeepForSdk;
import com.akamai.android.annotations.PublicApi;
import com.akamai.android.components.Component;
import com.akamai.android.components.ComponentDiscovery;
import com.akamai.android.components.ComponentInfo;
import com.akamai.android.components.ComponentRegistrar;
import com.akamai.android.components.ComponentRuntime;
import com.akamai.android.exception.MainComponentsMissingException;
import com.akamai.android.exception.MissingDependencyException;
import com.akamai.android.validation.Preconditions;

import java.net.URLStreamHandler;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@KeepForSdk
public class AkaCommon implements AkaPushNotificationHandler{

    /**
     * Guards every static field and the runtime assignment; the discovery thread holds it for the
     * whole discovery, so initialize, getInstance and the listener methods block until discovery
     * ends.
     */
    private static final Object lock = new Object();
    private static AkaCommon instance = null;
    /**
     * True only once the runtime has been built; read with discoveryPending, it lets getInstance
     * tell a discovery that is still running from one that failed.
     */
    private static boolean initialized = false;
    /**
     * Set before the discovery thread starts and cleared when it finishes, whatever the outcome.
     */
    private static boolean discoveryPending = false;
    private static List<ComponentRegistrar> componentRegistrars = null;
    //Listeners are accessed only while holding the lock
    private static Set<AkaCommonInitialization> initializationListeners = new HashSet<>();
    /**
     * Kept so getInstance can start initialization again without the caller passing a context.
     */
    private static Context appContext = null;

    /**
     * Stays null until a discovery succeeds; get dereferences it directly.
     */
    @VisibleForTesting
    ComponentRuntime componentRuntime = null;

    //private constructor to prevent a direct instantiation of this class.
    private AkaCommon() {}

    //Discovers the registered components and builds the component runtime
    private AkaCommon(Context context) {

        synchronized (lock) {
            final ComponentInfo component = new ComponentInfo("com.akamai.android.aka_common", "20.32.19");
            Logger.d("Initialized" + component.toString());
            // Set while the lock is still held, so a getInstance call during discovery does not
            // start a second one.
            discoveryPending = true;

            //initialize component discover in background thread
            new Thread(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        try {
                            // Any exception here skips the rest of the block, so initialized stays
                            // false and the catches below only log it.
                            componentRegistrars = ComponentDiscovery.forContext(context).discover();
                            final AkaOptions options = AkaOptions.fromResource(context);
                            componentRuntime = new ComponentRuntime(componentRegistrars,
                                    Component.of(options, AkaOptions.class),
                                    Component.of(context, Context.class));
                            initialized = true;
                        } catch (MissingDependencyException e) {
                            Logger.e("Registration failed.Missing component dependencies", e);
                        } catch (MainComponentsMissingException e) {
                            Logger.e("Registration failed. Main component list is empty", e);
                        } catch (Exception e) {
                            Logger.e("Registration failed.", e);
                        }

                        // Cleared on success and failure alike, so a failed attempt can be retried
                        // by getInstance.
                        discoveryPending = false;
                        //Notify all listeners of the status
                        for(AkaCommonInitialization listener : initializationListeners) {
                            listener.initializationStatus(initialized);
                        }
                    }
                }
            }).start();
        }
    }

    //Returns the aka-common instance; re-initializes if a previous initialization did not complete.
    public static synchronized AkaCommon getInstance() {

        synchronized(lock) {
            if(instance == null) {
             Logger.e("AkaCommon is not yet initialized.. Make sure to call AkaCommon.initialize(Context) first.");
            } else {
                //Check if initialization is complete; if not retry initialization.
                if(!initialized && !discoveryPending && appContext != null) {
                    Logger.e("AkaCommon initialization is not yet complete. Reinitializing");
                    return initialize(appContext);
                }
            }
            // If initialize was never called, the caller gets a new instance that is not stored
            // and whose componentRuntime is null.
            return (instance != null) ? instance :  new AkaCommon();
        }
    }

    //Primary method to initialze aka-common.
    public static synchronized AkaCommon initialize(Context context) {
        synchronized(lock) {
            // Check if aka-common is initialized if so, don't initialize again.
            if((instance != null) & initialized) {
                return instance;
            }

            // Set common app context
            if(context.getApplicationContext() == null) {
                appContext = context;
            } else {
                appContext = context.getApplicationContext();
            }

            //noinspection ConstantConditions
            instance = new AkaCommon(appContext);
            return instance;
        }
    }

    //Add a listener to be notified once AkaCommon is initialized
    //If AkaCommon is already initialized, callback is not called. Callback is called only on initialization
    //If just added before AkaCommon is initialized; callback is called as expected.
    public static void addListener(AkaCommonInitialization listener) {
        synchronized (lock) {
            // The set keeps one entry per listener. A listener added after discovery has finished
            // is not called until a later attempt.
            initializationListeners.add(listener);
        }
    }

    //Removes the listener from list of listeners
    public static void removeListener(AkaCommonInitialization listener) {
        synchronized (lock) {
            if(initializationListeners.isEmpty()) {
                Logger.dd("AkaCommon No registered sListeners");
            } else {
                initializationListeners.remove(listener);
            }
        }
    }

    //brute force clears all sListeners, if any.
    public static void clearListener() {
        synchronized (lock) {
            if(initializationListeners.isEmpty()) {
                Logger.dd("AkaCommon No registered sListeners");
            } else {
                initializationListeners.clear();
            }
        }
    }

    @KeepForSdk
    public static synchronized List<ComponentRegistrar> getComponentRegistrars() {
        // Null until a discovery attempt has finished discovering registrars.
        return componentRegistrars;
    }

    @KeepForSdk
    public <T> T get(Class<T> anInterface) {
        // Throws NullPointerException when called before the runtime exists.
        return componentRuntime.get(anInterface);
    }

    @Override
    public boolean handlePushNotification(@NonNull Map<String, String> messageData) {
        Preconditions.checkNotNull(messageData, "Firebase messageData cannot be null");
        Preconditions.checkNotNull(componentRuntime, "Component runtime cannot be null");

        // Every component that handles pushes gets the message, even after one has returned true.
        // The result is the OR of all their answers, so one true makes it true.
        boolean handled = false;
        for(Map.Entry entry: componentRuntime.getComponents().entrySet())
        {
            Object instance = componentRuntime.get((Class<?>) entry.getKey());
            if (instance instanceof AkaPushNotificationHandler) {
                handled |= ((AkaPushNotificationHandler) componentRuntime.get((Class<?>) entry.getKey())).handlePushNotification(messageData);
            }
        }

        return handled;
    }


    @Nullable
    @KeepForSdk
    public URLStreamHandler getUrlStreamHandler(String protocol) {

        AkaStreamHandler akaStreamHandler = null;
        String streamHandlerName = null;

        // Null while discovery is pending or after it failed, so no handler can be chosen.
        if (componentRuntime == null) {
            Logger.e("AkaCommon componentRuntime is NULL");
            return null;
        }
        try {
            AkaStreamHandler temp = null;
            // Keeps the handler with the highest priority among those returning non-null for this
            // protocol. Example: if handlers of priority 1 and 3 both qualify, the one with
            // priority 3 wins. On a tie, the first one found in the map's iteration order stays.
            for (Map.Entry entry : componentRuntime.getComponents().entrySet()) {
                Object instance = componentRuntime.get((Class<?>) entry.getKey());
                if (instance instanceof AkaStreamHandler) {
                    temp =  ((AkaStreamHandler) componentRuntime.get((Class<?>) entry.getKey()));
                    if(temp.getUrlStreamHandler(protocol) != null) {
                        if(akaStreamHandler == null) {
                            akaStreamHandler = temp;
                            streamHandlerName = ((Class<?>) entry.getKey()).getName();
                        } else if(akaStreamHandler.getStreamHandlerPriority() < temp.getStreamHandlerPriority()){
                            akaStreamHandler = temp;
                            streamHandlerName = ((Class<?>) entry.getKey()).getName();
                        }
                    }
                }
            }

            if(akaStreamHandler == null) {
                Logger.d("AkaCommon", "No external URL handler to handle http/s stream");
                return null;
            } else if(streamHandlerName != null) {
                Logger.d("External Url Stream handler to handle http/s stream:", streamHandlerName);
            }
            // Asks the chosen handler for the protocol again instead of reusing the earlier
            // result.
            return (akaStreamHandler != null) ? akaStreamHandler.getUrlStreamHandler(protocol) : null;
        } catch (Exception e) {
            // Any exception from a lookup or a handler makes the method return null.
            Logger.e("AkaCommon Exception - " + e.getMessage());
            return null;
        }
    }

    @PublicApi
    public Context getContext() {
        // Null until initialize has been called.
        return appContext;
    }

    //Declare callback interface to be used along with initialize method
    public interface AkaCommonInitialization {
        void initializationStatus(boolean initialized);
    }

}
