/*
 * Hosts one content area and a right-hand drawer, and switches screens, dialogs and the drawer
 * when intents or fragments ask through showFragment and executeCommand. showFragment creates the
 * fragment by reflection and runs it through checkAlternateActionIfNotAllowed, which may show a
 * dialog, a toast or a different screen instead. If nothing intercepts it, transaction replaces
 * the fragment in frag_place1 and puts it on the back stack. While the drawer is open, transaction
 * parks the fragment in nextToShow and closes the drawer, and the drawer-closed callback runs
 * transaction again. Back handling goes from the drawer, to the current fragment, to the back
 * stack, and finally to the root timeline or a quit dialog.
 */
package com.quarovel.adviqo.adviqo_android.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.parse.ParseAnalytics;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.Appirater;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.model.CallRequest;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.callhistory.CallHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.RandomChooserFrag;
import com.quarovel.adviqo.adviqo_android.ui.credits.BalanceFragment;
import com.quarovel.adviqo.adviqo_android.ui.credits.CompleteRegister;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallBackFoundFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallBackNotAvailableFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallSearchingFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ChangePasswordFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ProfileFragment;
import com.quarovel.adviqo.adviqo_android.ui.menu.MenuFragment;
import com.quarovel.adviqo.adviqo_android.ui.register.ProfileRegisterFragment;
import com.quarovel.adviqo.adviqo_android.ui.register.RegisterActivity;
import com.quarovel.adviqo.adviqo_android.ui.start.HelpActivity;
import com.quarovel.adviqo.adviqo_android.ui.start.RatingDialog;
import com.quarovel.adviqo.adviqo_android.ui.timeline.TimelineFragment;
import com.quarovel.adviqo.adviqo_android.utils.DebugUtils;
import com.quarovel.adviqo.adviqo_android.utils.ImageUtils;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Main Activity
 */
public class MainActivity extends BaseActivity implements BasicFragment.OnFragmentInteractionListener {
    /**
     * Intent actions matched in executeIntentAndCheckForTutorialScreen: NO_LATER opens
     * ProfileRegisterFragment with no arguments, CREATE_COMP_ACC opens CompleteRegister with
     * show_later set, and WITH_LATER opens ProfileRegisterFragment with ARG_START_ARGUMENT set to
     * 1.
     */
    public static final String ACTION_START_COMPLETE_YOUR_PROFILE_NO_LATER_BUTTON = "complete_your_profile_no_later_button";
    public static final String ACTION_START_CREATE_COMP_ACC_WITH_LATER_BUTTON = "complete_your_registration";
    public static final String ACTION_START_COMPLETE_YOUR_PROFILE_WITH_LATER_BUTTON = "complete_your_profile";
    public static final String ARG_START_ARGUMENT = "start_Agument";

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this activity. It is true from onResume until
     * onPause, which lets other code tell whether this screen is in the foreground.
     */
    public static boolean isActive = false;

    /**
     * Is called when a fragment sents this command to MainActivity. The Bundle contains some extras, which can vary depending of the command!<br>
     * Get Extras (and implement) from command and do the right "transaction" on MainActivity.<br>
     * <p/>
     * It performs all operations on the main-activity.<br>
     * if an action happens on can - for example - realized here :<br>
     * - showing Dialogs<br>
     * - showing new fragments<br>
     */
    public static final int COMMAND_TOGGLE_SIDEBAR = 2000;
    /**
     * The command codes only need distinct values. The rest of the class groups them in ranges:
     * 2000 for the drawer, 4000 for help, 5000s for dialogs, 6000 for register, 7000s for sidebar
     * items, and 9980 and up for activity-level actions.
     */
    public static final int COMMAND_EXIT = 9998;

    public static final int COMMAND_SHOW_ACTIONBAR = 9981;
    public static final int COMMAND_HIDE_ACTIONBAR = 9980;

    public static final int COMMAND_SHOW_DIALOG_FIRST_CALL = 5000;
    public static final int COMMAND_SHOW_DIALOG_GET_MORE_CALLS = 5001;
    public static final int COMMAND_SHOW_DIALOG_RATE_READER = 5003;
    public static final int COMMAND_SHOW_DIALOG_WANT_TO_CREATE_ACC = 5004;
    public static final int COMMAND_SHOW_DIALOG_USE_FOR_CHATS = 5005;
    /**
     * for limited chats message
     */
    public static final int COMMAND_SHOW_DIALOG_GET_MORE_CHATS = 5006;

    /**
     * Private dialog codes used only inside this class: the quit prompt from the back key on the
     * timeline, the verification prompt from the account gate, and the offline-reader prompt from
     * the chat gate.
     */
    private static final int COMMAND_SHOW_DIALOG_REALLY_QUIT = 5002;
    private static final int COMMAND_SHOW_DIALOG_ACCOUNT_NOT_VERIFIED = 5007;
    private static final int COMMAND_SHOW_DIALOG_READER_OFFLINE = 5008;

    /**
     * Starts RegisterActivity for a result. Only executeCommand can reach it, through this private
     * code.
     */
    private static final int COMMAND_START_REGISTER = 6000;


