package com.facebook.android;

import android.content.Context;
import android.webkit.WebView;

//  Web view that suppresses exceptions on focus change

class WebViewNoError extends WebView {

    public WebViewNoError(Context ctx) {
		super(ctx);
	}

    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Any exception from the base focus handler is swallowed here, so a focus change never
        // crashes the app through this view.
        try {
            super.onWindowFocusChanged(hasWindowFocus);
        } catch (Exception ig) { } //  ignore exceptions
    }   

}
