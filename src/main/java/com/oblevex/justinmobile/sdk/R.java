package com.oblevex.justinmobile.sdk;

/**
 * Class that stores resources ids
 */
public final class R {

	private R() {
	}

	/**
	 * Ids to resources of type string
	 */
	public static final class string {

		private string() {
		}

		public static final int aiddescription = 2131623979;
		public static final int servicedesc = 2131624299;
	}
}
