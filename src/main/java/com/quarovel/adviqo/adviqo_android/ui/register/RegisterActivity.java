/*
 * Runs the registration flow as one activity that swaps screens into a single fragment container
 * and closes by relaunching MainActivity with a chosen action. Fragments report back through
 * executeCommand with numeric command codes, and each code opens a fragment, shows a dialog, or
 * sets mActionForFinish and calls finish(). Screens that need an account first go through
 * registerTempAccountInBackground. That method reuses the current Parse user if it can be fetched,
 * and otherwise signs up a random username and password on a worker thread. The result is posted
 * to mPauseHandler, which onPause and onResume pause and resume.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.administration.PauseHandler;
import com.quarovel.adviqo.adviqo_android.app.AQApp;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.BaseActivity;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import java.security.SecureRandom;

public class RegisterActivity extends BaseActivity implements BasicFragment.OnFragmentInteractionListener
{
	private static final String TAG = RegisterActivity.class.getSimpleName();
	
	public static final String KEY_PHONE = "phone";
	public static final String KEY_CHANGE_NUMBER = "change_number";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_RESTORE_ACCOUNT = "new_account";
	/**
	 * The ACTION_ values become the intent action that finish() sends to MainActivity.
	 */
	public static final String ACTION_SHOW_PROFILE = "start_profile";
	public static final String ACTION_SHOW_MAIN = "start_main";
	public static final String ACTION_SHOW_CHANGE_PW = "start_change_pw";

	/**
	 * When true, the back arrow is shown, the back key is passed on, Register1 gets its
	 * back-button design, and complete-profile uses a different action.
	 */
	public static final String EXTRA_STARTED_FROM_MAIN = "started_from_main";
	public static final String EXTRA_EXTRAS = "extras_for_intent";
	
	/**
	 * These command codes are dispatched by executeCommand; onCreate and onBackPressed also use
	 * them.
	 */
	public static final int COMMAND_OPEN__REG_PROFILE = 1;
	public static final int COMMAND_OPEN_REGISTER_LATER = 2;
	public static final int COMMAND_OPEN_REGISTER2 = 3;
	public static final int COMMAND_OPEN_REGISTER1 = 4;
	public static final int COMMAND_OPEN_SMS_DIALOG = 5;
	public static final int COMMAND_OPEN_RETREIVE_ACC = 6;
	public static final int COMMAND_OPEN_FORGOT_PW = 7;
	public static final int COMMAND_OPEN_DIALOG_PASSWORD_SEND = 8;
	public static final int COMMAND_OPEN_COMPLETE_PROFILE = 9;
	public static final int COMMAND_GO_BACK = 10;

	public static final int ACTIVITY_REQUEST_CODE = 1;
	
	/**
	 * Both dialogs are created on first use and then reused for later commands.
	 */
	private SMSDialog mSMSDialog;
	private PasswordSendDialog mPWSendDialog;
	private FragmentManager mFragmentManager;
	/**
	 * This is null until the first temp-account request, which is why the lifecycle methods check
	 * it; each request replaces it.
	 */
	private PauseHandler mPauseHandler;
	
	/**
	 * finish() launches MainActivity only when this holds more than one character, so null or ""
	 * just closes the activity.
	 */
	String mActionForFinish = "";
	Bundle mExtraForFinish = null;
	
	private TextView mHeader = null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_register );
		mFragmentManager = getFragmentManager();
		
		// getAction() may return null; finish() guards against that.
		mActionForFinish = getIntent().getAction();
		mHeader = (TextView) findViewById( R.id.register_act_header );

		boolean showReg1 = true;
		setupActionBar();
		if( getIntent().getBooleanExtra( EXTRA_STARTED_FROM_MAIN, false ) )
		{
			// getExtras() is non-null here, because the boolean extra just read as true must come
			// from it.
			Bundle extra_extrs = getIntent().getExtras().getBundle( EXTRA_EXTRAS );
			if ( extra_extrs != null && extra_extrs.getBoolean( KEY_RESTORE_ACCOUNT, false ))
			{
				// Restoring an account: go straight to the second register screen
				showReg1    = false;
				// A fixed string is put under KEY_PASSWORD in the same bundle that becomes
				// Register2Fragment's arguments.
				extra_extrs.putString( KEY_PASSWORD, "doNotChangeThePassword_damn_magic_string" );
				executeCommand( COMMAND_OPEN_REGISTER2, extra_extrs );
			}
		}

		// On first launch the welcome screen fills the container; Register1 opens only when the
		// welcome screen is not shown and no account is being restored.
		if( Prefs.isHelpScreenAlreadyShown() == false )
		{
			transaction( new WelcomeScreenFragment(), null );
		}
		else if( showReg1 )
		{
			executeCommand( RegisterActivity.COMMAND_OPEN_REGISTER1, null );
		}

		// finish() does not leave onCreate, so the profile check still runs after the offline
		// branch.
		try
		{
			if( !Utils.isNetworkOnline() )
			{
				ViewUtils.showNetworkErrorAlert( this );
				finish();
			}
			// A profile with at least a free account and a verified phone needs no registration,
			// so the activity closes, passing its action on to MainActivity.
			if ( AQContext.getProfile().hasAtLeastFreeAccount() && AQContext.getProfile().isPhoneVerified() )
			{
				finish();
			}
		} catch ( AQParseException e )
		{
			e.printStackTrace();
			ViewUtils.showNetworkErrorAlert( this );
		}

	}
	
	/**
	 * The back arrow is hidden by default and only shown and wired when started from MainActivity.
	 * It is re-run on back and on COMMAND_OPEN_REGISTER1 to undo the hiding done for Register2.
	 */
	private void setupActionBar()
	{
		View ab_back = findViewById( R.id.actionbar_back );
		ab_back.setVisibility( View.GONE );
		if( getIntent().getBooleanExtra( EXTRA_STARTED_FROM_MAIN, false ) )
		{
			ab_back.setVisibility( View.VISIBLE );
			ab_back.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					onBackPressed();
				}
			} );
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// This is null when the container is empty; instanceof is then false, so the default back
		// handling runs.
		BasicFragment current = getActualAddedFragment();

		setupActionBar();		
		// Back on Register1 means "register later"; Register2 ignores back; every other screen
		// pops the back stack.
		if ( current instanceof Register1FragmentNEW )
			executeCommand( COMMAND_OPEN_REGISTER_LATER, null );
		else if( !(current instanceof Register2Fragment ) )
			super.onBackPressed();			
	}
		
	@Override
	public void finish()
	{
		// finish starts MainActivity with the current action
		if ( mActionForFinish != null && mActionForFinish.length() > 1 )
		{
			Intent startIntent = new Intent( mActionForFinish, null, this, MainActivity.class );
			if ( mExtraForFinish != null )
				startIntent.putExtras( mExtraForFinish );
			startActivity( startIntent );
		}

		super.finish();
	}

	/**
	 * Arguments must be set before the fragment is added. Every screen goes onto the back stack,
	 * so back returns to the previous one.
	 */
	private void transaction( Fragment f1, Bundle args )
	{
		if( f1.isAdded() == false )
		{
			f1.setArguments( args );
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
			ft.replace( R.id.register_fragment, f1 );
			ft.addToBackStack( null );
			ft.commit();
		}
	}

	
	@Override
	public void showFragment( Class<? extends BasicFragment> clazz, Bundle arguments )
	{
	}

	private BasicFragment getActualAddedFragment()
	{
		// This looks up whatever currently sits in the container; the result is null, with a
		// warning logged, when nothing is added.
		Fragment bf = getFragmentManager().findFragmentById( R.id.register_fragment );
		if( bf == null )
		{
			Logg.w( TAG, "getActualAddedFragment() no fragment added!" );
		}
		return (BasicFragment) bf;
	}
	

	@Override
	protected void onPause()
	{
		super.onPause();

		if ( mPauseHandler != null )
			mPauseHandler.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if ( mPauseHandler != null )
			mPauseHandler.resume();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) 
	{
	    // Without the MainActivity extra, the hardware back key is consumed on every screen except
	    // Register2, so onBackPressed never runs there.
	    if ( keyCode == KeyEvent.KEYCODE_BACK
	    		&& getIntent().getBooleanExtra( EXTRA_STARTED_FROM_MAIN, false ) == false
	    		&& !(getActualAddedFragment() instanceof Register2Fragment) )
	    {
	    	// Dont do anything here
	        return true;
	    }
	    return super.onKeyDown( keyCode, event );    
	}


	@Override
	public void executeCommand( int command, Bundle extras )
	{
		
		switch ( command )
		{
		case COMMAND_OPEN_COMPLETE_PROFILE:
			// Started from MainActivity, the complete-profile screen opens with the action that
			// has no later button.
			if( getIntent().getBooleanExtra( EXTRA_STARTED_FROM_MAIN, false ) )
			{
				mActionForFinish = "complete_your_profile_no_later_button";
			}
			else
			{
				mActionForFinish = "complete_your_profile";
			}
			finish();
			break;

		case COMMAND_GO_BACK:
			onBackPressed();
			break;

		case COMMAND_OPEN__REG_PROFILE:
			mActionForFinish = ACTION_SHOW_PROFILE;
			finish();
			break;

		// The account must exist before closing. ACTION_SHOW_MAIN is used only when no action came
		// with the intent, and RESULT_CANCELED marks the skipped registration.
		case COMMAND_OPEN_REGISTER_LATER:
			registerTempAccountInBackground( new Runnable()
			{
				@Override
				public void run()
				{
					if( mActionForFinish == null || mActionForFinish.length() < 1  )
					{
						mActionForFinish = RegisterActivity.ACTION_SHOW_MAIN;
					}
					RegisterActivity.this.setResult( RESULT_CANCELED );
					mHeader.setText( R.string.A2_0_register_header1 );
					finish();					
				}
			} );
			break;

		case COMMAND_OPEN_REGISTER2:
			// The copy is final so the anonymous Runnable can capture it.
			final Bundle finalExtras = extras;
			registerTempAccountInBackground( new Runnable()
			{
				@Override
				public void run()
				{
					// Register2 opens only after an account exists; the back arrow is hidden
					// because back is ignored on that screen.
					RegisterActivity.this.setResult( RESULT_OK );
					findViewById( R.id.actionbar_back ).setVisibility( View.GONE );
					transaction( new Register2Fragment(), finalExtras );					
				}
			} );
			break;

		case COMMAND_OPEN_REGISTER1:
			setupActionBar();
			if ( getIntent().getBooleanExtra( EXTRA_STARTED_FROM_MAIN, false ) )
			{
				// extras may be null, so a bundle is created to carry the design flag.
				if ( extras == null )
					extras = new Bundle();
				extras.putBoolean( "back_button_design", true );
			}
			transaction( new Register1FragmentNEW(), extras );
			break;

		case COMMAND_OPEN_SMS_DIALOG:
			if( mSMSDialog == null )
			{
				mSMSDialog = new SMSDialog();
			}

			// The dialog is shown only while isFragmentCommitsAllowed() reports true; otherwise
			// the command does nothing.
			if( isFragmentCommitsAllowed() )
			{
				mSMSDialog.show( mFragmentManager, "" );
			}
			break;
			
		case COMMAND_OPEN_RETREIVE_ACC:
			transaction( new RegisterRetrieveAccount(), extras );
			break; 
			
		case COMMAND_OPEN_FORGOT_PW:
			transaction( new ForgotPasswordFragment(), extras );
			break;

		case COMMAND_OPEN_DIALOG_PASSWORD_SEND:
			if( mPWSendDialog == null )
			{
				mPWSendDialog = new PasswordSendDialog();
			}
			// While the dialog is already showing, a repeated command changes nothing, not even
			// its arguments.
			if ( ! mPWSendDialog.isAdded() )
			{
				mPWSendDialog.setArguments( extras );
				mPWSendDialog.show( mFragmentManager, "" );
			}
			break;
		}
	}

	
	@Override
	public void setActionBarStyle( ActionbarStyle abs )
	{
		View ab = findViewById( R.id.myActionbarLayout );
		// The bar is made visible first, then hidden again only for the welcome screen.
		ab.setVisibility( View.VISIBLE );

		// Don't show actionbar for first page
		if ( getActualAddedFragment() instanceof WelcomeScreenFragment)
		{
			ab.setVisibility( View.GONE );
		}

		// Set Title of the actionbar
		mHeader.setText( abs.getText() );
	}

	@Override
	public void removeLastScreenFromBackstack() 
	{
		// The pop runs at once rather than being queued, so the previous screen is back before
		// this returns.
		mFragmentManager.popBackStackImmediate();
	}
	
	/**
	 * This returns 50 lowercase hex characters from 25 random bytes. For example, byte 0xA3 (-93)
	 * sign-extends on >>4, but masking with 0xF gives 10, which is 'a', and b&0xF gives 3, so the
	 * pair is "a3".
	 */
	public static String getRandomPassword()
	{
		SecureRandom sr = new SecureRandom();
		byte[] output = new byte[25];
		sr.nextBytes( output );
		// Hex-encode the random bytes
		StringBuilder sb = new StringBuilder( output.length * 2 );
		for ( byte b : output )
		{
			sb.append( Character.forDigit( ( b >> 4 ) & 0xF, 16 ) );
			sb.append( Character.forDigit( b & 0xF, 16 ) );
		}
		return sb.toString();
	}
	
	private void registerTempAccountInBackground( final Runnable finished )
	{
		// fetch() below runs synchronously on the calling thread.
		ParseUser user = ParseUser.getCurrentUser();

		// Create callback
		mPauseHandler = new PauseHandler()
		{
			// Message 0 means an account is ready and runs the callback; any other value shows the
			// network alert.
			@Override
			protected void processMessage( Message message )
			{
				// 1 = no account could be made: the flow stops there and says why.
				if ( message.what == 0 )
					finished.run();
				else
					ViewUtils.showNetworkErrorAlert( RegisterActivity.this );
			}
		};

		// User exists? Call finished()
		if ( user != null )
		{

			try
			{
				user.fetch();
			} catch ( Exception e )
			{
				// Can not fetch, user has to be deleted
				ParseUser.logOut();
				user = null;
				e.printStackTrace();
			}

			// The callback fires here when the fetch succeeded; after a failed fetch the user is
			// logged out and a new account is made below.
			if ( user != null && finished != null )
				mPauseHandler.sendEmptyMessage( 0 );

		}
		// A fresh account is created when there was no user or when fetching the existing one
		// failed.
		if ( user == null )
		{

			// No user exists at all
			new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					// The Parse config is read before signing up, still on the worker thread.
					BackendCalls.readParseConfig();
					String username;
					// The password stays the same across tries, and each try draws a new username,
					// for at most 3 signUp calls.
					String password = getRandomPassword();
					int retryCounter = 3;

					User newUser = null;
					while ( newUser == null && retryCounter > 0 )
					{
						username = getRandomPassword();
						newUser = signUp( username, password );
						retryCounter--;
					}

					// Sign up failed
					if ( newUser == null && finished != null )
						mPauseHandler.sendEmptyMessage( 1 );
					else
					{
						// Save data
						newUser.put( "tempAccount", true );
						// Save errors are only printed; message 0 is still sent, so the flow
						// continues.
						try
						{
							newUser.save();
							AQApp.getInstance().updateInstallation();
							AQApp.loadAllParseUserRelatedDataIfNotAlreadyLoaded( true );
							BackendCalls.getWelcomeGiftAmount();
						} catch ( ParseException e )
						{
							e.printStackTrace();
						}
						mPauseHandler.sendEmptyMessage( 0 );
					}
				}
			} ).start();
		}
	}

	/**
	 * This returns null on any ParseException, which makes the caller's loop try again with a new
	 * username.
	 */
	private User signUp( String username, String password )
	{
		User newUser = new User();
		newUser.setUsername( username );
		newUser.setPassword( password );
		try
		{
			newUser.signUp();
		} catch ( ParseException e )
		{
			newUser = null;
		}
		return newUser;
	}

}
