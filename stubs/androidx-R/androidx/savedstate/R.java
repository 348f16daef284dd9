// Stand-in (stubs/): the R class that the Android build would generate for this library; AARs do not carry it.
// View-tag ids need not exist in resources.arsc; string ids match res/values/public.xml.
package androidx.savedstate;

public final class R {
    public static final class id {
        public static final int view_tree_saved_state_registry_owner = 0x7f0a0064;
    }
}
