/*
 * Wraps a Parse MarketingText row: a header, a message body and the position at which to show it.
 * getPosToShow returns 0 when no position is stored, as getInt does.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("MarketingText")
public class MarketingText extends ParseObject {

    public static final String KEY_MARKETING_MESSAGE = "message";
    public static final String KEY_MARKETING_MESSAGE_HEADER = "header";
    private static final String KEY_POS_TO_SHOW = "positionToShow";

    public String getMarketingMessage(){
        return getString(KEY_MARKETING_MESSAGE);
    }

    public String getMarketingMessageHeader(){
        return getString(KEY_MARKETING_MESSAGE_HEADER);
    }


    public int getPosToShow(){
        return getInt(KEY_POS_TO_SHOW);
    }

}
