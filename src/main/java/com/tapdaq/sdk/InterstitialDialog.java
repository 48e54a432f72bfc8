/*
 * Shows an interstitial ad as a borderless dialog. The creative's image is scaled to fit within
 * 80% of the screen, and a close button is pinned to the image's top-right corner. The constructor
 * reads the screen size first, derives the button diameter and image margin from it, builds the
 * views, and wires them together in setUp. Tapping the image dismisses the dialog, fires the click
 * callback, opens the ad's click intent and reports click stats; tapping the button or outside the
 * dialog only dismisses it. Every dismissal goes through the dismiss override, which fires the
 * close callback.
 */
package com.tapdaq.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

@SuppressWarnings("All")
class InterstitialDialog extends Dialog {

    /**
     * Fraction of the screen's longer side used as the close button's diameter.
     */
    private static final double SCREEN_X_BUTTON_RATIO = 0.04;
    /**
     * Largest fraction of the screen height or width the image may take up.
     */
    private static final double MAX_SCREEN_INTERSTITIAL_RATIO = 0.8;

    private final Bitmap image;
    private final FrameLayout frameLayout;
    private final ImageView interstitialView;
    private final XButton xButtonView;
    private final int xButtonDiameter;
    /**
     * Half the button diameter, used as the image's margin on every side so that the button
     * straddles the image's corner.
     */
    private int xButtonOffset;
    private InterstitialAd interstitial;
    private int screenHeight;
    private int screenWidth;
    private final ImpressionData impressionData;

    public InterstitialDialog(Context context, InterstitialAd interstitial) {
        super(context);
        // Must run before getXButtonDiameterPixels and the layout sizing, because both read
        // screenHeight and screenWidth.
        setScreenDimensions(context);
        this.interstitial = interstitial;

        Creative creative = interstitial.getCreative();
        this.image = creative.getImage();

        // Built once, and tagged INTERSTITIAL_PORTRAIT whatever the screen orientation;
        // sendClickData uses the same type, so impressions and clicks for this dialog match.
        impressionData = new ImpressionData(
                interstitial.getApplicationId(),
                interstitial.getTargetingId(),
                interstitial.getSubscriptionId(),
                creative.getCreativeId(),
                CreativeType.INTERSTITIAL_PORTRAIT);

        xButtonDiameter = getXButtonDiameterPixels();
        // For example, a diameter of 76 gives an offset of 38.
        xButtonOffset = (int) (xButtonDiameter * 0.5);

        frameLayout = new FrameLayout(context);
        interstitialView = new ImageView(context);
        xButtonView = new XButton(context, xButtonDiameter);

        setUp(context);
    }

    /**
     * Height over width, so a portrait screen of 1080x1920 gives about 1.78.
     */
    private double getDisplayAspectRatio() {
        return ((double) screenHeight / (double) screenWidth);
    }

    private BitmapDrawable getInterstitialAsDrawable(Context context) {
        return new BitmapDrawable(context.getResources(), image);
    }

    /**
     * Uses the same height-over-width convention as getDisplayAspectRatio, so the two values can
     * be compared directly.
     */
    private double getInterstitialAspectRatio() {
        return (double) image.getHeight() / (double) image.getWidth();
    }

    /**
     * Takes 4% of the longer side in either orientation. A 1080x1920 screen gives (int)(1920*0.04)
     * = 76 pixels, and the same screen rotated to 1920x1080 also gives 76.
     */
    private int getXButtonDiameterPixels() {
        boolean screenHeightMoreThanScreenWidth = screenHeight > screenWidth;
        int xButtonDiameterPixels;

        if (screenHeightMoreThanScreenWidth) {
            xButtonDiameterPixels = (int) (screenHeight * SCREEN_X_BUTTON_RATIO);
        } else {
            xButtonDiameterPixels = (int) (screenWidth * SCREEN_X_BUTTON_RATIO);
        }

        return xButtonDiameterPixels;
    }

    /**
     * Reads the ids from the ad at click time and hands them, with the dialog's context, to the
     * SDK's stats sender.
     */
    private void sendClickData(Context context) {
        ClickData clickData = new ClickData(
                interstitial.getApplicationId(),
                interstitial.getTargetingId(),
                interstitial.getSubscriptionId(),
                interstitial.getCreative().getCreativeId(),
                CreativeType.INTERSTITIAL_PORTRAIT);
        Tapdaq.tapdaq().sendStats(clickData, context);
    }

