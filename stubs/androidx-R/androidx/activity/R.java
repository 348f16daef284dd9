// Stand-in (stubs/): the R class that the Android build would generate for this library; AARs do not carry it.
// View-tag ids need not exist in resources.arsc; string ids match res/values/public.xml.
package androidx.activity;

public final class R {
    public static final class id {
        public static final int report_drawn = 0x7f0a0000;
        public static final int view_tree_on_back_pressed_dispatcher_owner = 0x7f0a0001;
    }
}
