package com.telvinix.resourcesmanager;

public final class R {
	private R() {}
	
	public static final class attr {
		private attr() {}
		public static final int	font = 0x7f030098;
		public static final int	fontProviderAuthority = 0x7f03009a;
		public static final int	fontProviderCerts = 0x7f03009b;
		public static final int	fontProviderFetchStrategy = 0x7f03009c;
		public static final int	fontProviderFetchTimeout = 0x7f03009d;
		public static final int	fontProviderPackage = 0x7f03009e;
		public static final int	fontProviderQuery = 0x7f03009f;
		public static final int	fontStyle = 0x7f0300a0;
		public static final int	fontWeight = 0x7f0300a1;
	}
	
	public static final class bool {
		private bool() {}
		public static final int abc_action_bar_embed_tabs = 0x7f040000;
	}
	
	public static final class color {
		private color() {}
		public static final int notification_action_color_filter = 0x7f050056;
		public static final int notification_icon_bg_color = 0x7f050057;
		public static final int notification_material_background_media_default_color = 0x7f050058;
		public static final int primary_text_default_material_dark = 0x7f05005d;
		public static final int ripple_material_light = 0x7f050062;
		public static final int secondary_text_default_material_dark = 0x7f050063;
		public static final int secondary_text_default_material_light = 0x7f050064;
	}
	
	public static final class dimen {
		private dimen() {}
		public static final int compat_button_inset_horizontal_material = 0x7f06004d;
		public static final int compat_button_inset_vertical_material = 0x7f06004e;
		public static final int compat_button_padding_horizontal_material = 0x7f06004f;
		public static final int compat_button_padding_vertical_material = 0x7f060050;
		public static final int compat_control_corner_material = 0x7f060051;
		public static final int notification_action_icon_size = 0x7f06008e;
		public static final int notification_action_text_size = 0x7f06008f;
		public static final int notification_big_circle_margin = 0x7f060090;
		public static final int notification_content_margin_start = 0x7f060091;
		public static final int notification_large_icon_height = 0x7f060092;
		public static final int notification_large_icon_width = 0x7f060093;
		public static final int notification_main_column_padding_top = 0x7f060094;
		public static final int notification_media_narrow_margin = 0x7f060095;
		public static final int notification_right_icon_size = 0x7f060096;
		public static final int notification_right_side_padding_top = 0x7f060097;
		public static final int notification_small_icon_background_padding = 0x7f060098;
		public static final int notification_small_icon_size_as_large = 0x7f060099;
		public static final int notification_subtext_size = 0x7f06009a;
		public static final int notification_top_pad = 0x7f06009b;
		public static final int notification_top_pad_large_text = 0x7f06009c;
	}
	
	public static final class drawable {
		private drawable() {}
		public static final int welberex_logo = 0x7f070059;
		public static final int background = 0x7f07006a;
		public static final int notification_action_background = 0x7f070099;
		public static final int notification_bg = 0x7f07009a;
		public static final int notification_bg_low = 0x7f07009b;
		public static final int notification_bg_low_normal = 0x7f07009c;
		public static final int notification_bg_low_pressed = 0x7f07009d;
		public static final int notification_bg_normal = 0x7f07009e;
		public static final int notification_bg_normal_pressed = 0x7f07009f;
		public static final int notification_icon_background = 0x7f0700a0;
		public static final int notification_template_icon_bg = 0x7f0700a1;
		public static final int notification_template_icon_low_bg = 0x7f0700a2;
		public static final int notification_tile_bg = 0x7f0700a3;
		public static final int notify_panel_notification_icon_bg = 0x7f0700a4;
		public static final int progress_horizontal = 0x7f0700a5;
	}
	
	public static final class id {
		private id() {}
		public static final int action0 = 0x7f080007;
		public static final int action_container = 0x7f08000f;
		public static final int action_divider = 0x7f080011;
		public static final int action_image = 0x7f080012;
		public static final int action_text = 0x7f080019;
		public static final int actions = 0x7f08001a;
		public static final int async = 0x7f08002e;
		public static final int blocking = 0x7f080032;
		public static final int cancel_action = 0x7f080039;
		public static final int chronometer = 0x7f08003f;
		public static final int download_layout = 0x7f080054;
		public static final int end_padder = 0x7f08005b;
		public static final int forever = 0x7f080069;
		public static final int icon = 0x7f080074;
		public static final int icon_group = 0x7f080075;
		public static final int info = 0x7f08007b;
		public static final int italic = 0x7f08007d;
		public static final int line1 = 0x7f080082;
		public static final int line3 = 0x7f080083;
		public static final int media_actions = 0x7f080088;
		public static final int normal = 0x7f080091;
		public static final int notification_background = 0x7f080092;
		public static final int notification_main_column = 0x7f080093;
		public static final int notification_main_column_container = 0x7f080094;
		public static final int progressBarDownload = 0x7f0800a1;
		public static final int right_icon = 0x7f0800a8;
		public static final int right_side = 0x7f0800a9;
		public static final int status_bar_latest_event_content = 0x7f0800d2;
		public static final int text = 0x7f0800d7;
		public static final int text2 = 0x7f0800d8;
		public static final int textDownloadPercents = 0x7f0800d9;
		public static final int time = 0x7f0800e1;
		public static final int title = 0x7f0800e2;
	}
	
