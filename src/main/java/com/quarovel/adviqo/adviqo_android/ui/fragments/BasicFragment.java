package com.quarovel.adviqo.adviqo_android.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;

import com.quarovel.adviqo.adviqo_android.administration.PauseHandler;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.ui.ActionbarStyle;
import com.quarovel.adviqo.adviqo_android.ui.account.AccountFragment;
import com.quarovel.adviqo.adviqo_android.ui.callhistory.CallHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.ChooseReaderFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.RandomChooserFrag;
import com.quarovel.adviqo.adviqo_android.ui.credits.BalanceFragment;
import com.quarovel.adviqo.adviqo_android.ui.credits.CreditHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.menu.MenuFragment;
import com.quarovel.adviqo.adviqo_android.ui.register.ForgotPasswordFragment;
import com.quarovel.adviqo.adviqo_android.ui.register.ProfileRegisterFragment;
import com.quarovel.adviqo.adviqo_android.ui.register.Register1FragmentNEW;
import com.quarovel.adviqo.adviqo_android.ui.register.Register2Fragment;
import com.quarovel.adviqo.adviqo_android.ui.register.RegisterRetrieveAccount;
import com.quarovel.adviqo.adviqo_android.ui.register.WelcomeScreenFragment;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

/**
 * This is the base frag that should be used for all fragments in the app, it will deal with proper stylings of the objects used
 * to prevent code duplication of fonts etc.
 */
public abstract class BasicFragment extends Fragment {
	private static final long DEFAULT_TIMEOUT_FOR_LOADING = 15000;

	/**
	 * Replaces any earlier handler without cancelling it, so a pending timeout from a previous
	 * call still fires. The runnable runs once, after timeout milliseconds.
	 */
	protected void startPauseHandler(long timeout, final Runnable executeOnTimeout) {
		mLoadingHandler = new PauseHandler() {
			@Override
			protected void processMessage(Message msg) {
				executeOnTimeout.run();
			}
		};
		mLoadingHandler.sendEmptyMessageDelayed(0, timeout);
	}
	
	protected void startPauseHandler(Runnable executeOnTimeout) {
		// Uses the 15000 ms default, which is 15 seconds.
		startPauseHandler(DEFAULT_TIMEOUT_FOR_LOADING, executeOnTimeout);
	}
	
	protected void stopPauseHandler() {
		// Throws if startPauseHandler was never called, because mLoadingHandler is still null
		// then.
		mLoadingHandler.removeMessages(0);
	}
	
	/**
	 * Interface from the mainactivity for basic tasks
	 *
	 */
	public interface OnFragmentInteractionListener {
		public void setActionBarStyle(ActionbarStyle abs);

		/**
		 * Show a new fragment
		 *
		 * @param cls
		 *			Class description implementing BasicFragment
		 * @param args
		 *			Arguments which will be added to the fragment
		 */
		public void showFragment(Class<? extends BasicFragment> cls, Bundle args);

		/**
		 * Remove the last screen from the backstack
		 */
		public void removeLastScreenFromBackstack();

		/**
		 * Execute a global command
		 *
		 * @param cmd
		 *			the cmd to execute
		 * @param args
		 *			arguments for that
		 */
		public void executeCommand(int cmd, Bundle args);
	}

	private OnFragmentInteractionListener mListener;
	
	private PauseHandler mLoadingHandler;

