/*
 * Collects the user's name, birthday and gender and saves them to the profile from AQContext.
 * onViewCreated wires the views, and fillDataFromUserInBackground reads the stored user on a
 * worker thread and passes the values to a Handler that fills the fields on the creating thread.
 * myCalendar holds the chosen birthday, and a time of Long.MIN_VALUE marks it as unset. The date
 * picker listener and the prefill both write myCalendar, and updateLabel displays it. OK checks
 * the name and a minimum age of 18, saves the profile, and when all checks pass moves on according
 * to whichever argument flag equals 1. The "start_Agument" flag also shows the Later button and
 * hides the action bar from onStart to onStop.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.MyProfile;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.model.AQUser;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageFragment;
import com.quarovel.adviqo.adviqo_android.ui.credits.CompleteRegister;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallSearchingFrag;
import com.quarovel.adviqo.adviqo_android.ui.timeline.TimelineFragment;
import com.quarovel.adviqo.adviqo_android.utils.DateUtil;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProfileRegisterFragment extends BasicFragment {
    public static final int ARGUMENT_START_FROM_PROFILE = 4;
    private static final String TAG = ProfileRegisterFragment.class.getSimpleName();
    /**
     * Starts at the current time, not at the Long.MIN_VALUE marker, so until the prefill or the
     * picker changes it OK treats it as a set date.
     */
    Calendar myCalendar = Calendar.getInstance();

    /**
     * monthOfYear comes from the picker zero-based, matching Calendar.MONTH, so it is stored
     * unchanged before the label is refreshed.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }
    };
    private TextView tv_date = null;
    private TextView tv_text = null;
    private TextView tv_ok = null;
    private TextView tv_later = null;
    private EditText et_name = null;
    private CheckedTextView cb_female = null;
    private CheckedTextView cb_male = null;
    /**
     * Records that onStart hid the action bar, so onStop shows it again only in that case.
     */
    private boolean mActionBArHidden = false;

    @Override
    public void onStop() {
        super.onStop();
        if (mActionBArHidden) {
            getActivity().getActionBar().show();
            mActionBArHidden = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle b = getArgs();
        if (b != null) {
            // getInt yields 0 for a missing key, so only an explicit 1 counts as coming from the
            // start.
            int cameFromStart = b.getInt("start_Agument");
            if (cameFromStart == 1) {
                // hide the action bar if we came from the start
                getActivity().getActionBar().hide();
                mActionBArHidden = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_profile_reg, container, false);

    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        // Now all information are loaded  do some post processing
        super.onViewCreated(savedInstanceState);
        // did fill the profile before, show the timeline directly
        if (AQContext.getProfile().isFillProfileDone()) {
            // The setup below still runs on this fragment's view after showFragment is called.
            showFragment(TimelineFragment.class, null);
        }
        tv_text = (TextView) getView().findViewById(R.id.profile_reg_text);

        // The intro text depends on whether calls are enabled in Prefs, and both variants are
        // rendered as HTML.
        if (Prefs.isCallEnabled()) {
            tv_text.setText(AQContext.getResStringAsHTML(R.string.A4_0_tv_profile_reg_add_info));
        } else {
            tv_text.setText(AQContext.getResStringAsHTML(R.string.A4_0_tv_profile_reg_add_info_no_calls));
        }
        cb_female = (CheckedTextView) getView().findViewById(R.id.profile_gender_female_cb);
        cb_male = (CheckedTextView) getView().findViewById(R.id.profile_gender_male_cb);
        tv_date = (TextView) getView().findViewById(R.id.profile_date_tv);
        tv_ok = (TextView) getView().findViewById(R.id.profile_reg_ok_btn);
        tv_later = (TextView) getView().findViewById(R.id.profile_reg_later_btn);

        et_name = (EditText) getView().findViewById(R.id.profile_reg_name_et);


        // show the later button only if coming from the start intro
        boolean showLater = false;
        // from start?
        Bundle args = getArgs();
        if (args != null) {
            int cameFromStart = args.getInt("start_Agument");
            if (cameFromStart == 1) {
                showLater = true;
            }
        }

        if (showLater) {
            tv_later.setVisibility(View.VISIBLE);
        } else {
            tv_later.setVisibility(View.GONE);
        }
        tv_later.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Later leaves without saving anything entered on this screen.
                executeCommand(MainActivity.COMMAND_GO_BACK, null);
            }
        });

        // when losing focus
        et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // OK reads the field without trimming, so this focus-loss handler is the only
                // place where spaces are removed.
                if (!hasFocus) {
                    // remove all leading and trailing spaces
                    et_name.setText(et_name.getText().toString().trim());
                }

            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean allFilled = true;
                // Long.MIN_VALUE here means the prefill found no stored birthday and the picker
                // has not been used since.
                long birthday = myCalendar.getTimeInMillis();
                MyProfile myself = AQContext.getProfile();

                // A name of only spaces passes this length check unless losing focus already
                // trimmed it away.
                if (et_name.getText().length() < 1) {
                    ViewUtils.showToast(getActivity(), R.string.A4_0_profile_not_complete_error_msg);
                    allFilled = false;
                } else {
                    myself.setName(et_name.getText().toString());
                }

                // Checks run in order: unset date first, then an age under 18, and only a date
                // that passes both is written to the profile.
                if (birthday == Long.MIN_VALUE) {
                    ViewUtils.showToast(getActivity(), R.string.C10_0_profile_not_complete_birthday_msg);
                    allFilled = false;
                } else if (DateUtil.getAgeAsInt(myCalendar.getTime()) < 18) {
                    // younger than 18
                    ViewUtils.showToast(AQContext.getContext(), R.string.older_than_18_toast);
                    allFilled = false;
                } else {
                    myself.setBirthday(myCalendar.getTime());
                }
                // gender male or female
                if (cb_male.isChecked()) {
                    // The gender is saved even when other fields are invalid, and a valid name or
                    // birthday set above is saved with it.
                    myself.setGender(User.GENDER_MALE);
                } else {
                    myself.setGender(User.GENDER_FEMALE);
                }
                // always save gender
                myself.saveProfileInBackground(null);

                // Navigation checks the flags in a fixed order, callSearchExtras, then
                // chat_arguments, then start_Agument, and the first one equal to 1 wins; the first
                // two pass the same arguments on.
                if (allFilled) {
                    Bundle b = getArgs();
                    if (b == null) {
                        executeCommand(MainActivity.COMMAND_GO_BACK, null);
                    } else {
                        if (b.getInt("callSearchExtras") == 1) {
                            // we came from call searching
                            showFragment(CallSearchingFrag.class, b);
                        } else if (b.getInt("chat_arguments") == 1) {
                            // came from Chat request
                            showFragment(ChatMessageFragment.class, b);
                        } else if (b.getInt("start_Agument") == 1) {
                            // Came from start show the credit stuff
                            Bundle bund = new Bundle();
                            // CompleteRegister receives a new bundle with show_later set, not this
                            // fragment's arguments.
                            bund.putBoolean("show_later", true);
                            showFragment(CompleteRegister.class, bund);
                        } else {
                            executeCommand(MainActivity.COMMAND_GO_BACK, null);
                        }
                    }
                }

            }
        });

        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These defaults apply only when myCalendar holds the unset marker; month 3 is
                // April because months count from zero, so the picker opens at 24 April 1982.
                int myYear = 1982;
                int myMonth = 3;
                int myDay = 24;

                // already show existing date
                if (myCalendar.getTimeInMillis() != Long.MIN_VALUE) {
                    myYear = myCalendar.get(Calendar.YEAR);
                    myMonth = myCalendar.get(Calendar.MONTH);
                    myDay = myCalendar.get(Calendar.DAY_OF_MONTH);
                }
                new DatePickerDialog(getActivity(), date, myYear, myMonth, myDay).show();
            }
        });

        // The two gender views act as a pair of radio buttons: a click always checks the clicked
        // one and unchecks the other, so tapping the checked one leaves it checked.
        cb_female.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cb_female.setChecked(true);
                cb_male.setChecked(false);

            }
        });
        cb_male.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cb_male.setChecked(true);
                cb_female.setChecked(false);
            }
        });
        fillDataFromUserInBackground();
    }

    /**
     * fill the data from the user for update of user data
     */
    private void fillDataFromUserInBackground() {
        // Built without a Looper argument, the Handler delivers to the thread that runs this
        // method, so the callback can touch the views while the lookup runs on the worker thread.
        final Handler hand = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Any failure while filling the views is only printed, and the fields keep
                // whatever they held.
                try {
                    et_name.setText(msg.getData().getString("name"));
                    int gender = msg.getData().getInt("gender");
                    long birth = msg.getData().getLong("birth");
                    // birth may be the Long.MIN_VALUE marker, and updateLabel then leaves the date
                    // label as it is.
                    myCalendar.setTimeInMillis(birth);

                    updateLabel();
                    // Any gender other than male, including 0 when unset, shows female as selected.
                    if (gender == User.GENDER_MALE) {
                        cb_female.setChecked(false);
                        cb_male.setChecked(true);
                    } else {
                        cb_female.setChecked(true);
                        cb_male.setChecked(false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning false lets Handler.handleMessage run as well; the base Handler class
                // does nothing there.
                return false;
            }
        });

        try {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        // If reading the user throws AQParseException, it is logged and no message
                        // is sent, so the fields stay as the layout left them.
                        AQUser aqusr = AQContext.getProfile().getMyself();
                        if (aqusr != null) {
                            if (aqusr != null) {
                                Message msg = new Message();
                                Bundle b = new Bundle();
                                int gender = aqusr.getGender();
                                b.putString("name", aqusr.getName());
                                b.putInt("gender", gender);
                                Date birth = aqusr.getBirthday();
                                if (birth != null) {
                                    b.putLong("birth", birth.getTime());
                                } else {
                                    // No stored birthday is sent as the Long.MIN_VALUE marker that
                                    // the OK check and updateLabel recognize.
                                    b.putLong("birth", Long.MIN_VALUE);
                                }
                                msg.setData(b);
                                hand.sendMessage(msg);
                            }
                        }
                    } catch (AQParseException e) {
                        Logg.e(TAG, "The user could not be found");
                        e.printStackTrace();

                    }

                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Logg.e(TAG, "fillDataFromUserInBackground() error: " + e.getMessage());
        }

    }

    /**
     * Formats as day.month.year with Locale.US, so 24 April 1982 shows as "24.04.1982"; the label
     * is found again through getView on each call instead of using the field.
     */
    private void updateLabel() {

        String myFormat = "dd.MM.yyyy";

        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        TextView tv_date = (TextView) getView().findViewById(R.id.profile_date_tv);
        // For the unset marker the label keeps its previous text.
        if (myCalendar.getTimeInMillis() != Long.MIN_VALUE) {
            tv_date.setText(sdf.format(myCalendar.getTime()));
        }
    }

}
