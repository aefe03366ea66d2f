/*
 * Runs a full-screen ad unit that plays an MP4 video with a tree of overlay views drawn over it,
 * both sized and placed to fit the screen. onCreate takes the controller from the static
 * controllerArg, loads it, and works out the letterboxed video rectangle. It then builds one
 * AOBView per entry of the presentation definition, subviews included, and registers each in
 * overlays and overlay_list. onVideoFrame prepares sounds one per frame, then sets the video
 * source, starts the controller once the video is prepared, and from then on drives
 * controller.update on every frame. Touch, back, pause and resume events are passed to the
 * controller.
 */
package com.renletor.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * This is the Activity for playing the App OnBoard ad unit.
 * It is purely used to launch the App OnBoard ad unit.
 */
public class RenleTorActivity extends Activity {

	/**
	 * (internal use only) HashMap of overlay ids enabling lookup by id.
	 */
	LinkedHashMap<Integer,AOBView> overlays = new LinkedHashMap<Integer,AOBView>();
	
	/**
	 * (internal use only) List of overlays enabling lookup by index. 
	 */
	ArrayList<AOBView> overlay_list = new ArrayList<AOBView>();
	
	/**
	 * Hand-off slot read once in onCreate; it must be set before this activity is launched, or
	 * onCreate logs an error and finishes.
	 */
	static AOBController controllerArg;
	boolean isActive;
	
	AOBController controller;
	RelativeLayout layout;
	AOBVideoView videoView;
	boolean needsLayout;
	boolean areSoundsReady;
	
	int originalVideoWidth;
	int originalVideoHeight;
	int videoWidth;
	int videoHeight;
	/**
	 * Top-left corner of the scaled video inside the view; onMeasure offsets every overlay from
	 * here.
	 */
	int videoX;
	int videoY;
	
	int viewWidth;
	int viewHeight;
	
	//media player demo
	boolean shouldStartDemo;
	boolean isStarted;
	
	static final int INACTIVE = 1;
	static final int LOADING = 2;
	static final int IN_PROGRESS = 3;
	static final int UNLOADING = 4;
	
	static final int SEEK_OFFSET = 100;
	
