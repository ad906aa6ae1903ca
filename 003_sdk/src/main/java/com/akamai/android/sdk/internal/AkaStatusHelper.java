/*
 * Builds the status broadcast intents the SDK sends to the host app. Each intent uses the
 * ACTION_VOC_STATUS action and the app's package name as a category. It carries one extra that
 * tells receivers which event happened: sync start, sync done, new feed count, manifest downloaded
 * or congestion result. Before being returned, each intent goes through setComponentNameifNeeded.
 * On Android 8.0 (API 26) and later, for apps targeting 26 or higher, that method makes the
 * broadcast explicit, because implicit broadcasts there do not reach manifest-declared receivers.
 */
package com.akamai.android.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.akamai.android.sdk.Logger;

import java.util.List;

class AkaStatusHelper {

    /**
     * Sent by AkaSyncController before a cache sync begins downloading.
     */
    public static Intent createCacheSyncStartIntent(Context context) {
        final Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START", true);
        setComponentNameifNeeded(context, intent);
        return intent;
    }

    public static Intent createCacheSyncDoneIntent(Context context) {
        final Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE", true);
        setComponentNameifNeeded(context, intent);
        return intent;
    }

    /**
     * Receivers read newFeeds from the NEW_FEEDS extra as an int count.
     */
    public static Intent createNewContentIntent(Context context, int newFeeds) {
        final Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", newFeeds);
        setComponentNameifNeeded(context, intent);
        return intent;
    }

    public static Intent createManifestDownloadedIntent(Context context) {
        final Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD", true);
        setComponentNameifNeeded(context, intent);
        return intent;
    }

    /**
     * Carries the caller's result code unchanged in the congestion-status extra.
     */
    public static Intent createCongestionStatusIntent(Context context, int resultCode) {
        final Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", resultCode);
        setComponentNameifNeeded(context, intent);
        return intent;
    }


    /**
     * The intent is modified in place. The method only adds a component; the action, category and
     * extras stay as they are, so receivers filtering on them still match.
     */
    private static void setComponentNameifNeeded(Context ctx, Intent iv) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                PackageManager pm = ctx.getPackageManager();
                try {
                    ApplicationInfo appInfo;
                    appInfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
                    // Apps targeting below 26 still get implicit broadcasts on newer devices, so
                    // the intent is left implicit.
                    if (null != appInfo && appInfo.targetSdkVersion < 26) {
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.d("AkaSdkLogger-map", "Package not found ", e);
                }
                // Resolved within this app's package, so only this app's receivers are returned.
                Intent query = new Intent(iv);
                query.setPackage(ctx.getPackageName());
                List<ResolveInfo> lResInfo = pm.queryBroadcastReceivers(query, 0);
                if (null != lResInfo && !lResInfo.isEmpty()) {
                    // Only the first receiver the package manager returns gets the component. Any
                    // others stop receiving the broadcast once it is explicit.
                    if (lResInfo.size() > 1) {
                        Logger.d("AkaSdkLogger-map", "Multiple VocStatusReceivers, Expecting only one Receiver of the type");
                    }
                    ResolveInfo resolveInfo = lResInfo.get(0);
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (null != activityInfo) {
                        ComponentName myCompName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                        iv.setComponent(myCompName);
                    }
                }
            }
        } catch (Exception e) {
            Logger.d("AkaSdkLogger-map", "Error extracting component name ", e);
        }
    }
}
