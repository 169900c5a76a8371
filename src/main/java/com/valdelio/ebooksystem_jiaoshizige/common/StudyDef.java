/*
 * Maps each study type to the string value it is stored and sent as.
 */
package com.valdelio.ebooksystem_jiaoshizige.common;

/**
 * The kinds of study the app serves. Each has the value that pages and the book catalogue use.
 */
public class StudyDef {

	public static enum StudyType {
		STUDY_TYPE_UNKNOWN("unknown"),
		STUDY_TYPE_POSTGRADUATE("kaoyan"),
		STUDY_TYPE_TEACHER("jiaoshizige");

		private final String value;

		private StudyType(String value) {
			this.value = value;
		}

		public String studyTypeValue() {
			return value;
		}

		/**
		 * The type whose value is the given one, or STUDY_TYPE_UNKNOWN.
		 */
		public static StudyType fromStudyTypeValue(String value) {
			// A null or unmatched value falls through to STUDY_TYPE_UNKNOWN; "unknown" itself also
			// matches it here.
			for (StudyType type : values()) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			return STUDY_TYPE_UNKNOWN;
		}
	}
}
