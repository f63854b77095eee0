/*
 * Maps task and feed item states to the integer codes stored in TASK_INFO and FEED_ITEM, each
 * constant keeping its code in a final field. Only COMMON_RETURN_FLAG has a reverse lookup, and it
 * exposes its code through getValue() rather than v().
 */
package com.hp.hpl.ccs;

/**
 * Task states kept in TASK_INFO and feed item kinds kept in FEED_ITEM.
 */
public class CoreConsts {

	/**
	 * TASK_INFO.PDM_PROCESS_FLAG.
	 */
	public enum PDM_PROCESS_FLAG {
		NOT_START(0), IN_PROCESS(1), COMPLETE(2), START_ERROR(3);

		private final int value;

		private PDM_PROCESS_FLAG(int value) {
			this.value = value;
		}

		public int v() {
			return value;
		}
	}

	/**
	 * FEED_ITEM.NODE_FLAG.
	 */
	public enum NODE_FLAG {
		TEXT_ONLY(2), IMAGE_TEXT_MIXED(3);

		private final int value;

		private NODE_FLAG(int value) {
			this.value = value;
		}

		public int v() {
			return value;
		}
	}

	/**
	 * TASK_INFO.RESOURCE_STATUS: 0 waits to be generated, 1 is a good resource.
	 */
	public enum COMMON_RETURN_FLAG {
		/**
		 * Besides DEFAULT and SUCCESS, codes 2 to 5 are the other values RESOURCE_STATUS can hold.
		 */
		DEFAULT(0), SUCCESS(1), SUCCESS_BUT_BAD(2), FAILURE(3), NO_UPDATE_ARTCLES(4), NOT_FOUND_VALID_ARTICLES(5);

		private final int value;

		private COMMON_RETURN_FLAG(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * The name of the flag with that value, or null.
		 */
		public static String findDesc(int value) {
			// Linear scan; findDesc(4) gives "NO_UPDATE_ARTCLES", spelled as the constant is, and
			// an unknown code gives null.
			for (COMMON_RETURN_FLAG flag : values()) {
				if (flag.value == value) {
					return flag.name();
				}
			}
			return null;
		}
	}
}
