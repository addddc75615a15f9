/*
 * Stand-in for android.app.NativeActivity's native side, which Robolectric lacks: a shadow whose onCreate
 * sets the content view that native code would draw on and runs Activity.onCreate, loading no native code.
 */
package shadows;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        View surface = new View(realActivity);
        surface.setOnClickListener(v -> onSurfaceTap());
        realActivity.setContentView(surface);
        Shadow.directlyOn(realActivity, Activity.class, "onCreate",
                ClassParameter.from(Bundle.class, savedInstanceState));
    }

    /** A tap on the surface, which NativeActivity hands to its native library. */
    protected void onSurfaceTap() {
    }
}