	public static final class integer {
		private integer() {}
		public static final int cancel_button_image_alpha = 0x7f090004;
		public static final int status_bar_notification_info_maxnum = 0x7f09000a;
	}
	
	public static final class layout {
		private layout() {}
		public static final int download_resources = 0x7f0a002e;
		public static final int notification_action = 0x7f0a0032;
		public static final int notification_action_tombstone = 0x7f0a0033;
		public static final int notification_media_action = 0x7f0a0034;
		public static final int notification_media_cancel_action = 0x7f0a0035;
		public static final int notification_template_big_media = 0x7f0a0036;
		public static final int notification_template_big_media_custom = 0x7f0a0037;
		public static final int notification_template_big_media_narrow = 0x7f0a0038;
		public static final int notification_template_big_media_narrow_custom = 0x7f0a0039;
		public static final int notification_template_custom_big = 0x7f0a003a;
		public static final int notification_template_icon_group = 0x7f0a003b;
		public static final int notification_template_lines_media = 0x7f0a003c;
		public static final int notification_template_media = 0x7f0a003d;
		public static final int notification_template_media_custom = 0x7f0a003e;
		public static final int notification_template_part_chronometer = 0x7f0a003f;
		public static final int notification_template_part_time = 0x7f0a0040;
	}
	
	public static final class string {
		private string() {}
		public static final int download = 0x7f0d004b;
		public static final int download_suggestion = 0x7f0d004c;
		public static final int error_dialog_caption = 0x7f0d004e;
		public static final int exit_button = 0x7f0d004f;
		public static final int internet3g_button = 0x7f0d0052;
		public static final int loader_checking_progress = 0x7f0d0053;
		public static final int loader_downloading_progress = 0x7f0d0054;
		public static final int loader_megabytes = 0x7f0d0055;
		public static final int loader_unpacking_progress = 0x7f0d0056;
		public static final int loader_wifi_message = 0x7f0d0057;
		public static final int network_connection_error_ko = 0x7f0d0058;
		public static final int network_settings = 0x7f0d0059;
		public static final int no = 0x7f0d005a;
		public static final int no_free_memory_message = 0x7f0d005b;
		public static final int no_memory_message = 0x7f0d005c;
		public static final int no_wifi_connection = 0x7f0d005d;
		public static final int quit = 0x7f0d0069;
		public static final int retry_button = 0x7f0d006a;
		public static final int retry_downloading = 0x7f0d006b;
		public static final int status_bar_notification_info_overflow = 0x7f0d0081;
		public static final int wifi_button = 0x7f0d0088;
		public static final int yes = 0x7f0d0089;
	}
	
	public static final class style {
		private style() {}
		public static final int AppBaseTheme = 0x7f0e0006;
		public static final int AppTheme = 0x7f0e0007;
		public static final int TextAppearance_Compat_Notification = 0x7f0e0104;
		public static final int TextAppearance_Compat_Notification_Info = 0x7f0e0105;
		public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0e0106;
		public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0e0107;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0e0108;
		public static final int TextAppearance_Compat_Notification_Media = 0x7f0e0109;
		public static final int TextAppearance_Compat_Notification_Time = 0x7f0e010a;
		public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0e010b;
		public static final int TextAppearance_Compat_Notification_Title = 0x7f0e010c;
		public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0e010d;
		public static final int Widget_Compat_NotificationActionContainer = 0x7f0e0182;
		public static final int Widget_Compat_NotificationActionText = 0x7f0e0183;
	}
	
	public static final class styleable {
		private styleable() {}
		public static final int[]	FontFamily = {0x7f03009a, 0x7f03009b, 0x7f03009c, 0x7f03009d, 0x7f03009e, 0x7f03009f};
		public static final int		FontFamily_fontProviderAuthority = 0;
		public static final int		FontFamily_fontProviderCerts = 1;
		public static final int		FontFamily_fontProviderFetchStrategy = 2;
		public static final int		FontFamily_fontProviderFetchTimeout = 3;
		public static final int		FontFamily_fontProviderPackage = 4;
		public static final int		FontFamily_fontProviderQuery = 5;

		public static final int[]	FontFamilyFont = {0x7f030098, 0x7f0300a0, 0x7f0300a1};
		public static final int		FontFamilyFont_font = 0;
		public static final int		FontFamilyFont_fontStyle = 1;
		public static final int		FontFamilyFont_fontWeight = 2;
	}
}
