package com.quarovel.adviqo.adviqo_android.ui;

import com.quarovel.adviqo.adviqo_android.administration.AQContext;

/**
 * Holds the action bar settings. The init and setNewStyle methods report whether anything changed,
 * so callers can skip redrawing when nothing did.
 */
public class ActionbarStyle {

	public static final int TEXT_STYLE_DEFAULT = 0;
	public static final int TEXT_STYLE_APPLE = 1;
	public static final int RIGHT_BUTTON_SETTINGS = 0;
	public static final int RIGHT_BUTTON_OK = 1;
	public static final int RIGHT_BUTTON_NONE = 2;

	/**
	 * If mImageURI equals this constant, the icon should be a male icon instead of a url
	 */
	public final static String SPECIAL_IMAGE_URL_PLACEHOLDER_FOR_MALE_ICON = "male_icon";
	/**
	 * If mImageURI equals this constant, the icon should be a female icon instead of a url
	 */
	public final static String SPECIAL_IMAGE_URL_PLACEHOLDER_FOR_FEMALE_ICON = "female_icon";
	/**
	 * If mImageURI equals this constant, the icon should be a unisex icon instead of a url
	 */
	public final static String SPECIAL_IMAGE_URL_PLACEHOLDER_FOR_UNISEX_ICON = "unisex_icon";


	private String mImageURI;
	private String mText;
	private int mTextStyle = TEXT_STYLE_DEFAULT;
	private int mRightButton = RIGHT_BUTTON_SETTINGS;
	private boolean mBackButton = true;

	public ActionbarStyle( boolean backButton, String imageURI, int textRedID, int rightButtonID, int textStyle ) {
		// A resource id of 0 means no text and gives an empty string rather than a lookup.
		if ( textRedID == 0 )
			mText = "";
		else
			mText = AQContext.getResString( textRedID );
		init( backButton, imageURI, mText, rightButtonID, textStyle );
	}

	public ActionbarStyle( boolean backButton, String imageURI, String text, int rightButtonID, int textStyle ) {
		init( backButton, imageURI, text, rightButtonID, textStyle );
	}

	/**
	 *
	 * @param imageURI can be a real url, but can be also the given string (with SPECIAL_...)
	 * @return true if any of the values changed
	 */
	private boolean init( boolean backButton, String imageURI, String text, int rightButtonID, int textStyle ) {
		boolean changed = false;

		// backbutton
		if ( backButton != mBackButton ) {
			mBackButton = backButton;
			changed = true;
		}

		// rightbutton
		if ( rightButtonID != mRightButton ) {
			mRightButton = rightButtonID;
			changed = true;
		}

		// textstyle
		if ( textStyle != mTextStyle ) {
			mTextStyle = textStyle;
			changed = true;
		}

		// image
		if ( mImageURI == null ) {
			if ( imageURI != null && imageURI.length() > 0 ) {
				changed = true;
				mImageURI = imageURI;
			}
		}
		else if ( mImageURI.equals( imageURI )== false ) {
			mImageURI = imageURI;
			changed = true;
		}

		// text
		if ( mText == null ) {
			if ( text != null && text.length() > 0 ) {
				changed = true;
				mText = text;
			}
		}
		else if ( mText.equals( text )== false ) {
			mText = text;
			changed = true;
		}
		return changed;
	}

	public int getTextStyle() {
		return mTextStyle;
	}

	/**
	 * Copies all five settings from abs; abs must not be null.
	 */
	public boolean setNewStyle( ActionbarStyle abs ) {
		return setNewStyle(abs.hasBackButton(), abs.getImageURI(), abs.getText(), abs.getRightButtonID(), abs.getTextStyle() );
	}

	/**
	 *
	 * @param imageURI can be a real url, but can be also the given string (with SPECIAL_...)
	 * @return true if any of the values changed
	 */
	public boolean setNewStyle( boolean backButton, String imageURI, String text, int rightButtonID, int textstyle ) {
		return init( backButton, imageURI, text, rightButtonID, textstyle );
	}

	public boolean hasBackButton() {
		return mBackButton;
	}

	public String getText() {
		return mText;
	}

	public String getImageURI() {
		return mImageURI;
	}

	public int getRightButtonID() {
		return mRightButton;
	}
}
