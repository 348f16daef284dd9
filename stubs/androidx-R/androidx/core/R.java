// Stand-in (stubs/): the R class that the Android build would generate for this library; AARs do not carry it.
// View-tag ids need not exist in resources.arsc; string ids match res/values/public.xml.
package androidx.core;

public final class R {
    public static final class id {
        public static final int accessibility_action_clickable_span = 0x7f0a0029;
        public static final int accessibility_custom_action_0 = 0x7f0a002a;
        public static final int accessibility_custom_action_1 = 0x7f0a002b;
        public static final int accessibility_custom_action_10 = 0x7f0a002c;
        public static final int accessibility_custom_action_11 = 0x7f0a002d;
        public static final int accessibility_custom_action_12 = 0x7f0a002e;
        public static final int accessibility_custom_action_13 = 0x7f0a002f;
        public static final int accessibility_custom_action_14 = 0x7f0a0030;
        public static final int accessibility_custom_action_15 = 0x7f0a0031;
        public static final int accessibility_custom_action_16 = 0x7f0a0032;
        public static final int accessibility_custom_action_17 = 0x7f0a0033;
        public static final int accessibility_custom_action_18 = 0x7f0a0034;
        public static final int accessibility_custom_action_19 = 0x7f0a0035;
        public static final int accessibility_custom_action_2 = 0x7f0a0036;
        public static final int accessibility_custom_action_20 = 0x7f0a0037;
        public static final int accessibility_custom_action_21 = 0x7f0a0038;
        public static final int accessibility_custom_action_22 = 0x7f0a0039;
        public static final int accessibility_custom_action_23 = 0x7f0a003a;
        public static final int accessibility_custom_action_24 = 0x7f0a003b;
        public static final int accessibility_custom_action_25 = 0x7f0a003c;
        public static final int accessibility_custom_action_26 = 0x7f0a003d;
        public static final int accessibility_custom_action_27 = 0x7f0a003e;
        public static final int accessibility_custom_action_28 = 0x7f0a003f;
        public static final int accessibility_custom_action_29 = 0x7f0a0040;
        public static final int accessibility_custom_action_3 = 0x7f0a0041;
        public static final int accessibility_custom_action_30 = 0x7f0a0042;
        public static final int accessibility_custom_action_31 = 0x7f0a0043;
        public static final int accessibility_custom_action_4 = 0x7f0a0044;
        public static final int accessibility_custom_action_5 = 0x7f0a0045;
        public static final int accessibility_custom_action_6 = 0x7f0a0046;
        public static final int accessibility_custom_action_7 = 0x7f0a0047;
        public static final int accessibility_custom_action_8 = 0x7f0a0048;
        public static final int accessibility_custom_action_9 = 0x7f0a0049;
        public static final int chronometer = 0x7f0a004a;
        public static final int icon = 0x7f0a004b;
        public static final int info = 0x7f0a004c;
        public static final int line1 = 0x7f0a004d;
        public static final int line3 = 0x7f0a004e;
        public static final int notification_background = 0x7f0a004f;
        public static final int notification_main_column = 0x7f0a0050;
        public static final int notification_main_column_container = 0x7f0a0051;
        public static final int right_icon = 0x7f0a0052;
        public static final int right_side = 0x7f0a0053;
        public static final int tag_accessibility_actions = 0x7f0a0054;
        public static final int tag_on_apply_window_listener = 0x7f0a0055;
        public static final int tag_on_receive_content_listener = 0x7f0a0056;
        public static final int tag_on_receive_content_mime_types = 0x7f0a0057;
        public static final int tag_transition_group = 0x7f0a0058;
        public static final int tag_unhandled_key_event_manager = 0x7f0a0059;
        public static final int tag_unhandled_key_listeners = 0x7f0a005a;
        public static final int tag_window_insets_animation_callback = 0x7f0a005b;
        public static final int text = 0x7f0a005c;
        public static final int text2 = 0x7f0a005d;
        public static final int time = 0x7f0a005e;
        public static final int title = 0x7f0a005f;
    }
}
