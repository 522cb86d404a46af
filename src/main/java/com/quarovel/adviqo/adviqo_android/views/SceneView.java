/*
 * Animates one set of child views between several layouts ("scenes"), placing each child by linear
 * interpolation of its recorded geometry and transforms from one scene to the next according to a
 * progress value. Scenes come from the scene1 to scene6 attributes or from addSceneLayout, and the
 * children actually shown are a fresh inflation of the first scene, matched to each scene's views
 * by id. When its cached start or end size is missing, onMeasure measures and lays out every scene
 * off screen. initSpecs then records a ViewSpecs per id and scene, and onLayoutAndMeasure blends
 * the two scenes around the current progress and sizes this view to fit. Registered listeners are
 * told each time the specs are rebuilt.
 */
package com.quarovel.adviqo.adviqo_android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * At least one scene must be added before the first measure pass, since onMeasure and initSpecs
 * read sceneViews.get(0) without checking.
 */
public class SceneView extends ViewGroup {
    private static final String TAG = SceneView.class.getSimpleName();
    /**
     * A set, so adding the same listener twice registers it once; notification order is not
     * defined.
     */
    private Set<OnSceneSpecsCreatedListener> listeners = new HashSet<OnSceneSpecsCreatedListener>();
    private boolean mHeightChangeEnabled = true;
    private boolean mWidthChangeEnabled = true;
    private boolean mOvershootEnabled = false;
    private float mAnimationProgress = 0; // from 0.. 1 => 0.. 100%

    /**
     * Only width and height are filled in, by onMeasure: the first scene's size plus this view's
     * padding. Null means the scenes must be measured again on the next measure pass.
     */
    private ViewSpecs mMyStartSpecs = null;
    /**
     * The last scene's size plus padding; addSceneLayout clears it because a new scene becomes the
     * last one.
     */
    private ViewSpecs mMyEndSpecs = null;
    /**
     * False means initSpecs rebuilds the children and all per-scene specs on the next pass;
     * addSceneLayout and a re-measuring onMeasure set it back to false.
     */
    private boolean initialed = false;

    /**
     * One SparseArray per scene, in scene order, mapping a view id to its recorded specs; the keys
     * are the ids found in the first scene.
     */
    List<SparseArray<ViewSpecs>> sceneSpecs = new ArrayList<SparseArray<ViewSpecs>>();

    /**
     * Layout resource ids of the scenes; only the first is read again, to inflate the displayed
     * children.
     */
    private List<Integer> sceneRes = new ArrayList<Integer>();
    /**
     * The inflated layouts of all scenes, in the order they were added.
     */
    public List<View> sceneViews = new ArrayList<View>();

    /**
     * Creates a view with no scenes; scenes must be added with addSceneLayout before it is
     * measured.
     */
    public SceneView(Context context) {
        super(context);
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(context, attrs, 0);
    }

