/*
 * Pins a SceneView to the top of the scrolled content. The scroll offset is mapped to a 0..1
 * progress over the distance between the scene's start and end heights.
 */
package com.quarovel.adviqo.adviqo_android.views;

public class SceneScrollAnimator implements ObservableScrollView.OnScrollChangedListener {
    SceneView mSceneView;

    public SceneScrollAnimator(SceneView sceneView) {
        mSceneView = sceneView;
    }

    @Override
    public void onScrollChanged(ObservableScrollView scroll, int l, int t, int oldl, int oldt) {
        mSceneView.setY(t);
        int heightDif = mSceneView.getEndHeight() - mSceneView.getStartHeight();
        heightDif = Math.abs(heightDif);
        // Equal heights would divide by zero, so progress is left unchanged. For heights 200 and
        // 500, t = 150 gives 0.5 and t = 450 is clamped to 1.
        if (heightDif > 0) {
            float progress = t * 1.0f / heightDif;
            if (progress > 1) {
                progress = 1;
            }
            mSceneView.setProgress(progress);
        }
    }
}
