/*
 * Runs the side menu as a ViewFlipper whose child 0 is the main menu and whose next child holds
 * the preferences. Main entries open fragments through showFragment; preference entries launch
 * MenuContentActivity with a content ID, and most of them also send a sidebar command to
 * MainActivity. toggleInnerMenu slides forward from child 0 or one step back from any other child,
 * while resetMenu jumps straight to child 0 without animation. Both then call
 * checkForCorrectSize(false), which animates the right_drawer view back to its recorded width if
 * one was recorded. Every row's click arrives at the single onClick, which dispatches by view ID.
 */
package com.quarovel.adviqo.adviqo_android.ui.menu;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.account.AccountFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.ChooseReaderFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.RandomChooserFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.timeline.TimelineFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

public class MenuFragment extends BasicFragment implements View.OnClickListener {

    /**
     * Child 0 is the main menu; goBack also treats child 2 as a separate case.
     */
    ViewFlipper flipper;

    View v;

    /**
     * Width of right_drawer before a full-screen resize; 0 means no width has been recorded, and
     * only checkForCorrectSize(true) records one.
     */
    int mOriginalWidth = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_side_menu, container, false);

        ImageView imV = (ImageView) v.findViewById(R.id.quick_answer_btn);

        // The quick answer button shows a different icon depending on whether calls are enabled.
        if (!Prefs.isCallEnabled()) {
            imV.setImageResource(R.drawable.ic_quickanswer_menu);
        } else {
            imV.setImageResource(R.drawable.ic_menu_random);
        }

        TextView txt = (TextView) v.findViewById(R.id.menu_about_txt);
        txt.setText(AQContext.getResStringWC(R.string.F1_0_sidebar_main_about_lma_wc, R.string.app_name));

        TextView txt2 = (TextView) v.findViewById(R.id.about_app_header);
        txt2.setText(AQContext.getResStringWC(R.string.F3_0_sidebar_about_header_wc, R.string.app_name));

        flipper = (ViewFlipper) v.findViewById(R.id.flipper);

        ViewGroup tableLayout = (ViewGroup) v.findViewById(R.id.menu_tablelayout);

        // Only the table's direct children get the listener; onClick tells the rows apart by their
        // IDs.
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            tableLayout.getChildAt(i).setOnClickListener(this);
        }

        ViewGroup preferencesLayout = (ViewGroup) v.findViewById(R.id.menue_prefs_layout);
        // The preference layout is walked recursively, unlike the table above, so nested views
        // also receive clicks.
        setOnClickListener(preferencesLayout, this);

        // The inner menu's back button shares the onClick path with the preference entry, where
        // both toggle the flipper.
        v.findViewById(R.id.menu_prefs_back).setOnClickListener(this); //back of inner menu

        return v;
    }

    /**
     * Attaches the listener to leaf views only; ViewGroups are descended into and get none.
     * Example: a layout holding a TextView and a FrameLayout with an ImageView gives the listener
     * to the TextView and the ImageView.
     */
    private void setOnClickListener(ViewGroup vg, android.view.View.OnClickListener listener) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View view = vg.getChildAt(i);

            if (view instanceof ViewGroup) {
                setOnClickListener((ViewGroup) view, listener);
            } else {
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * Returns true only when it actually moved back to child 0, so onBackPressed consumes Back
     * only while an inner page is open. The animations are cleared so the jump is instant;
     * toggleInnerMenu sets them again before each flip.
     */
    public boolean resetMenu() {
        boolean wasReset = false;
        if (flipper.getDisplayedChild() != 0) {
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
            flipper.setDisplayedChild(0);

            checkForCorrectSize(false);
            wasReset = true;
        }

        return wasReset;
    }

    @Override
    public boolean onBackPressed() {
        return resetMenu();
    }

    /**
     * On child 2 it opens the help page instead of flipping; on child 0 it reports the event as
     * unhandled; on any other child it flips one step back.
     */
    public boolean goBack() {
        boolean handled = true;

        if (flipper.getDisplayedChild() == 2) {
            toggleContent(MenuContentActivity.CONTENT_VALUE_HELP); //on CONTENT back goto HELP MENU (default)
        } else if (flipper.getDisplayedChild() == 0) {
            handled = false;
        } else {
            toggleInnerMenu();
        }

        return handled;
    }

    private void toggleInnerMenu() {
        if (getView() != null) {

            // The version label is refreshed on every toggle, before the flip.
            View version_tv = getView().findViewById(R.id.menu_prefs_version);

            if (version_tv != null) {

                if ("release".equals("release")) {
                    ((TextView) version_tv).setText(String.format(AQContext.getResString(R.string.F1_0_menu_prefs_version_release_wc), "1.4.0"));
                } else {
                    ((TextView) version_tv).setText(String.format(AQContext.getResString(R.string.F1_0_menu_prefs_version_wc_wc), "1.4.0", 804));
                }
            }
        }

        // From child 0 the flip goes forward with a right-to-left slide; from any other child it
        // goes one step back with the opposite slide.
        if (flipper.getDisplayedChild() == 0) {

            Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
            Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_left);
            flipper.setInAnimation(in);
            flipper.setOutAnimation(out);
            flipper.showNext();

            checkForCorrectSize(false);
        } else {
            Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_left);
            Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_right);
            flipper.setInAnimation(in);
            flipper.setOutAnimation(out);
            flipper.showPrevious();

            checkForCorrectSize(false);
        }
    }

    /**
     * With fullscreen true, it records the original width once and animates the drawer to the
     * display width over 300 ms. With false, it animates back only when a width was recorded and
     * the current layout width differs from it.
     */
    private void checkForCorrectSize(boolean fullscreen) {
        if (fullscreen) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            View f = v.findViewById(R.id.right_drawer);
            android.view.ViewGroup.LayoutParams lp = f.getLayoutParams();
            if (mOriginalWidth == 0) {
                mOriginalWidth = lp.width;
            }

            // The animation reads its start width from the view when constructed here.
            ResizeWidthAnimation anim = new ResizeWidthAnimation(f, size.x);
            anim.setDuration(300);
            f.startAnimation(anim);
        } else if (mOriginalWidth != 0) {
            View f = v.findViewById(R.id.right_drawer);
            android.view.ViewGroup.LayoutParams lp = f.getLayoutParams();

            if (lp.width != mOriginalWidth) {
                ResizeWidthAnimation anim = new ResizeWidthAnimation(f, mOriginalWidth);
                anim.setDuration(300);
                f.startAnimation(anim);
            }
        }
    }

    /**
     * Starts a new MenuContentActivity on each call; the int extra picks which page it shows.
     */
    public void toggleContent(int contentValue) {
        Intent intent = new Intent(getActivity(), MenuContentActivity.class);
        intent.putExtra(MenuContentActivity.CONTENT_KEY, contentValue);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_home:
                showFragment(TimelineFragment.class, null);
                break;
            case R.id.menu_random_reader:
                showFragment(RandomChooserFrag.class, null);
                break;
            case R.id.menu_chooser_reader:
                showFragment(ChooseReaderFragment.class, null);
                break;
            case R.id.menu_main_account:
                showFragment(AccountFragment.class, null);
                break;
            case R.id.menu_preferences:
            // Opening the preferences and their back button share one action; toggleInnerMenu
            // chooses the direction from the displayed child.
            case R.id.menu_prefs_back:
                toggleInnerMenu();
                break;

            case R.id.menu_faq:
                toggleContent(MenuContentActivity.CONTENT_VALUE_HELP);
                executeCommand(MainActivity.COMMAND_SIDEBAR_LIST_HELP, null);
                break;

            case R.id.menu_prefs_support:
                toggleContent(MenuContentActivity.CONTENT_VALUE_SUPPORT);
                executeCommand(MainActivity.COMMAND_SIDEBAR_LIST_SUPPORT, null);
                break;

            // General conditions sends no sidebar command, unlike the other content pages.
            case R.id.menu_prefs_general_cond:
                toggleContent(MenuContentActivity.CONTENT_VALUE_GENERAL_COND);
                break;

            case R.id.menu_prefs_policy:
                toggleContent(MenuContentActivity.CONTENT_VALUE_PRIVACY_POL);
                executeCommand(MainActivity.COMMAND_SIDEBAR_LIST_PRIVACY, null);
                break;

            case R.id.menu_prefs_license:
                toggleContent(MenuContentActivity.CONTENT_VALUE_LICENSE);
                executeCommand(MainActivity.COMMAND_SIDEBAR_LIST_LICENSE, null);
                break;

            case R.id.menu_prefs_imprint:
                toggleContent(MenuContentActivity.CONTENT_VALUE_IMPRINT);
                executeCommand(MainActivity.COMMAND_SIDEBAR_LIST_IMPRINT, null);
                break;

            default:
                break;
        }
    }

    // -------------------------------- Classes --------------------------------

    public class ResizeWidthAnimation extends Animation {
        /**
         * Target width in pixels.
         */
        private int mWidth;
        /**
         * Taken once in the constructor, so the animation starts from the view's width at creation
         * time, not at start.
         */
        private int mStartWidth;
        private View mView;

        public ResizeWidthAnimation(View view, int width) {
            mView = view;
            mWidth = width;
            mStartWidth = view.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation: from 300 px to 1080 px at interpolatedTime 0.5 gives 300 + 780
            // * 0.5 = 690 px.
            int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);

            // Changes the layout params and requests a layout on every frame, so the view is truly
            // resized rather than scaled, and the last frame leaves it at the target width.
            mView.getLayoutParams().width = newWidth;
            mView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the animation framework that this animation changes the view's bounds.
            return true;
        }
    }
}
