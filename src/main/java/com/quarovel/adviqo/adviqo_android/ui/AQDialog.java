/*
 * Shows one of several prompt dialogs, chosen by a layout id held in mResID, and turns each button
 * click into tracking events, activity launches, fragment switches or commands. The id travels
 * from setResourceIDForDialog through onCreateView, which inflates it, to onViewCreated, which
 * switches on it. onSaveInstanceState keeps the id under "res_id" so a rebuilt dialog can restore
 * it. The hosting activity must implement BasicFragment.OnFragmentInteractionListener; onAttach
 * stores it, and showFragment and executeCommand forward to it.
 */
package com.quarovel.adviqo.adviqo_android.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.ChooseReaderFragment;
import com.quarovel.adviqo.adviqo_android.ui.credits.BalanceFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicDialog;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallSearchingFrag;
import com.quarovel.adviqo.adviqo_android.ui.register.RegisterActivity;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

/**
 * A dialog used across the app.
 * <p>
 * Set the layout with setResourceIDForDialog() before calling show(). The click handlers for the known layouts are
 * wired in onViewCreated(). The arguments set on the dialog are passed on to the fragments it opens.
 */
public class AQDialog extends BasicDialog {

	private static final String TAG = AQDialog.class.getSimpleName();
	/**
	 * Time in milliseconds of the last accepted show(FragmentManager, String) call; it starts at 0
	 * so the first call passes the 300 ms check.
	 */
	private long mAddDebouncer = 0L;
	/**
	 * 0 means unset; onCreateView then takes the id from saved state or falls back to the
	 * really-quit layout.
	 */
	private int mResID = 0;
	/**
	 * Hosting activity, set in onAttach; while it is null, showFragment and executeCommand do
	 * nothing.
	 */
	private BasicFragment.OnFragmentInteractionListener mListener;

	public AQDialog() {
	}

	@Override
	public int show( FragmentTransaction transaction, String tag ) {
		// Returns 0 without committing when the dialog is already added, instead of the commit id
		// that super.show returns.
		if ( isAdded() == false ) {
			return super.show( transaction, tag );
		}
		else
			return 0;
	}

	@Override
	public void show( FragmentManager manager, String tag ) {
		if ( isAdded() == false ) {
			// isAdded can still be false right after an earlier show, because that commit has not
			// run yet, so a second show within 300 ms is dropped too: calls at t=1000 and t=1200
			// show once. Only accepted calls move the timestamp, so repeated rejected calls do not
			// extend the window.
			if ( System.currentTimeMillis() - mAddDebouncer >= 300 ) {
				// debouncer
				mAddDebouncer = System.currentTimeMillis();
				super.show( manager, tag );
			}
		}
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		try {
			// A host that does not implement the listener fails here at attach time, with a
			// message naming the activity.
			mListener = (BasicFragment.OnFragmentInteractionListener) activity;
		}
		catch ( ClassCastException e ) {
			throw new ClassCastException( activity.toString() + " must implement OnFragmentInteractionListener" );
		}
	}

	/**
	 * Must be called before the view is created; a later call changes neither the inflated layout
	 * nor the wired handlers, though onSaveInstanceState would store the new id.
	 */
	public void setResourceIDForDialog( int resID ) {
		mResID = resID;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// A dialog the framework rebuilds (rotation, restored process) gets its layout back from
		// the saved state. After this fallback mResID is at least 1, so the guard in onViewCreated
		// only fires if the fallback is removed.
		if ( mResID < 1 && savedInstanceState != null ) {
			// getInt gives 0 when the key is absent, which the next check replaces with the
			// default layout.
			mResID = savedInstanceState.getInt( "res_id" );
		}
		if ( mResID < 1 ) {
			// default
			mResID = R.layout.aq_dialog_really_quit;
			Logg.w( TAG, "Arguments does not have a resource id, using default" );
		}
		return inflater.inflate( mResID, container );
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Written under the same key that onCreateView reads back when a restored instance has no
		// id set.
		outState.putInt( "res_id", mResID );
	}

