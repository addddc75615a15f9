package com.brilarel.client.kimi;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches MainActivity under Robolectric as a launcher does, then plays the soft keyboard
 * for each line of standard input: taps the surface, commits the line and presses the action key.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        // Robolectric's threads outlive the run, so end the process here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            content.getChildAt(0).performClick();
            ShadowLooper.idleMainLooper();
            InputConnection ic = content.getChildAt(1).onCreateInputConnection(new EditorInfo());
            ic.commitText(line, 1);
            ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
            ShadowLooper.idleMainLooper();
        }
    }
}
