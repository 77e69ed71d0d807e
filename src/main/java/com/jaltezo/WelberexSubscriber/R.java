package com.jaltezo.WelberexSubscriber;

/**
 * Wrapper class for Android resources.
 * This class contains links (through integers)
 * to android resources, such as layouts, strings etc.
 * 
 * Please DO NOT MODIFY anything in this particular class
 * unless you know exactly what you are doing! It may 
 * result into spoiled compilation.
 */
public final class R {
	private R() {}
	
	// ID's of strings
	public static final class string {
		public static final int welberex_subscriber_title = 0x7f0d002c;
		public static final int welberex_subscriber_back = 0x7f0d0020;
		public static final int welberex_subscriber_info = 0x7f0d0023;
		public static final int welberex_subscriber_name_hint = 0x7f0d0025;
		public static final int welberex_subscriber_email_hint = 0x7f0d0021;
		public static final int welberex_subscriber_subscribe = 0x7f0d0029;
		public static final int welberex_subscriber_thank_you1 = 0x7f0d002a;
		public static final int welberex_subscriber_thank_you2 = 0x7f0d002b;
		public static final int welberex_subscriber_privacy = 0x7f0d0027;
		private string() {}
		/** Error title. */
		public static final int welberex_subscriber_error_title = 0x7f0d0022;
		/** Invalid email alert text. */
		public static final int welberex_subscriber_invalid_email_text = 0x7f0d0024;
		/** OK string alert button. */
		public static final int welberex_subscriber_ok = 0x7f0d0026;
		/** Please wait... string used as title of dialog window on request. */
		public static final int welberex_subscriber_wait = 0x7f0d002d;
		/** Request failed... alert text. */
		public static final int welberex_subscriber_request_failed = 0x7f0d0028;
	}

	// ID's of layouts
	public static final class layout {
		public static final int welberex_subscriber_layout = 0x7f0a001e;
		private layout() {}
	}

	// ID's of view
	public static final class id {
		public static final int welberex_subscriber_ImageView01 = 0x7f080023;
		public static final int welberex_subscriber_InfoTextView = 0x7f080024;
		public static final int welberex_subscriber_SubscribeLayout = 0x7f080028;
		public static final int ImageView01 = 0x7f080003;
		public static final int welberex_subscriber_NameEditText = 0x7f080025;
		public static final int welberex_subscriber_EmailEditText = 0x7f080022;
		/** Privacy text view. */
		public static final int welberex_subscriber_PrivacyTextView = 0x7f080026;
		public static final int welberex_subscriber_BackButton = 0x7f080021;
		public static final int welberex_subscriber_ThankButton = 0x7f080029;
		public static final int welberex_subscriber_SubscribeButton = 0x7f080027;
		public static final int welberex_subscriber_ThankLayout = 0x7f08002a;
	
		private id() {}
	}

	// ID's of drawables
	public static final class drawable {
		public static final int back_letter_all_landscape = 0x7f070069;
		public static final int button = 0x7f07006b;
		public static final int button_subscribe = 0x7f07006e;
		public static final int button_backtomenu = 0x7f07006c;
		public static final int button_close = 0x7f07006d;
		private drawable() {}
	}

}
