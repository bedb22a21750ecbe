package com.ixtavex.blacklist;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int layout_bottom_to_top_slide=0x7f040000;
        public static final int slide_right=0x7f040001;
    }
    public static final class array {
        public static final int integer_array_name=0x7f060000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int COLOR_BLOCKED=0x7f070000;
        public static final int COLOR_UNBLOCKED_AND_BACKGROUND=0x7f070001;
        public static final int COLOR_DIVIDER=0x7f070002;
        public static final int COLOR_TEXT_BLOCKED=0x7f070003;
        public static final int COLOR_TEXT_UNBLOCKED=0x7f070004;
    }
    public static final class drawable {
        public static final int android=0x7f020000;
        public static final int ic_blocked=0x7f020001;
        public static final int ic_contact_picture_holo_light=0x7f020002;
    }
    public static final class id {
        public static final int about_copyright=0x7f0b0002;
        public static final int about_layout=0x7f0b0000;
        public static final int about_version=0x7f0b0001;
        public static final int contact_list_item_blocked_text=0x7f0b0004;
        public static final int contact_list_item_image=0x7f0b0003;
        public static final int main_list_view=0x7f0b0005;
        public static final int menu_about=0x7f0b000a;
        public static final int menu_blocked_list=0x7f0b0008;
        public static final int menu_settings=0x7f0b0009;
        public static final int menu_show_contact=0x7f0b0006;
        public static final int menu_unblock_all=0x7f0b0007;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int contact_listitem=0x7f030001;
        public static final int empty_view=0x7f030002;
        public static final int list_position=0x7f030003;
        public static final int main=0x7f030004;
    }
    public static final class menu {
        public static final int context_menu=0x7f0a0000;
        public static final int list_options_menu=0x7f0a0001;
    }
    public static final class string {
        public static final int about_app_icon_desc=0x7f080013;
        public static final int about_contact=0x7f080016;
        public static final int about_copyright=0x7f080014;
        public static final int about_version=0x7f080015;
        public static final int app_name=0x7f080000;
        public static final int blocked_content=0x7f08001b;
        public static final int blocked_ticker=0x7f08001a;
        public static final int contact_list_item_blocked_text=0x7f080018;
        public static final int contact_list_item_image_desc=0x7f080017;
        public static final int empty_text=0x7f080001;
        public static final int menu_about=0x7f080005;
        public static final int menu_all_contacts=0x7f080004;
        public static final int menu_blocked_list=0x7f080003;
        public static final int menu_settings=0x7f080006;
        public static final int menu_show_contact=0x7f080007;
        public static final int menu_unblock_all=0x7f080002;
        public static final int private_num=0x7f080019;
        public static final int settings_block_numbers=0x7f08000d;
        public static final int settings_block_numbers_summary=0x7f080010;
        public static final int settings_block_private=0x7f08000c;
        public static final int settings_hint_text=0x7f08000e;
        public static final int settings_key_block_numbers=0x7f080009;
        public static final int settings_key_block_private=0x7f080008;
        public static final int settings_key_notify_blocked=0x7f08000b;
        public static final int settings_key_show_hint=0x7f08000a;
        public static final int settings_notify_blocked=0x7f08000f;
        public static final int settings_notify_blocked_summary=0x7f080012;
        public static final int settings_show_hint=0x7f080011;
    }
    public static final class style {
        public static final int White=0x7f090000;
    }
    public static final class xml {
        public static final int settings=0x7f050000;
    }
}
