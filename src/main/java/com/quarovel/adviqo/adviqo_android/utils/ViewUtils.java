/*
 * UI helpers for fonts, text views, the soft keyboard, toasts, notifications, view snapshots and a
 * network error dialog. Public toast overloads all funnel into one private showToast. It drops
 * repeats by remembering the last text ID, wildcard and time in static fields shared by every
 * caller, then shows the text through showCustomToast, which restyles its layout with setFonts.
 * setFonts walks a view tree recursively. mScreenSize is filled lazily and kept for the life of
 * the process.
 */
package com.quarovel.adviqo.adviqo_android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.app.AQApp;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;

public class ViewUtils {

    private static final String TAG = ViewUtils.class.getSimpleName();
    /**
     * With the wildcard and time below, these describe the last shown toast and decide whether the
     * next request is a duplicate.
     */
    private static int mPrevToastTextID = 0;
    private static String mPrevToastWildcard = null;
    private static long mPrefToastTime = 0;
    /**
     * Measured on the first window-manager toast and reused afterwards, so later display changes
     * are not reflected.
     */
    private static Point mScreenSize = null;


    // replaces the fonts of all TextViews in the view hierarchy by the app fonts
    public static void setFonts(View view) {
        // Groups are walked depth-first; only leaf TextViews, including subclasses such as
        // EditText and Button, are restyled.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setFonts(vg.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            Typeface old = text.getTypeface();
            // A missing typeface counts as normal style, so it gets the medium font.
            int style = Typeface.NORMAL;
            if (old != null) {
                style = old.getStyle();
            }

            // The monospace and serif checks below run after the style switch and override its
            // choice; they compare by reference with the shared platform instances, so only views
            // using exactly those constants match.
            Typeface newTypeface = null;
            // Bold-italic and any other style match no case, so newTypeface stays null unless the
            // checks below apply.
            switch (style) {
                case Typeface.NORMAL:
                    newTypeface = Typeface.createFromAsset(AQApp.getInstance().getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");
                    break;
                case Typeface.BOLD:
                    newTypeface = Typeface.createFromAsset(AQApp.getInstance().getAssets(), "fonts/HelveticaNeueLTStd-Hv.otf");
                    break;
                case Typeface.ITALIC:
                    newTypeface = Typeface.createFromAsset(AQApp.getInstance().getAssets(), "fonts/HelveticaNeueLTStd-LtIt.otf");
                    break;
                default:
                    break;
            }

            // apply monospace font
            if (old == Typeface.MONOSPACE) {
                newTypeface = Typeface.createFromAsset(AQApp.getInstance().getAssets(), "fonts/HelveticaNeueLTStd-Lt.otf");
            }
            // apply serif font
            else if (old == Typeface.SERIF) {
                newTypeface = Typeface.createFromAsset(AQApp.getInstance().getAssets(), "fonts/apple-chancery.ttf");
            }

            // A null result leaves the current typeface untouched.
            if (newTypeface != null) text.setTypeface(newTypeface);
        }
    }


    public static View getHeaderView(Activity cntxt) {
        // empty view with half the height of the action bar
        View v = new View(cntxt);
        // With the 48 dp fallback of getActionBarSize this is 48 px at density 2.0 (97 / 2 in
        // integer division).
        v.setMinimumHeight(getActionBarSize(cntxt) / 2);
        return v;
    }


