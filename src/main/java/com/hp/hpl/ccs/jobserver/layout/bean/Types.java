package com.hp.hpl.ccs.jobserver.layout.bean;

/**
 * <p>
 * This is model owns public types and enums
 *
 */
public class Types {

	/**
	 * TemplateType is an enum for value to indicate report template type
	 */
	public enum TemplateType {
		/**
		 * letter
		 */
		LETTER(1), 
		
		/**
		 * booklet
		 */
		BOOKLET(2);

		int v;

		TemplateType(int v) {
			this.v = v;
		}

		public int value() {
			return this.v;
		}

		public String string() {
			// Returns "1" for LETTER and "2" for BOOKLET.
			return String.valueOf(this.v);
		}

		/**
		 * The inverse of value(). Any number other than 1 or 2 throws IllegalArgumentException
		 * instead of returning null.
		 */
		public static TemplateType get(int value) {
			if (value == LETTER.value()) {
				return LETTER;
			} else if (value == BOOKLET.value()) {
				return BOOKLET;
			} else {
				throw new IllegalArgumentException(":::[TemplateType]invalid value->"
						+ value);
			}
		}
	};


}
