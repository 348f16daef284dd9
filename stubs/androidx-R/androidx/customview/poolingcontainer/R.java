// Stand-in (stubs/): the R class that the Android build would generate for this library; AARs do not carry it.
// View-tag ids need not exist in resources.arsc; string ids match res/values/public.xml.
package androidx.customview.poolingcontainer;

public final class R {
    public static final class id {
        public static final int is_pooling_container_tag = 0x7f0a0060;
        public static final int pooling_container_listener_holder_tag = 0x7f0a0061;
    }
}
