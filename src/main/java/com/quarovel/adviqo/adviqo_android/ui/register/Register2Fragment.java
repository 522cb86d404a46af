/*
 * Runs the SMS-code step of registration. Setup saves the phone as not yet verified, requests an
 * SMS and starts two countdown timers: one reveals a "later" button and the other turns a counter
 * text into a re-register link. A pin of six or more characters goes to
 * BackendCalls.verifySMSCode. On success, a background thread may log in again, makes sure an
 * AQUser object exists, and posts a result code to mStartAppHandler, which onPause and onResume
 * pause and resume. Short pins and rejected codes draw from one shared try counter.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls.OnSMSverfificationRequested;
import com.quarovel.adviqo.adviqo_android.administration.PauseHandler;
import com.quarovel.adviqo.adviqo_android.app.AQApp;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.model.AQUser;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.push.PushManager;
import com.quarovel.adviqo.adviqo_android.push.PushPreferences;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

public class Register2Fragment extends BasicFragment {
	
	private boolean mClickedOnProfile=false;
	/**
	 * Delays in milliseconds: 20 seconds until the "later" button appears, and 3 seconds until the
	 * counter text becomes a link.
	 */
	private static final int TIMER_1_TIME = 20000;
	private static final int TIMER_2_TIME = 3000;
	/**
	 * Stays null until the first accepted pin creates it in checkUserObjectAndStartApp, which is
	 * why onPause and onResume check for null.
	 */
	private PauseHandler mStartAppHandler;
	/**
	 * Result codes are sent as msg.what from the worker thread and read in processMessage: 0 means
	 * new account, 1 means failure, 2 means existing account.
	 */
	private static final int REG_RESULT_SUCCESS_NEW_ACC = 0;
	private static final int REG_RESULT_UNDEFINED_ERROR = 1;
	private static final int REG_RESULT_SUCCESS_OLD_ACC = 2;
	private static final int RESTORE_RESULT_SUCCESS = 0;
	private static final int RESTORE_RESULT_FAIL = 1;
	private Activity mActivity;
	/**
	 * Shared by the short-pin path and the wrong-code path, and decremented before it is checked.
	 * Traced: 3→2 continues, 2→1 continues, 1→0 ends the step, so the third failed attempt of
	 * either kind ends it.
	 */
	private int mMaxtrysForPinLeft = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mStartAppHandler!=null)
			mStartAppHandler.pause();
	}
	@Override
	public void onResume() {
		super.onResume();

		if(mStartAppHandler!=null)
			mStartAppHandler.resume();
	}
	
	/**
	 * After 20 seconds the later button passed in as counterView becomes visible and the grey
	 * overlay is hidden. The callback then gets an empty message through a Handler on the current
	 * thread's Looper, so the label and listener are set up there.
	 */
	private void startTimer1(final View grey, final TextView counterView, final Callback timerFinished)
	{
		// The tick interval is one second, but ticks are ignored; only onFinish has an effect.
		new CountDownTimer(TIMER_1_TIME, 1000) {

		     public void onTick(long millisUntilFinished) {
		     }

		     public void onFinish() {
		    	 counterView.setVisibility(View.VISIBLE);
		    	 grey.setVisibility(View.INVISIBLE);
		    	 Handler hand = new Handler(timerFinished);
		    	 hand.sendEmptyMessage(0);
		     }
		  }.start();
	}
	
	/**
	 * Same pattern as startTimer1 over 3 seconds, with no view changes of its own.
	 */
	private void startTimer2(final Callback finished)
	{
		new CountDownTimer(TIMER_2_TIME, 1000) {
		     public void onTick(long millisUntilFinished) {
		     }

		     public void onFinish() {

		    	 Handler hand = new Handler(finished);
		    	 hand.sendEmptyMessage(0);
		     }
		  }.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_register2_new, container, false);
	}
	
	@Override
	public void onViewCreated(Bundle savedInstanceState) {
		super.onViewCreated(savedInstanceState);
		
		setupViews();
		
		
	}
	
	@Override
	public ActionbarStyle getActionbarStyle() {
		return new ActionbarStyle(false,null,R.string.A3_0_register_header2,0,0);
	}
	
	
	void setupViews()
	{
		final TextView bOk = (TextView)getView().findViewById(R.id.register2_btn_ok);
		final TextView bLater = (TextView)getView().findViewById(R.id.register2_btn_later);
		final EditText etCode = (EditText)getView().findViewById(R.id.register2_et_code);
		
		etCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty field uses the small style and restores the hint color; any typed text
				// switches to the medium style.
				if(s.length()==0)
				{
					etCode.setTextAppearance(getActivity(), R.style.AQ_Text_EditText_Small);
					etCode.setHintTextColor(getResources().getColor(R.color.textcolor_edittext_hint));
				} else
				{
					etCode.setTextAppearance(getActivity(), R.style.AQ_Text_EditText_Medium);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		// These defaults apply when no arguments are given. Setup still runs to the end with them
		// after the back-stack pop is requested.
		String phone = "";
		String passwordFromArguments = "";
		boolean restoreAccount = true;
		boolean changeNumber = false;
		
		Bundle args = getArgs();
		if(args!=null)
		{
			// A missing or empty "phone" argument falls back to the number stored on the profile's
			// user.
			phone = args.getString("phone");
			if(TextUtils.isEmpty(phone))
			{
				phone = AQContext.getProfile().getMyUser().getPhoneNumber();
			}
			
			passwordFromArguments = args.getString("password");
			// The "new_account" flag fills restoreAccount. It decides whether the re-login is
			// skipped and which screen follows when the tries run out.
			restoreAccount = args.getBoolean("new_account",false);
			changeNumber = args.getBoolean("change_number",false);
		} else
		{
			getFragmentManager().popBackStack(); // close this screen because it is useless otherwise
		}
		
		// Final copies are needed because the click listener and the verification callback capture
		// them.
		final String finalPasswordFromArguments = passwordFromArguments;
		
		final String finalPhone = phone;
		final boolean finalRestoreAccount = restoreAccount;
		final boolean finalChangeNumber = changeNumber;
		
		bOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Surrounding spaces are trimmed before the length check, so " 12345 " counts as
				// five characters and uses up a try.
				String pin = etCode.getText().toString().trim();
				
				if(pin!=null && pin.length()>=6)
				{
					showProgress(true);
					
					ViewUtils.closeKeyboard(getActivity(), etCode);
					startVeryfying(pin, finalPasswordFromArguments, finalPhone, finalRestoreAccount,finalChangeNumber);
				} else
				{
					// The short-pin toast is shown only while tries remain. On the last try
					// reducePinCounter navigates away and shows its own long toast instead.
					if(reducePinCounter(finalRestoreAccount, finalChangeNumber))
						ViewUtils.showToast(getActivity(), R.string.A3_0_toast_pin_to_short);
				}
				
			}
		});
		
		final ProgressBar progBut = (ProgressBar) getView().findViewById(R.id.reg2_progress_timer1);
		final View greyBut = getView().findViewById(R.id.reg2_grey_btn);
		
		progBut.setIndeterminate(false);
		
		// The later button stays hidden and has no listener until timer 1 finishes.
		bLater.setVisibility(View.INVISIBLE);
		
		startTimer1(greyBut,bLater, new Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// The label and the click handler that opens the register-later command are
				// attached only once the 20 seconds are up.
				try{
					bLater.setText(R.string.A3_0_register2_btn_later);
					bLater.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER_LATER, null);
							
						}
					});					
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				return true;
			}
		});
		
		final TextView counterText = (TextView)getView().findViewById(R.id.reg2_long_counter_text);
		
		
		// After 3 seconds the counter text turns into an underlined link. It reopens the first
		// register screen with "re_register_design" set to true.
		startTimer2(new Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				
				try{
					counterText.setText(R.string.A3_0_reg2_long_counter_run_out);
					counterText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
					counterText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Bundle b = new Bundle();
							b.putBoolean("re_register_design", true);
							executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER1,b);
							
						}
					});		
					counterText.setTextAppearance(getActivity(), R.style.AQ_Text_NL_Link);
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				// Fonts are applied again after the style change above.
				ViewUtils.setFonts(counterText);
				
				return false;
			
			}
		});

		// The SMS is requested only after both timers are running.
		requestVerifySMS(phone);
		
		
	}

	private void startVeryfying(String pin,
			String finalPasswordFromArguments, final String finalPhone, final boolean finalRestoreAccount,final boolean finalChangeNumber) {
		
		String password = finalPasswordFromArguments; // if no password in args we have to take pin as password
		if(TextUtils.isEmpty(finalPasswordFromArguments))
		{
			// For example, with no password argument a pin of "123456" is sent both as the code
			// and as the password for the later login.
			password = pin;
		}
		
		final String theFinalPassword = password;
		
		BackendCalls.verifySMSCode(pin, theFinalPassword, new OnSMSverfificationRequested() {
			
			@Override
			public void onResult(boolean success) {
				if(success)
				{
					
					ViewUtils.showToast(getActivity(), R.string.A3_0_toast_pin_accepted);
					
					showProgress(true);
					
					// The login is skipped on the restore path (null). Otherwise the user is logged
					// out and logged in again with the phone number and password, off this thread,
					// so the session belongs to the verified account; a failed login fails the
					// registration.
					checkUserObjectAndStartApp(finalRestoreAccount ? null : finalPhone, theFinalPassword);
				} else
				{
					// A rejected code shows the form again and uses up a try, just like a short
					// pin.
					showProgress(false);
										
					if(reducePinCounter(finalRestoreAccount,finalChangeNumber))
						ViewUtils.showToast(getActivity(), R.string.A3_0_toast_reg2_sms_code_not_correct);
				}
				
			}
		});
	}
	
	/**
	 * @return true if the sign up process can be continued
	 */
	private boolean reducePinCounter(boolean finalRestoreAccount, boolean finalChangeNumber)
	{
		// Decrementing before the check means the count reaching zero marks the last allowed
		// attempt.
		mMaxtrysForPinLeft--;
		
		if(mMaxtrysForPinLeft<=0)
		{
			// This screen is removed before navigating. The restore and change-number cases both
			// open account retrieval; all other cases go back to the first register screen.
			removeLastScreenFromBackstack();
			if(finalRestoreAccount)
			{
				executeCommand(RegisterActivity.COMMAND_OPEN_RETREIVE_ACC, null);
			} else if(finalChangeNumber)
			{
				executeCommand(RegisterActivity.COMMAND_OPEN_RETREIVE_ACC, null);
			} else
			{
				executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER1, null);
			}
			// The long toast is shown in every exhaustion case. Returning false stops the caller
			// from showing its own toast as well.
			ViewUtils.showLongToast(getActivity(), R.string.A3_0_toast_reg2_max_tries_verification);
			return false;
		} else
		{
			return true;

		}
	}
	
	private void requestVerifySMS(String phone) {
		try{
			// The number is saved as unverified before the SMS request. If saving fails, the error
			// is only printed and the request is still sent.
			AQContext.getProfile().getMyUser().setNotVerifiedPhoneNumber(phone);
			AQContext.getProfile().getMyUser().save();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
		BackendCalls.requestVerifySMS(new OnSMSverfificationRequested() {
			
			@Override
			public void onResult(boolean success) {
				if(!success)
				{
					// If the SMS could not be requested, the flow moves on to the SMS dialog instead
					// of waiting for a code that will not arrive.
					executeCommand(RegisterActivity.COMMAND_OPEN_SMS_DIALOG, null);
				}
				
			}
		});

	}
	
	/**
	 * Returns false only when Parse throws ParseException. An interrupted sleep is printed and the
	 * login still goes ahead, with the phone number as username.
	 */
	private boolean logoutAndLoginDirectly(String username,String password){
		try{
			
			ParseUser.logOut();
			
			
			try {
				// This is a fixed pause between logout and login. The login is a blocking Parse
				// call that runs on checkUserObjectAndStartApp's background thread.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			ParseUser.logIn(username, password);
			return true;
		} catch(ParseException e)
		{
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * @param tries
	 * @return 	true if it is a new account (the backend object has to be created)
	 * 			 false if a backend object was found and nothing had to be created
	 */
	private boolean createUserObject2IfInexistant(int tries)
	{
		// Creates an AQUser for the current user if it has none: empty name, read and write access
		// for that user, public read and no public write. A failed save is only printed; any other
		// exception, such as a missing current user, is swallowed so the check below decides.
		User user = null;
		boolean newAcc = false;
		try{
			user = User.getCurrentUser();
			
			if(user.getAQUser()==null)
			{
				
				newAcc=true;
				AQUser aqu = new AQUser();
					
				aqu.setUser(user);
				aqu.setName("");
	
				ParseACL acl = new ParseACL();
				acl.setReadAccess(User.getCurrentUser(), true);
				acl.setWriteAccess(User.getCurrentUser(), true);
				acl.setPublicWriteAccess(false);
				acl.setPublicReadAccess(true);
				aqu.setACL(acl);
				
				try {
					aqu.save();
				} catch (ParseException e) {
					e.printStackTrace();
				}
	
			}
		} catch(Exception e)
		{
			
		}
		
		// Called with 3, attempts run with tries at 3, 2 and 1. After the third attempt the count
		// reaches 0 and IllegalStateException is thrown. A retry that finds the object already
		// present reports the account as not new.
		tries--;
		// If no user or no AQUser is present afterwards, the method retries up to the given number
		// of tries and the retry decides whether the account counts as new; when all tries fail,
		// it throws.
		if(user==null || user.getAQUser()==null)
		{
			if(tries>0)
				return createUserObject2IfInexistant(tries);
			throw new IllegalStateException("No user object");
		}
		
		
		return newAcc;
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	
	private void checkUserObjectAndStartApp(final String loginPhone, final String loginPassword)
	{
		// A new handler is built for each accepted pin. Both success codes clear push preferences
		// and open the app, with the new-account flag set only for code 0. Any other code shows
		// the form again and returns to the first register screen with a failure toast. Exceptions
		// thrown here are swallowed.
		mStartAppHandler = new PauseHandler()
		{

			@Override
			protected void processMessage(Message msg) {
				try{
					if(msg.what == REG_RESULT_SUCCESS_OLD_ACC) // account was restored so we must not show the push message
					{
						PushPreferences.clearAllPushPrefs();
						openApp(false);
					}
					else if(msg.what == REG_RESULT_SUCCESS_NEW_ACC)
					{
						PushPreferences.clearAllPushPrefs();
						openApp(true);
					} else
					{
						showProgress(false);
						executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER1, null);
						ViewUtils.showToast(getActivity(), R.string.A3_0_toast_register_failed);
					}
				}catch(Exception e)
				{
					
				}
			}
		};

		// The blocking Parse login and saves run on this thread. A null loginPhone (the restore
		// path) skips the login, and a failed login sends the error code without touching the user
		// object.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean newAccount = false;
				if(loginPhone != null && !logoutAndLoginDirectly(loginPhone, loginPassword))
				{
					mStartAppHandler.sendEmptyMessage(REG_RESULT_UNDEFINED_ERROR);
					return;
				}
				try{
					newAccount = createUserObject2IfInexistant(3);
				} catch (Exception e)
				{
					e.printStackTrace();
					mStartAppHandler.sendEmptyMessage(REG_RESULT_UNDEFINED_ERROR);
					return;
				}
				

				if(newAccount)
					mStartAppHandler.sendEmptyMessage(REG_RESULT_SUCCESS_NEW_ACC);
				else
					mStartAppHandler.sendEmptyMessage(REG_RESULT_SUCCESS_OLD_ACC);
				
			}
		});
		
		t.start();	

	}
	
	
	public void openApp(final boolean newAccount)
	{
		// The installation is updated for both new and existing accounts. The welcome-gift work
		// runs only for a new account whose profile has a "myself" entry.
		AQApp.getInstance().updateInstallation();
		
		if(newAccount)
		{
			try{
				if(AQContext.getProfile().getMyself()!=null)
				{
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							// Credits are refreshed on this worker thread with 3 passed in. The
							// result gates the gift notification and is divided by the costs.
							final int credits = AQContext.getProfile().refreshLocalCredits(3);

							
							final String gift = BackendCalls.getWelcomeGiftAmount();
							
							try{
								// If the gift string is null, empty or not numeric, parseInt
								// throws NumberFormatException. It is caught, so the stored coins
								// are left as they were and the checks below still run.
								Prefs.setWelcomeGiftCoins(Integer.parseInt(gift));
							} catch(NumberFormatException e)
							{
								e.printStackTrace();
							}
							if(gift != null && gift.length() > 0 && credits>0 && !Prefs.isInNoGiftMode())
							{
							
								BackendCalls.loadCosts(new Runnable() {
	
									@Override
									public void run() {
										// Integer division of credits by the cost per call and per
										// chat. For example, 300 credits with costs of 100 and 30
										// give "3" calls and "10" messages.
										final String numOfCall = String.valueOf((credits/BackendCalls.getCostsFor1CallRandom()));
										final String numOfMsg = String.valueOf((credits/BackendCalls.getCostsFor1ChatRandom()));
																
									
										
										PushManager.showWelcomePushGiftNotification(AQContext.getContext(), numOfMsg, numOfCall, gift);
									
									}
								});
							} 
											
				
						
						}
					}).start();
				}
			}catch(AQParseException e)
			{
				
			}
		}

		// Navigation happens right away and does not wait for the gift thread to finish.
		executeCommand(RegisterActivity.COMMAND_OPEN_COMPLETE_PROFILE, null);
	}
	
	private void showProgress(boolean prog)
	{
		// Swaps the spinner and the whole form. It needs the fragment's view to exist, because
		// getView is dereferenced directly.
		ProgressBar pb = (ProgressBar)getView().findViewById(R.id.register2_progress);
		LinearLayout ll = (LinearLayout)getView().findViewById(R.id.register2_all_layout);
		if(prog)
		{
			pb.setVisibility(View.VISIBLE);	
			ll.setVisibility(View.GONE);
		} else
		{
			pb.setVisibility(View.GONE);	
			ll.setVisibility(View.VISIBLE);
		}
	}
	

}
