package com.quarovel.adviqo.adviqo_android.ui.chat;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.ui.BaseActivity;

import java.util.List;

/**
 * Activity to show a detail chat item
 *
 */
public class ChatMessageDetailActivity extends BaseActivity {
    /**
     * Shows a chat image and message full screen. It animates the image out of the thumbnail
     * bounds passed in the start intent and back into them on exit.
     */
    float mWidthScale;
    float mHeightScale;
    private int mOriginalOrientation;
    private TextView mMessageTextView;
    private ImageView mImageView;
    int thumbnailTop;
    int thumbnailLeft;
    int thumbnailWidth;
    int thumbnailHeight;
    Bitmap bm;

    private static final String TAG = ChatMessageDetailActivity.class
            .getSimpleName();
    private static final long ANIM_DURATION = 500; // in miliseconds
    private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();

    /***
     *
     * @param context
     *            of caller (activity)
     * @param view
     *            the view when that get pressed for showing image
     * @param imgUrl
     *            resource url for image
     * @param message
     *            the message text to show
     * @return Intent to start
     */
    public static Intent getDetailStartIntent(final Context context,
                                              final View view, String imgUrl, String message) {
        // The screen position, size and current orientation of the thumbnail are recorded so the
        // detail screen can animate from it. On exit, an orientation change means the recorded
        // coordinates no longer apply.
        int[] screenLocation = new int[2];
        view.getLocationOnScreen(screenLocation);

        Intent subActivity = new Intent(context, ChatMessageDetailActivity.class);

        final int width = view.getWidth();
        final int height = view.getHeight();

        final int orientation = context.getResources().getConfiguration().orientation;
        subActivity.putExtra("com.quarovel.adviqo.orientation", orientation)
                .putExtra("com.quarovel.adviqo.imageUrl",
                        imgUrl)
                .putExtra("com.quarovel.adviqo.left", screenLocation[0])
                .putExtra("com.quarovel.adviqo.top", screenLocation[1])
                .putExtra("com.quarovel.adviqo.width", width)
                .putExtra("com.quarovel.adviqo.height", height)
                .putExtra("com.quarovel.adviqo.message", message);

        return subActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Track.sendEvent("open_screen", "Chat");
        setContentView(R.layout.activity_chat_message_detail);

        // close the activity by clicking the background
        final View.OnClickListener backListener = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        };
        findViewById(R.id.background).setOnClickListener(backListener);
        mImageView = (ImageView) findViewById(R.id.detail_image_attachment);
        mMessageTextView = (TextView) findViewById(R.id.detail_message);
        mMessageTextView.setOnClickListener(backListener);
        Bundle b = getIntent().getExtras();
        String imageUrl = b.getString("com.quarovel.adviqo.imageUrl");
        String message = b.getString("com.quarovel.adviqo.message");
        thumbnailTop = b.getInt("com.quarovel.adviqo.top");
        thumbnailLeft = b.getInt("com.quarovel.adviqo.left");
        thumbnailWidth = b.getInt("com.quarovel.adviqo.width");
        thumbnailHeight = b.getInt("com.quarovel.adviqo.height");
        mOriginalOrientation = b.getInt("com.quarovel.adviqo.orientation");

