/*
 * A TextView that replaces any typeface set on it with a font from the app's assets in normal
 * style; the constructors add nothing, leaving the setTypeface override as the only change from
 * TextView.
 */
package com.draravel.app.yakonh.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SandolMTextView extends TextView {

    public SandolMTextView(Context context) {
        super(context);
    }

    public SandolMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SandolMTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Always applies the bundled font in normal style, ignoring the requested typeface and style.
    @Override
    public void setTypeface(Typeface tf, int style) {
        // Editor previews keep the given typeface and only force the style.
        if (isInEditMode()) {
                super.setTypeface(tf, Typeface.NORMAL);
        } else {
            // The asset font is read again on each call rather than kept in a field.
            Typeface t = Typeface.createFromAsset(getContext().getAssets(), "sandol_gothic_m.ttf");
            super.setTypeface(t, Typeface.NORMAL);
        }
    }
}