	/**
	 * Any RuntimeException during setup is logged and closes the ad through the controller instead
	 * of crashing the activity.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AOB.logTrace())
			AOB.logTrace("onCreate()");
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		try {
			this.controller = controllerArg;
			if (controller == null) {
				AOB.logError("Null controller in RenleTorActivity.");
				this.finish();
				return;
			}
			controller.activity = this;
			AOB.adUnitActivity = this;
			if (AOB.currentPresentation.isPortrait()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			// Called before any view is built, since view construction reads the controller's
			// getViewState, images and resources.
			controller.load();

			if (AOB.logTrace())
				AOB.logTrace("Creating layout");

			viewWidth = AOBDevice.trueDisplayWidth();
			viewHeight = AOBDevice.trueDisplayHeight();
			
			// Looks for video.mp4 at the presentation root first and falls back to
			// video/video.mp4.
			String videoFilepath = AOB.currentPresentation.getFilepath("video.mp4");
			if (videoFilepath == null) {
				videoFilepath = AOB.currentPresentation.getFilepath("video/video.mp4");
			}
			if (videoFilepath == null || !new File(videoFilepath).exists()) {
				AOBResourceManager.onMissingMedia();
				AOB.logError("Can not find video.mp4.");
				controller.closeAd(false);
				return;
			}
			if (AOB.logTrace())
				AOB.logTrace("videoFilepath:" + videoFilepath);
			
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(videoFilepath);
				// A missing metadata entry reaches Integer.valueOf as null and throws
				// NumberFormatException, which the outer catch handles as an ad-loading error.
				originalVideoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				originalVideoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			} finally {
				// Release runs even when reading fails; an IOException from release is ignored.
				try { retriever.release(); } catch (java.io.IOException e) { }
			}
			if (AOB.logTrace())
				AOB.logTrace("Original video size " + originalVideoWidth + "x" + originalVideoHeight);
			
			layout = new RelativeLayout(this);
			layout.setSystemUiVisibility(0x1006);
			videoView = new AOBVideoView(this);
			// The video view is added before any overlay, so overlays stack above it; this call
			// also fills videoX, videoY, videoWidth and videoHeight, which later view construction
			// uses for font size and layout.
			layout.addView(videoView, getVideoLayoutParams(viewWidth, viewHeight));
	        
			// A full-size image-view background built in code; its colour has alpha 0, so onDraw
			// paints no fill for it.
			JValue background = JValue.table();
			background.set("kAOBViewSerializationKeyName", "Default Background");
			background.set("kAOBViewSerializationKeyType", "kAOBViewSerializationValueTypeImageView");
			background.set("kAOBViewSerializationKeyRelativeWidth", 1.0);
			background.set("kAOBViewSerializationKeyRelativeHeight", 1.0);
			background.set("kAOBViewSerializationKeyInitiallyVisible", true);
			background.set("kAOBViewSerializationKeyInitiallyVisible", true);
			JValue backgroundColor = JValue.table();
			backgroundColor.set("kAOBViewSerializationKeyRedColorComponent", 0.);
			backgroundColor.set("kAOBViewSerializationKeyGreenColorComponent", 0.);
			backgroundColor.set("kAOBViewSerializationKeyBlueColorComponent", 0.);
			backgroundColor.set("kAOBViewSerializationKeyAlphaColorComponent", 0.);
			background.set("kAOBViewSerializationKeyBackgroundColor", backgroundColor);
			AOBView.create(this, background, null);
			
			JValue views = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyViews");
			for (int i = 0; i < views.count(); ++i) {
				AOBView.create(this, views.get(i), null);
			}

			// Content is set only after every view has been built and added to the layout.
			setContentView(layout);
            
			controller.reportImpression(AOBController.REPORT_START);
		} catch (RuntimeException e) {
			AOBResourceManager.onMissingMedia();
			AOB.logError("Error loading ad unit.");
			AOB.logError(e.toString());
			controller.closeAd(false);
		}
    }
	
	@Override
	public void onBackPressed() {
		// Back presses go only to the controller; super is not called, so the activity does not
		// finish on its own here.
		controller.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		controller.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		controller.onResume();
		if (layout != null)
			layout.setSystemUiVisibility(0x1006);

		if (AOB.logTrace())
			AOB.logTrace("onResume() " + viewWidth + 'x' + viewHeight);
	}
	
	/**
	 * Scales the video to fit inside the view while keeping its aspect ratio, then centres it.
	 * Example: view 1080x1920 and video 1280x720 give scaleX 0.84375 and scaleY about 2.67, so
	 * width becomes 1080, height (int)(0.84375*720)=607, videoX 0 and videoY (1920-607)/2=656.
	 */
	public RelativeLayout.LayoutParams getVideoLayoutParams(final int viewWidth, final int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		videoWidth = originalVideoWidth;
		videoHeight = originalVideoHeight;
		double scaleX = (double)viewWidth / videoWidth;
		double scaleY = (double)viewHeight / videoHeight;
		// The smaller scale factor sets the limiting side; the other side is scaled by that same
		// factor.
		if (scaleX <= scaleY) {
			videoWidth = viewWidth;
			videoHeight = ((int)(scaleX * videoHeight));
		}
		else {
			videoHeight = viewHeight;
			videoWidth = ((int)(scaleY * videoWidth));
		}
		if (AOB.logTrace())
			AOB.logTrace("Scaled video size " + videoWidth + "x" + videoHeight);
		RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
		videoX = ((viewWidth - videoWidth) / 2);
		videoY = ((viewHeight - videoHeight) / 2);
		videoLayoutParams.leftMargin = videoX;
		videoLayoutParams.topMargin = videoY;
		return videoLayoutParams;
	}
	
	void onVideoPrepared() {
		shouldStartDemo = true;
	}
	
	/**
	 * Called per frame with the playback time. Until every sound is prepared and the controller
	 * has started, it draws the loading screen instead of advancing the presentation.
	 */
	void onVideoFrame(int time, Canvas canvas) {
		if (!areSoundsReady) {
			if (AOB.logTrace())
				AOB.logTrace("Preparing sounds");
			// Each call prepares one sound; while prepareAnother returns true more remain, so
			// sounds count as ready only on the first frame where it returns false.
			areSoundsReady = !AOBSoundManager.prepareAnother();
			if (!areSoundsReady) {
				AOB.drawLoadingScreen(canvas);
				return;
			}
			
			File videoFile = AOB.currentPresentation.getFile("video.mp4");
			if (videoFile == null)
				videoFile = AOB.currentPresentation.getFile("video/video.mp4");
			
			// the video is only started once all sounds are ready
			videoView.setVideoURI(Uri.fromFile(videoFile));
		}
		// shouldStartDemo is set by onVideoPrepared, so controller.start runs exactly once, on the
		// first frame after the video is prepared.
		if (shouldStartDemo) {
			shouldStartDemo = false;
			isStarted = true;
			controller.start();
		}
		if (!isStarted) {
			AOB.drawLoadingScreen(canvas);
			return;
		}
		
		controller.update(time);
	}
	
