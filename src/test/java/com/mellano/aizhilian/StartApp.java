/*
 * Launches whichever activity the manifest's launcher intent names, then prints the app name, that
 * activity's class, the first URL its WebView loads and the view tree under the content view.
 */
package com.mellano.aizhilian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric, as Android starts it from the manifest's launcher
 * entry, and prints what the screen holds. Not a test: run it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the launch intent, so the printout follows the manifest's
        // launcher entry; setup() brings the activity to the resumed state.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        WebView web = activity.findViewById(R.id.webView);
        System.out.println(app.getString(R.string.app_name) + ": " + activity.getClass().getName()
                + " opened from the launcher");
        System.out.println("WebView loads " + shadowOf(web).getLastLoadedUrl());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    /**
     * Prints one line per view, indented two spaces per level: the class name, the resource entry
     * name if the view has an id, the text of a TextView, and (hidden) unless it is VISIBLE.
     */
    private static void print(View view, String indent) {
        String name = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + name + text + shown);
        // WebView extends ViewGroup, so it is excluded here to keep its own children out of the
        // printout.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
