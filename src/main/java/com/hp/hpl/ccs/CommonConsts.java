/*
 * Enumerates the integer and string codes that tasks, feed items and HTML templates use, each
 * constant keeping its code in a final field read through v() or key(). The reverse lookups scan
 * values() in declaration order and differ on a miss: SOURCE_TYPE.get and COMMON_FLAG.findDesc
 * return null, while OUTPUT_FLAG.findByKey falls back to NONE.
 */
package com.hp.hpl.ccs;

/**
 * Codes shared with the database and the other parts of the system.
 */
public class CommonConsts {

	/**
	 * Feed types (SUBTASK_INFO.FEED_TYPE, FEED_ITEM.FEED_ITEM_TYPE): 31 and 32 are the clipping
	 * chart feeds, stock chart and market indicator chart.
	 */
	public enum SOURCE_TYPE {
		CLIPPING_C(31), CLIPPING_M(32);

		private final int value;

		private SOURCE_TYPE(int value) {
			this.value = value;
		}

		public int v() {
			return value;
		}

		/**
		 * The type of that name (any case), or null.
		 */
		public static SOURCE_TYPE get(String typeStr) {
			for (SOURCE_TYPE type : values()) {
				// Matches on the constant's name ignoring case, so "clipping_m" gives CLIPPING_M;
				// a null typeStr matches nothing, since equalsIgnoreCase returns false for null.
				if (type.name().equalsIgnoreCase(typeStr)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * Output types; key() is TASK_INFO.RESOURCE_TYPE, where 0 (NONE) stands for every type.
	 */
	public enum OUTPUT_FLAG {
		NONE(0, "NONE"), PDF(1, "PDF"), HTML(2, "HTML"), MOBILE(3, "MOBILE"), INBOUNDPDF(4, "INBOUNDPDF");

		private final int key;
		private final String value;

		private OUTPUT_FLAG(int key, String value) {
			this.key = key;
			this.value = value;
		}

		public int key() {
			return key;
		}

		public String v() {
			return value;
		}

		/**
		 * The type of that RESOURCE_TYPE key; NONE when no type has it.
		 */
		public static OUTPUT_FLAG findByKey(int key) {
			for (OUTPUT_FLAG flag : values()) {
				if (flag.key == key) {
					return flag;
				}
			}
			// An unknown key such as 9 gives NONE, the same answer as key 0, so a caller cannot
			// tell a miss from an explicit 0.
			return NONE;
		}
	}

	public enum COMMON_FLAG {
		NO(-1), DEFAULT(0);

		private final int value;

		private COMMON_FLAG(int value) {
			this.value = value;
		}

		public int v() {
			return value;
		}

		/**
		 * The name of the flag with that value, or null.
		 */
		public static String findDesc(int value) {
			for (COMMON_FLAG flag : values()) {
				if (flag.value == value) {
					// Returns the constant's name, e.g. findDesc(-1) gives "NO" and findDesc(5)
					// gives null.
					return flag.name();
				}
			}
			return null;
		}
	}

	/**
	 * HTML templates under the class path folder template/html/.
	 */
	public enum HTML_TEMPLATE_LIST {
		/**
		 * Holds only the file name; the template/html/ folder is not part of v().
		 */
		DEFAULT("color.html");

		private final String value;

		private HTML_TEMPLATE_LIST(String value) {
			this.value = value;
		}

		public String v() {
			return value;
		}
	}
}
