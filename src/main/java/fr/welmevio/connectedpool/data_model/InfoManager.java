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
 * The busy overlay and the short popups of the app (App.getInfoManager()). A popup takes the place
 * of the progress overlay and of an earlier popup; hide() ends the progress overlay only, so a
 * popup shown just before the busy state ends stays up. A popup closes on a tap or after
 * POPUP_DURATION_MS, then runs its Runnable. Callable from any thread; the work is done on the main
 * thread.
 */
public class InfoManager {

    public static final long POPUP_DURATION_MS = 2500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Dialog progress;
    private TextView progressText;
    private Dialog popup;

    public void showProgress(Activity activity) {
        showProgress(activity, "");
    }

    /** Shows the busy overlay, or only changes its text when it is already shown on activity. */
    public void showProgress(final Activity activity, final String text) {
        runOnMain(() -> {
            if (progress != null && progress.isShowing() && progress.getOwnerActivity() == activity) {
                progressText.setText(text);
                return;
            }
            hideProgress();
            if (!canShowOn(activity)) {
                return;
            }
            LinearLayout layout = newLayout(activity);
            layout.addView(new ProgressBar(activity));
            TextView textView = newText(activity, text, Color.DKGRAY, 16);
            layout.addView(textView);
            progress = newDialog(activity, layout, false);
            progressText = textView;
            progress.show();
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

    /** Ends the busy overlay. */
    public void hide() {
        runOnMain(this::hideProgress);
    }

    private void showPopup(final Activity activity, final String symbol, final int color, final String text, final Runnable onClosed) {
        runOnMain(() -> {
            hideProgress();
            dismiss(popup);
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
            final Dialog shown = newDialog(activity, layout, true);
            layout.setOnClickListener(v -> dismiss(shown));
            shown.setOnDismissListener(d -> {
                if (popup == shown) {
                    popup = null;
                }
                if (onClosed != null) {
                    onClosed.run();
                }
            });
            popup = shown;
            shown.show();
            mainHandler.postDelayed(() -> dismiss(shown), POPUP_DURATION_MS);
        });
    }

    private void hideProgress() {
        Dialog shown = progress;
        progress = null;
        progressText = null;
        dismiss(shown);
    }

    private static void dismiss(Dialog shown) {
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