	View				v;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Tracked on every attach, so re-attaching the same fragment logs the screen again.
		Track.sendEvent("open_screen", getScreenNameForTracking());

		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity name so the crash shows which host is missing the
			// interface.
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}
	
	private String getScreenNameForTracking() {
		// The first matching instanceof wins, so order matters.
		// Register2Fragment is tested twice, so the later "SMS Verification Registration" branch
		// can never be reached.
		return this instanceof RegisterRetrieveAccount ? 
			"Account Retrieve" : this instanceof ChatHistoryFragment ? 
			"Chat History" : this instanceof ForgotPasswordFragment ? 
			"Forgot Password" : this instanceof MenuFragment ? 
			"Full Size Menu" : this instanceof Register2Fragment ? 
			"Phone Registration" : this instanceof ProfileRegisterFragment ? 
			"Profile Registration" : this instanceof ProfileFragment ? 
			"Profile" : this instanceof RandomChooserFrag ? 
			"Reader Random" : this instanceof ReaderDetailsFragment ? 
			"Reader Detail" : this instanceof FavouritesFragment ? 
			"Reader List Favorite" : this instanceof ChooseReaderFragment ? 
			"Reader List" : this instanceof Register2Fragment ? 
			"SMS Verification Registration" : this instanceof WelcomeScreenFragment ? 
			"Start" : this instanceof CreditHistoryFragment ? 
			"Transaction History" : this instanceof CallSearchingFrag ? 
			"Call" : this instanceof CallHistoryFragment ? 
			"Call History" : this instanceof BalanceFragment ? 
			"Ballance" : this instanceof AccountFragment ? 
			"Account" : this instanceof Register1FragmentNEW ? 
			"Account Registration" :
			this.getClass().getSimpleName();
		
	}

	/**
	 * Set the arguments for the current frag
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	/**
	 * Return the agument which have been added for this fragment
	 *
	 * @return the arguments bundle, may be null
	 */
	public Bundle getArgs() {
		return super.getArguments();
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtils.setFonts(view);
		// Kept so getView() can still return the view when the framework no longer reports it, for
		// example after onDestroyView.
		v = view;
		onViewCreated(savedInstanceState);

		/**
		 * Add a listener after which we know that the view has been layed out correctly, this is important for background scaling etc
		 */
		v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removed on the first layout pass so onViewLayouted runs only once per created
				// view.
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				onViewLayouted();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View getView() {
		// Falls back to the cached view when the framework returns null; otherwise it refreshes
		// the cache.
		View nV = super.getView();
		if (nV == null)
			return v;
		else
			v = nV;
		return v;
	}

	/**
	 * Return the title of the fragment
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return "";
	}

	/**
	 * Called after the view has been created
	 * 
	 * @param savedInstanceState
	 *            savedinstacestate of the object
	 */
	public void onViewCreated(Bundle savedInstanceState) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Set the new actionbar style, this is called every time the fragment resumes
	 * 
	 * @param abs
	 *            the new actionbar style
	 */
	protected void setActionbarStyle(ActionbarStyle abs) {
		// The listener is null before onAttach and after onDetach, and calls made then are
		// silently dropped.
		if (mListener != null)
			mListener.setActionBarStyle(abs);
	}

	/**
	 * This will be called once the view has been layouted, BasicFrag will add a hook which will call this
	 */
	public void onViewLayouted() {
	}

	/**
	 * Called if the back button has been pressed
	 * 
	 * @return on TRUE the function wants to handle the action and cancel onBackPressed, and FALSE that it will NOT consume back
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Send an order to the MainActivity
	 * 
	 * @param cl
	 *            the class constant of the fragment to show
	 * @param args
	 *            the bundle, which can be null
	 */
	public void showFragment(Class<? extends BasicFragment> cl, Bundle args) {
		if (mListener != null)
			mListener.showFragment(cl, args);
	}

	/**
	 * Execute a command
	 * 
	 * @param cmd
	 *            the command to execute
	 * @param args
	 *            arguments for that
	 */
	public void executeCommand(int cmd, Bundle args) {
		if (mListener != null)
			mListener.executeCommand(cmd, args);
	}

	/**
	 * Remove the last screen from the backstack
	 */
	public void removeLastScreenFromBackstack() {
		if (mListener != null)
			mListener.removeLastScreenFromBackstack();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Closes the keyboard before the listener is cleared; v may still point to the old view
		// here.
		if (getActivity() != null)
			ViewUtils.closeKeyboard(getActivity(), v);
		mListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLoadingHandler != null)
		{
			// Pausing holds the pending timeout message so it is not delivered while the fragment
			// is not visible.
			mLoadingHandler.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mLoadingHandler != null)
		{
			mLoadingHandler.resume();
		}
		// Reapplied on every resume so the action bar matches this fragment after returning from
		// another one.
		setActionbarStyle(getActionbarStyle());
	}

	/**
	 * Return a proper actionbarstyle, use getTitle to get a title for that, otherwise do it overrides
	 * 
	 * @return actionbar settings
	 */
	public ActionbarStyle getActionbarStyle() {
		return new ActionbarStyle(true, "", getTitle(), 0, 0);
	}

	/**
	 * This will be called when the upper section of the actionbar is clicked
	 */
	public void executeActionbarClick() {
	}

	/**
	 * Checks if this fragment is equal to the other one from their type
	 * 
	 * @param o
	 *            the other frag
	 * @return true if they are equal
	 */
	public boolean equalsTo(BasicFragment o) {
		// Compares only the runtime class, not the arguments or state.
		if (o == null)
			return false;
		return getClass().equals(o.getClass());
	}
}