    /**
     * The Sidebar list commands
     */
    public static final int COMMAND_SIDEBAR_LIST_HELP = 7001;
    /**
     * executeCommand accepts these sidebar codes but does nothing for them; they fall through to a
     * plain break.
     */
    public static final int COMMAND_SIDEBAR_LIST_RATE = 7002;
    public static final int COMMAND_SIDEBAR_LIST_SUPPORT = 7003;
    public static final int COMMAND_SIDEBAR_LIST_GENERAL_COND = 7004;
    public static final int COMMAND_SIDEBAR_LIST_PRIVACY = 7005;
    public static final int COMMAND_SIDEBAR_LIST_LICENSE = 7006;
    public static final int COMMAND_SIDEBAR_LIST_ABOUT = 7007;
    public static final int COMMAND_SIDEBAR_LIST_REGISTRATION = 7008;
    public static final int COMMAND_SIDEBAR_LIST_IMPRINT = 7009;

    /**
     * This command will only called on MainActivity, not at a basic fragment!<br>
     * Should go back to previous page (or BACK to exit at initstart)
     */
    public static final int COMMAND_GO_BACK = 9999;


    // show help screen
    private static final int COMMAND_OPEN_HELP = 4000;

    /**
     * Taken when the instance is constructed. transaction, the dialogs and
     * removeLastScreenFromBackstack use it, while other methods call getFragmentManager()
     * directly.
     */
    FragmentManager mFragmentManager = getFragmentManager();

    /**
     * sidebar menu objects
     */
    MenuFragment mMenuFragment;
    private DrawerLayout mDrawerLayout;
    /**
     * Fragment waiting for the drawer to finish closing. transaction sets it when the drawer is
     * open and clears it on the next run with the drawer closed, so onDrawerClosed replays it at
     * most once.
     */
    BasicFragment nextToShow = null;

    private int mDebugInt = 300;
    private ActionBar mActionBar;
    /**
     * Merged style currently shown in the bar. setActionBarStyle merges each new style into it and
     * redraws only when the merge reports a change.
     */
    private ActionbarStyle mActionbarStyle;
    /**
     * One dialog instance reused by every showAQDialog call. Its layout id and arguments are
     * overwritten on each show, so only one of these dialogs can be added at a time.
     */
    private AQDialog mDialog = new AQDialog();
    /**
     * Separate from mDialog, so a rating prompt is not blocked by the 333 ms dialog gate or by an
     * added mDialog.
     */
    private RatingDialog mRatingDialog = new RatingDialog();

    /**
     * When true, the next onResume clears it and skips that resume's timeline, start-fragment,
     * rating and Adjust steps, exactly once.
     */
    private boolean mFisrststartTutorialIsRunning = false;
    /**
     * One-shot target that the next full onResume shows and then resets to null; null means no
     * screen is queued.
     */
    private Class<? extends BasicFragment> mFragmentToShowAtStart = null;
    /**
     * Time in ms of the last add made by showAQDialog. isDialogAllowedToAdd requires more than 333
     * ms since then.
     */
    private long mLastDialogAddAction = 0l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // request the actionbar overlay
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // Content is set only after the overlay request above, because window features must be
        // requested before any content is added. The overlay lets fragments draw under the
        // transparent action bar.
        setContentView(R.layout.activity_main);
        // setupDesign reads the action bar and the drawer view from this layout, so it has to run
        // after setContentView.
        setupDesign();

        // show the timeline
        getFragmentManager().beginTransaction().replace(R.id.frag_place1, getFragment(TimelineFragment.class)).commit();

        // The first timeline is committed without addToBackStack, so it stays as the root. Popping
        // every entry brings it back, and back on it finishes the activity.
        checkForUpdates();

        // parse incoming intent, for example open a chat with chat-id x
        executeIntentAndCheckForTutorialScreen(getIntent());

        // update the credits on start
        AQContext.getProfile().refreshLocalCreditsInBackground(null);
        Track.sendEvent("open_app", "Main activity opened");

        // Check if user should rate us
        Appirater.appLaunched(this);

        // If the app was opened through a push notification, track this event
        ParseAnalytics.trackAppOpenedInBackground(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent for an instance that already exists goes through the same action dispatch
        // as the launch intent, so a push can switch screens while the app is open.
        executeIntentAndCheckForTutorialScreen(intent);
    }

    /**
     * shows the help screen if the previous condition is true:<br>
     * The help screen was not already seen.<br>
     *
     * @return true if screen was just started (because check was ok), false if a screen was not started (bacuse of any condition).
     */
    private boolean showHelpIfNotAlreadyShown() {
        // first open activity with intent -> show help screen.
        if (!Prefs.isHelpScreenAlreadyShown()) {
            // The flag is stored right after HelpActivity starts, so later calls return false and
            // the help screen opens once per stored preference.
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));

