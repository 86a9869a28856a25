/*
 * Builds MainActivity through the create-to-resume lifecycle under Robolectric. It then walks the
 * content view tree depth-first, printing each TextView's text, and ends with the URL the WebView
 * last loaded.
 */
package com.drarivel.social;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command: launches MainActivity as Android does and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        WebViewHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.findViewById(android.R.id.content));
        System.out.println("WebView loads: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    /**
     * Recurses into each ViewGroup's children in order, so texts print in layout order.
     */
    private static void print(View view) {
        if (view instanceof TextView) System.out.println("Screen shows: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
