/*
 * Stand-in for libbrilarel, MainActivity's native library: a shadow of its static native methods that
 * keeps the line being typed, prints it on Enter and prints the key codes it gets. Like the native
 * engine, it asks MainActivity for the soft keyboard when its surface is tapped and hides it on Enter.
 */
package shadows;

import com.brilarel.client.kimi.MainActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity {

    private static final StringBuilder line = new StringBuilder();
    /** The activity that showed the keyboard, if it is up. */
    private static MainActivity keyboardOwner;

    @Override
    protected void onSurfaceTap() {
        keyboardOwner = (MainActivity) realActivity;
        keyboardOwner.postShowKeyboard(true);
    }

    @Implementation
    protected static void nativeCommitText(String text) {
        line.append(text);
    }

    @Implementation
    protected static void nativeBackspace() {
        if (line.length() > 0) {
            line.setLength(line.length() - 1);
        }
    }

    @Implementation
    protected static void nativeKeyEnter() {
        System.out.println(line);
        line.setLength(0);
        if (keyboardOwner != null) {
            keyboardOwner.postShowKeyboard(false);
            keyboardOwner = null;
        }
    }

    @Implementation
    protected static void nativeKeyDownUp(int androidKeyCode) {
        System.out.println("keycode " + androidKeyCode);
    }
}