	/**
	 * An overlay drawn over the video from a serialized definition. It covers image, label and
	 * plain views, and holds gestures, colours and a position given as fractions of its parent.
	 * Visibility is kept in a controller-owned ViewState that outlives the view, and the actual
	 * View visibility follows it.
	 */
	static class AOBView extends View {
		int id;
		String name;
		RenleTorActivity activity;
		AOBView parent;
		ArrayList<AOBView> children;
		Paint paint = new Paint();
		JValue info;
		JValue gesturesByType;
	    /**
	     * Comes from controller.getViewState; isConfigured in it makes image, initial visibility
	     * and font load only for the first view built with that state.
	     */
	    AOBController.ViewState state;
	    
		int bgColor;
		double relativeX;
		double relativeY;
		double relativeWidth;
		double relativeHeight;
		int textColor;

		ArrayList<String> textLines = new ArrayList<String>();
		ArrayList<Rect> textBounds = new ArrayList<Rect>();
		double textAlignX = 0.5;
		double textAlignY = 0.5;
		int textHeight;
		
		final Handler handler = new Handler();
		/**
		 * When run, reports a long press on this view to the controller; the no-argument Handler
		 * is bound to the looper of the thread that builds the view.
		 */
		Runnable onLongPress = new Runnable() {
			public void run() {
		        activity.controller.onLongPress(AOBView.this);
			}
		};
		boolean isDragging;
		double touchStartX;
		double touchStartY;
		
		static AOBView create(RenleTorActivity activity, JValue info, AOBView parent) {
			return new AOBView(activity, info, parent);
		}
		
