// Stand-in (stubs/): the R class that the Android build would generate for this library; AARs do not carry it.
// View-tag ids need not exist in resources.arsc; string ids match res/values/public.xml.
package androidx.compose.ui;

public final class R {
    public static final class id {
        public static final int accessibility_custom_action_0 = 0x7f0a0002;
        public static final int accessibility_custom_action_1 = 0x7f0a0003;
        public static final int accessibility_custom_action_10 = 0x7f0a0004;
        public static final int accessibility_custom_action_11 = 0x7f0a0005;
        public static final int accessibility_custom_action_12 = 0x7f0a0006;
        public static final int accessibility_custom_action_13 = 0x7f0a0007;
        public static final int accessibility_custom_action_14 = 0x7f0a0008;
        public static final int accessibility_custom_action_15 = 0x7f0a0009;
        public static final int accessibility_custom_action_16 = 0x7f0a000a;
        public static final int accessibility_custom_action_17 = 0x7f0a000b;
        public static final int accessibility_custom_action_18 = 0x7f0a000c;
        public static final int accessibility_custom_action_19 = 0x7f0a000d;
        public static final int accessibility_custom_action_2 = 0x7f0a000e;
        public static final int accessibility_custom_action_20 = 0x7f0a000f;
        public static final int accessibility_custom_action_21 = 0x7f0a0010;
        public static final int accessibility_custom_action_22 = 0x7f0a0011;
        public static final int accessibility_custom_action_23 = 0x7f0a0012;
        public static final int accessibility_custom_action_24 = 0x7f0a0013;
        public static final int accessibility_custom_action_25 = 0x7f0a0014;
        public static final int accessibility_custom_action_26 = 0x7f0a0015;
        public static final int accessibility_custom_action_27 = 0x7f0a0016;
        public static final int accessibility_custom_action_28 = 0x7f0a0017;
        public static final int accessibility_custom_action_29 = 0x7f0a0018;
        public static final int accessibility_custom_action_3 = 0x7f0a0019;
        public static final int accessibility_custom_action_30 = 0x7f0a001a;
        public static final int accessibility_custom_action_31 = 0x7f0a001b;
        public static final int accessibility_custom_action_4 = 0x7f0a001c;
        public static final int accessibility_custom_action_5 = 0x7f0a001d;
        public static final int accessibility_custom_action_6 = 0x7f0a001e;
        public static final int accessibility_custom_action_7 = 0x7f0a001f;
        public static final int accessibility_custom_action_8 = 0x7f0a0020;
        public static final int accessibility_custom_action_9 = 0x7f0a0021;
        public static final int androidx_compose_ui_view_composition_context = 0x7f0a0022;
        public static final int compose_view_saveable_id_tag = 0x7f0a0023;
        public static final int consume_window_insets_tag = 0x7f0a0024;
        public static final int hide_in_inspector_tag = 0x7f0a0025;
        public static final int inspection_slot_table_set = 0x7f0a0026;
        public static final int wrapped_composition_tag = 0x7f0a0027;
    }
    public static final class string {
        public static final int close_drawer = 0x7f080001;
        public static final int close_sheet = 0x7f080002;
        public static final int default_error_message = 0x7f080003;
        public static final int default_popup_window_title = 0x7f080004;
        public static final int dropdown_menu = 0x7f080005;
        public static final int in_progress = 0x7f080006;
        public static final int indeterminate = 0x7f080007;
        public static final int navigation_menu = 0x7f080008;
        public static final int not_selected = 0x7f080009;
        public static final int range_end = 0x7f08000a;
        public static final int range_start = 0x7f08000b;
        public static final int selected = 0x7f08000c;
        public static final int state_empty = 0x7f08000d;
        public static final int state_off = 0x7f08000e;
        public static final int state_on = 0x7f08000f;
        public static final int switch_role = 0x7f080010;
        public static final int tab = 0x7f080011;
        public static final int template_percent = 0x7f080012;
    }
}