            Prefs.setHelpScreenAlreadyShown(true);
            return true;
        }
        return false;
    }

    /**
     * execute command from an intent
     *
     * @param intent
     */
    private void executeIntentAndCheckForTutorialScreen(Intent intent) {
        String action;

        // A missing intent, a missing action or an unknown action only triggers the one-time help
        // screen. Every known action skips it.
        if (intent == null) {
            showHelpIfNotAlreadyShown();
        } else {
            action = intent.getAction();

            if (action == null) {
                showHelpIfNotAlreadyShown();
            } else {
                // Push tracking runs before the switch for any non-null action, unknown ones
                // included.
                if (intent.getBooleanExtra("app_opened_with_push", false)) {
                    Track.sendEvent("ap_opened_by_notification", action);
                }

                switch (action) {
                    case "showChat":
                        // The full extras bundle becomes the chat's arguments. The gate in
                        // showFragment can still replace the chat with a dialog or with the
                        // profile-register screen.
                        showFragment(ChatMessageFragment.class, intent.getExtras());
                        break;
                    case "showCall":
                        // With calls disabled, this action is dropped with no feedback.
                        if (Prefs.isCallEnabled()) {
                            showFragment(CallHistoryFragment.class, null);
                        }
                        break;
                    case "showChatHistory":
                        showFragment(ChatHistoryFragment.class, null);
                        break;
                    case "start_profile":
                        showFragment(ProfileFragment.class, null);
                        break;
                    case "start_change_pw":
                        showFragment(ChangePasswordFragment.class, intent.getExtras());
                        break;
                    case "show_rating":
                        // The rating command reads extra_reader from these extras. With no extras
                        // it only logs a warning.
                        executeCommand(COMMAND_SHOW_DIALOG_RATE_READER, intent.getExtras());
                        break;
                    case "check_chat_update":
                        String callID = intent.getStringExtra("random_chat_id");
                        String readerUserId = intent.getStringExtra("reader_user_id");
                        String readerName = intent.getStringExtra("name");
                        // The chat is reopened as online with the new reader data, and only
                        // when a chat is the current screen.
                        updateChatWindowIfNecessary(callID, readerUserId, readerName, User.ONLINE_STATE_ONLINE);
                        break;
                    case ACTION_START_CREATE_COMP_ACC_WITH_LATER_BUTTON:
                        // show_later true lets CompleteRegister offer a postpone option; the other
                        // path passes no such flag.
                        Bundle bund = new Bundle();
                        bund.putBoolean("show_later", true);
                        showFragment(CompleteRegister.class, bund);
                        break;
                    case ACTION_START_COMPLETE_YOUR_PROFILE_WITH_LATER_BUTTON:
                        Bundle b = new Bundle();
                        // Value 1 marks the variant with a later button; the no-later action
                        // passes null arguments instead.
                        b.putInt(MainActivity.ARG_START_ARGUMENT, 1);
                        showFragment(ProfileRegisterFragment.class, b);
                        break;
                    case ACTION_START_COMPLETE_YOUR_PROFILE_NO_LATER_BUTTON:
                        showFragment(ProfileRegisterFragment.class, null);
                        break;
                    default:
                        // Any other action string falls back to the one-time help screen.
                        showHelpIfNotAlreadyShown();
                }
            }
        }
    }

    /**
     * Acts only when a chat is the current fragment in frag_place1. It sends a back press, which
     * pops that chat unless the chat's own onBackPressed consumes it, then opens a new chat built
     * from the reader id, name and state. With any other screen current, nothing happens.
     */
    private void updateChatWindowIfNecessary(String callID, String readerUserId, String readerName, int onlineState) {
        BasicFragment act = getActualAddedFragment();
        if (act != null && act instanceof ChatMessageFragment) {
            Bundle args = ChatMessageFragment.createNewArguments(readerUserId, readerName, onlineState);
            onBackPressed();
            showFragment(ChatMessageFragment.class, args);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check for crashes, on timeline show the status, like online, credits, unread chats/calls
        checkForCrashes();
        // Set before the branch below, so it is true even on the single resume the tutorial flag
        // skips.
        isActive = true;

        BasicFragment bf = getActualAddedFragment();
        // A running first-start tutorial uses up exactly one resume. The flag is cleared and
        // everything in the else branch is skipped for that resume.
        if (mFisrststartTutorialIsRunning) {
            mFisrststartTutorialIsRunning = false;
        } else {
            // Switches the timeline content back on after onPause switched it off.
            if (bf instanceof TimelineFragment) {
                TimelineFragment sf = (TimelineFragment) bf;
                sf.setVisibleContent(true);
            }
            // Shown once and then cleared, so a later resume does not open the same screen again.
            if (mFragmentToShowAtStart != null) {
                showFragment(mFragmentToShowAtStart, null);
                mFragmentToShowAtStart = null;
            }

            // A stored reader id longer than 2 characters schedules the rating dialog after
            // Prefs.getReaderToRateDelayTime() ms. The id is read again when the message fires,
            // not captured here.
            String readerToRate = Prefs.getReaderToRate();
            if (readerToRate != null && readerToRate.length() > 2) {
                // The Handler is built in onResume on the main thread, so the callback runs on the
                // UI thread. Any exception while showing the rating dialog, for example after
                // state was saved, is swallowed.
                Handler hand = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            String readerToRate = Prefs.getReaderToRate();
                            Bundle b = new Bundle();
                            b.putString("extra_reader", readerToRate);
                            executeCommand(COMMAND_SHOW_DIALOG_RATE_READER, b);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
                // The message carries no data (what = 0); it only triggers the callback after the
                // delay.
                hand.sendEmptyMessageDelayed(0, Prefs.getReaderToRateDelayTime());
            }
            Adjust.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // we set it to false here, for example we could go to another screen at timeline, the heavy-union can clean.
        // on resume we set it to true
        BasicFragment bf = getActualAddedFragment();
        // While paused, the timeline content is switched off; onResume switches it on again.
        if (bf instanceof TimelineFragment) {
            TimelineFragment sf = (TimelineFragment) bf;
            sf.setVisibleContent(false);
        }
        isActive = false;
        Adjust.onPause();
    }

    private void setupDesign() {
        mActionBar = getActionBar();

        // create actionbar design
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        // Taps on the custom bar's image and title go to the current fragment's
        // executeActionbarClick. With no fragment in frag_place1, the tap does nothing.
        ImageView ab_iv = (ImageView) actionBarLayout.findViewById(R.id.actionbar_image);
        TextView ab_tv = (TextView) actionBarLayout.findViewById(R.id.actionbar_text);
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicFragment actFrg = getActualAddedFragment();
                if (actFrg != null)
                    actFrg.executeActionbarClick();
            }
        };
        ab_iv.setOnClickListener(ocl);
        ab_tv.setOnClickListener(ocl);

        // Hides the built-in icon and title so that only the inflated custom layout is shown.
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(actionBarLayout);

        // this 3 lines provide a transparent-effect on swipe:
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        // The stacked and split bars get the same fully transparent colour as the main bar, so
        // content under the overlay shows through all three.
        mActionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        mActionBar.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        // set click listener
        ImageButton settingButton = (ImageButton) mActionBar.getCustomView().findViewById(R.id.actionbar_settings);
        // The settings button uses the same command path fragments use to toggle the right drawer.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeCommand(COMMAND_TOGGLE_SIDEBAR, null);
            }
        });

        ImageButton backButton = (ImageButton) mActionBar.getCustomView().findViewById(R.id.actionbar_back);
        // On the timeline this button opens HelpActivity. On any other screen it acts like the
        // hardware back key through onBackPressed.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActualAddedFragment() instanceof TimelineFragment) {
                    executeCommand(COMMAND_OPEN_HELP, null);
                } else {
                    onBackPressed();
                }
            }
        });
        // If an fragment does not set the style we use this mActionbarStyle
        setActionBarStyle(new ActionbarStyle(false, "", null, 0, 0));

        // configure drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_layout);
        // The drawer layout is the root view of activity_main; touch-mode focus is turned off for
        // it.
        mDrawerLayout.setFocusableInTouchMode(false);
        // Opening the drawer hides the action bar. Closing it shows the bar, resets the menu and,
        // if transaction parked a fragment, runs transaction again; that second call finds the
        // drawer closed and commits.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View view, float v) {
            }

            @Override
            public void onDrawerOpened(View view) {
                Track.sendEvent("open_screen", "Menu");
                setActionBarVisibility(false);
            }

            @Override
            public void onDrawerClosed(View view) {
                Track.sendEvent("open_screen", "Menu closed");
                setActionBarVisibility(true);
                getMenuFragment().resetMenu();
                if (nextToShow != null)
                    transaction(nextToShow);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // The bar is shown again only when the right drawer is idle, fully hidden and
                // closed.
                if ((newState == DrawerLayout.STATE_IDLE) && (!mDrawerLayout.isDrawerVisible(Gravity.RIGHT))
                        && (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT))) {
                    setActionBarVisibility(true);
                } else {
                    setActionBarVisibility(false);
                }
            }
        });
    }

    /**
     * Returns the fragment in frag_place1 cast to BasicFragment, or null with a warning when none
     * is added. Callers check for null or use instanceof, which is false for null.
     */
    private BasicFragment getActualAddedFragment() {
        Fragment bf = getFragmentManager().findFragmentById(R.id.frag_place1);
        if (bf == null) {
            Logg.w(TAG, "getActualAddedFragment() no fragment added!");
        }
        return (BasicFragment) bf;
    }

    /**
     * Looks up the drawer's MenuFragment lazily and caches it. If the lookup returns null, nothing
     * is cached and the next call looks again.
     */
    private MenuFragment getMenuFragment() {
        if (mMenuFragment == null)
            mMenuFragment = (MenuFragment) getFragmentManager().findFragmentById(R.id.right_drawer);
        return mMenuFragment;
    }

    /**
     * Back is handled here in two cases, both returning false without calling the superclass: with
     * the drawer open, the menu goes back one level or the drawer closes; on the timeline, the
     * quit dialog is requested. Other keys, and back on other screens, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // sidebar open
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {

                // at first let the sidebar react
                if (!getMenuFragment().goBack()) {
                    // sidebar could not go back anymore, we can try to go back to timeline and close sidebar
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }
            } else {
                BasicFragment current = getActualAddedFragment();
                // we are on the timeline, "really want to leave?" should be shown!
                if (current != null && current instanceof TimelineFragment) {
                    executeCommand(COMMAND_SHOW_DIALOG_REALLY_QUIT, null);
                } else {
                    // just perform a normal back action!
                    ret = super.onKeyDown(keyCode, event);
                }
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Implementation of @see com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment.OnFragmentInteractionListener#setActionBarStyle(com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle)
     */
    @Override
    public void setActionBarStyle(ActionbarStyle abs) {
        if (abs != null) {
            boolean changed = false;
            if (mActionbarStyle == null) {
                mActionbarStyle = abs;
                changed = true;
            } else {
                changed = mActionbarStyle.setNewStyle(abs);
            }

            if (changed) {
                // back button shows "back" or "help"
                if (mActionbarStyle.hasBackButton()) {
                    ImageView backButton = ((ImageView) mActionBar.getCustomView().findViewById(R.id.actionbar_back));
                    backButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_back));
                } else {
                    ImageView backButton = ((ImageView) mActionBar.getCustomView().findViewById(R.id.actionbar_back));
                    backButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_help));
                }

                // default: settings button
                ImageView rightButton = ((ImageView) mActionBar.getCustomView().findViewById(R.id.actionbar_settings));
                // Any id other than OK or NONE gets the settings icon. NONE uses INVISIBLE rather
                // than GONE, so the button keeps its space in the layout.
                switch (mActionbarStyle.getRightButtonID()) {
                    default:
                        rightButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_btn_ab_settings));
                        rightButton.setVisibility(View.VISIBLE);
                        break;
                    case ActionbarStyle.RIGHT_BUTTON_OK:
                        rightButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_ok));
                        rightButton.setVisibility(View.VISIBLE);
                        break;
                    case ActionbarStyle.RIGHT_BUTTON_NONE:
                        rightButton.setVisibility(View.INVISIBLE);
                        break;
                }
                TextView tv_text = ((TextView) mActionBar.getCustomView().findViewById(R.id.actionbar_text));
                tv_text.setText(abs.getText());

                // set text style
                switch (abs.getTextStyle()) {
                    case ActionbarStyle.TEXT_STYLE_DEFAULT:
                        tv_text.setTextAppearance(getApplicationContext(), R.style.AQ_Text_NR_38_MainColor);
                        break;
                    case ActionbarStyle.TEXT_STYLE_APPLE:
                        tv_text.setTextAppearance(getApplicationContext(),
                                R.style.AQ_TextAppearance_Chat_header_AppleFont);
                        break;
                    default:
                        Logg.w(TAG, "TextStyle for actionbar not defined: " + abs.getTextStyle());
                        tv_text.setTextAppearance(getApplicationContext(), R.style.AQ_Text_NR_38_MainColor);
                }
                ViewUtils.setFonts(tv_text);

                // set image
                ImageView image = ((ImageView) mActionBar.getCustomView().findViewById(R.id.actionbar_image));
                String drawableURI = abs.getImageURI();
                // A URI of one character or less hides the image with GONE. Otherwise substring
                // checks pick a bundled avatar, and anything else loads as a rounded image.
                // female_icon is tested before male_icon because "female_icon" contains
                // "male_icon"; in the other order, a female URI would get the male avatar.
                if (drawableURI != null && drawableURI.length() > 1) {
                    image.setVisibility(View.VISIBLE);

                    if (drawableURI.contains("unisex_icon")) {
                        image.setImageResource(R.drawable.avatar_unisex);
                    } else if (drawableURI.contains("female_icon")) {
                        image.setImageResource(R.drawable.avatar_female);
                    } else if (drawableURI.contains("male_icon")) {
                        image.setImageResource(R.drawable.avatar_male);
                    } else {
                        ImageUtils.displayRoundedImage(image, drawableURI);
                    }
                } else {
                    image.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Pops immediately, so the entry is gone before the caller goes on. An exception, such as
     * popping after state was saved, is only logged.
     */
    @Override
    public void removeLastScreenFromBackstack() {
        try {
            mFragmentManager.popBackStackImmediate();
        } catch (Exception e) {
            Logg.e(TAG, "removeLastScreenFromBackstack() error: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Does nothing once fragment commits are no longer allowed. Otherwise the current fragment
        // gets the first chance. If it declines, or none is present, the one-time help may start.
        // Then the timeline finishes the activity, any other screen pops the stack, and an empty
        // stack shows a new timeline. Example: root timeline plus one chat entry, back pops the
        // chat.
        if (isFragmentCommitsAllowed()) {
            BasicFragment current = getActualAddedFragment();
            // current == null: maybe we have an error before coming here, fragments not yet added?
            if (current == null || !current.onBackPressed()) {
                showHelpIfNotAlreadyShown();
                FragmentManager fm = getFragmentManager();
                if (current instanceof TimelineFragment) {
                    finish();
                } else {
                    if (!fm.popBackStackImmediate()) {
                        showFragment(TimelineFragment.class, null);
                    }
                }
            }
        }
    }

    private void setActionBarVisibility(boolean visible) {
        if (visible)
            mActionBar.show();
        else
            mActionBar.hide();
    }

    /**
     * Does nothing when f1 equalsTo the current fragment, so a repeated request drops its new
     * arguments. Any exception, including one from a null f1, is logged and the screen stays as it
     * was.
     */
    private void transaction(BasicFragment f1) {
        try {
            // With the drawer open, nothing is committed here. The fragment waits in nextToShow
            // until onDrawerClosed calls this method again.
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                nextToShow = f1;
                mDrawerLayout.closeDrawers();
            } else {
                nextToShow = null;

                BasicFragment c_f = getActualAddedFragment();
                if (!(f1.equalsTo(c_f))) {
                    // if new Fragment is a Timeline fragment (this happens when you click back from last fragment to Timeline
                    // you must pop all other fragments out of the backstack, a timeline fragment is displayed only once!
                    if (f1 instanceof TimelineFragment) {
                        // n is read once before popping, so the loop pops exactly the starting
                        // count. Example: with 3 entries it pops 3, leaving the root, and the
                        // commit below then adds one timeline entry.
                        for (int i = 0, n = mFragmentManager.getBackStackEntryCount(); i < n; i++) {
                            mFragmentManager.popBackStackImmediate();
                        }
                    }

                    FragmentTransaction ft = mFragmentManager.beginTransaction();

                    // do not show the searching, and for example "NotAvailable" on backstack anymore, if a user comes back to the searching
                    if ((c_f instanceof CallSearchingFrag) || (c_f instanceof CallBackFoundFrag)
                            || (c_f instanceof CallBackNotAvailableFrag)) {
                        // popBackStack is queued, and so is the commit below, so the pop runs
                        // first. The short-lived call screens leave the stack, and back from the
                        // new screen skips them.
                        mFragmentManager.popBackStack();
                    }
                    // A profile-register screen is dropped the same way once the profile is filled
                    // in, so back cannot return to it.
                    if(c_f instanceof ProfileRegisterFragment && AQContext.getProfile().isFillProfileDone()){
                        mFragmentManager.popBackStack();
                    }

                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // replace plus addToBackStack(null) lets a later pop bring back the previous
                    // fragment. commit is asynchronous, so getActualAddedFragment still returns
                    // the old fragment until the commit runs.
                    ft.replace(R.id.frag_place1, f1);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        } catch (Exception e) {
            Logg.e(TAG, "transaction() error: " + e.getMessage());
        }
    }

    @Override
    public void showFragment(Class<? extends BasicFragment> clazz, Bundle arguments) {

        // A new instance is created on every call; reflection failure gives null.
        BasicFragment f = getFragment(clazz);
        testFkt();

        // The gate may itself call showFragment with another class, so one call can end on a
        // different screen or only a dialog. Arguments may be null.
        if (!checkAlternateActionIfNotAllowed(f, arguments)) {
            // no alternate screen shown instead of the current! (because no not rated user, or bad chat balance,..)
            if (f != null) {
                // Arguments must be set before the fragment is added; setting them on an added
                // fragment whose state is saved throws.
                f.setArguments(arguments);
                transaction(f);
            } else {
                // the fragment could not be created, don't show it!
                Logg.e(TAG, "Could not show Fragment: " + clazz.getSimpleName());
            }
        }
    }

    /**
     * test hook, currently empty.
     */
    private void testFkt() {

    }

    /**
     * You can use this method to pick out some fragments and perform something else instead of allowing to show them (perform another action)<br><br>
     *
     * @param f                           the fragment which someone wants to show
     * @param theExtrasForThisFragment
     *@return true if an alternate action is performed! false if nothing is happened, then process to normal process (show the fragment) will be done
     */
    private boolean checkAlternateActionIfNotAllowed(BasicFragment f, Bundle theExtrasForThisFragment) {

        // Checks run in a fixed order, and the first match returns true: account and verification
        // for profile, chat and call; profile completion for call and chat; redirects for a
        // finished register screen and for the chooser with calls off; call dialogs; chat dialogs;
        // and the network. The time measure ends only on the final false path.
        DebugUtils.startTimeMeasure(60);

        // check if user wants to go to profile, change password etc. but has a guest account (we need a normal registered es-account with a high hierarchy than a non-verified guest account)
        if (f instanceof ProfileFragment || f instanceof ChatMessageFragment || f instanceof CallSearchingFrag) {

            try {
                // An AQParseException from either account check shows the network alert and blocks
                // the screen.
                if (!AQContext.getProfile().hasAtLeastFreeAccount()) {
                    executeCommand(COMMAND_SHOW_DIALOG_WANT_TO_CREATE_ACC, null);
                    return true;
                }

                if (!AQContext.getProfile().isPhoneVerified()) {
                    executeCommand(COMMAND_SHOW_DIALOG_ACCOUNT_NOT_VERIFIED, null);
                    return true;
                }
            } catch (AQParseException e) {
                ViewUtils.showNetworkErrorAlert(this);
                return true;
            }
        }

        // check if we should show the profile register instead of calling/chatting
        if (!AQContext.getProfile().isFillProfileDone()) {
            // user should register his profile! show register fragment and return
            if (f instanceof CallSearchingFrag) {
                // The extras meant for the call or chat go to the register screen. That request
                // passes through this gate again, and no branch before the network check matches
                // an unfinished ProfileRegisterFragment, so this does not loop.
                showFragment(ProfileRegisterFragment.class, theExtrasForThisFragment);
                return true;
            } else if (f instanceof ChatMessageFragment) {
                showFragment(ProfileRegisterFragment.class, theExtrasForThisFragment);
                return true;
            }
        }

        // A request for the register screen after the profile is finished becomes a back press
        // instead.
        if (AQContext.getProfile().isFillProfileDone() && (f instanceof ProfileRegisterFragment)) {
            onBackPressed();
            return true;
        } else if (f instanceof RandomChooserFrag && !Prefs.isCallEnabled()) {
            // show only the chat!
            showFragment(ChatMessageFragment.class, ChatMessageFragment.createNewArguments("", "", User.ONLINE_STATE_OFFLINE));
            return true;
        }

        // The call checks run only when a dialog could be added. Within 333 ms of a dialog, or
        // while one is added, the whole block is skipped and the call screen can open after the
        // network check.
        if (isDialogAllowedToAdd() && f instanceof CallSearchingFrag && Prefs.isCallEnabled()) {
            boolean dedicated = true;
            if (theExtrasForThisFragment != null) {
                // If the key is missing or the extras are null, the call counts as dedicated.
                dedicated = theExtrasForThisFragment.getBoolean("arg_partner_dedicated", true); // default is dedicated call
            }

            // A null partner id here means the extras were missing or had no reader id.
            String dedCallPartnerID = theExtrasForThisFragment != null
                    ? theExtrasForThisFragment.getString("arg_partner_reader_id") : null;

            // if we want a random call, but already have a random call request
            if (!dedicated && CallRequest.getMyRandomCallRequest() != null) {
                ViewUtils.showToast(this, R.string.future_popup_already_call_equest);
                return true;
            }

            // if we have a dedicated call request to the same reader which we want to call
            if (CallRequest.getMyCallRequest(dedCallPartnerID) != null) {
                ViewUtils.showToast(this, R.string.future_popup_already_call_equest);
                return true;
            }

            // The free-trial popup is checked before the credit check, and both dialogs receive
            // the original extras.
            if (AQContext.getProfile().showTryForFree(false)
                    && Prefs.isShowFirstCallPopup()) {
                executeCommand(COMMAND_SHOW_DIALOG_FIRST_CALL, theExtrasForThisFragment);
                return true;
            }

            // not enough credits at the user's account, show a dialog
            if (AQContext.getProfile().getCredits_cached() < BackendCalls.getMinNeededCreditsToStartCallWithoutWarning()) {
                executeCommand(COMMAND_SHOW_DIALOG_GET_MORE_CALLS, theExtrasForThisFragment);
                return true;
            }
        }

        if (isDialogAllowedToAdd() && f instanceof ChatMessageFragment) {
            if (AQContext.getProfile().showTryForFree(false) && Prefs.isShowFirstChatPopup()) {
                executeCommand(COMMAND_SHOW_DIALOG_USE_FOR_CHATS, theExtrasForThisFragment);
                return true;
            }

            if (theExtrasForThisFragment != null) {
                // -1 stands for a missing state. It matches neither invisible nor offline, so the
                // chat opens directly.
                int onlineState = theExtrasForThisFragment.getInt("args_online_state", -1);
                if (onlineState == User.ONLINE_STATE_INVISIBLE || onlineState == User.ONLINE_STATE_OFFLINE) {
                    String name = theExtrasForThisFragment.getString("args_name", "");
                    String id = theExtrasForThisFragment.getString("args_reader", "");
                    // The offline-reader dialog needs both a name and a reader id that are not
                    // empty.
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(id)) {
                        executeCommand(COMMAND_SHOW_DIALOG_READER_OFFLINE, theExtrasForThisFragment);
                        return true;
                    }
                }
            }
        }

        // last check: is network online ? (show an alert if not online, but do not go to background here!)
        if (!Utils.isNetworkOnline()) {
            ViewUtils.showNetworkErrorAlert(this);
            return true;
        }

        DebugUtils.endTimeMeasure(60, "checkAlternateActionIfNotAllowed: complete");
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //after in-app purchase
        if (requestCode == 10001) {
            BasicFragment actFrag = getActualAddedFragment();
            if (actFrag != null && actFrag instanceof BalanceFragment) {
                actFrag.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Reflection needs an accessible no-argument constructor. On failure the trace is printed and
     * null is returned, which showFragment logs.
     */
    private BasicFragment getFragment(Class<? extends BasicFragment> clazz) {

        BasicFragment f = null;
        try {
            f = clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return f;
    }

    /**
     * Executes a command sent to the MainActivity.
     *
     * @param command
     * @param extras
     */
    @Override
    public void executeCommand(int command, Bundle extras) {
        // Every command runs inside one catch-all, so a failing command is logged and does not
        // crash the activity. Dialog commands go through showAQDialog, whose gate can drop them
        // silently.
        try {

            boolean mustTransaction = false;
            BasicFragment upFrag = null;

            switch (command) {
                case COMMAND_TOGGLE_SIDEBAR:
                    mustTransaction = false;
                    // Opening or closing here also fires the drawer listener set in setupDesign,
                    // which hides or shows the action bar.
                    if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.RIGHT);
                    }
                    break;
                case COMMAND_GO_BACK:
                    onBackPressed();
                    break;
                case COMMAND_SIDEBAR_LIST_HELP:
                case COMMAND_SIDEBAR_LIST_RATE:
                case COMMAND_SIDEBAR_LIST_SUPPORT:
                case COMMAND_SIDEBAR_LIST_GENERAL_COND:
                case COMMAND_SIDEBAR_LIST_PRIVACY:
                case COMMAND_SIDEBAR_LIST_LICENSE:
                case COMMAND_SIDEBAR_LIST_IMPRINT:
                case COMMAND_SIDEBAR_LIST_ABOUT:
                case COMMAND_SIDEBAR_LIST_REGISTRATION:
                    break;
                case COMMAND_HIDE_ACTIONBAR:
                    setActionBarVisibility(false);
                    break;
                case COMMAND_SHOW_ACTIONBAR:
                    setActionBarVisibility(true);
                    break;
                case COMMAND_EXIT:
                    finish();
                    break;
                case COMMAND_SHOW_DIALOG_FIRST_CALL:
                    showAQDialog(R.layout.aq_dialog_style1_first_call, extras);
                    break;
                case COMMAND_SHOW_DIALOG_GET_MORE_CALLS:
                    // With calls disabled, this command shows nothing.
                    if (Prefs.isCallEnabled())

                        showAQDialog(R.layout.aq_dialog_style2_get_what_you_need_calls, extras);
                    break;
                case COMMAND_SHOW_DIALOG_GET_MORE_CHATS:
                    showAQDialog(R.layout.aq_dialog_get_what_you_need_chats, extras);
                    break;
                case COMMAND_SHOW_DIALOG_REALLY_QUIT:
                    // The quit and verification dialogs get no extras, even if extras were passed
                    // in.
                    showAQDialog(R.layout.aq_dialog_really_quit, null);
                    break;
                case COMMAND_SHOW_DIALOG_WANT_TO_CREATE_ACC:
                    showAQDialog(R.layout.aq_dialog_want_create_account, extras);
                    break;
                case COMMAND_SHOW_DIALOG_USE_FOR_CHATS:
                    showAQDialog(R.layout.aq_dialog_want_use_chat, extras);
                    break;
                case COMMAND_SHOW_DIALOG_ACCOUNT_NOT_VERIFIED:
                    showAQDialog(R.layout.aq_dialog_verify_account, null);
                    break;
                case COMMAND_SHOW_DIALOG_READER_OFFLINE:
                    showAQDialog(R.layout.aq_dialog_reader_offline, extras);
                    break;
                case COMMAND_SHOW_DIALOG_RATE_READER:
                    // The rating dialog needs extras naming the reader. isAdded stops a second
                    // show while it is up, and mDialog's 333 ms gate does not apply to it.
                    if (extras != null) {
                        if (!mRatingDialog.isAdded()) {
                            mRatingDialog.setReaderToRate(extras.getString("extra_reader"));
                            mRatingDialog.show(mFragmentManager, null);
                        }
                    } else {
                        Logg.w(TAG, "Rating screen not shown, no extras! (specifying the reader to rate");
                    }
                    break;

                case COMMAND_OPEN_HELP:
                    startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                    break;

                case COMMAND_START_REGISTER:
                    Intent intent = new Intent(this, RegisterActivity.class);
                    // The result for this request code is not handled in onActivityResult.
                    startActivityForResult(intent, RegisterActivity.ACTIVITY_REQUEST_CODE);
                    break;
                default:
                    // Unknown codes are only logged at debug level.
                    Logg.d(TAG, "COMMAND not found: " + command);
            }

            if (mustTransaction) {
                transaction(upFrag);
            }
        } catch (Exception e) {
            Logg.e(TAG, "Error on executing command");
            e.printStackTrace();
        }
    }


    private boolean isDialogAllowedToAdd() {
        // True only when mDialog is not added and more than 333 ms have passed since the last add.
        // Example: an add at t=1000 blocks a request at t=1300 even if that dialog is already
        // gone; a request at t=1334 is allowed.
        return (!mDialog.isAdded()) && (System.currentTimeMillis() - mLastDialogAddAction > 333l);
    }

    /**
     * shows the AQDialog with the given layout, if no dialog is currently added
     *
     * @param resourceID
     */
    private void showAQDialog(int resourceID, Bundle extras) {
        if (isDialogAllowedToAdd()) {
            // show commits asynchronously, so isAdded may still be false right after. The
            // timestamp set here is what blocks a second request during that gap.
            mLastDialogAddAction = System.currentTimeMillis();
            mDialog.setResourceIDForDialog(resourceID);
            // Extras may be null, which replaces the previous dialog's arguments with none.
            mDialog.setArguments(extras);
            mDialog.show(mFragmentManager, null);
        }
    }

    public void checkForUpdates() {
        // update check is disabled
    }

    public void checkForCrashes() {
        // Crash reporting is registered on every resume, and only when the app id string resource
        // is not empty. The listener sends stored crash reports without asking the user.
        if(!TextUtils.isEmpty(AQContext.getResString(R.string.HOCKEY_APP_ID))) {
            CrashManager.register(this, AQContext.getResString(R.string.HOCKEY_APP_ID), new CrashManagerListener() {
                @Override
                public boolean shouldAutoUploadCrashes() {
                    return true;
                }
            });
        }
    }
}
