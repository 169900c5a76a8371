/*
 * Groups enums for app upgrade statistics whose toString gives a ready query fragment.
 */
package com.valdelio.ebooksystem_jiaoshizige.common;

public class Def {

	/**
	 * The string form of each value is the query part it adds to a statistics URL.
	 */
	public static class Statistics {

		public static enum AppUpgradeTrigger {
			NULL, MAIN_TAB, WEB_INTERFACE;

			@Override
			public String toString() {
				// For example MAIN_TAB gives "&trigger=main_tab", so values can be appended to a
				// URL as they are.
				return "&trigger=" + name().toLowerCase();
			}
		}

		public static enum AppUpgradeMethod {
			UMENG, SYSTEM;

			@Override
			public String toString() {
				return "&method=" + name().toLowerCase();
			}
		}

		public static enum AppUpgradeState {
			IGNORE, LATER, START, SUCC, FAIL;

			@Override
			public String toString() {
				return "&state=" + name().toLowerCase();
			}
		}
	}
}