	@Override
	public void setArguments( Bundle args ) {
		super.setArguments( args );
	}

	/**
	 * Arguments are handed to the listener as given; the handlers below pass either the dialog's
	 * own arguments or null.
	 */
	public void showFragment( Class<? extends BasicFragment> clazz, Bundle arguments ) {
		if ( mListener != null ) {
			mListener.showFragment( clazz, arguments );
		}
	}

	public void executeCommand( int command ) {
		if ( mListener != null ) {
			// The command goes out with a null second argument.
			mListener.executeCommand( command, null );
		}
	}

	@Override
	public void onViewCreated( final View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		if ( mResID < 1 ) {
			Logg.e( TAG, "Dialog does not have a ressource id!" );
			return;
		}

		// Most cases send an "open_dialog" event, look up views by id in the inflated layout and
		// attach click listeners. An id with no case gets only the font setup at the end.
		switch ( mResID ) {
			case R.layout.dialog_fragment_rating :
				// Only a warning is logged; no listeners are attached, so this layout's buttons do
				// nothing here.
				Logg.w( TAG, "Rating dialog has an extra class, use this!" );
				break;
			case R.layout.aq_dialog_verify_account :
				Track.sendEvent( "open_dialog", "Verify Phone" );
				TextView tvCancel_very = (TextView) getView().findViewById( R.id.dialog_verify_acc_cancel );
				TextView tvOk_very = (TextView) getView().findViewById( R.id.dialog_verify_acc_ok );
				tvCancel_very.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "Verify phone: Cancel" );
						AQDialog.this.dismiss();
					}
				} );
				tvOk_very.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "Verify phone: Create" );
						// Unlike the create-account case, this intent also carries a nested bundle
						// under "extras_for_intent" with "new_account" set to true.
						Intent intent = new Intent( getActivity(), RegisterActivity.class );
						intent.putExtra( "started_from_main", true );
						Bundle extras = new Bundle();
						extras.putBoolean( "new_account", true ); // mark this as a new account
						intent.putExtra( "extras_for_intent", extras );
						getActivity().finish();
						startActivity( intent );
						AQDialog.this.dismiss();
					}
				} );
				break;

			case R.layout.aq_dialog_want_create_account :
				Track.sendEvent( "open_dialog", "Create Account" );
				TextView tvCancel = (TextView) getView().findViewById( R.id.dialog_create_acc_cancel );
				TextView tvOk = (TextView) getView().findViewById( R.id.dialog_create_acc_ok );
				// In no-gift mode the body text is replaced by the variant without the free offer;
				// otherwise the layout's own text stays.
				if ( Prefs.isInNoGiftMode() ) {
					TextView tvText = (TextView) getView().findViewById( R.id.dialog_create_acc_text );
					tvText.setText( R.string.C2_1_x_C3_1_C8_2_x_C9_1_dialog_create_acc_text_no_free_offer );
				}
				tvCancel.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "Create Account: Cancel" );
						AQDialog.this.dismiss();
					}
				} );
				tvOk.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "Create Account: Create" );
						Intent intent = new Intent( getActivity(), RegisterActivity.class );
						intent.putExtra( "started_from_main", true );
						getActivity().finish();
						startActivity( intent );
						AQDialog.this.dismiss();
					}
				} );
				break;
			case R.layout.aq_dialog_really_quit :
				TextView tvHeader = (TextView) getView().findViewById( R.id.dialog_s2_header );
				tvHeader.setText( AQContext.getResStringWC( R.string.C1_1_dialog_really_quit_header_wc, R.string.app_name ) );
				Track.sendEvent( "open_dialog", "Really Quit" );
				TextView tvOut = (TextView) getView().findViewById( R.id.dialog_get_out_btn );
				tvOut.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "Really Quit: Exit" );
						Track.sendEvent( "close_app", "Close over dialog" );
						AQDialog.this.dismiss();
						// COMMAND_EXIT is passed to the listener after the dialog is dismissed;
						// this dialog does not act on it itself.
						AQDialog.this.executeCommand( MainActivity.COMMAND_EXIT );
					}
				} );
				TextView tvStay = (TextView) getView().findViewById( R.id.dialog_stay_btn );
				tvStay.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "Really Quit: stay" );
						AQDialog.this.dismiss();
					}
				} );
				break;
			case R.layout.aq_dialog_style2_get_what_you_need_calls :
				Track.sendEvent( "open_dialog", "get what you need: calls" );
				View callBtnLay = getView().findViewById( R.id.dialog_get_what_you_need_calls_call_btn_layout );
				TextView tv_text = (TextView) getView().findViewById( R.id.dialog_s2_text );
				TextView tv_header = (TextView) getView().findViewById( R.id.dialog_s2_header );
				View tv_exit = getView().findViewById( R.id.dialog_exit );
				// Both values are cast to int, but only the first one picks the branch. For
				// example, 5 and 3 fill the format string with 5 and 3 and show the call button
				// layout, while 0 shows the no-credits text and the exit view instead.
				int remainDedicated = (int) AQContext.getProfile().getRemainingPhoneTime( false );
				int remainRandom = (int) AQContext.getProfile().getRemainingPhoneTime( true );
				if ( remainDedicated > 0 ) {
					tv_text.setText( String.format( AQContext.getResString( R.string.D4_0_dialog_get_what_you_need_calls_wcd_wcr_wc ),
							remainDedicated, remainRandom
					) );
					tv_header.setText( R.string.D4_0_dialog_get_what_you_need_calls_just_a_little_credits_left );
					callBtnLay.setVisibility( View.VISIBLE );
					tv_exit.setVisibility( View.GONE );
				}
				else {
					tv_text.setText( R.string.D5_0_dialog_get_what_you_need_calls_no_credits_left );
					callBtnLay.setVisibility( View.GONE );
					tv_exit.setVisibility( View.VISIBLE );
					// The exit view only gets a listener in this branch; when remainDedicated is
					// above 0 it is hidden and has none.
					tv_exit.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							Track.sendEvent( "open_dialog_answer", "get what you need: calls: cancel" );
							AQDialog.this.dismiss();
						}
					} );
				}
				View callNowBtn = getView().findViewById( R.id.dialog_call_now_btn );
				callNowBtn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "get what you need: calls: Call Now" );
						// With no arguments the click only dismisses. Otherwise
						// arg_partner_dedicated (false if absent) chooses which BackendCalls cost
						// to compare with the cached credits. The search fragment opens only if
						// the credits cover that cost: credits 10 against cost 12 just dismiss.
						// dismiss runs in every case.
						Bundle args = getArguments();
						if ( args != null ) {
							boolean dedicated = args.getBoolean( "arg_partner_dedicated" );
							int costs;
							if ( dedicated ) {
								costs = BackendCalls.getCostsFor1CallDedicated();
							}
							else {
								costs = BackendCalls.getCostsFor1CallRandom();
							}
							if ( AQContext.getProfile().getCredits_cached() >= costs ) {
								showFragment( CallSearchingFrag.class, getArguments() );
							}
						}
						dismiss();
					}
				} );
				TextView creditsBtn = (TextView) getView().findViewById( R.id.dialog_credits_btn );
				creditsBtn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "get what you need: calls: credits" );
						// Opens the balance screen with this dialog's arguments, whatever the
						// remaining time was.
						showFragment( BalanceFragment.class, getArguments() );
						dismiss();
					}
				} );
				break;
			case R.layout.aq_dialog_want_use_chat :
				Track.sendEvent( "open_dialog", "Free: use for chats" );
				View cancel_chat = getView().findViewById( R.id.dialog_exit );
				TextView ok_chart = (TextView) getView().findViewById( R.id.dialog_use_chat_ok );
				final CheckedTextView cb2 = (CheckedTextView) getView().findViewById( R.id.dialog_s1_dnsa_checkbox );
				cb2.setOnClickListener( new View.OnClickListener() {
					@Override public void onClick( View v ) {
						// A CheckedTextView does not toggle itself on click, so the handler flips
						// it and stores the opposite value. Checked means the first-chat popup
						// should stop appearing, and the preference is written on every tap, not
						// on OK.
						cb2.setChecked( !cb2.isChecked() );
						Prefs.showFirstChatPopup( !cb2.isChecked() );
					}
				} );
				cancel_chat.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "Free: use for chats: cancel" );
						AQDialog.this.dismiss();
					}
				} );
				ok_chart.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "Free: use for chats: ok" );
						AQDialog.this.showFragment( ChatMessageFragment.class, getArguments() );
						AQDialog.this.dismiss();
					}
				} );
				break;
			case R.layout.aq_dialog_get_what_you_need_chats :
				Track.sendEvent( "open_dialog", "get what you need: chats" );
				View chatsExit = getView().findViewById( R.id.dialog_exit );
				chatsExit.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "get what you need: chats: Exit" );
						AQDialog.this.dismiss();
					}
				} );
				TextView chatsCreditsBtn = (TextView) getView().findViewById( R.id.dialog_credits_btn );
				chatsCreditsBtn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "get what you need: chats: Credits" );
						showFragment( BalanceFragment.class, getArguments() );
						dismiss();
					}
				} );
				break;
			case R.layout.aq_dialog_reader_offline :
				// Final so the continue listener can capture it. With no arguments the dialog
				// closes at once after opening the chat fragment with null arguments, without
				// tracking or wiring any buttons.
				final Bundle args = getArguments();
				if ( args == null ) {
					showFragment( ChatMessageFragment.class, getArguments() );
					dismiss();
					break;
				}
				Track.sendEvent( "open_dialog", "Reader offline" );
				TextView tvHeaderX = (TextView) getView().findViewById( R.id.dialog_s2_header );
				// "Your Reader" is used when args_name is missing, and the name is formatted into
				// the header resource.
				String name = args.getString( "args_name", "Your Reader" );
				tvHeaderX.setText( String.format( AQContext.getResString( R.string.E1_1_dialog_reader_offline_header_wc ), name ) );
				TextView tvAnotherReader = (TextView) getView().findViewById( R.id.dialog_get_out_btn );
				tvAnotherReader.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "Reader offline: another reader" );
						// Here the dialog is dismissed before the chooser opens, and the chooser
						// gets null instead of the dialog's arguments.
						AQDialog.this.dismiss();
						AQDialog.this.showFragment( ChooseReaderFragment.class, null );
					}
				} );
				TextView tvContinue = (TextView) getView().findViewById( R.id.dialog_stay_btn );
				tvContinue.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "Reader offline: continue" );
						// Passes the captured args, the same Bundle that getArguments returned
						// when the view was set up.
						AQDialog.this.showFragment( ChatMessageFragment.class, args );
						AQDialog.this.dismiss();
					}
				} );
				break;
			case R.layout.aq_dialog_style1_first_call :
				Track.sendEvent( "open_dialog", "first call" );
				final CheckedTextView cb1 = (CheckedTextView) getView().findViewById( R.id.dialog_s1_dnsa_checkbox );
				cb1.setOnClickListener( new View.OnClickListener() {
					@Override public void onClick( View v ) {
						// Same manual toggle as the chat checkbox, here stored as the first-call
						// popup preference.
						cb1.setChecked( !cb1.isChecked() );
						Prefs.showFirstCallPopup( !cb1.isChecked() );
					}
				} );
				View continueBtn = getView().findViewById( R.id.dialog_continue_button );
				continueBtn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "first call: continue" );
						// Opens the call search directly, without the credit check used by the
						// call-now button above.
						AQDialog.this.showFragment( CallSearchingFrag.class, getArguments() );
						AQDialog.this.dismiss();
					}
				} );
				View tvExit = getView().findViewById( R.id.dialog_exit );
				tvExit.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						Track.sendEvent( "open_dialog_answer", "first call: cancel" );
						AQDialog.this.dismiss();
					}
				} );
				break;
		}

		// Runs after every case, including unmatched ids and the argument-less reader-offline
		// exit, which leaves the switch by break; only the earlier missing-id return skips it.
		ViewUtils.setFonts( view );
	}
}
