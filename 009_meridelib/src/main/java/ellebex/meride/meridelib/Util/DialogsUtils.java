/*
 * Creates, shows and returns a progress dialog that cannot be cancelled, with its message and
 * title from string resources; the caller must keep the result to dismiss it.
 */
package ellebex.meride.meridelib.Util;

import android.app.ProgressDialog;
import android.content.Context;

import ellebex.meride.meridelib.R;

public class DialogsUtils {
    public static ProgressDialog showProgressDialog(Context context)
    {
        ProgressDialog progressDoalog = new ProgressDialog(context);
        progressDoalog.setMessage(context.getString(R.string.loading));
        progressDoalog.setTitle(context.getString(R.string.mediadata));
        progressDoalog.setCancelable(false);
        progressDoalog.show();
        return progressDoalog;
    }
}
