package fr.welmevio.connectedpool.data_model;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The busy overlay and the short popups of the app (App.getInfoManager()). One dialog at a time:
 * a popup takes the place of the progress overlay. Callable from any thread; the work is done on
 * the main thread. A popup closes on a tap or after POPUP_DURATION_MS, then runs its Runnable.
 */
public class InfoManager {

    public static final long POPUP_DURATION_MS = 2500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private TextView progressText;

    public void showProgress(Activity activity) {
        showProgress(activity, "");
    }

    /** Shows the busy overlay, or only changes its text when it is already shown on activity. */
    public void showProgress(final Activity activity, final String text) {
        runOnMain(() -> {
            if (dialog != null && dialog.isShowing() && progressText != null && dialog.getOwnerActivity() == activity) {
                progressText.setText(text);
                return;
            }
            dismiss();
            if (!canShowOn(activity)) {
                return;
            }
            LinearLayout layout = newLayout(activity);
            layout.addView(new ProgressBar(activity));
            TextView textView = newText(activity, text, Color.DKGRAY, 16);
            layout.addView(textView);
            dialog = newDialog(activity, layout, false);
            progressText = textView;
            dialog.show();
        });
    }

    /** Success popup. */
    public void showPopupCheck(Activity activity, String text) {
        showPopupCheck(activity, text, null);
    }

    /** Success popup; onClosed runs once it is closed. */
    public void showPopupCheck(Activity activity, String text, Runnable onClosed) {
        showPopup(activity, "\u2714", Color.rgb(0x2E, 0x7D, 0x32), text, onClosed);
    }

    /** Error popup. */
    public void showPopupCross(Activity activity, String text) {
        showPopup(activity, "\u2716", Color.rgb(0xC6, 0x28, 0x28), text, null);
    }

    /** Hides the busy overlay or the popup shown; a popup's Runnable still runs. */
    public void hide() {
        runOnMain(this::dismiss);
    }

    private void showPopup(final Activity activity, final String symbol, final int color, final String text, final Runnable onClosed) {
        runOnMain(() -> {
            dismiss();
            if (!canShowOn(activity)) {
                if (onClosed != null) {
                    onClosed.run();
                }
                return;
            }
            LinearLayout layout = newLayout(activity);
            layout.addView(newText(activity, symbol, color, 48));
            if (text != null && !text.isEmpty()) {
                layout.addView(newText(activity, text, Color.DKGRAY, 16));
            }
            final Dialog popup = newDialog(activity, layout, true);
            layout.setOnClickListener(v -> popup.dismiss());
            popup.setOnDismissListener(d -> {
                if (dialog == popup) {
                    dialog = null;
                }
                if (onClosed != null) {
                    onClosed.run();
                }
            });
            dialog = popup;
            popup.show();
            mainHandler.postDelayed(() -> {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }, POPUP_DURATION_MS);
        });
    }

    private void dismiss() {
        Dialog shown = dialog;
        dialog = null;
        progressText = null;
        if (shown != null && shown.isShowing()) {
            try {
                shown.dismiss();
            } catch (IllegalArgumentException e) {
                // the window of a finished activity is already gone
            }
        }
    }

    private static boolean canShowOn(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private static LinearLayout newLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        int padding = (int) Utilitaires.convertDpToPixel(24, activity);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    private static TextView newText(Activity activity, String text, int color, int sizeSp) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(sizeSp);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    private static Dialog newDialog(Activity activity, LinearLayout layout, boolean cancelable) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(cancelable);
        dialog.setOwnerActivity(activity);
        return dialog;
    }
}
