package com.quarovel.adviqo.adviqo_android.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with extra space between letters: a no-break space scaled to spacing/10 of its width
 * is put between every two characters (works below API 21, unlike setLetterSpacing).
 */
public class LetterSpacingTextView extends TextView {

    // No field initializers: TextView's constructor already calls setText.
    private float mLetterSpacing;
    private CharSequence mOriginalText;

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomLetterSpacing(float spacing) {
        mLetterSpacing = spacing;
        // Spacing is applied again to the stored original, not to the already spaced text.
        setText(mOriginalText);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        mOriginalText = text;
        // mOriginalText is stored first, so a text that passes through unchanged here still gets
        // spaced by a later setCustomLetterSpacing.
        if (mLetterSpacing == 0 || text == null || text.length() < 2) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                builder.append('\u00A0');
                // With spacing 5, each space is half its normal width; "abc" becomes a, space, b,
                // space, c.
                builder.setSpan(new ScaleXSpan(mLetterSpacing / 10f), builder.length() - 1, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(text.charAt(i));
        }
        // After this, getText() returns the spaced text, not the original.
        super.setText(builder, BufferType.SPANNABLE);
    }
}
