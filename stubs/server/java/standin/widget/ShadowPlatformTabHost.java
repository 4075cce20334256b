// Stand-in for the device's TabHost: the platform's own. Robolectric's default TabHost shadow keeps the tab specs in a
// list of its own and never puts the tabs' indicator views into the TabWidget, so a screen with tabs shows an empty tab
// strip that nobody can tap (the schedule details). These shadows implement nothing, so TabHost and TabSpec run the
// platform code as on a device. Registered for all tests in src/test/resources/robolectric.properties.
package standin.widget;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowPlatformTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowPlatformTabSpec {
    }
}
