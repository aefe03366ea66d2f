/*
 * Copies generated R ids into static int fields grouped by resource type, so callers read the CSAT
 * strings, layouts and view ids through this class.
 */
package com.helpshift;

/**
 * Maps field names to generated resource ids, grouped by resource type as in R.
 */
public final class ResourceIds {
	public static final class string {
		public static int 
			csat_message_high_rating = R.string.csat_message_high_rating,
			csat_message_low_rating = R.string.csat_message_low_rating,
			csat_submitted = R.string.csat_submitted;
	}

	public static final class layout {
		public static int 
			csat_dialog = R.layout.csat_dialog,
			csat_view = R.layout.csat_view;
	}

	public static final class id {
		/**
		 * The fields are not final, so each holds the value last assigned to it, starting with its
		 * R.id value.
		 */
		public static int
			csat_rating_bar = R.id.csat_rating_bar,
			csat_message = R.id.csat_message,
			csat_feedback = R.id.csat_feedback,
			csat_submit_button = R.id.csat_submit_button,
			csat_question_text = R.id.csat_question_text,
			csat_like_us_text = R.id.csat_like_us_text,
			csat_rating_text = R.id.csat_rating_text,
			csat_container = R.id.csat_container;
	}

}