    /**
     * Fits the image within 80% of the screen while keeping its shape. An image that is relatively
     * taller than the screen is bound by height; one that is relatively wider is bound by width.
     * On a 1080x1920 screen (ratio 1.78) with a 600x1200 image (ratio 2.0): height =
     * (int)(1920*0.8) = 1536, scale = 1536/1200 = 1.28, width = 768. The free dimension is scaled
     * from the drawable's intrinsic size.
     */
    private void setHeightAndWidthLayoutParams(Context context, FrameLayout.LayoutParams interstitialLayoutParams) {
        double displayAspectRatio = getDisplayAspectRatio();
        double interstitialAspectRatio = getInterstitialAspectRatio();

        boolean interstitialAspectRatioBiggerThanDisplayAspectRatio =
                interstitialAspectRatio > displayAspectRatio;
        boolean interstitialAspectRatioSmallerThanDisplayAspectRatio =
                interstitialAspectRatio < displayAspectRatio;

        if (interstitialAspectRatioBiggerThanDisplayAspectRatio) {
            int maxInterstitialHeight = (int) (screenHeight * MAX_SCREEN_INTERSTITIAL_RATIO);
            double scale = (double) maxInterstitialHeight / (double) getInterstitialAsDrawable(context).getIntrinsicHeight();
            interstitialLayoutParams.height = maxInterstitialHeight;
            interstitialLayoutParams.width = (int) (getInterstitialAsDrawable(context).getIntrinsicWidth() * scale);
        } else if (interstitialAspectRatioSmallerThanDisplayAspectRatio) {
            int maxInterstitialWidth = (int) (screenWidth * MAX_SCREEN_INTERSTITIAL_RATIO);
            double scale = (double) maxInterstitialWidth / (double) getInterstitialAsDrawable(context).getIntrinsicWidth();
            interstitialLayoutParams.width = maxInterstitialWidth;
            interstitialLayoutParams.height = (int) (getInterstitialAsDrawable(context).getIntrinsicHeight() * scale);
        } else {
            // With equal ratios both limits apply at once, so the image fills exactly 80% of each
            // side.
            interstitialLayoutParams.height = (int) (screenHeight * MAX_SCREEN_INTERSTITIAL_RATIO);
            interstitialLayoutParams.width = (int) (screenWidth * MAX_SCREEN_INTERSTITIAL_RATIO);
        }
    }

    /**
     * Reads the default display's metrics, so the values are the whole display in pixels, not the
     * dialog window's size.
     */
    private void setScreenDimensions(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }

    private void setUp(final Context context) {
        // Must run before setContentView, because Android requires window features to be requested
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog cancels it, and cancel dismisses it through the dismiss
        // override below.
        this.setCanceledOnTouchOutside(true);
        // A transparent window background leaves only the image and the close button visible, with
        // no dialog frame.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setUpFrameLayout();
        setUpInterstitialView(context);
        setUpXButtonView(context);
        // The button is added after the image so it draws on top where the two overlap.
        frameLayout.addView(interstitialView);
        frameLayout.addView(xButtonView);
        setContentView(frameLayout);
    }

    /**
     * The frame wraps its children, so the dialog's size is the image size plus the margin on each
     * side.
     */
    private void setUpFrameLayout() {
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(containerLayoutParams);
    }

    private void setUpInterstitialView(final Context context) {
        FrameLayout.LayoutParams interstitialLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        setHeightAndWidthLayoutParams(context, interstitialLayoutParams);
        // The button sits in the frame's top-right corner. With a diameter of 76, a margin of 38
        // places the button's centre on the image's top-right corner.
        interstitialLayoutParams.setMargins(xButtonOffset, xButtonOffset, xButtonOffset, xButtonOffset);

        interstitialView.setImageBitmap(image);
        interstitialView.setClickable(true);
        interstitialView.setLayoutParams(interstitialLayoutParams);
        interstitialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs first, so didCloseInterstitial fires before didClickInterstitial.
                // The click activity is then started from the dialog's context, and the stats are
                // sent last.
                dismiss();
                Tapdaq.tapdaq().callbacks().didClickInterstitial();
                getContext().startActivity(interstitial.getClickIntent(context));
                sendClickData(context);
            }
        });
    }

    @SuppressLint("RtlHardcoded")
    private void setUpXButtonView(Context context) {
        FrameLayout.LayoutParams xButtonLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // No vertical gravity is set, so the button sits at the top of the frame as well as at the
        // right.
        xButtonLayoutParams.gravity = Gravity.RIGHT;
        // A square ARGB bitmap, the diameter on each side, is set as the image, so the
        // wrap_content view takes its size from the diameter.
        Bitmap xButtonImage = Bitmap.createBitmap(xButtonDiameter, xButtonDiameter, Bitmap.Config.ARGB_8888);
        Drawable xButtonDrawable = new BitmapDrawable(context.getResources(), xButtonImage);

        xButtonView.setImageDrawable(xButtonDrawable);
        xButtonView.setLayoutParams(xButtonLayoutParams);
        xButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Reached from both click handlers and from cancel, so the close callback fires before the
     * superclass removes the window on each of these paths.
     */
    @Override
    public void dismiss() {
        Tapdaq.tapdaq().callbacks().didCloseInterstitial();
        super.dismiss();
    }

    /**
     * Built once in the constructor; each call returns the same object.
     */
    public ImpressionData getImpressionData() {
        return impressionData;
    }

    public ImageView getInterstitialView() {
        return interstitialView;
    }

    public ImageView getxButtonView() {
        return xButtonView;
    }
}