	    /**
	     * Default constructor for a view.
	     */
	    AOBView(RenleTorActivity activity, JValue info, AOBView parent) {
	        super(activity);
	        // Failure anywhere in configuration is treated like a loading error and closes the ad.
	        try {
				this.activity = activity;
		        this.info = info;
		        this.id = info.get("kAOBViewSerializationKeyId").toInt();
		        this.state = activity.controller.getViewState(this);
		        // A duplicate id replaces the map entry but keeps both views in overlay_list.
		        activity.overlays.put(id, this);
		        activity.overlay_list.add(this);
		
		        this.parent = parent;
		        if (parent != null) {
		        	if (parent.children == null) {
		        		parent.children = new ArrayList<AOBView>();
		        	}
		            parent.children.add(this);
		        }
		        
		        this.name = info.get("kAOBViewSerializationKeyName").toString();
		        if (AOB.logTrace()) {
		        	AOB.logTrace("Configuring view " + this.name);
			        if (parent != null) {
			        	AOB.logTrace("Parent name: " + parent.name);
			        }
		        }
		        
		        //
		        //Gestures
		        //
		        gesturesByType = JValue.table();
	            JValue gestures = info.get("kAOBViewSerializationKeyGestures");
	            for (int j = 0; j < gestures.count(); j++) {	
        	        JValue gesture = gestures.get(j);
	                JValue func = gesture.get("kAOBViewSerializationKeyGestureType");
                
	                // Unrecognised types are only warned about; they are still stored below.
	                if ((!func.equals("kAOBViewSerializationValueGestureRecognitionTypeTap"))
	                		&& (!func.equals("kAOBViewSerializationValueGestureRecognitionTypeSwipe"))
	                		&& (!func.equals("kAOBViewSerializationValueGestureRecognitionTypeTouchDown"))
	                		&& (!func.equals("kAOBViewSerializationValueGestureRecognitionTypeLongPress"))) {
			        	AOB.logWarning("Unhandled gesture type: " + func.toString());
	                }
	                
	                if (!gesturesByType.contains(func)) {
	                	gesturesByType.set(func, JValue.list());
	                }

			        JValue consolidated = JValue.table();
			        gesturesByType.get(func).add(consolidated);
                
			        if (gesture.contains("kAOBViewSerializationKeyTapCount"))
			            consolidated.set("kAOBViewSerializationKeyTapCount", gesture.get("kAOBViewSerializationKeyTapCount"));

			        if (gesture.contains("kAOBViewSerializationKeyPressDuration"))
			            consolidated.set("kAOBViewSerializationKeyPressDuration", gesture.get("kAOBViewSerializationKeyPressDuration"));

			        if (gesture.contains("kAOBViewSerializationKeyGestureRecognitionDirection"))
	                    consolidated.set("direction", gesture.get("kAOBViewSerializationKeyGestureRecognitionDirection"));

	                JValue interactions = JValue.table();
	                consolidated.set("interactions", interactions);
	                
	                JValue theirInteractions = gesture.get("kAOBViewSerializationKeyStatefulInteractions");
	                for (int k = 0; k < theirInteractions.count(); k++) {
	        	        JValue interaction = theirInteractions.get(k);
	                	// A later interaction with the same from-state overwrites an earlier one.
	                	interactions.set(interaction.get("kAOBViewSerializationKeyStateFrom"), interaction);
	                }
	            }
	            
	            //
	            //Images
	            //
	            if ((!state.isConfigured) && info.contains("kAOBViewSerializationKeyImageResourceId")) {
	            	boolean found = false;
	            	JValue ourResource = null;
	                JValue ourId = info.get("kAOBViewSerializationKeyImageResourceId");
	                
		            // The image id resolves in two steps, from image entry to resource id to
		            // resource; if either lookup fails, only an error is logged and the view has
		            // no image.
		            if (activity.controller.images.contains(ourId)) {
		                JValue ourResourceId = activity.controller.images.get(ourId).get("kAOBPresentationSerializationKeyElementResourceId");
		                if (activity.controller.resources.contains(ourResourceId)) {
			                ourResource = activity.controller.resources.get(ourResourceId);
			                found = true;
		                }
		            }
	            	if (found) {
	                    String ourFilename = ourResource.get("kAOBPresentationSerializationKeyResourceFilename").toString();
		                state.image = new AOBImage(AOB.currentPresentation.getFilepath(ourFilename));
	            	} else {
		        		AOB.logError("Invalid image resource ID: " + ourId);
	            	}
	            }
	            bgColor = parseColor(info, "kAOBViewSerializationKeyBackgroundColor");
	            
	            //
	            //Layout
	            //
	            if (!state.isConfigured) {
		            state.isVisible = info.get("kAOBViewSerializationKeyInitiallyVisible").toLogical();
			        if (AOB.logTrace()) {
			        	AOB.logTrace("Initially visible: " + state.isVisible);
			        }
	            }
	            relativeX = info.get("kAOBViewSerializationKeyRelativeX").toDouble();
	            relativeY = info.get("kAOBViewSerializationKeyRelativeY").toDouble();
	            relativeWidth = info.get("kAOBViewSerializationKeyRelativeWidth").toDouble();
	            relativeHeight = info.get("kAOBViewSerializationKeyRelativeHeight").toDouble();
	            // Converts parent-relative fractions to fractions of the video. Example: parent x
	            // 0.1 and width 0.5 with child x 0.2 and width 0.5 give x 0.1+0.2*0.5=0.2 and
	            // width 0.25. The parent's values are final here because subviews are built after
	            // this in the parent's constructor.
	            if (parent != null) {
	                relativeX = parent.relativeX + relativeX * parent.relativeWidth; // do NOT compute these as absolute pixel offsets from the parent's offset; instead, they are offsets from parent's top-left corner based on parent width/height
	                relativeY = parent.relativeY + relativeY * parent.relativeHeight;
	                relativeWidth *= parent.relativeWidth;
	                relativeHeight *= parent.relativeHeight;
	            }
	                        
	            //
	            //Text
	            //
	            if (info.get("kAOBViewSerializationKeyType").equals("kAOBViewSerializationValueTypeLabel")) {
		            if (!state.isConfigured) {
			            if (info.contains("kAOBViewSerializationKeyFontName")) {
				        	String fontName = info.get("kAOBViewSerializationKeyFontName").toString();
				        	File fontFile = AOB.mediaFile(fontName);
				        	if (!fontFile.exists())
					        	fontFile = AOB.mediaFile(fontName + ".otf");
				        	if (!fontFile.exists())
					        	fontFile = AOB.mediaFile(fontName + ".ttf");
				        	if (!fontFile.exists())
					        	fontFile = AOB.mediaFile(fontName + ".OTF");
				        	if (!fontFile.exists())
					        	fontFile = AOB.mediaFile(fontName + ".TTF");
				        	try {
					        	state.font = Typeface.createFromFile(fontFile);
				        	}
				        	catch (RuntimeException e) {
					    		state.font = Typeface.DEFAULT;
				        	}
			            } else {
				    		state.font = Typeface.DEFAULT;
			            }
		            }
	            	paint.setTypeface(state.font);
		        	if (info.contains("kAOBViewSerializationKeyFontSize")) {
			        	double fs = info.get("kAOBViewSerializationKeyFontSize").toDouble();
			        	// Scales the font by screen density over 144 and by the ratio of video
			        	// height to view height. Example: size 24, dpi 288, video height 900, view
			        	// height 1080 gives 24*288/144*900/1080 = 40 px.
			        	paint.setTextSize((float)(fs * AOBDevice.dpi() / 144. * activity.videoHeight / activity.viewHeight));
		        	}
		        	setText(info.get("kAOBViewSerializationKeyText").toString(), false);
		        	textColor = parseColor(info, "kAOBViewSerializationKeyFontColor");
		            JValue textAlignment = info.get("kAOBViewSerializationKeyTextAlignment");
		            if (textAlignment.equals("kAOBViewSerializationValueTextAlignmentCenter")) {
		                textAlignX = 0.5;
		                textAlignY = 0.5;
		            }
	            }
	            
				// MATCH_PARENT is only a placeholder; onMeasure replaces the margins and forces
				// the exact size.
				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				setLayoutParams(layoutParams);
				activity.layout.addView(this);
				
				// Subviews are built before the visibility check below, so hiding can reach them.
				if (info.contains("kAOBViewSerializationKeySubviews")) {
					JValue subviews = info.get("kAOBViewSerializationKeySubviews");
					for (int i = 0; i < subviews.count(); ++i) {
						AOBView.create(activity, subviews.get(i), this);
					}
				}
	            
				// A hidden view hides its subtree and records that. A visible view under a hidden
				// ancestor only hides its subtree, so its own visible state survives for a later
				// show.
				if (!state.isVisible) {
					hide();	
				} else if (!allAncestorsVisible()) {
					hideSubviews();
				}
	
				state.isConfigured = true;
	        } catch (RuntimeException e) {
				AOBResourceManager.onMissingMedia();
				AOB.logError("Error loading ad unit.");
				AOB.logError(e.toString());
				activity.controller.closeAd(false);
	        }
	    }
		