    /**
     * Returns the size of the ActionBar, which is placed on top of the screen.
     */
    public static int getActionBarSize(Activity activity) {
        // Read from the theme's actionBarSize attribute; a missing attribute, a zero value or any
        // exception falls back to 48 dp through Utils.dpToPx.
        int mActionBarSize = 0;
        try {
            final TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize});
            mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            Logg.e(TAG, "getActionBarSize() failed, using default, Ex: " + e.getMessage());
        }
        if (mActionBarSize == 0) {
            mActionBarSize = Utils.dpToPx(48);
        }
        return mActionBarSize;
    }


    /**
     * Does nothing if the ID is not found or the view is not a TextView.
     */
    public static void setText(View parent, int viewId, CharSequence text, boolean hideIfEmpty) {
        View view = parent.findViewById(viewId);
        if (view != null && view instanceof TextView) {
            setText((TextView) view, text, hideIfEmpty);
        }
    }

    /**
     * Empty text hides the view only when hideIfEmpty is set, otherwise the old text stays; the
     * link movement method lets clickable spans respond to taps.
     */
    public static void setSpannable(View parent, int viewId, Spannable ss, boolean hideIfEmpty, boolean setMovementMethod) {
        TextView view = (TextView) parent.findViewById(viewId);
        if (view != null && view instanceof TextView) {
            if (!TextUtils.isEmpty(ss)) {
                view.setText(ss, TextView.BufferType.SPANNABLE);
                view.setVisibility(View.VISIBLE);

                if (setMovementMethod) {
                    view.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else if (hideIfEmpty) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text with hideIfEmpty false leaves the previous text and visibility as they
     * were.
     */
    public static void setText(TextView view, CharSequence text, boolean hideIfEmpty) {
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else if (hideIfEmpty) {
            view.setVisibility(View.GONE);
        }
    }

    public static void setText(TextView view, CharSequence text) {
        setText(view, text, false);
    }


    /**
     * Whitespace-only input counts as empty.
     */
    public static boolean isEmpty(EditText inputText) {
        return inputText.getText().toString().trim().length() <= 0;
    }


    /**
     * toggleSoftInput flips the current state, so a keyboard already showing is hidden; failures
     * are ignored.
     */
    public static void showKeyboard(Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the view's window token, so the view must be attached; a null view or failed lookup is
     * logged as a warning.
     */
    public static void closeKeyboard(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Logg.w(TAG, "closeKeyboard() failed");
        }
    }

    /**
     * The always-hidden state applies whenever the window gains focus, not only at this call.
     */
    public static void forceKeyboardClose(Activity activity) {
        try {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
        }
    }


    /**
     * ID-only and string-only overloads pass a null wildcard or ID 0, which the private showToast
     * maps to a plain resource or a plain string.
     */
    public static void showToast(Context cntxt, int id) {
        showToast(cntxt, id, null, Toast.LENGTH_LONG, true);
    }

    public static void showToast(Context cntxt, String text) {
        showToast(cntxt, 0, text, Toast.LENGTH_LONG, true);
    }

    // possibility to specify one wildcard for string replacement
    public static void showToast(Context cntxt, int wildcardStringID, String wildcard) {
        // The resource string needs one format specifier, filled by String.format with wildcard.
        showToast(cntxt, wildcardStringID, wildcard, Toast.LENGTH_LONG, true);
    }


    /**
     * An empty header becomes the app-name title from resources and a null intent one that opens
     * MainActivity; posting again with the same notificationID replaces the earlier notification.
     */
    public static void showDefaultExpandableNotification(PendingIntent intent, String header, String text, int notificationID) {
        header = TextUtils.isEmpty(header) ? AQContext.getResStringWC(R.string.notification_title_wc, R.string.app_name) : header;

        Log.d(TAG, "showNotification:");

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(text);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(AQContext.getContext())
                        .setContentTitle(header)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setStyle(bigStyle);

        mBuilder.setSmallIcon(R.drawable.ic_launcher);

        mBuilder.setPriority(Notification.PRIORITY_HIGH);


        NotificationManager notificationManager = (NotificationManager) AQContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (intent == null) {
            Intent resultIntent = new Intent(AQContext.getContext(), MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call taking this fallback share
            // one PendingIntent.
            intent = PendingIntent.getActivity(AQContext.getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        mBuilder.setContentIntent(intent);

        Notification notification = mBuilder.build();
        notificationManager.notify(notificationID, notification);
    }


    private static void showToast(Context cntxt, int id, String wildcardString, int duation, boolean anotherTryWithLooper) {
        // skip if the same toast is shown in a period of 2 seconds
        long actTime = System.currentTimeMillis();
        // The same text ID with the same string is dropped if it comes again within 2 seconds; a
        // different ID or string always shows, so plain-string toasts (all ID 0) differ by text.
        if (mPrevToastTextID != id || !TextUtils.equals(mPrevToastWildcard, wildcardString) || actTime - 2000 >= mPrefToastTime) {
            // State is updated before the try, so a request that then fails still blocks the same
            // toast. Example: the same ID and string shown at t=0 are dropped at t=1500 and shown
            // again at t=2000, since 2000 - 2000 >= 0.
            mPrefToastTime = actTime;
            mPrevToastTextID = id;
            mPrevToastWildcard = wildcardString;

            try {
                String toShow;
                // ID 0 with a string shows the string as is, an ID with a string formats the
                // resource with it, and a null string shows the resource alone; any exception here
                // is logged, not thrown.
                if (wildcardString != null) {
                    if (id == 0)
                        toShow = wildcardString;
                    else
                        toShow = String.format(AQContext.getResString(id), wildcardString);
                } else toShow = AQContext.getResString(id);

                showCustomToast(cntxt, toShow);
            } catch (Exception e) {
                Logg.e(TAG, "showToast() failed, Ex: " + e.getMessage());
            }
        }
    }

    //experimental
    // shows the toast as a window added through the WindowManager
    private static void showCustomToast_window_manager(Context cntxt, String toShow) {
        final WindowManager wm = ((WindowManager) cntxt.getSystemService(Context.WINDOW_SERVICE));
        //get screen size
        if (mScreenSize == null) {
            Display display = wm.getDefaultDisplay();
            mScreenSize = new Point();
            display.getSize(mScreenSize);
        }

        LayoutInflater inflater = (LayoutInflater) cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.aq_toast, null);
        TextView t = (TextView) view.findViewById(R.id.message);
        t.setText(toShow);

        // Arguments are width, height, x, y, window type, flags and pixel format, in that order,
        // sized and placed from the cached screen size.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                mScreenSize.y, 200, 0,
                mScreenSize.y - mScreenSize.y / 10, WindowManager.LayoutParams.TYPE_TOAST,
                0, 0);

        wm.addView(view, params);

        // This Handler binds to the calling thread's looper, so the caller must run on a looper
        // thread; the view is removed 2 seconds later.
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    wm.removeView(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }).sendEmptyMessageDelayed(0, 2000);
    }


    private static void showCustomToast(Context cntxt, String toShow) {
        LayoutInflater inflater = (LayoutInflater) cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Shown centred at the bottom, 200 px up, always for the long duration, after the app
        // fonts are applied to the inflated layout.
        View view = inflater.inflate(R.layout.aq_toast, null);
        TextView t = (TextView) view.findViewById(R.id.message);
        t.setText(toShow);

        Toast toast = new Toast(cntxt);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.setDuration(Toast.LENGTH_LONG);
        setFonts(view);
        toast.setView(view);
        toast.show();
    }

    /**
     * Same as the ID-only showToast; the duplicate check applies here too.
     */
    public static void showLongToast(Context cntxt, int id) {
        showToast(cntxt, id, null, Toast.LENGTH_LONG, true);
    }


    /**
     * converts a view to a bitmap and then to a {@link android.graphics.drawable.BitmapDrawable}
     */
    public static BitmapDrawable convertViewToDrawable(View view, Activity activity) {
        // The same unspecified spec serves width and height, so the view takes its own wanted
        // size; the result is a mutable copy of the drawing cache, which stays valid after the
        // cache is destroyed.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, widthMeasureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        view.destroyDrawingCache();

        return new BitmapDrawable(activity.getResources(), viewBmp);
    }


    /**
     * Failures to show the dialog, such as a context that cannot host a window, are logged instead
     * of thrown.
     */
    public static void showNetworkErrorAlert(Context context) {
        try {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setTitle("Network Error");
            adb.setMessage(R.string.H1_2_no_network_message);
            adb.show();
        } catch (Exception e) {
            Logg.d(TAG, "Cant show network alert dialog");
        }

    }


}