        mMessageTextView.setText(message);
        // The enter zoom only runs when the bitmap is already in the memory cache. Otherwise the
        // image loader fills the view asynchronously and only the text and background animate in.
        Bitmap cachedBitmap = getCachedBitmap(imageUrl);
        if (cachedBitmap != null) {
            Log.d(TAG, "run image animation");
            bm = cachedBitmap;
            mImageView.setImageBitmap(cachedBitmap);
            startEnterAnimation(true);
        } else {
            // not cached, let the image loader resolve it
            Log.d(TAG, "do not run image animation");
            ImageLoader.getInstance().displayImage(imageUrl, mImageView);
            startEnterAnimation(false);
        }
    }

    private Bitmap getCachedBitmap(String url) {
        // Any non-null cached bitmap for the URI is used, whatever its cached size. null means
        // nothing is cached.
        List<Bitmap> cachedBitmaps = MemoryCacheUtils
                .findCachedBitmapsForImageUri(url, ImageLoader.getInstance()
                        .getMemoryCache());
        Log.d(TAG, "cachedBitmaps: " + cachedBitmaps);
        if (cachedBitmaps != null) {
            for (Bitmap bitmap : cachedBitmaps) {
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    /**
     * Back does not finish right away. The exit animation calls finish() when it ends.
     */
    @Override
    public void onBackPressed() {
        runExitAnimation();
    }

    @Override
    public void finish() {
        super.finish();
        // Disables the window transition, because the activity has already animated its own exit.
        overridePendingTransition(0, 0);
    }

    private void startEnterAnimation(final boolean animateImage) {
        mImageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so the setup runs once, on the first frame
                        // after layout, when the view's screen location and size are known.
                        mImageView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        // Figure out where the thumbnail and full size versions
                        // are, relative
                        // to the screen and each other
                        int[] screenLocation = new int[2];
                        mImageView.getLocationOnScreen(screenLocation);
                        mLeftDelta = thumbnailLeft - screenLocation[0];
                        mTopDelta = thumbnailTop - screenLocation[1];

                        if (animateImage) {

                            // Bitmap height over width. For example, a 200x400 bitmap gives a
                            // ratio of 2.0.
                            float bm_ratio = bm.getHeight() * 1.0f
                                    / bm.getWidth();
                            // The thumbnail box is stretched to the bitmap's aspect ratio and kept
                            // centred. For example, with a 100x100 thumbnail and a ratio of 2.0,
                            // the height becomes 200 and the top moves up by 50.
                            if (bm.getHeight() > bm.getWidth()) {
                                int old_height = thumbnailHeight;
                                float bm_height = thumbnailWidth * bm_ratio;
                                thumbnailHeight = (int) bm_height;
                                int dif = thumbnailHeight - old_height;
                                thumbnailTop -= dif / 2;
                            } else {
                                int old_width = thumbnailWidth;
                                float bm_width = thumbnailHeight / bm_ratio;
                                thumbnailWidth = (int) bm_width;
                                int dif = thumbnailWidth - old_width;
                                thumbnailLeft -= dif / 2;
                            }

                            // The deltas are recomputed because thumbnailLeft or thumbnailTop may
                            // have moved above.
                            mLeftDelta = thumbnailLeft - screenLocation[0];
                            mTopDelta = thumbnailTop - screenLocation[1];

                            // Scale factors to make the large version the same
                            // size as the
                            // thumbnail
                            mWidthScale = (float) thumbnailWidth
                                    / mImageView.getWidth();
                            mHeightScale = (float) thumbnailHeight
                                    / mImageView.getHeight();
                        } else {
                            // Without a cached bitmap the image is not animated, so it starts at
                            // full size in place, where the image loader fills it.
                            mWidthScale = 1;
                            mHeightScale = 1;
                            mLeftDelta = 0;
                            mTopDelta = 0;
                        }

                        runEnterAnimation(animateImage);

                        return true;
                    }
                });

    }

    int mLeftDelta;
    int mTopDelta;

    public void runEnterAnimation(boolean animateImage) {
        // Set starting values for properties we're going to animate. These
        // values scale and position the full size version down to the thumbnail
        // size/location, from which we'll animate it back up
        mImageView.setPivotX(0);
        mImageView.setPivotY(0);
        mImageView.setScaleX(mWidthScale);
        mImageView.setScaleY(mHeightScale);
        mImageView.setTranslationX(mLeftDelta);
        mImageView.setTranslationY(mTopDelta);
        mMessageTextView.setAlpha(0);
        // The text starts one full height below its resting place, which is why this needs its
        // laid-out height.
        mMessageTextView.setTranslationY(mMessageTextView.getHeight());
        mMessageTextView.animate().setDuration(ANIM_DURATION)
                .translationY(0).alpha(1).setInterpolator(sDecelerator)
                .start();
        if (animateImage) {
            mImageView.animate().setDuration(ANIM_DURATION).scaleX(1)
                    .scaleY(1).translationX(0).translationY(0)
                    .setInterpolator(sDecelerator).start();
        }

        // The background fades to 0.8 alpha, and the exit animation starts from that value.
        ObjectAnimator colorFade = ObjectAnimator.ofFloat(findViewById(R.id.background),
                "alpha", 0, 0.8f);
        colorFade.setDuration(ANIM_DURATION);
        colorFade.start();
    }

    public void runExitAnimation() {
        final long duration = ANIM_DURATION;

        // No need to set initial values for the reverse animation; the image is
        // at the
        // starting size/location that we want to start from.
        // If we've been in a transition to a new orientation, we don't want
        // to try animating
        // anything here back to our localized exit coordinates; instead, we need
        // to just
        // animate the image up from the center of the screen
        final boolean fadeOut;
        // After an orientation change the stored thumbnail coordinates no longer apply. The image
        // instead shrinks around its centre to the stored scale and fades out.
        if (getResources().getConfiguration().orientation != mOriginalOrientation) {
            mImageView.setPivotX(mImageView.getWidth() / 2);
            mImageView.setPivotY(mImageView.getHeight() / 2);
            mLeftDelta = 0;
            mTopDelta = 0;
            fadeOut = true;
        } else {
            fadeOut = false;
        }

        // We also want to listen on end of animations so we can
        // send the activity into its final exit state
        mMessageTextView.animate().setDuration(duration)
                .alpha(0)
                .translationY(mMessageTextView.getHeight()).start();
        mImageView
                .animate()
                .setDuration(duration)
                .scaleY(mHeightScale)
                .scaleX(mWidthScale)
                .alpha(fadeOut ? 0 : 1)
                .translationX(mLeftDelta)
                .translationY(mTopDelta)
                .setInterpolator(sDecelerator)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        finish();
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }
                }).start();

        // Animate the shadow of the original background out simultaneously
        ObjectAnimator bgAnim = ObjectAnimator.ofFloat(
                findViewById(R.id.background), "alpha", 0.8f, 0f);
        bgAnim.setDuration(ANIM_DURATION);
        bgAnim.start();

    }
}
