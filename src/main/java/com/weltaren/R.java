package com.weltaren;

public final class R {
private R() {}
public static final class color {
private color() {}
public static int brand = 0x7F010000;
public static int brand_bright = 0x7F010001;
public static int brand_soft = 0x7F010002;
public static int dark = 0x7F010003;
public static int dlg_accent = 0x7F010004;
public static int dlg_button = 0x7F010005;
public static int dlg_button_off = 0x7F010006;
public static int dlg_muted = 0x7F010007;
public static int dlg_ripple = 0x7F010008;
public static int dlg_ripple_light = 0x7F010009;
public static int dlg_surface = 0x7F01000A;
public static int dlg_text = 0x7F01000B;
public static int dlg_title = 0x7F01000C;
public static int field_bg = 0x7F01000D;
public static int field_hint = 0x7F01000E;
public static int field_line = 0x7F01000F;
public static int green = 0x7F010010;
public static int ground = 0x7F010011;
public static int ink = 0x7F010012;
public static int ink_muted = 0x7F010013;
}
public static final class drawable {
private drawable() {}
public static int bg_card = 0x7F020000;
public static int bg_dialog = 0x7F020001;
public static int bg_input = 0x7F020002;
public static int btn_dialog_positive = 0x7F020003;
public static int btn_dialog_text = 0x7F020004;
public static int ic_alert = 0x7F020005;
public static int ic_back = 0x7F020006;
public static int ic_battery = 0x7F020007;
public static int ic_bell = 0x7F020008;
public static int ic_block = 0x7F020009;
public static int ic_bolt = 0x7F02000A;
public static int ic_calendar = 0x7F02000B;
public static int ic_chart = 0x7F02000C;
public static int ic_chat = 0x7F02000D;
public static int ic_check = 0x7F02000E;
public static int ic_chevron = 0x7F02000F;
public static int ic_clock = 0x7F020010;
public static int ic_close = 0x7F020011;
public static int ic_contact = 0x7F020012;
public static int ic_download = 0x7F020013;
public static int ic_edit = 0x7F020014;
public static int ic_globe = 0x7F020015;
public static int ic_history = 0x7F020016;
public static int ic_home = 0x7F020017;
public static int ic_info = 0x7F020018;
public static int ic_launcher_background = 0x7F020019;
public static int ic_launcher_foreground = 0x7F02001A;
public static int ic_link = 0x7F02001B;
public static int ic_list = 0x7F02001C;
public static int ic_lock = 0x7F02001D;
public static int ic_logout = 0x7F02001E;
public static int ic_mail = 0x7F02001F;
public static int ic_moon = 0x7F020020;
public static int ic_more = 0x7F020021;
public static int ic_offers = 0x7F020022;
public static int ic_orders = 0x7F020023;
public static int ic_pause = 0x7F020024;
public static int ic_phone = 0x7F020025;
public static int ic_play = 0x7F020026;
public static int ic_plus = 0x7F020027;
public static int ic_qr = 0x7F020028;
public static int ic_queue = 0x7F020029;
public static int ic_receipt = 0x7F02002A;
public static int ic_refresh = 0x7F02002B;
public static int ic_relay = 0x7F02002C;
public static int ic_scan = 0x7F02002D;
public static int ic_search = 0x7F02002E;
public static int ic_share = 0x7F02002F;
public static int ic_shield = 0x7F020030;
public static int ic_signal = 0x7F020031;
public static int ic_sim = 0x7F020032;
public static int ic_sliders = 0x7F020033;
public static int ic_store = 0x7F020034;
public static int ic_sun = 0x7F020035;
public static int ic_swap = 0x7F020036;
public static int ic_test = 0x7F020037;
public static int ic_tokens = 0x7F020038;
public static int ic_users = 0x7F020039;
public static int ic_verified = 0x7F02003A;
public static int ic_video = 0x7F02003B;
public static int ic_wallet = 0x7F02003C;
public static int widget_bg = 0x7F02003D;
public static int widget_btn = 0x7F02003E;
}
public static final class font {
private font() {}
public static int jakarta = 0x7F030000;
public static int jakarta_bold = 0x7F030001;
public static int jakarta_extrabold = 0x7F030002;
public static int jakarta_medium = 0x7F030003;
public static int jakarta_regular = 0x7F030004;
public static int jakarta_semibold = 0x7F030005;
}
public static final class id {
private id() {}
public static int w_root = 0x7F040000;
public static int w_sales = 0x7F040001;
public static int w_state = 0x7F040002;
public static int w_sub = 0x7F040003;
public static int w_toggle = 0x7F040004;
}
public static final class layout {
private layout() {}
public static int widget_sales = 0x7F050000;
}
public static final class mipmap {
private mipmap() {}
public static int ic_launcher = 0x7F060000;
public static int ic_launcher_round = 0x7F060001;
}
public static final class string {
private string() {}
public static int accessibility_service_label = 0x7F070000;
public static int app_name = 0x7F070001;
}
public static final class style {
private style() {}
public static int AppTheme = 0x7F080000;
public static int BingwaDialog = 0x7F080001;
public static int BingwaDialog_Button = 0x7F080002;
public static int BingwaDialog_Button_Cancel = 0x7F080003;
public static int BingwaDialog_Button_Main = 0x7F080004;
public static int BingwaDialog_Button_Other = 0x7F080005;
public static int BingwaDialog_Title = 0x7F080006;
public static int BingwaDialog_TitleText = 0x7F080007;
public static int BingwaEditText = 0x7F080008;
public static int BingwaPickerDialog = 0x7F080009;
}
public static final class xml {
private xml() {}
public static int ussd_accessibility_config = 0x7F090000;
public static int widget_sales_info = 0x7F090001;
}
}
