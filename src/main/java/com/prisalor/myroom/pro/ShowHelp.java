/*
 * Shows the bundled help page in a WebView. It loads the Japanese or German asset folder when the
 * device's default language is one of those, and the default help page otherwise.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

public class ShowHelp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	setContentView(R.layout.help_layout);
    	   
    	WebView webview = (WebView) findViewById(R.id.webviewHelp);

    	String url = "file:///android_asset/raw/help.htm";

    	// Language specific help files
    	Locale locale = Locale.getDefault();
    	String sLang = locale.getLanguage();
    	if (sLang.equals("ja")  || sLang.equals("de")) {
    		url = "file:///android_asset/raw-" + sLang + "/help.htm";
    	}
    	webview.loadUrl(url);
    }
}
