/*
 * Tests MainActivity under Robolectric. Each test sends stdout into a buffer and launches the
 * activity. It then takes the content view's second child as the EditText and opens an input
 * connection on it, as a soft keyboard would. Tests drive window focus, orientation, keyboard
 * visibility and IME input, then check the window state or the whole printed output. Native output
 * builds up in one buffer per test, so the order of commits, deletes and Enter decides what is
 * printed.
 */
package com.brilarel.client.kimi;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Drives MainActivity as the app joins it; the libbrilarel stand-in prints what native received. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Masking system UI visibility with these three flags keeps other bits from affecting the
     * equality checks.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final PrintStream stdout = System.out;
    /**
     * JUnit builds a new test object per test method, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream nativeOut = new ByteArrayOutputStream();
    private MainActivity activity;
    private EditText edit;
    private InputConnection ic;

    @Before
    public void launch() {
        // Redirecting before the activity is built also catches anything printed during launch.
        // Autoflush makes each println visible to toString at once.
        System.setOut(new PrintStream(nativeOut, true));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 is the surface view that the NativeActivity shadow sets as content, so the
        // EditText sits at index 1.
        edit = (EditText) content.getChildAt(1);
        ic = edit.onCreateInputConnection(new EditorInfo());
    }

    @After
    public void restoreOut() {
        // Restores the real console for later tests and the runner.
        System.setOut(stdout);
    }

    @Test
    public void launchIsImmersiveAndHostsTheHiddenEditText() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        int windowFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertEquals(windowFlags, lp.flags & windowFlags);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
        assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
        assertTrue(edit instanceof MainActivity.ImeEditText);
    }

    @Test
    public void focusReturnRestoresImmersiveWhenOneBarCameBack() {
        View decor = activity.getWindow().getDecorView();
        // Clears only hide-navigation, as if the navigation bar had come back while the status bar
        // stayed hidden.
        decor.setSystemUiVisibility(IMMERSIVE & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        activity.onWindowFocusChanged(false);
        // Losing focus leaves the flags as they are, so the bar stays shown until focus returns.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void firmwareRotation270UnlocksAndOtherValuesKeepLandscape() throws IOException {
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, orientationWith("270"));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, orientationWith("180"));
    }

    private int orientationWith(String value) throws IOException {
        // The property goes into the file named by GETPROP_FILE before setup, so the value is
        // already in place when the activity is created.
        Files.writeString(Path.of(System.getenv("GETPROP_FILE")), "persist.sys.orientation=" + value + "\n");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The manifest's locked landscape, which Robolectric does not apply.
        controller.get().setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        // Setup runs create, start and resume. A value of 270 turns the preset landscape into
        // unspecified, while 180 leaves landscape in place.
        return controller.setup().get().getRequestedOrientation();
    }

    @Test
    public void postShowKeyboardShowsThenHidesAndEmpties() {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        activity.postShowKeyboard(true);
        // The keyboard request is posted to the main looper, so nothing changes until the looper
        // is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        edit.setText("draft");
        activity.postShowKeyboard(false);
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("", edit.getText().toString());
        assertFalse(edit.isFocused());
    }

    @Test
    public void committedTextReachesNativeInOrderAndLeavesTheEditText() {
        ic.commitText("hel", 1);
        // An empty commit adds nothing, so the EditText reads "hello" before any transfer.
        ic.commitText("", 1);
        ic.commitText("lo", 1);
        assertEquals("hello", edit.getText().toString());
        // Idling runs the posted transfer, which sends "hello" to native and empties the EditText.
        ShadowLooper.idleMainLooper();
        assertEquals("", edit.getText().toString());
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("hello\n", nativeOut.toString());
    }

    @Test
    public void backspaceDeletesOnNativeOnlyWhenTheEditTextIsEmpty() {
        ic.commitText("abc", 1);
        ShadowLooper.idleMainLooper();
        // With native holding "abc" and the EditText empty, this delete and the DEL key each
        // remove one native character, leaving "a". With "xyz" in the EditText, the deletes stay
        // local, so DONE prints "a".
        ic.deleteSurroundingText(1, 0);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        edit.setText("xyz");
        edit.setSelection(3);
        ic.deleteSurroundingText(1, 0);
        assertEquals("xy", edit.getText().toString());
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        edit.setText("");
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("a\n", nativeOut.toString());
    }

    @Test
    public void enterKeyAndDoneActionEachSubmitTheLine() {
        ic.commitText("a", 1);
        // Neither commit is idled, so Enter and DONE must each pass the pending EditText text to
        // native before ending the line.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.commitText("b", 1);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("a\nb\n", nativeOut.toString());
    }

    @Test
    public void otherKeyReachesNativeAsKeyCodeOnce() {
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        // 61 is KEYCODE_TAB. Only the down event reaches native, and the up event prints nothing.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
        assertEquals("keycode 61\n", nativeOut.toString());
    }
}