    public SceneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr(context, attrs, defStyle);
    }

    /**
     * A missing scene attribute yields -1 and is skipped, so setting only scene1 and scene3 gives
     * two scenes in that order. The progress attribute is stored without the clamping setProgress
     * applies. Children are built once all scenes are known.
     */
    private void initAttr(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SceneView);
        mAnimationProgress = a.getFloat(R.styleable.SceneView_progress, 0);
        mOvershootEnabled = a.getBoolean(R.styleable.SceneView_enableOvershoot, false);
        mHeightChangeEnabled = a.getBoolean(R.styleable.SceneView_changeHeight, true);
        mWidthChangeEnabled = a.getBoolean(R.styleable.SceneView_changeWidth, true);
        int layoutFromRes = a.getResourceId(R.styleable.SceneView_scene1, -1);
        if (layoutFromRes != -1) {
            addSceneLayout(layoutFromRes);
        }
        int layoutToRes = a.getResourceId(R.styleable.SceneView_scene2, -1);
        if (layoutToRes != -1) {
            addSceneLayout(layoutToRes);
        }
        layoutToRes = a.getResourceId(R.styleable.SceneView_scene3, -1);
        if (layoutToRes != -1) {
            addSceneLayout(layoutToRes);
        }
        layoutToRes = a.getResourceId(R.styleable.SceneView_scene4, -1);
        if (layoutToRes != -1) {
            addSceneLayout(layoutToRes);
        }
        layoutToRes = a.getResourceId(R.styleable.SceneView_scene5, -1);
        if (layoutToRes != -1) {
            addSceneLayout(layoutToRes);
        }
        layoutToRes = a.getResourceId(R.styleable.SceneView_scene6, -1);
        if (layoutToRes != -1) {
            addSceneLayout(layoutToRes);
        }
        a.recycle();

        reAddChildren();
    }

    public void setHeightChangeEnabled(boolean b) {
        mHeightChangeEnabled = b;
    }

    public void setWidthChangeEnabled(boolean b) {
        mWidthChangeEnabled = b;
    }

    public void setOverShootEnabled(boolean enableOvershoot) {
        mOvershootEnabled = enableOvershoot;
    }

    /**
     * Without overshoot, values are clamped to 0..1, e.g. 1.3 becomes 1; with it, values outside
     * the range extrapolate past the first or last scene. A layout is only requested when the
     * value changes.
     */
    public void setProgress(float progress) {
        if (progress > 1 && !mOvershootEnabled) {
            progress = 1;
        }
        if (progress < 0 && !mOvershootEnabled) {
            progress = 0;
        }
        if (mAnimationProgress != progress) {
            mAnimationProgress = progress;
            requestLayout();
        }
    }

    /**
     * Adds a scene inflated from the given layout.
     * @param res the layout resource id
     */
    public void addSceneLayout(int res) {
        // Negative ids are ignored. The scene is inflated with no parent and kept off screen; only
        // its geometry is read. No layout is requested here; the cleared end specs and flag take
        // effect on the next measure and layout.
        if (res >= 0) {
            sceneRes.add(res);
            mMyEndSpecs = null;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View sceneView = inflater.inflate(res, null, false);
            sceneViews.add(sceneView);

            initialed = false;
        }
    }


    /**
     * Flattens the first scene into this view: every view with an id is taken out of its parent
     * and added as a direct child, in tree order. A view with an id keeps its descendants without
     * ids, but descendants with ids are detached from it and become siblings. Ids already present
     * are skipped, so the repeated calls from initSpecs add nothing twice.
     */
    private void reAddChildren() {
        List<View> children = new ArrayList<View>();
        // Inflate the layout from it's xml resource file.
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Builds the child set from a fresh inflation of the first scene, so the children shown
        // are separate views from those kept in sceneViews. With no scene yet (scenes to be added
        // in code) there is nothing to build.
        if (sceneRes.isEmpty()) {
            return;
        }
        View v = inflater.inflate(sceneRes.get(0), null, false);

        findAllAnimatedViews(v, children);
        for (View child : children) {
            // A root with an id has no parent and becomes a child as it is.
            if (child.getParent() != null) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            if (findViewById(child.getId()) == null) {
                addView(child);
            }

        }
    }

    // Layout is only done here until the scene specs have been initialized
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!initialed) {
            onLayoutAndMeasure(changed, l, t, r, b);
        }
    }

    // Interpolates all children between the two scenes around the current progress
    protected void onLayoutAndMeasure(boolean changed, int l, int t, int r, int b) {
        // Specs are rebuilt first if stale, so the children and scene arrays exist before
        // interpolating.
        initSpecs();
        if (sceneSpecs.size() == 0) {
            return;
        }
        int sceneSize = sceneSpecs.size();
        float progressPerPart = 0;
        // A single scene gives one part of size 1; part is then clamped to 0, so both ends are
        // scene 0 and only overshoot would move anything.
        if (sceneSpecs.size() <= 1) {
            progressPerPart = 1;
        } else {
            progressPerPart = 1 / (float) (sceneSpecs.size() - 1);
        }
        // With N scenes each transition covers 1/(N-1) of the progress. For three scenes (0.5 per
        // part) and progress 0.75: part = (int) 1.5 + 1 = 2, beforePart = 1, partProgress = (0.75
        // - 0.5) / 0.5 = 0.5. At progress 1 part becomes 3, is clamped to 2, and partProgress is
        // 1.
        int part = (int) (mAnimationProgress / progressPerPart) + 1;

        if (part >= sceneSize) {
            part = sceneSize - 1;
        }

        // Negative progress truncates toward zero, so part stays 1 and partProgress goes below 0;
        // e.g. -0.2 with three scenes gives -0.4, extrapolating before the first scene.
        int beforePart = part > 0 ? part - 1 : 0;

        // progress within part
        float partProgress = (mAnimationProgress - beforePart * progressPerPart) / progressPerPart;

        SparseArray<ViewSpecs> toSpecsArray = sceneSpecs.get(part);
        SparseArray<ViewSpecs> fromSpecsArray = sceneSpecs.get(beforePart);
        // Layout all children
        int min_x = 0;
        int max_x = 0;
        int min_y = 0;
        int max_y = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // Children and the scene arrays both take their ids from the first scene's layout, so
            // each child has an entry in both arrays.
            ViewSpecs fromSpecs = fromSpecsArray.get(child.getId());
            ViewSpecs toSpecs = toSpecsArray.get(child.getId());
            // Interpolate all params
            int x = l + (int) (fromSpecs.x + (toSpecs.x - fromSpecs.x) * partProgress);
            int y = t + (int) (fromSpecs.y + (toSpecs.y - fromSpecs.y) * partProgress);
            int width = (int) (fromSpecs.width + (toSpecs.width - fromSpecs.width) * partProgress);
            int height = (int) (fromSpecs.height + (toSpecs.height - fromSpecs.height) * partProgress);
            int paddingTopValue = (int) (fromSpecs.paddingTop + (toSpecs.paddingTop - fromSpecs.paddingTop) * partProgress);
            int paddingLeftValue = (int) (fromSpecs.paddingLeft + (toSpecs.paddingLeft - fromSpecs.paddingLeft) * partProgress);
            int paddingBottomValue = (int) (fromSpecs.paddingBottom + (toSpecs.paddingBottom - fromSpecs.paddingBottom) * partProgress);
            int paddingRightValue = (int) (fromSpecs.paddingRight + (toSpecs.paddingRight - fromSpecs.paddingRight) * partProgress);

            float alpha = (fromSpecs.alpha + (toSpecs.alpha - fromSpecs.alpha) * partProgress);
            float rotation = (fromSpecs.rotation + (toSpecs.rotation - fromSpecs.rotation) * partProgress);
            float rotationX = (fromSpecs.rotationX + (toSpecs.rotationX - fromSpecs.rotationX) * partProgress);
            float rotationY = (fromSpecs.rotationY + (toSpecs.rotationY - fromSpecs.rotationY) * partProgress);
            float scaleX = (fromSpecs.scaleX + (toSpecs.scaleX - fromSpecs.scaleX) * partProgress);
            float scaleY = (fromSpecs.scaleY + (toSpecs.scaleY - fromSpecs.scaleY) * partProgress);
            float translationY = (fromSpecs.translationY + (toSpecs.translationY - fromSpecs.translationY) * partProgress);
            float translationX = (fromSpecs.translationX + (toSpecs.translationX - fromSpecs.translationX) * partProgress);

            child.setAlpha(alpha);

            // Alpha only drops below 0 when progress overshoots; such children are hidden, and
            // children hidden this way become visible again once alpha is back at 0 or above. GONE
            // children are left alone.
            if (alpha < 0)
            {
                if(child.getVisibility() == VISIBLE)
                    child.setVisibility(INVISIBLE);
            }
            else
            {
                if(child.getVisibility() == INVISIBLE)
                    child.setVisibility(VISIBLE);
            }
            child.setRotation(rotation);
            child.setRotationX(rotationX);
            child.setRotationY(rotationY);
            child.setScaleX(scaleX);
            child.setScaleY(scaleY);
            child.setTranslationX(translationX);
            child.setTranslationY(translationY);
            // Children are measured at exactly the interpolated size so their own content is laid
            // out for it.
            child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, y, x + width, y + height);

            // min_x and min_y start at 0, so they only go negative when a child lies left of or
            // above the content origin; max_x and max_y are absolute, including l and t.
            min_x = Math.min(min_x, x - l);
            max_x = Math.max(max_x, x + width);
            min_y = Math.min(min_y, y - t);
            max_y = Math.max(max_y, y + height);
        }

        // if any of the children are positioned off view we have to offset them
        if (min_x < 0 || min_y < 0) {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                int x = (int) child.getX();
                int y = (int) child.getY();
                int width = child.getWidth();
                int height = child.getHeight();
                child.layout(-min_x+x, -min_y+y, -min_x+x+width, -min_y+y+height);
            }
        }
        // now we want to set the max measure for this wrapper
        LayoutParams params = getLayoutParams();
        // Top padding is already inside max_y through t, so only bottom padding is added. With a
        // change disabled the size stays at the first scene's measured size, which needs
        // mMyStartSpecs to have been set by onMeasure.
        int height = max_y-min_y;
        int width = max_x-min_x;
        if (mHeightChangeEnabled) {
            height += getPaddingBottom();
        } else {
            height = mMyStartSpecs.height;
        }
        if (mWidthChangeEnabled) {
            width += getPaddingRight();
        } else {
            width = mMyStartSpecs.width;
        }
        setMeasuredDimension(width , height);
    }

    /**
     * Returns null when the scene index is past the last array or the id is not recorded. The
     * arrays exist only after the first layout pass.
     */
    public ViewSpecs getViewSpecsOfView(int scene, int res) {
        return sceneSpecs.size() <= scene ? null : sceneSpecs.get(scene).get(res);
    }

    /**
     * Lets a listener replace a view's specs in one scene; the scene index must already exist.
     * Values set here last only until initSpecs next rebuilds the arrays, which calls the
     * listeners again.
     */
    public void setViewSpecsOfView(int scene, int res, ViewSpecs specs) {
        sceneSpecs.get(scene).put(res, specs);
    }

    /**
     * -1 until the first measure pass and again after invalidateChildren; the same holds for the
     * other three size getters.
     */
    public int getStartHeight() {
        return mMyStartSpecs == null ? -1 : mMyStartSpecs.height;
    }

    public int getStartWidth() {
        return mMyStartSpecs == null ? -1 : mMyStartSpecs.width;
    }

    public int getEndHeight() {
        return mMyEndSpecs == null ? -1 : mMyEndSpecs.height;
    }

    public int getEndWidth() {
        return mMyEndSpecs == null ? -1 : mMyEndSpecs.width;
    }

    /**
     * Later scenes are matched by the first scene's ids; views only present in later scenes are
     * not tracked. If an id is missing or GONE in a later scene, the view keeps its first-scene
     * geometry and fades to alpha 0 if it was exactly 1 there. An INVISIBLE view takes that
     * scene's geometry, its alpha likewise going to 0 only if exactly 1; an alpha of 0.5 stays
     * 0.5.
     */
    private void initSpecs() {
        if (!initialed) {
            initialed = true;
            // Runs first so a scene added in code after construction still gets displayed
            // children.
            reAddChildren();
            List<View> fromViews = new ArrayList<View>();

            findAllAnimatedViews(sceneViews.get(0), fromViews);
            // Cleared so values from an earlier pass, including those set by listeners, don't
            // survive.
            sceneSpecs.clear();
            sceneSpecs.add(new SparseArray<ViewSpecs>());
            SparseArray<ViewSpecs> fromSpecs = sceneSpecs.get(0);

            for(View v: fromViews) {
                int id = v.getId();
                ViewSpecs from = getViewSpecsOfView(v);
                fromSpecs.append(id, from);
                for (int i = 1; i < sceneViews.size(); i++) {
                    View layoutTo = sceneViews.get(i);
                    // Arrays for later scenes are created on the first view; if the first scene
                    // has no ids, only the first array exists.
                    if (sceneSpecs.size() <= i) {
                        sceneSpecs.add(new SparseArray<ViewSpecs>());
                    }
                    SparseArray<ViewSpecs> toSpecs = sceneSpecs.get(i);
                    View toV = layoutTo.findViewById(id);
                    if (toV == null || toV.getVisibility() == View.GONE) {
                        // The copy is shallow, so the background drawable is shared with the
                        // first-scene spec.
                        ViewSpecs to = from.clone();
                        if (to.alpha == 1f) {
                            to.alpha = 0f;
                        }
                        toSpecs.append(id, to);
                    } else {
                        ViewSpecs to = getViewSpecsOfView(toV);
                        if (toV.getVisibility() == View.INVISIBLE && to.alpha == 1f) {
                            to.alpha = 0f;
                        }
                        toSpecs.append(id, to);
                    }
                }
            }

            // Listeners run after every rebuild, before the interpolation that follows uses the
            // specs.
            for(OnSceneSpecsCreatedListener l : listeners) {
                l.onSceneSpecsCreated(SceneView.this);
            }
        }
    }

    /**
     * The next measure pass then re-copies text, re-measures every scene and rebuilds all specs,
     * so the scenes follow a text child whose content changed.
     */
    public void invalidateChildren() {
        mMyStartSpecs = null;
        mMyEndSpecs = null;
        forceLayout();
        requestLayout();
    }

    /**
     * Depth-first, parent before children, collecting every view with an id including v itself;
     * views without ids are skipped but still searched.
     */
    private void findAllAnimatedViews(View v, List<View> temp) {
        if (v.getId() != View.NO_ID) {
            temp.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                findAllAnimatedViews(g.getChildAt(i), temp);
            }
        }
    }

    /**
     * Sums left and top up through every ancestor, giving a position relative to the scene root,
     * whose own left and top (0 after onMeasure lays it out at 0,0) are included. Before that
     * layout all geometry reads 0.
     */
    private ViewSpecs getViewSpecsOfView(View target) {
        View parent = (View) target.getParent();
        int x = target.getLeft();
        int y = target.getTop();

        while (parent != null) {
            x = x + parent.getLeft();
            y = y + parent.getTop();
            parent = (View) parent.getParent();
        }

        ViewSpecs s = new ViewSpecs();
        s.x = x;
        s.y = y;
        s.height = target.getHeight();
        s.width = target.getWidth();
        s.alpha = target.getAlpha();
        s.rotation = target.getRotation();
        s.rotationX = target.getRotationX();
        s.rotationY = target.getRotationY();
        s.scaleX = target.getScaleX();
        s.scaleY = target.getScaleY();
        s.translationX = target.getTranslationX();
        s.translationY = target.getTranslationY();
        s.backgroundDrawable = target.getBackground();
        s.paddingTop = target.getPaddingTop();
        s.paddingLeft = target.getPaddingLeft();
        s.paddingBottom = target.getPaddingBottom();
        s.paddingRight = target.getPaddingRight();

        if (s.backgroundDrawable != null)
        {
            // mutate gives this drawable its own state, so changing it doesn't affect other
            // drawables loaded from the same resource.
            s.backgroundDrawable = s.backgroundDrawable.mutate();
        }

        return s;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scenes are re-measured only when a start or end spec is missing; other passes go
        // straight to interpolation.
        if (mMyStartSpecs == null || mMyEndSpecs == null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthSize > 0
                    && widthSize > (getPaddingLeft() + getPaddingRight())) {
                // Each scene gets this view's size minus its padding, keeping the mode; e.g. 300
                // with 16 left and right padding becomes 268. A size not larger than the padding
                // is left unchanged.
                widthSize = widthSize - (getPaddingLeft() + getPaddingRight());
            }

            if (heightSize > 0
                    && heightSize > (getPaddingTop() + getPaddingBottom())) {
                heightSize = heightSize - (getPaddingTop() + getPaddingBottom());
            }

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
                    widthMode);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
                    heightMode);

            mMyStartSpecs = new ViewSpecs();
            mMyEndSpecs = new ViewSpecs();

            // Measure children
            Log.d(TAG, "onMeasure: ");
            // Marks the specs stale so the interpolation below re-records them from the freshly
            // laid out scenes.
            initialed = false;
            // Copies the current text and typeface from the displayed text children into each
            // scene layout before measuring. This lets the scene geometry follow text set at
            // runtime; images keep the scene layout's own (a drawable can't be shared by two views).
            for(View layoutTo : sceneViews) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child instanceof TextView) {
                        View eq = layoutTo.findViewById(child.getId());
                        cloneAttributes(child, eq);
                    }
                }
                layoutTo.measure(widthMeasureSpec, heightMeasureSpec);
                // Laying each scene out at 0,0 gives its views real left and top values for
                // getViewSpecsOfView.
                layoutTo.layout(0,0, layoutTo.getMeasuredWidth(), layoutTo.getMeasuredHeight() );
            }

            View firstLayoutFrom = sceneViews.get(0);
            mMyStartSpecs.height = getPaddingTop() + firstLayoutFrom.getMeasuredHeight()
                    + getPaddingBottom();
            mMyStartSpecs.width = getPaddingLeft() + firstLayoutFrom.getMeasuredWidth()
                    + getPaddingRight();

            View lastLayoutTo = sceneViews.get(sceneViews.size() - 1);
            // getHeight matches the measured height here, as the scene was just laid out at its
            // measured size.
            mMyEndSpecs.height = getPaddingTop() + lastLayoutTo.getHeight() + getPaddingBottom();
            mMyEndSpecs.width = getPaddingLeft() + lastLayoutTo.getWidth() + getPaddingRight();
        }

        // l and t are the padding so children start inside it; r and b are not used. Children are
        // laid out here during measuring, which is why onLayout does nothing once the specs exist.
        onLayoutAndMeasure(true, getPaddingLeft(), getPaddingTop(), -1, -1);
    }

    public void addOnSceneSpecsCreatedListener(OnSceneSpecsCreatedListener listener) {
        listeners.add(listener);
    }

    public void removeOnSceneSpecsCreatedListener(OnSceneSpecsCreatedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Copies only when both views exist and have matching types; onMeasure calls it only for text
     * children, and with a null target when a scene lacks that id.
     */
    private void cloneAttributes(View from, View to) {
        if (from == null || to == null) {
            return;
        }
        if (from instanceof TextView && to instanceof TextView) {
            Log.d(TAG, "copy Text: "+((TextView) from).getText());
            ((TextView) to).setText(((TextView) from).getText());
            ((TextView) to).setTypeface(((TextView) from).getTypeface());
        }

        if (from instanceof ImageView && to instanceof ImageView) {
            ((ImageView) to).setImageDrawable(((ImageView) from).getDrawable());
        }
    }

    /**
     * Snapshot of one view in one scene; inner, so each instance belongs to a SceneView. A new
     * instance starts with alpha 1 and every other field 0 or null, including both scales.
     */
    public class ViewSpecs implements Cloneable {
        public int x;
        public int y;
        public int width;
        public int height;
        public float alpha = 1f;
        public float rotation;
        public float rotationX;
        public float rotationY;
        public float scaleX;
        public float scaleY;
        public float translationX;
        public float translationY;
        public Drawable backgroundDrawable;
        public int paddingTop;
        public int paddingLeft;
        public int paddingBottom;
        public int paddingRight;

        @Override
        public ViewSpecs clone() {
            ViewSpecs specs = null;
            try {
                // A failed clone leaves the result null.
                specs = (ViewSpecs) super.clone();
            } catch (Exception e) {
            }
            return specs;
        }
    }

    /**
     * Called from initSpecs after the per-scene specs are rebuilt, before the children are
     * interpolated.
     */
    public interface OnSceneSpecsCreatedListener {
        void onSceneSpecsCreated(SceneView sceneView);
    }
}
