package com.branozo.onesdk.google_iap_adapter;

public final class R {
	private R() {

	}

	public static final class string {
		public static final int app_name = 0x7f0d001c;

		private string() {

		}
	}
}