		/**
		 * Only this view's state is cleared; descendants keep their state, so show restores the
		 * ones that were visible.
		 */
		void hide() {
			state.isVisible = false;
			hideSubviews();
			activity.layout.invalidate();
		}
		
		void hideSubviews() {
			setVisibility(View.GONE);
			if (children != null) {
				for (int i = 0; i < children.size(); ++i)
					children.get(i).hideSubviews();
			}
		}
		
		/**
		 * Walks up the parent chain; a missing state counts as hidden.
		 */
		boolean allAncestorsVisible() {
			AOBView parentParent = parent;
			while (parentParent != null) {
				if (parentParent.state == null) {
					return false;
				}
				if (!parentParent.state.isVisible) {
					return false;
				}
				parentParent = parentParent.parent;
			}
			return true;
		}
		
		/**
		 * With substituteCounters, each {key} is replaced by that counter's integer value,
		 * scanning again from the start after every change. Example: "Coins: {coins}" with coins 5
		 * becomes "Coins: 5". An unclosed brace stops the scan. The text is then split into lines,
		 * and each line's bounds are measured.
		 */
		AOBView setText(String text, boolean substituteCounters) {
			if (substituteCounters) {
				int si = text.indexOf('{');
				while (si != -1) { //for each {keyword}
					int ei = text.indexOf('}', si + 1);
					if (ei == -1) {
						break;
					}
					String key = text.substring(si + 1, ei);
					int value = activity.controller.counters.get(key).get("value").toInt();
					text = (text.substring(0, si) + value + text.substring(ei + 1));
					si = text.indexOf('{');
				}
			}
			textLines.clear();
			textBounds.clear();
			textHeight = 0;
            for (String line : text.split("\n")) {
				textLines.add(line);
				Rect b = new Rect();
				paint.getTextBounds(line, 0, line.length(), b);
				// An empty line measures zero height, so the bounds of "|" are used, letting blank
				// lines still take up vertical space.
				if (b.height() == 0)
					paint.getTextBounds("|", 0, 1, b);
				textBounds.add(b);
				textHeight += b.height();
			}
			invalidate();
			return this;
		}
		
