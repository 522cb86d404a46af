/*
 * Draws concentric circles that grow outward from the view centre and fade as they grow. A looping
 * ValueAnimator drives the drawing. Its 0..1 value is stored as progress, and onDraw turns it into
 * a millisecond time on one shared timeline. Each CircleConfig has a start time and duration on
 * that timeline, and a circle is drawn only while the time falls inside its window. The default
 * set is two waves of three circles, and the animator's duration is stretched to cover all of
 * them.
 */
package com.quarovel.adviqo.adviqo_android.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.quarovel.adviqo.adviqo_android.R;

import java.util.ArrayList;

public class CircleAnimatedView extends View {

	private static final String TAG = CircleAnimatedView.class.getSimpleName();
	ValueAnimator animator;
	ArrayList<CircleConfig> circleConfigs = new ArrayList<CircleAnimatedView.CircleConfig>();

	float progress = 0.1f;
	Paint p = new Paint();

	public CircleAnimatedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CircleAnimatedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleAnimatedView(Context context) {
		super(context);
		init();
	}

	/**
	 * The 6000 ms duration set here is replaced by loadDefaultCircleConfig, which runs last.
	 */
	private void init() {
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(6000);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				updateProgress(value);
			}
		});
		animator.setInterpolator(new LinearInterpolator());
		loadDefaultCircleConfig();
	}

	private void loadDefaultCircleConfig() {
		// The three circles in a wave start 420 ms apart. The default timeline works out to start
		// times of 200, 620 and 1040 ms for the first wave.
		int animDiff = 420;
		int startTime = 200;
		CircleConfig c1 = new CircleConfig();
		c1.startTime = startTime;
		circleConfigs.add(c1);

		CircleConfig c2 = new CircleConfig();
		c2.startTime = startTime + animDiff;
		circleConfigs.add(c2);

		CircleConfig c3 = new CircleConfig();
		c3.startTime = startTime + animDiff + animDiff;
		circleConfigs.add(c3);

		// The second wave begins when the third circle ends: 1040 + 1500 = 2540 ms. Its circles
		// then start at 2540, 2960 and 3380 ms.
		startTime = c3.startTime + c3.duration;

		CircleConfig c4 = new CircleConfig();
		c4.startTime = startTime;
		circleConfigs.add(c4);

		CircleConfig c5 = new CircleConfig();
		c5.startTime = startTime + animDiff;
		circleConfigs.add(c5);

		CircleConfig c6 = new CircleConfig();
		c6.startTime = startTime + animDiff + animDiff;
		circleConfigs.add(c6);

		// Total duration is 2540 + 840 + 1500 = 4880 ms, which is exactly the end of the last
		// circle.
		setDuration(startTime + animDiff + animDiff + c6.duration);
	}

	/**
	 * Replaces the whole list but does not recompute the animator duration. Colours are filled in
	 * only on the next startAnimation that is not already running.
	 */
	public void setCircleConfig(ArrayList<CircleConfig> circleConfigs) {
		this.circleConfigs = circleConfigs;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float min_dim;
		if (getWidth() > getHeight()) {
			min_dim = getHeight();
		} else {
			min_dim = getWidth();
		}
		// A circle's largest radius is 70% of the view's shorter side.
		min_dim = min_dim * 0.7f;
		float center_x = (getWidth() / 2);
		float center_y = (getHeight() / 2);
		// Converts the animator fraction to timeline time; for example, progress 0.5 with 4880 ms
		// gives 2440 ms.
		int currentTime = (int) (animator.getDuration() * progress);
		for (CircleConfig c : circleConfigs) {
			if (currentTime >= c.startTime && currentTime <= c.startTime + c.duration) {
				// Gives the fraction of this circle's own window; for example, the first circle at
				// 950 ms gets (950 − 200) / 1500 = 0.5.
				float c_progress = (currentTime - c.startTime) / (c.duration * 1f);
				c_progress = colorChangeInterpolator.getInterpolation(c_progress);

				int old_alpha = Color.alpha(c.startColor);
				// Alpha is scaled by what remains of the eased progress, so a circle is fully
				// transparent when it reaches its largest radius.
				int current_color = Color.argb((int) (old_alpha * (1f - c_progress)), Color.red(c.startColor),
						Color.green(c.startColor), Color.blue(c.startColor));
				p.setColor(current_color);
				canvas.drawCircle(center_x, center_y, min_dim * c_progress, p);
			}
		}
	}

	public void updateProgress(float new_progress) {
		this.progress = new_progress;
		invalidate();
	}

	/**
	 * The documented AccelerateInterpolator curve is input^(2×factor), which for 0.5 leaves the
	 * fraction unchanged.
	 */
	Interpolator colorChangeInterpolator = new AccelerateInterpolator(0.5f);

	public void setDuration(int duration) {
		animator.setDuration(duration);
	}

	public void startAnimation() {
		if (!animator.isRunning()) {
			int defaultColor = getContext().getResources().getColor(R.color.animation_color);
			for (CircleConfig c : circleConfigs) {
				// The default 0xFFcf867c has its top bit set, so as an int it is negative and is
				// replaced by the animation_color resource.
				if (c.startColor < 0)
					c.startColor = defaultColor;
			}
			animator.start();
		}
	}

	public void stopAnimation() {
		if (animator.isRunning()) {
			animator.cancel();
			// With the time back at 0, no default circle is inside its window, so the view redraws
			// empty.
			updateProgress(0);
		}
	}

	public static class CircleConfig {
		int startTime = 0;
		int duration = 1500;
		int startColor = 0xFFcf867c;
	}
}
