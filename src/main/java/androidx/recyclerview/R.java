package androidx.recyclerview;

public final class R {

	private R() {}

	public static final class attr {
		private attr() {}

		public static final int fastScrollEnabled;
		public static final int fastScrollHorizontalThumbDrawable;
		public static final int fastScrollHorizontalTrackDrawable;
		public static final int fastScrollVerticalThumbDrawable;
		public static final int fastScrollVerticalTrackDrawable;
		public static final int layoutManager;
		public static final int recyclerViewStyle;
		public static final int reverseLayout;
		public static final int spanCount;
		public static final int stackFromEnd;

		static {
			fastScrollEnabled = 0x7f040200;
			fastScrollHorizontalThumbDrawable = 0x7f040201;
			fastScrollHorizontalTrackDrawable = 0x7f040202;
			fastScrollVerticalThumbDrawable = 0x7f040203;
			fastScrollVerticalTrackDrawable = 0x7f040204;
			layoutManager = 0x7f040299;
			recyclerViewStyle = 0x7f0403b2;
			reverseLayout = 0x7f0403ba;
			spanCount = 0x7f040400;
			stackFromEnd = 0x7f040406;
		}
	}

	public static final class dimen {
		private dimen() {}

		public static final int fastscroll_default_thickness;
		public static final int fastscroll_margin;
		public static final int fastscroll_minimum_range;
		public static final int item_touch_helper_max_drag_scroll_per_frame;
		public static final int item_touch_helper_swipe_escape_max_velocity;
		public static final int item_touch_helper_swipe_escape_velocity;

		static {
			fastscroll_default_thickness = 0x7f0700f5;
			fastscroll_margin = 0x7f0700f6;
			fastscroll_minimum_range = 0x7f0700f7;
			item_touch_helper_max_drag_scroll_per_frame = 0x7f070129;
			item_touch_helper_swipe_escape_max_velocity = 0x7f07012a;
			item_touch_helper_swipe_escape_velocity = 0x7f07012b;
		}
	}

	public static final class id {
		private id() {}

		public static final int item_touch_helper_previous_elevation;

		static {
			item_touch_helper_previous_elevation = 0x7f0a01cd;
		}
	}

	public static final class styleable {
		private styleable() {}

		public static final int RecyclerView_android_clipToPadding;
		public static final int RecyclerView_android_descendantFocusability;
		public static final int RecyclerView_android_orientation;
		public static final int RecyclerView_fastScrollEnabled;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable;
		public static final int RecyclerView_layoutManager;
		public static final int RecyclerView_reverseLayout;
		public static final int RecyclerView_spanCount;
		public static final int RecyclerView_stackFromEnd;
		public static final int[] RecyclerView;

		static {
			RecyclerView_android_clipToPadding = 0x01;
			RecyclerView_android_descendantFocusability = 0x02;
			RecyclerView_android_orientation = 0x00;
			RecyclerView_fastScrollEnabled = 0x03;
			RecyclerView_fastScrollHorizontalThumbDrawable = 0x04;
			RecyclerView_fastScrollHorizontalTrackDrawable = 0x05;
			RecyclerView_fastScrollVerticalThumbDrawable = 0x06;
			RecyclerView_fastScrollVerticalTrackDrawable = 0x07;
			RecyclerView_layoutManager = 0x08;
			RecyclerView_reverseLayout = 0x09;
			RecyclerView_spanCount = 0x0a;
			RecyclerView_stackFromEnd = 0x0b;
			RecyclerView = new int[]{
					0x010100c4, 0x010100eb, 0x010100f1, 0x7f040200,
					0x7f040201, 0x7f040202, 0x7f040203, 0x7f040204,
					0x7f040299, 0x7f0403ba, 0x7f040400, 0x7f040406,
			};
		}
	}
}