		/**
		 * Records the view as visible, but makes it appear only if every ancestor is visible too.
		 */
		void show() {
			state.isVisible = true;
			if (allAncestorsVisible()) {
				showSubviews();
				activity.layout.invalidate();
			}
		}
		
		void showSubviews() {
			setVisibility(View.VISIBLE);
			if (children != null) {
				for (int i = 0; i < children.size(); ++i) {
					AOBView subview = children.get(i); 
					// Children whose own state is hidden stay hidden, along with their subtrees.
					if (subview.state.isVisible) {
						subview.showSubviews();
					}
				}
			}
		}
		
		/**
		 * Packs 0-1 component values into an ARGB int. Example: alpha 1.0, red 0.5, green 0, blue
		 * 0 gives 255<<24 | 127<<16 = 0xFF7F0000. If the key is absent the result is white.
		 */
		int parseColor(JValue view, String key) {
            if (view.contains(key)) {	
	                JValue cInfo = view.get(key);
		                int a = (int)(cInfo.get("kAOBViewSerializationKeyAlphaColorComponent").toDouble() * 255);
		                int c = (a << 24);
		                a = (int)(cInfo.get("kAOBViewSerializationKeyRedColorComponent").toDouble() * 255);
		                c |= (a << 16);
		                a = (int)(cInfo.get("kAOBViewSerializationKeyGreenColorComponent").toDouble() * 255);
		                c |= (a << 8);
		                a = (int)(cInfo.get("kAOBViewSerializationKeyBlueColorComponent").toDouble() * 255);
		                return c | a;
            	}
            return Color.WHITE;
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			try {
				int viewWidth = canvas.getWidth();
				int viewHeight = canvas.getHeight();
				if (viewWidth == 0 || viewHeight == 0)
					return;
				// A fully transparent background, such as the default background's, skips the
				// fill.
				if ((bgColor & 0xff000000) != 0) {
					paint.setColor(bgColor);
					canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
				}
				if (state.image != null) {
					state.image.resizeToFit(viewWidth, viewHeight).centerWithin(viewWidth, viewHeight).draw(canvas);
				}
				// Only labels get a font, so a non-null font marks this view as text.
				if (state.font != null) { //text
					paint.setColor(textColor);
					// Subtracting the first line's top, which is negative above the baseline,
					// moves the start down to a baseline. Example: height 100, text height 40,
					// align 0.5 and top -15 give baseline 30+15=45.
					int y = ((int)((viewHeight - textHeight) * textAlignY)) - textBounds.get(0).top;
					for (int i = 0; i < textLines.size(); ++i) {
						Rect b = textBounds.get(i);
						// Each line is aligned on its own, using its own width and left bearing.
						int x = ((int)((viewWidth - b.width()) * textAlignX)) - b.left;
						canvas.drawText(textLines.get(i), x, y, paint);
						y += b.height();
					}
				}
			}
			catch (RuntimeException e) {
				AOB.logError(e.toString());
				activity.controller.closeAd(false);
			}
			catch (OutOfMemoryError e) {
				AOB.logError("Out of memory during presentation.");
				activity.controller.closeAd(false);
			}
		}
		
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int viewWidth = activity.videoWidth;
            int viewHeight = activity.videoHeight;
            layoutParams.leftMargin = (int)(activity.videoX + activity.videoWidth * relativeX);
            layoutParams.topMargin = (int)(activity.videoY + activity.videoHeight * relativeY);
            int absoluteWidth = ((int)(viewWidth * relativeWidth));
            int absoluteHeight = ((int)(viewHeight * relativeHeight));
            super.onMeasure(MeasureSpec.makeMeasureSpec(absoluteWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(absoluteHeight, MeasureSpec.EXACTLY));
        }
        
        RelativeLayout.LayoutParams layoutParams;
        
        boolean canCloseAd() {
        	return activity.controller.canCloseAd(this);
        }
        	
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Once the activity is finishing, touches are not consumed and are not sent to the
			// controller.
			if (activity.isFinishing()) {
				return false;
			}
			activity.controller.onTouchEvent(this, event);
			// Returning true consumes the event, so the view keeps receiving the rest of the
			// gesture after the down event.
			return true;
		}
	}
}
