/*
 * Runs one playback of an interactive video presentation. load() indexes the presentation
 * definition's states, resources and media into tables keyed by id. start() runs the launch
 * actions and enters the initial state, and update(pos) is then called with the video position to
 * fire timed actions, advance global timers and evaluate the current state's transitions. Touch
 * input from overlay views goes through onTouchEvent into button actions or gesture interactions,
 * which change state or set triggers; triggers, counters and running timers are read by transition
 * filtering and written by actions. State changes, events and gestures are appended to history
 * lists, which reportImpression sends with every report, the last one from closeAd before the
 * activity finishes.
 */
package com.renletor.sdk;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.MotionEvent;

import com.google.android.instantapps.InstantApps;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Holds all state for a single presentation run. The activity field is never assigned here, so it
 * must be set before any method that touches the video view, the overlays or finish() is called.
 */
class AOBController {

    RenleTorActivity activity;

    /**
     * Time that deltaTimer measured between the previous update call and this one; updateTimers
     * adds it to every running timer, so timer durations use the same units as
     * Stopwatch.elapsed().
     */
    double frameDelta = 0.0;

    // playcount
    int playcount = 1;

    // vars for managing the overlays as the video plays
    JValue states;
    /**
     * Resource entries keyed by resource id. Movie, sound and music entries only hold a resource
     * id, which is looked up here to get the file name used for segments and the sound manager.
     */
    JValue resources;
    /**
     * Movie entries keyed by element id; a PlayMovie action reads one to find its resource and
     * then its segment.
     */
    JValue movies;
    JValue images;
    JValue fonts;
    /**
     * Sound entries keyed by element id. Each one is loaded in load() under its resource file
     * name, and PlaySound/StopSound find it again by that file name.
     */
    JValue sounds;
    /**
     * Music entries keyed by element id, loaded and looked up by resource file name in the same
     * way as sounds.
     */
    JValue music;

    // current playlist item playing
    // only one item should be playing at a time
    JValue curMovie;
    /**
     * Id of the movie most recently started by a PlayMovie action. When the clip reaches its end,
     * update passes this id as the finished movie, so only AfterMovieIdEnds transitions naming it
     * can match.
     */
    int curMovieId;
    /**
     * Set by StopMovie and when a non-looping clip ends. start() reads it on resume so that a clip
     * that was paused stays paused.
     */
    boolean isCurClipPaused;
    /**
     * Decides what update does when the clip ends: seek back to curClipBegin, or pause.
     */
    boolean isCurClipLooping;
    /**
     * Millisecond offset in the video where the current clip's segment begins, taken from begin_ms
     * in segments.json; every seek adds SEEK_OFFSET to it.
     */
    int curClipBegin;
    /**
     * Millisecond offset where the current segment ends (end_ms); update treats the clip as
     * finished within 33 ms of it.
     */
    int curClipEnd;

    /**
     * Null until the first changeState. recordStateChange and changeState use that null to know
     * there is no previous state to record or exit.
     */
    JValue curState;
    /**
     * Table read from segments.json, keyed by resource file name, each entry giving begin_ms and
     * end_ms within the video.
     */
    JValue segments;
    int curStateId;
    /**
     * AOB.time() when the current state was entered. update subtracts it to get the time in state
     * used by timed actions and by the AfterSeconds/BeforeSeconds transition filters.
     */
    double curStateStartTime;

    // timed actions of the current state, sorted by elapsed time
    JValue actionsAtTime = JValue.list();
    // holds references to individual transitions; gets populated and used during processing
    JValue transitionCandidates = JValue.list();

    // state machine variables
    JValue activeTriggers = JValue.table();
    /**
     * Counter name mapped to a table with "value" and, if a Set action gave them, "min" and "max".
     * Counters are read by conditions, counter-based targets and operands.
     */
    JValue counters = JValue.table();
    /**
     * Each entry is a clone of a timer definition; updateTimers keeps its accumulated time in the
     * clone's "t" field.
     */
    JValue timers = JValue.list(); // timers are only active as long as they are running

    /**
     * Measures presentation time since the last report, pause or resume. onPause and
     * reportImpression add its elapsed time to presentationTotalTime and restart it, so each span
     * is counted once.
     */
    AOB.Stopwatch stopwatch = new AOB.Stopwatch();
    /**
     * Stopped by onPause and restarted by onResume and by every update, so frameDelta leaves out
     * time spent paused.
     */
    AOB.Stopwatch deltaTimer = new AOB.Stopwatch();

    double presentationStartTime;
    /**
     * Sum of the stopwatch spans; it is reported as a long, so any fraction is dropped.
     */
    double presentationTotalTime;
    /**
     * Set by onPause and cleared by onResume; updateTimers does nothing while it is true.
     */
    boolean isPaused;

    /**
     * ViewState per view id in insertion order, filled lazily by getViewState.
     */
    LinkedHashMap<Integer, ViewState> viewState = new LinkedHashMap<Integer, ViewState>();

    // unique id for this run of the presentation
    String reportUUID = UUID.randomUUID().toString().toUpperCase();

    // tracking the type of presentation end
    boolean visitedStore = false;        // did we leave the app to open google play?
    /**
     * Set by a DoneSkip button action; onTouchEvent checks it after all of the button's actions
     * have run and then closes the ad.
     */
    boolean requestedDoneSkip = false;    // did we leave the app via a skip or done action?
    /**
     * Set when an end state is entered and never cleared in this class. It becomes the completed
     * flag for closeAd on back press or DoneSkip, and it is reported as Completed.
     */
    boolean reachedEndState = false;    // did we reach the end state?

    // Stopwatch to measure duration of player state
    AOB.Stopwatch stateDurationTimer = new AOB.Stopwatch();

    // StateHistory represents all states the presentation passed through from start to finish
    JValue stateHistory = JValue.list();

    // EventHistory represents all events the user interacted with during the presentation
    JValue eventHistory = JValue.list();

    // GestureHistory represents all gestures the user interacted with from start to finish
    JValue gestureHistory = JValue.list();

    // gesture path attached to the next recorded gesture
    JValue gesturePath = JValue.list();
    // records the elapsed time between down and up. this is "hold" time as distinct from dragging.
    AOB.Stopwatch gestureDurationTimer = new AOB.Stopwatch();

    /**
     * Normalized 0..1 press position captured on ACTION_DOWN. recordGesture(String) reports this
     * press position, not the position of the current event.
     */
    double gestureX;
    double gestureY;

    /**
     * Cleared at the start of each onTouchEvent and set by recordGesture; the fallback at the end
     * of onTouchEvent records a tap or touch-down only if it is still false.
     */
    boolean gestureRecorded;
    /**
     * True between a press and its release. Move and release events with no captured press are
     * ignored.
     */
    boolean capturedPress;
    /**
     * Once the finishing report has been sent, further reportImpression calls, including the
     * in-progress one from onPause, return at once.
     */
    boolean reportedFinalImpression = false;

    // report finalization styles
    static final int REPORT_FINISH = 2;
    static final int REPORT_IN_PROGRESS = 4;
    static final int REPORT_START = 5;

    // serialized
    static final String EVENT_SKIP = "kAOBReportSerializationEventTypeSkip";
    static final String EVENT_DONE = "kAOBReportSerializationEventTypeDone";
    static final String EVENT_STOREVISIT = "kAOBReportSerializationEventTypeStoreVisit";
    static final String EVENT_REPLAY = "kAOBReportSerializationEventTypeReplay";
    static final String EVENT_CUSTOM = "kAOBReportSerializationEventTypeCustom";

    /**
     * Stands for "no state". It is the previous state of the first recorded change and the new
     * state of the closing record written by the finishing report.
     */
    static final int NIL_STATE = -999;
    /**
     * Milliseconds added to a clip's begin offset in every seekTo call, so playback starts 100 ms
     * into the segment.
     */
    static final int SEEK_OFFSET = 100;

    static final int REASON_INVALID = 0x00000001;
    static final int REASON_USER_INTERACTION = 0x00000002;
    static final int REASON_ON_MOVIE_END = 0x00000003;
    static final int REASON_INTERNAL = 0x00000004;
    static final int REASON_TIMED = 0x00000005;
    static final int REASON_ERROR_RECOVERY = 0x00000006;


    /**
     * Values for the static stage: load requires INACTIVE, start moves LOADING to IN_PROGRESS, and
     * unload sets UNLOADING.
     */
    static final int INACTIVE = 0x00000001;
    static final int LOADING = 0x00000002;
    static final int IN_PROGRESS = 0x00000003;
    static final int UNLOADING = 0x00000004;

    /**
     * Static, so all instances share it. The constructor resets it, which lets a new controller
     * load even if an earlier one was left UNLOADING.
     */
    static int stage = INACTIVE;

    AOBController() {
        stage = INACTIVE;
    }

    /**
     * Records an event with no custom name.
     */
    void recordEvent(String event) {
        recordEvent(event, null);
    }

    /**
     * Appends an event record whose sequence id is the number of events already recorded, counting
     * from 0, and whose state sequence id is the number of state records so far. For example,
     * after three state changes and one event, the next event gets EventSequenceId 1 and
     * StateSequenceId 3.
     */
    void recordEvent(String event, String customEventName) {
        JValue r = JValue.table();
        r.set("kAOBReportSerializationEventSequenceId", this.eventHistory.count());
        r.set("kAOBReportSerializationStateSequenceId", this.stateHistory.count());
        r.set("kAOBReportSerializationEventType", event);
        if (customEventName != null) {
            r.set("kAOBReportSerializationEventCustomName", customEventName);
        }
        // Time since the last recordStateChange restarted stateDurationTimer, which is the time
        // spent in the current state.
        r.set("kAOBReportSerializationTimeInState", this.stateDurationTimer.elapsed());
        this.eventHistory.add(r);
    }

    /**
     * Records a single-touch gesture at the press position, with the hold time since the last
     * press and a distance of 0.
     */
    void recordGesture(String gesture) {
        double x = this.gestureX;
        double y = this.gestureY;
        recordGesture(gesture, x, y, 1, this.gestureDurationTimer.elapsed(), 0.0);
    }

    /**
     * Builds a gesture record numbered by the count of earlier gestures and tied to the current
     * state record count, then appends it to gestureHistory.
     */
    void recordGesture(String gesture, double x, double y, int num, double timeInState, double distance) {
        // Marks the current touch event as recorded, so the fallback in onTouchEvent does not
        // record a second gesture for it.
        this.gestureRecorded = true;

        if (AOB.logTrace())
            AOB.logTrace("Recording gesture " + x + "," + y + " #" + this.gestureHistory.count());

        JValue r = JValue.table();
        r.set("kAOBGestureEventSerializationKeyGestureSequenceId", this.gestureHistory.count());
        r.set("kAOBGestureEventSerializationKeyGestureType", gesture);
        r.set("kAOBGestureEventSerializationKeyTouchCount", num);
        r.set("kAOBGestureEventSerializationKeyStateSequenceId", this.stateHistory.count());
        r.set("kAOBGestureEventSerializationKeyXLocation", x);
        r.set("kAOBGestureEventSerializationKeyYLocation", y);
        r.set("kAOBGestureEventSerializationKeyDuration", timeInState);
        r.set("kAOBGestureEventSerializationKeyDistance", distance);
        r.set("kAOBGestureEventSerializationKeyTimeInPresentationState", this.stateDurationTimer.elapsed());

        // Any pending path points go into this record, and gesturePath is replaced with a new
        // empty list so the next gesture starts without them.
        if (this.gesturePath.count() > 0) {
            r.set("kAOBGestureEventSerializationKeyEventLog", this.gesturePath);
            this.gesturePath = JValue.list();
        }

        this.gestureHistory.add(r);
    }

    /**
     * Appends a state record with the previous state id and the time spent in it, then restarts
     * the duration timer for the new state. It must run before curStateId changes, which is why
     * changeState calls it first.
     */
    void recordStateChange(int newState, int transition_style) {
        JValue r = JValue.table();
        r.set("kAOBReportSerializationStateSequenceId", stateHistory.count());

        // curState is null only before the first state is entered, so the first record has
        // NIL_STATE and zero time as its previous state.
        if (this.curState != null) {
            r.set("kAOBReportSerializationPreviousState", this.curStateId);
            r.set("kAOBReportSerializationTimeInPreviousState", this.stateDurationTimer.elapsed());
        } else {
            r.set("kAOBReportSerializationPreviousState", (double) NIL_STATE);
            r.set("kAOBReportSerializationTimeInPreviousState", 0.0);
        }

        // reset duration timer
        this.stateDurationTimer.restart();

        // transition_style is recorded unchanged: 2 for interactions and buttons, 4 for the
        // initial state and applied transitions, 3 for the closing record.
        r.set("kAOBReportSerializationNewState", newState);
        r.set("kAOBReportSerializationTransitionStyle", transition_style);

        // add to history
        stateHistory.add(r);

    }

    /**
     * Returns true only when the view's action type is DoneSkip and the view and every parent up
     * the chain are visible. It records a skip event only when it returns true.
     */
    boolean canCloseAd(RenleTorActivity.AOBView view) {
        if (view.info.contains("kAOBViewSerializationKeyButtonActionType") && view.info.get("kAOBViewSerializationKeyButtonActionType").toString().equals("kAOBViewSerializationValueButtonActionTypeDoneSkip")) {
            // the button and all of its parents must be visible
            while (view != null) {
                // view is reused to walk up the parent chain. A visible button inside a hidden
                // panel returns false at the panel.
                if (!view.state.isVisible) {
                    return false;
                }
                view = view.parent;
            }

            recordEvent(EVENT_SKIP);
            return true;
        }
        return false;
    }

    /**
     * The order matters: record the change using the old id and timer, run the old state's exit
     * actions, switch to the new state, check it, flag end states, stamp the start time, run the
     * enter actions, and rebuild the sorted timed actions.
     */
    void changeState(int newState, int transitionStyle) {
        if (AOB.logTrace()) {
            AOB.logTrace("Change state " + newState);
        }
        recordStateChange(newState, transitionStyle);
        // Exit actions must run while curState still refers to the state being left. They are
        // skipped on the first entry, when there is nothing to exit.
        if (this.curState != null) performActions("kAOBStateMachineSerializationKeyActionsOnExit");

        this.curStateId = newState;
        // At this point the state record has been appended and curStateId updated. An unknown id
        // then closes the ad as not completed, without running enter actions.
        this.curState = this.states.get(newState);
        if (this.curState.isUndefined()) {
            AOB.logError("ERROR: No such state " + newState);
            closeAd(false);
            return;
        }
        if (AOB.logTrace()) {
            AOB.logTrace("State " + this.curStateId + ": " + this.curState.get("kAOBStateMachineSerializationKeyName").toString());
        }

        // detect whether we're transitioning to an end-state (usually means the ad experience terminated successfully)
        if (this.curState.get("kAOBStateMachineSerializationKeyIsEndState").toLogical()) {
            if (AOB.logTrace()) AOB.logTrace("Reached end state");
            this.reachedEndState = true;
        }

        // Stamped before the enter actions and the timed-action list, so every timed action's
        // elapsed time is measured from this moment.
        this.curStateStartTime = AOB.time();
        performActions("kAOBStateMachineSerializationKeyActionsOnEnter");
        // Drops any timed actions of the previous state that had not fired yet, so they never run
        // in the new state.
        this.actionsAtTime.clear();
        if (this.curState.contains("kAOBStateMachineSerializationKeyActionsAtTime")) {
            JValue at = this.curState.get("kAOBStateMachineSerializationKeyActionsAtTime");
            // The state's list is copied into actionsAtTime because update removes entries from
            // the front as they fire.
            for (int i = 0; i < at.count(); i++) {
                actionsAtTime.add(at.get(i));
            }
            // bubble sort by elapsed time, stopping once a pass makes no swaps
            int count = actionsAtTime.count();
            // Sorts ascending by elapsed time, so update only has to check the head. Only strictly
            // greater values swap, so equal times keep their declared order. Example: 2.0, 0.5,
            // 1.0 becomes 0.5, 1.0, 2.0 after the first pass, and the second pass makes no swaps
            // and stops.
            for (int i = 1; i <= count; i++) {
                boolean sorted = true;
                for (int k = 0; k < count - i; k++) {
                    JValue m = actionsAtTime.get(k);
                    JValue mm = actionsAtTime.get(k + 1);
                    if (m.get("kAOBStateMachineSerializationKeyElapsedTime").toDouble() > mm.get("kAOBStateMachineSerializationKeyElapsedTime").toDouble()) {
                        actionsAtTime.set(k, mm);
                        actionsAtTime.set(k + 1, m);
                        sorted = false;
                    }
                }
                if (sorted) break;
            }
        }
    }

    /**
     * The final report goes first so that it includes the closing state record and the total time.
     * Then sounds are stopped, AOB is told whether the run completed and whether the store was
     * visited, and the activity finishes.
     */
    void closeAd(boolean completed) {
        reportImpression(REPORT_FINISH);    // and close immediately, no need for the round trip
        unload();
        AOB.onFinishAdUnit(completed, visitedStore);
        activity.finish();
    }

    // returns stateId
    int getTargetState(JValue c) {
        JValue stateId = c.get("kAOBStateMachineSerializationKeyMoveToState");
        if (stateId.exists()) return stateId.toInt();

        stateId = c.get("kAOBStateMachineSerializationKeyMoveToStateByCounterValue");
        if (stateId.exists()) {
            return this.counters.get(stateId.toString()).get("value").toInt();
        }

        AOB.logError("Unsupported target state instruction: " + c);
        return this.curStateId;
    }

    // to keep track of the overlays as they are manipulated
    class ViewState {
        boolean isConfigured;
        boolean isVisible;
        Typeface font;
        AOBImage image;
        RenleTorActivity.AOBView view;

        ViewState(RenleTorActivity.AOBView view) {
            this.view = view;
        }
    }

    /**
     * Returns one ViewState per view id, creating and storing it on first use, so later calls for
     * the same id get the same object.
     */
    ViewState getViewState(RenleTorActivity.AOBView view) {
        ViewState vs;
        vs = this.viewState.get(view.id);
        if (vs == null) {
            vs = new ViewState(view);
            this.viewState.put(view.id, vs);
        }

        return vs;
    }

    /**
     * Only interaction groups declared for the current state id apply. Each entry in the group may
     * move to another state and may set triggers, and entries are handled in order.
     */
    void handleInteractions(RenleTorActivity.AOBView view, JValue gesture) {
        JValue interactions = gesture.get("interactions");
        if (interactions.contains("" + this.curStateId)) {
            JValue plurality = interactions.get(this.curStateId).get("kAOBViewSerializationKeyInteractionGroup");
            for (int j = 0; j < plurality.count(); j++) {
                JValue next = plurality.get(j);
                if (next.contains("kAOBViewSerializationKeyStateTo")) {
                    if (AOB.logTrace())
                        AOB.logTrace("handleInteractions() changing state");

                    // Style 2 marks a change caused by a gesture. The group was fetched before
                    // this call, so later entries in the same group still run after the state has
                    // changed.
                    changeState(next.get("kAOBViewSerializationKeyStateTo").toInt(), 2);
                }
                if (next.contains("kAOBViewSerializationKeySetTriggers")) {
                    JValue trs = next.get("kAOBViewSerializationKeySetTriggers");
                    for (int k = 0; k < trs.count(); k++) {
                        // Triggers stay set until a transition that requires them is applied,
                        // which removes them, or until a reset clears all triggers.
                        this.activeTriggers.set(trs.get(k).toString(), true);
                    }
                }
            }
        }
    }

    // ---------------------------------------------- LOAD ---------------------------------------------

    void load() {

        // Runs only from INACTIVE, so a second load on the same run, or a load after unload, does
        // nothing.
        if (this.stage != INACTIVE) return;
        this.stage = LOADING;

        if (AOB.logTrace()) AOB.logTrace("Loading presentation " + AOB.currentPresentation.id);

        presentationStartTime = AOB.time();

        //
        // flatten the state table
        //

        this.states = JValue.table();
        // States are re-keyed by their own id field, which is how changeState looks up a target
        // state.
        JValue a = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyStateMachine").get("kAOBStateMachineSerializationKeyStates");
        for (int i = 0; i < a.count(); i++) {
            JValue s = a.get(i);
            this.states.set(s.get("kAOBStateMachineSerializationKeyId"), s);
        }

        //
        // cache the resources
        //

        a = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyResourceManager").get("kAOBPresentationSerializationKeyResourceList");
        this.resources = JValue.table();
        for (int i = 0; i < a.count(); i++) {
            JValue s = a.get(i);
            this.resources.set(s.get("kAOBPresentationSerializationKeyResourceId"), s);
        }

        //
        // cache the movies
        //

        a = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyMovieManager").get("kAOBPresentationSerializationKeyMovieList");
        this.movies = JValue.table();
        for (int i = 0; i < a.count(); i++) {
            JValue s = a.get(i);
            this.movies.set(s.get("kAOBPresentationSerializationKeyElementId"), s);
        }

        //
        // cache the images
        //

        a = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyImageManager").get("kAOBPresentationSerializationKeyImageList");
        this.images = JValue.table();
        for (int i = 0; i < a.count(); i++) {
            JValue s = a.get(i);
            this.images.set(s.get("kAOBPresentationSerializationKeyElementId"), s);
        }

        //
        // cache the fonts
        //

        a = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyFontManager").get("kAOBPresentationSerializationKeyFontList");
        this.fonts = JValue.table();
        for (int i = 0; i < a.count(); i++) {
            JValue s = a.get(i);
            this.fonts.set(s.get("kAOBPresentationSerializationKeyElementId"), s);
        }

        //
        // cache the sounds
        //

        a = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeySoundManager").get("kAOBPresentationSerializationKeySoundList");
        this.sounds = JValue.table();
        for (int i = 0; i < a.count(); i++) {
            JValue s = a.get(i);
            this.sounds.set(s.get("kAOBPresentationSerializationKeyElementId"), s);

            // load it
            AOBSoundManager.loadSound(this.resources.get(s.get("kAOBPresentationSerializationKeyElementResourceId")).get("kAOBPresentationSerializationKeyResourceFilename").toString());
        }

        //
        // cache the music
        //

        a = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyMusicManager").get("kAOBPresentationSerializationKeyMusicList");
        this.music = JValue.table();
        for (int i = 0; i < a.count(); i++) {
            JValue s = a.get(i);
            this.music.set(s.get("kAOBPresentationSerializationKeyElementId"), s);


            AOBSoundManager.loadMusic(this.resources.get(s.get("kAOBPresentationSerializationKeyElementResourceId")).get("kAOBPresentationSerializationKeyResourceFilename").toString());


        }

        // Without an entry for a movie's file name in this table, a PlayMovie action has no begin
        // or end offsets for it.
        this.segments = JValue.table(AOB.currentPresentation.getFile("segments.json"));
    }

    // ---------------------------------- INTERACTION -------------------------------------

    // android back button pressed
    void onBackPressed() {
        // After an end state has been reached, back always closes the ad as completed.
        if (this.reachedEndState) {
            closeAd(true);
            return;
        }
        // When AOB.apkAssets is set, back closes the ad at once as not completed.
        if (AOB.apkAssets != null) {
            closeAd(false);
            return;
        }

        // Otherwise back closes the ad only if some overlay says it can close it. If none does,
        // the back press is ignored and the presentation continues.
        for (int i = 0; i < activity.overlay_list.size(); i++) {
            RenleTorActivity.AOBView v = activity.overlay_list.get(i);
            if (v.canCloseAd()) {
                closeAd(reachedEndState);
                return;
            }
        }
    }

    // lo-level user interaction
    void onLongPress(RenleTorActivity.AOBView view) {
        // Records a long press at the original press position with the current hold time, then
        // runs every long-press interaction of the view in turn.
        recordGesture("kAOBGestureEventSerializationValueLongPress");
        JValue onLongPress = view.gesturesByType.get("kAOBViewSerializationValueGestureRecognitionTypeLongPress");
        for (int i = 0; i < onLongPress.count(); i++) {
            handleInteractions(view, onLongPress.get(i));
        }
    }

    // ---------------------------------- PAUSE AND RESUME -------------------------------------

    void onPause() {
        // Adds the running span to the total before restarting, stops the state-machine clock so
        // timers do not advance, pauses sound, and sends an intermediate report unless the final
        // one has already gone out.
        isPaused = true;
        presentationTotalTime += stopwatch.elapsed();
        stopwatch.restart();

        // pause state machine clock
        deltaTimer.stop();

        // pause sound
        AOBSoundManager.onSystemPause();

        if (!reportedFinalImpression) reportImpression(REPORT_IN_PROGRESS);
    }

    /**
     * Restarting deltaTimer here means the first update after resuming does not count the paused
     * time in frameDelta; restarting stopwatch leaves the pause out of the total.
     */
    void onResume() {
        isPaused = false;

        // resume state machine clock
        deltaTimer.restart();

        stopwatch.restart();

        // resume sound
        AOBSoundManager.onSystemResume();
    }

    // actions only fire on release
    void handleButtonAction(JValue action, boolean isUp) {
        if (!isUp) return;
        String actionType = action.get("kAOBViewSerializationKeyButtonActionType").toString();
        if (actionType.equals("kAOBViewSerializationValueButtonActionTypeGotoState")) {

            if (AOB.logTrace())
                AOB.logTrace("onTouchEvent() changing state");

            // The target state id is accepted under either of two keys. Style 2 records the change
            // as caused by the user.
            if (action.contains("kAOBViewSerializationKeyButtonActionStateId"))
                activity.controller.changeState(action.get("kAOBViewSerializationKeyButtonActionStateId").toInt(), 2);
            else if (action.contains("kAOBViewSerializationValueButtonActionStateId"))
                activity.controller.changeState(action.get("kAOBViewSerializationValueButtonActionStateId").toInt(), 2);
            else {
                AOB.logError("Can't find target state in action: " + action);
            }
        } else if (actionType.equals("kAOBViewSerializationValueButtonActionTypeDoneSkip")) {
            // presentation will terminate after the originating button's actions are handled
            this.requestedDoneSkip = true;
        } else if (actionType.equals("kAOBViewSerializationValueButtonActionTypeAppStore")) {
            // fire the companion tracking urls
            JValue companionLinks = action.get("kAOBViewSerializationKeyButtonActionAppStoreCompanionTrackingURLs");
            // Companion tracking URLs fire before the navigation, and visitedStore is set
            // whichever route is taken.
            for (JValue obj : companionLinks) {
                AOBReportingManager.fireTrackingURL(obj.toString());
            }
            activity.controller.visitedStore = true;
            boolean isInstantApp = true;
            // The instant-app route needs both the aob_instant_app_uri option and InstantApps
            // reporting an instant app. NoClassDefFoundError is caught so that, without the
            // library, the code falls back to the store URL.
            try{
                if( !AOB.initArgs.containsOption("aob_instant_app_uri") ||
                    !InstantApps.isInstantApp(activity)){
                    isInstantApp = false;
                }
            }catch(NoClassDefFoundError | Exception e){
                isInstantApp = false;
            }

            if(isInstantApp) {
                Uri uri = Uri.parse(AOB.initArgs.getOption("aob_instant_app_uri"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                String referrer = "instant_app";
                // The referrer defaults to "instant_app" unless the aob_referral option gives one.
                if(AOB.initArgs.containsOption("aob_referral")){
                    referrer = AOB.initArgs.getOption("aob_referral");
                }
                InstantApps.showInstallPrompt(activity, intent, 0 /* requestCode Not Currently Used */, referrer);
            }else {
                // load the play store
                String appStoreUrl = "https://play.google.com/store/apps/details?id=";
                String android_id = action.get("kAOBViewSerializationKeyButtonActionAndroidAppStoreId").toString();
                // An id with no dot is treated as missing its package name. For example "12345" is
                // replaced by the aob_app_store_id option or, without it, by the fallback package.
                int pos = android_id.indexOf('.');
                if (pos == -1) {
                    //fallback for when it's missing the package id
                    //check for the config in the AOBInitArgs
                    if (AOB.initArgs.containsOption("aob_app_store_id"))
                        android_id = AOB.initArgs.getOption("aob_app_store_id");
                    else {
                        android_id = "com.example.fallbackapp";
                    }

                }
                appStoreUrl = appStoreUrl + android_id;
                if (AOB.logTrace()) AOB.logTrace("Opening Play Store.");
                // Opens the Play Store details page through an ACTION_VIEW intent, leaving the
                // presentation activity.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
                activity.startActivity(i);
            }
        } else if (actionType.equals("kAOBViewSerializationValueButtonActionTypeOpenURL")) {
            // Either key's URL is fired as a tracking URL; this action does not open anything on
            // screen.
            if (action.contains("kAOBViewSerializationValueButtonActionTypeOpenURL")) {
                String url = action.get("kAOBViewSerializationValueButtonActionTypeOpenURL").toString();
                AOBReportingManager.fireTrackingURL(url.toString());
            } else if (action.contains("kAOBViewSerializationKeyURL")) {
                String url = action.get("kAOBViewSerializationKeyURL").toString();
                AOBReportingManager.fireTrackingURL(url.toString());
            }
        } else if (actionType.equals("kAOBViewSerializationValueButtonActionTypeShowURL")) {
            // The URL is opened in a viewer through ACTION_VIEW only when the ShowURL key is
            // present; otherwise the action does nothing.
            String url = "";
            if (action.contains("kAOBViewSerializationValueButtonActionTypeShowURL")) {
                url = action.get("kAOBViewSerializationValueButtonActionTypeShowURL").toString();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
        } else if (actionType.equals("kAOBViewSerializationValueButtonActionLogEvent")) {

            // Maps the view's event type to one of the EVENT constants and records it; unknown
            // event types record nothing.
            String eventType = action.get("kAOBViewSerializationKeyEventType").toString();

            if (AOB.logTrace()) {
                AOB.logTrace("Recording " + eventType);
            }

            if (eventType.equals("kAOBViewSerializationValueEventTypeSkip")) {
                this.recordEvent(EVENT_SKIP);
            } else if (eventType.equals("kAOBViewSerializationValueEventTypeDone")) {
                this.recordEvent(EVENT_DONE);
            } else if (eventType.equals("kAOBViewSerializationValueEventTypeDoneSkip")) {
                // DoneSkip is recorded as done once an end state has been reached, and as skip
                // before that.
                if(this.reachedEndState){
                    this.recordEvent(EVENT_DONE);
                } else {
                    this.recordEvent(EVENT_SKIP);
                }
            } else if (eventType.equals("kAOBViewSerializationValueEventTypeStoreVisit")) {
                this.recordEvent(EVENT_STOREVISIT);
            } else if (eventType.equals("kAOBViewSerializationValueEventTypeReplay")) {
                this.recordEvent(EVENT_REPLAY);
            } else if (eventType.equals("kAOBViewSerializationValueEventTypeCustom")) {
                String customEventName = action.get("kAOBViewSerializationKeyEventCustomName").toString();
                this.recordEvent(EVENT_CUSTOM, customEventName);
            }

        } else {
            AOB.logWarning("Unhandled action type: " + actionType);
        }
    }

    // low-level user interaction
    void onTouchEvent(RenleTorActivity.AOBView view, MotionEvent event) {
        // Filters and normalizes the event. Views with button actions run those actions; other
        // views get tap, touch-down, long-press and swipe handling. At the end, a short unrecorded
        // press or release is still recorded as a gesture.
        boolean isUp;
        boolean isDown;
        double x;
        double y;
        JValue handlers;
        this.gestureRecorded = false;
        // Events other than press and release, such as move or cancel, leave both flags false.
        isDown = (event.getAction() == MotionEvent.ACTION_DOWN);
        isUp = (event.getAction() == MotionEvent.ACTION_UP);

        // ignore presses on the bottom pixel row of the view
        if (isDown && event.getRawY() == activity.viewHeight - 1) return;

        // A press starts a capture. Later events are processed only while it lasts, so moves and
        // releases without a press the view received are dropped.
        if (isDown) this.capturedPress = true;
        else if (!this.capturedPress) return;

        // The release itself is still processed below; only later events are dropped.
        if (isUp) this.capturedPress = false;


        // the base view is full screen, but the videoview is centered.
        // scale the touch event to the video area
        x = (event.getRawX() - activity.videoX) / activity.videoWidth;
        y = (event.getRawY() - activity.videoY) / activity.videoHeight;

        // clamp coordinates to the 0.0 .. 1.0 range
        x = (x < 0.0) ? 0.0 : (x > 1.0) ? 1.0 : x;
        y = (y < 0.0) ? 0.0 : (y > 1.0) ? 1.0 : y;

        if (AOB.logTrace())
            AOB.logTrace(view.name + " touch " + ((isDown) ? "press" : ((isUp) ? "release" : "move")) + " " + x + "," + y);

        // Saves the press position and starts the hold timer that recordGesture(String), the long
        // press and the fallback check all read.
        if (isDown) {
            gestureX = x;
            gestureY = y;
            gestureDurationTimer.restart();
        }

        // detect if a release resets triggers and counters
        if (isUp && view.info.get("kAOBViewSerializationValueButtonActionResetTriggersAndCounters").toLogical()) {
            if (AOB.logTrace()) AOB.logTrace("Reset triggers and counters");
            this.activeTriggers.clear();
            this.counters.clear();
            this.timers.clear();
        }

        // A view can carry a list of actions or a single action in its own info; both go through
        // handleButtonAction.
        if (view.info.contains("kAOBViewSerializationKeyButtonActions")) {
            JValue actions = view.info.get("kAOBViewSerializationKeyButtonActions");

            for (int i = 0; i < actions.count(); i++) {
                JValue a = actions.get(i);
                handleButtonAction(a, isUp);
            }
            // Checked after the whole list, so every action of the button runs before the ad
            // closes, and the completed flag reflects any end state reached meanwhile.
            if (this.requestedDoneSkip) {
                activity.controller.closeAd(this.reachedEndState);
            }
        } else if (view.info.contains("kAOBViewSerializationKeyButtonActionType")) {
            handleButtonAction(view.info, isUp);
            if (this.requestedDoneSkip) {
                activity.controller.closeAd(this.reachedEndState);
            }
        }

        // buttons with actions attached don't handle gestures
        else if (isUp) {
            if (AOB.logTrace())
                AOB.logTrace(view.name + " ACTION_UP isDragging:" + view.isDragging);

            // Cancels the delayed long-press callback posted on the press, so a release before the
            // press duration never counts as a long press.
            view.handler.removeCallbacks(view.onLongPress); // cancel a pending long press

            // A release that ends a swipe only clears the drag flag and does not also count as a
            // tap.
            if (view.isDragging) {
                // stop dragging
                view.isDragging = false;
            } else {
                // handle tap
                handlers = view.gesturesByType.get("kAOBViewSerializationValueGestureRecognitionTypeTap");
                // The tap is recorded once per release, however many tap interactions the view
                // has.
                if (handlers.count() > 0) {
                    recordGesture("kAOBGestureEventSerializationValueTap");
                    for (int i = 0; i < handlers.count(); i++) {
                        JValue onTap = handlers.get(i);
                        handleInteractions(view, onTap);
                    }
                }
            }
        } else if (isDown) {
            if (AOB.logTrace()) AOB.logTrace(view.name + " ACTION_DOWN");
            // Raw pixel start coordinates are kept because the swipe threshold works in screen
            // pixels, not normalized units.
            view.isDragging = false;

            view.touchStartX = event.getRawX();
            view.touchStartY = event.getRawY();

            handlers = view.gesturesByType.get("kAOBViewSerializationValueGestureRecognitionTypeTouchDown");
            if (handlers.count() > 0) {
                recordGesture("kAOBGestureEventSerializationValueTouchDown");
                for (int i = 0; i < handlers.count(); i++) {
                    JValue gesture = handlers.get(i);
                    handleInteractions(view, gesture);
                }
            }
            // start watching for the long hold-press
            JValue longPress = view.gesturesByType.get("kAOBViewSerializationValueGestureRecognitionTypeLongPress");
            // The delay comes from the first long-press handler's PressDuration in seconds,
            // defaulting to 0.5. For example, 1.2 posts the callback after 1200 ms; the cast
            // truncates, so 0.0015 gives 1 ms.
            if (longPress.exists()) {
                double duration = 0.5; // set a default
                JValue gestureDuration = longPress.get(0).get("kAOBViewSerializationKeyPressDuration");
                if(gestureDuration.exists()) duration =gestureDuration.toDouble(); // get the actual duration defined in the json presentation
                view.handler.postDelayed(view.onLongPress, (int)(1000.0 * duration)); // the handler wants PostDelay in integer milliseconds
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            JValue data = JValue.table();
            data.set("kAOBGestureEventSerializationKeyTimeElapsed", gestureDurationTimer.elapsed());
            data.set("kAOBGestureEventSerializationKeyXLocation", x);
            data.set("kAOBGestureEventSerializationKeyYLocation", y);

            // Swipes are detected once per press. After one is found, isDragging ignores further
            // moves until release.
            if (!view.isDragging) {
                // test for swipe threshold
                double distX = event.getRawX() - view.touchStartX;
                double distY = event.getRawY() - view.touchStartY;
                String direction = null;

                // The threshold scales with the view size. For a 1080 by 1920 view it is 3000 / 40
                // = 75 px.
                double SWIPE_THRESHOLD = (this.activity.viewWidth + this.activity.viewHeight) / 40.0;

                // The horizontal axis is tested first, so a move past the threshold on both axes
                // counts as left or right.
                if (Math.abs(distX) > SWIPE_THRESHOLD)
                    direction = ((distX < 0) ? "kAOBViewSerializationValueDirectionLeft" : "kAOBViewSerializationValueDirectionRight");
                else if (Math.abs(distY) > SWIPE_THRESHOLD)
                    direction = ((distY < 0) ? "kAOBViewSerializationValueDirectionUp" : "kAOBViewSerializationValueDirectionDown");

                if (direction != null) {
                    if (AOB.logTrace()) AOB.logTrace(view.name + " swipe " + direction);

                    String swipe = null;
                    if (Math.abs(distX) > SWIPE_THRESHOLD)
                        swipe = (distX < 0) ? "kAOBGestureEventSerializationValueSwipeLeft" : "kAOBGestureEventSerializationValueSwipeRight";
                    else
                        swipe = (distY < 0) ? "kAOBGestureEventSerializationValueSwipeUp" : "kAOBGestureEventSerializationValueSwipeDown";

                    // A swipe cancels the pending long press.
                    view.handler.removeCallbacks(view.onLongPress); // was dragging
                    recordGesture(swipe);
                    view.isDragging = true;

                    JValue swipes = view.gesturesByType.get("kAOBViewSerializationValueGestureRecognitionTypeSwipe");
                    // Only swipe interactions whose direction matches the detected direction are
                    // run.
                    if (swipes.count() > 0) {
                        for (int i = 0; i < swipes.count(); i++) {
                            JValue g = swipes.get(i);
                            JValue gestureDir = g.get("direction");
                            if (gestureDir.equals(direction)) {
                                handleInteractions(view, g);
                            }
                        }
                    }
                }
            }
        }

        // Unhandled gesture was recorded as a tap/press, if it was brief and nothing else happened quickly after.
        if (!gestureRecorded && gestureDurationTimer.elapsed() <= 0.5) {
            String type = null;
            if (isUp) type = "kAOBGestureEventSerializationValueTap";
            else if (isDown) type = "kAOBGestureEventSerializationValueTouchDown";
            if (type != null) {
                recordGesture(type);
            }
        }
    }

    // --------------------------------- STATE MACHINE START --------------------------------------

    boolean checkTransitions(JValue transitionGroup, double curStateTime, int finishedMovieId) {
        if (transitionGroup.count() == 0) return false;
        double probabilityTotal = this.findTransitionCandidates(transitionGroup, curStateTime, finishedMovieId);
        switch (this.transitionCandidates.count()) {
            case 0:
                return false;
            case 1:
                this.applyTransition(this.transitionCandidates.get(0));
                return true;
            default:
                // pick a candidate weighted by its probability
                double x = Math.random() * probabilityTotal;
                for (int i = 0; i < this.transitionCandidates.count(); i++) {
                    JValue c = this.transitionCandidates.get(i);
                    x -= c.get("kAOBStateMachineSerializationKeyProbability").toDouble();
                    if (x < 0.0) {
                        this.applyTransition(c);
                        return true;
                    }
                }
                AOB.logError("Failed to choose transition!");
                return false;
        }
    }

    /**
     * Fills transitionCandidates with the transitions that pass every filter and are the most
     * specific, and returns the sum of their probabilities for the weighted pick.
     */
    double findTransitionCandidates(JValue transitionGroup, double curStateTime, int finishedMovieId) {
        double probabilityAccum = 0.0;
        int bestTriggerCount = 0;
        int bestCounterCount = 0;

        this.transitionCandidates.clear();
        triggerLoop:
        for (int i = 0; i < transitionGroup.count(); i++) {
            JValue t = transitionGroup.get(i);

            // filter these before doing anything else!
            if (t.contains("kAOBStateMachineSerializationKeyAfterMovieIdEnds")) {
                if (t.get("kAOBStateMachineSerializationKeyAfterMovieIdEnds").toInt() != finishedMovieId)
                    continue triggerLoop;
            }

            // The time window is inclusive at both ends: AfterSeconds 2 and BeforeSeconds 5 accept
            // a time in state from 2.0 up to 5.0.
            if (t.contains("kAOBStateMachineSerializationKeyAfterSeconds")) {
                if (curStateTime < t.get("kAOBStateMachineSerializationKeyAfterSeconds").toDouble())
                    continue triggerLoop;
            }

            if (t.contains("kAOBStateMachineSerializationKeyBeforeSeconds")) {
                if (curStateTime > t.get("kAOBStateMachineSerializationKeyBeforeSeconds").toDouble())
                    continue triggerLoop;
            }

            if (!satisfiesCounterConditions(t)) continue triggerLoop;

            //
            // only consider transitions whose triggers are all currently valid
            //

            JValue ifTr = t.get("kAOBStateMachineSerializationKeyIfTriggers");
            // Every listed trigger must be active. A transition with no triggers passes this
            // check.
            boolean isValid = true;
            for (int j = 0; j < ifTr.count(); j++) {
                if (!this.activeTriggers.get(ifTr.get(j)).toLogical()) {
                    isValid = false;
                    break;
                }
            }
            if (!isValid) continue triggerLoop;

            //
            // prefer the transitions with the most triggers, so that more specialized
            // rules win over generic ones
            //

            boolean isNewBest = false;
            // Example: a generic transition with 0 triggers is kept first; a later one requiring 1
            // trigger becomes the new best and replaces it; a later one with 0 triggers is then
            // skipped.
            if (ifTr.count() != bestTriggerCount) {
                if (ifTr.count() < bestTriggerCount) continue triggerLoop;
                isNewBest = true;
            }

            //
            // then prefer the transitions that rely on more counter conditions
            //

            int cc = counterConditionCount(t);
            if (cc != bestCounterCount) {
                if (cc < bestCounterCount) continue triggerLoop;
                isNewBest = true;
            }

            // Earlier candidates and their probabilities are discarded, so the returned total
            // covers only the candidates at the new rank.
            if (isNewBest) {
                // new best; clear others
                this.transitionCandidates.clear();
                bestTriggerCount = ifTr.count();
                bestCounterCount = cc;
                probabilityAccum = 0.0;
            }

            this.transitionCandidates.add(t);
            probabilityAccum += t.get("kAOBStateMachineSerializationKeyProbability").toDouble();
        }

        return probabilityAccum;
    }

    /**
     * Number of counter conditions; used as the second ranking key after the trigger count.
     */
    int counterConditionCount(JValue t) {
        return t.get("kAOBStateMachineSerializationKeyIfCounterConditionals").count();
    }

    /**
     * Every condition must hold, and an unknown comparison type fails. A transition or action with
     * no conditions passes. Example: counter score 5 with GreaterThanOrEqual 3 passes, but
     * LessThan 5 fails.
     */
    boolean satisfiesCounterConditions(JValue t) {
        if (!t.contains("kAOBStateMachineSerializationKeyIfCounterConditionals")) return true;

        JValue cc = t.get("kAOBStateMachineSerializationKeyIfCounterConditionals");
        for (int j = 0; j < cc.count(); j++) {
            JValue cond = cc.get(j);
            int x = this.counters.get(cond.get("kAOBStateMachineSerializationKeyCounterName")).get("value").toInt();
            int y = cond.get("kAOBStateMachineSerializationKeyCounterValue").toInt();
            String op = cond.get("kAOBStateMachineSerializationKeyCounterComparisonType").toString();

            if (AOB.logTrace())
                AOB.logTrace("Counter " + cond.get("kAOBStateMachineSerializationKeyCounterName") + ":" + x + " " + op + " " + y);

            if (op.equals("kAOBStateMachineSerializationValueCounterComparisonTypeGreaterThanOrEqual")) {
                if (x < y) return false;
            } else if (op.equals("kAOBStateMachineSerializationValueCounterComparisonTypeLessThanOrEqual")) {
                if (x > y) return false;
            } else if (op.equals("kAOBStateMachineSerializationValueCounterComparisonTypeGreaterThan")) {
                if (x <= y) return false;
            } else if (op.equals("kAOBStateMachineSerializationValueCounterComparisonTypeLessThan")) {
                if (x >= y) return false;
            } else if (op.equals("kAOBStateMachineSerializationValueCounterComparisonTypeEqual")) {
                if (x != y) return false;
            } else if (op.equals("kAOBStateMachineSerializationValueCounterComparisonTypeNotEqual")) {
                if (x == y) return false;
            } else {
                AOB.logError("Unhandled comparison type: " + op);
                return false;
            }
        }

        return true;
    }

    /**
     * Removes the triggers the transition required, so the same triggers cannot fire another
     * transition unless they are set again, then changes state with style 4.
     */
    void applyTransition(JValue t) {
        JValue iftt = t.get("kAOBStateMachineSerializationKeyIfTriggers");
        if (iftt.count() > 0) {
            if (AOB.logTrace()) {
                AOB.logTrace("Triggers " + iftt);
            }
            for (int j = 0; j < iftt.count(); j++) {
                this.activeTriggers.remove(iftt.get(j).toString());
            }
        }

        // change state immediately
        int targetStateId = getTargetState(t);
        int kAOBReportSerializationTransitionStyleUserInteraction = 0x00000004;
        changeState(targetStateId, kAOBReportSerializationTransitionStyleUserInteraction);
    }

    /**
     * A string CounterValue names another counter whose value is used; any other value is taken as
     * a literal number. For example, "lives" uses the value of counter lives.
     */
    int getCounterOperandValue(JValue a) {
        JValue cv = a.get("kAOBStateMachineSerializationKeyCounterValue");
        if (!cv.isString()) return cv.toInt();
        return this.counters.get(cv.toString()).get("value").toInt();
    }

    // runs one of the current state's action lists, e.g. kAOBStateMachineSerializationKeyActionsOnEnter
    void performActions(String key) {
        JValue a = this.curState.get(key);
        if (a.count() > 0) {
            if (AOB.logTrace()) AOB.logTrace(key + " state " + this.curStateId);
            performActions(a);
        }
    }

    /**
     * Runs actions in order. Each action is skipped when its own counter conditions fail, and
     * unknown action types are logged and skipped.
     */
    void performActions(JValue actions) {
        for (int i = 0; i < actions.count(); i++) {
            JValue a = actions.get(i);

            String actionType = a.get("kAOBStateMachineSerializationKeyActionType").toString();

            if (AOB.logTrace()) {
                AOB.logTrace(actionType);
            }

            if (!this.satisfiesCounterConditions(a)) continue;
            // see what actions to perform
            if (actionType.equals("kAOBStateMachineSerializationValueActionPlayMovie")) {
                // Resolves movie, then resource, then file name, then segment, and stores the clip
                // bounds before seeking.
                this.curMovieId = a.get("kAOBStateMachineSerializationKeyMovieId").toInt();
                this.isCurClipLooping = a.get("kAOBStateMachineSerializationKeyMovieLooping").toLogical();
                this.curMovie = this.movies.get(this.curMovieId);
                int k = this.curMovie.get("kAOBPresentationSerializationKeyElementResourceId").toInt();
                String filename = this.resources.get(k).get("kAOBPresentationSerializationKeyResourceFilename").toString();
                JValue seg = this.segments.get(filename);
                this.curClipBegin = seg.get("begin_ms").toInt();
                this.curClipEnd = seg.get("end_ms").toInt();

                // video needs to be seeking to the desired time before it is started
                activity.videoView.seekTo(this.curClipBegin + SEEK_OFFSET);
                activity.videoView.start();
                this.isCurClipPaused = false;

            } else if (actionType.equals("kAOBStateMachineSerializationValueActionStopMovie")) {
                int movieId = a.get("kAOBStateMachineSerializationKeyMovieId").toInt();
                // Pauses only when the id matches the current movie; a stop for any other movie
                // only logs.
                if (movieId == this.curMovieId) {
                    this.isCurClipPaused = true;
                    activity.videoView.pause();
                } else {
                    if (AOB.logDebug())
                        AOB.logDebug("Playing " + this.curMovie + " while attempting to stop " + movieId);
                }

            } else if (actionType.equals("kAOBStateMachineSerializationValueActionShowView")) {
                int viewId = a.get("kAOBStateMachineSerializationKeyActionViewId").toInt();
                RenleTorActivity.AOBView o = activity.overlays.get(viewId);
                // An action for a view id with no overlay is silently ignored.
                if (o != null) o.show();
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionHideView")) {
                int viewId = a.get("kAOBStateMachineSerializationKeyActionViewId").toInt();
                RenleTorActivity.AOBView o = activity.overlays.get(viewId);
                if (o != null) o.hide();
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionPlaySound")) {
                int soundId = a.get("kAOBStateMachineSerializationKeySoundId").toInt();
                boolean isLooping = a.get("kAOBStateMachineSerializationKeySoundLooping").toLogical();
                JValue sound = this.sounds.get(soundId);
                JValue resource = this.resources.get(sound.get("kAOBPresentationSerializationKeyElementResourceId"));
                String soundFilename = resource.get("kAOBPresentationSerializationKeyResourceFilename").toString();
                // If the sound manager has no sound under this file name, nothing plays.
                AOBSoundManager.AOBSound s = AOBSoundManager.findSound(soundFilename);
                if (s != null) {
                    s.setRepeats(isLooping);
                    s.play();
                }

            } else if (actionType.equals("kAOBStateMachineSerializationValueActionStopSound")) {
                int soundId = a.get("kAOBStateMachineSerializationKeySoundId").toInt();
                JValue sound = this.sounds.get(soundId);
                JValue resource = this.resources.get(sound.get("kAOBPresentationSerializationKeyElementResourceId"));
                String soundFilename = resource.get("kAOBPresentationSerializationKeyResourceFilename").toString();
                AOBSoundManager.AOBSound s = AOBSoundManager.findSound(soundFilename);
                if (s != null) s.stop();

            } else if (actionType.equals("kAOBStateMachineSerializationValueActionPlayMusic")) {
                final int musicId = a.get("kAOBStateMachineSerializationKeyMusicId").toInt();
                final boolean isLooping = a.get("kAOBStateMachineSerializationKeyMusicLooping").toLogical();

                // Volume defaults to 1.0 when the action gives none.
                double volume = 1.0;
                if (a.contains("kAOBStateMachineSerializationKeyMusicVolume")) {
                    volume = a.get("kAOBStateMachineSerializationKeyMusicVolume").toDouble();
                }
                JValue music = this.music.get(musicId);
                JValue resource = this.resources.get(music.get("kAOBPresentationSerializationKeyElementResourceId"));
                String musicFilename = resource.get("kAOBPresentationSerializationKeyResourceFilename").toString();
                final AOBSoundManager.AOBSound s = AOBSoundManager.findSound(musicFilename);
                if (s != null) {
                    s.setRepeats(isLooping);
                    s.setVolume(volume);
                    // Music that is already playing is not restarted; only its looping and volume
                    // change, so re-entering a state that starts the same music keeps it playing.
                    if (!s.isPlaying()) s.play();
                }

            } else if (actionType.equals("kAOBStateMachineSerializationValueActionStopMusic")) {
                int musicId = a.get("kAOBStateMachineSerializationKeyMusicId").toInt();
                JValue music = this.music.get(musicId);
                JValue resource = this.resources.get(music.get("kAOBPresentationSerializationKeyElementResourceId"));
                String musicFilename = resource.get("kAOBPresentationSerializationKeyResourceFilename").toString();
                AOBSoundManager.AOBSound s = AOBSoundManager.findSound(musicFilename);
                if (s != null) s.stop();

            } else if (actionType.equals("kAOBStateMachineSerializationValueActionChangeCounter")) {
                JValue name = a.get("kAOBStateMachineSerializationKeyCounterName");
                String ct = a.get("kAOBStateMachineSerializationKeyCounterChangeType").toString();

                // only the "Change" type clamps its result to min/max
                boolean clampResult = true;
                JValue curCounter = null;
                // Set replaces the whole counter, so any earlier min and max are dropped unless
                // this action gives them again.
                if (ct.equals("kAOBStateMachineSerializationValueCounterChangeTypeSet")) {
                    clampResult = false;
                    JValue c = JValue.table();
                    c.set("value", getCounterOperandValue(a));
                    if (a.contains("kAOBStateMachineSerializationKeyCounterMin"))
                        c.set("min", a.get("kAOBStateMachineSerializationKeyCounterMin"));
                    if (a.contains("kAOBStateMachineSerializationKeyCounterMax"))
                        c.set("max", a.get("kAOBStateMachineSerializationKeyCounterMax"));
                    this.counters.set(name, c);
                } else if (ct.equals("kAOBStateMachineSerializationValueCounterChangeTypeChange")) {
                    // Change creates the counter at 0 when it does not exist, adds the operand,
                    // and is the only type that clamps. Example: value 8, operand 5 and max 10
                    // give 13, which is clamped to 10.
                    curCounter = this.counters.get(name);
                    if (curCounter.isUndefined()) {
                        curCounter = JValue.table();
                        curCounter.set("value", 0.0);
                        this.counters.set(name, curCounter);
                    }
                    curCounter.set("value", curCounter.get("value").toInt() + getCounterOperandValue(a));
                } else if (ct.equals("kAOBStateMachineSerializationValueCounterChangeTypeAdd")) {
                    clampResult = false;
                    int operand = getCounterOperandValue(a);
                    curCounter = this.counters.get(name);
                    curCounter.set("value", curCounter.get("value").toInt() + operand);
                } else if (ct.equals("kAOBStateMachineSerializationValueCounterChangeTypeSubtract")) {
                    clampResult = false;
                    int operand = getCounterOperandValue(a);
                    curCounter = this.counters.get(name);
                    curCounter.set("value", curCounter.get("value").toInt() - operand);
                } else if (ct.equals("kAOBStateMachineSerializationValueCounterChangeTypeMultiply")) {
                    clampResult = false;
                    int operand = getCounterOperandValue(a);
                    curCounter = this.counters.get(name);
                    curCounter.set("value", curCounter.get("value").toInt() * operand);
                } else if (ct.equals("kAOBStateMachineSerializationValueCounterChangeTypeDivide")) {
                    clampResult = false;
                    int operand = getCounterOperandValue(a);
                    curCounter = this.counters.get(name);
                    // Integer division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3. A
                    // zero operand sets the value to 0.
                    curCounter.set("value", (operand != 0) ? (double) (curCounter.get("value").toInt() / operand) : 0.0);
                } else if (ct.equals("kAOBStateMachineSerializationValueCounterChangeTypeModulo")) {
                    clampResult = false;
                    int operand = getCounterOperandValue(a);
                    curCounter = this.counters.get(name);
                    // The sign of the remainder follows the counter: -7 % 3 gives -1. A zero
                    // operand sets the value to 0.
                    curCounter.set("value", (operand != 0) ? (double) (curCounter.get("value").toInt() % operand) : 0.0);
                } else {
                    clampResult = false;
                    AOB.logError("Unhandled counter change type " + ct);
                }

                // Min is checked before max; a value inside the range is written back unchanged.
                if (clampResult && curCounter != null) {
                    int result = curCounter.get("value").toInt();
                    if (curCounter.contains("min") && result < curCounter.get("min").toInt()) {
                        curCounter.set("value", curCounter.get("min"));
                    } else if (curCounter.contains("max") && result > curCounter.get("max").toInt()) {
                        curCounter.set("value", curCounter.get("max"));
                    } else {
                        curCounter.set("value", result);
                    }
                }

                if (AOB.logTrace()) {
                    AOB.logTrace("counter " + name + " -> " + this.counters.get(name).get("value"));
                }

            } else if (actionType.equals("kAOBStateMachineSerializationValueActionSetText")) {
                // updates item
                int viewId = a.get("kAOBStateMachineSerializationKeyActionViewId").toInt();
                RenleTorActivity.AOBView o = activity.overlays.get(viewId);
                if (o != null)
                    o.setText(a.get("kAOBViewSerializationKeyTextToSet").toString(), false);

            } else if (actionType.equals("kAOBStateMachineSerializationValueActionSetLabelIdToFormat")) {
                // updates item
                int labelActionId = a.get("kAOBStateMachineSerializationKeyActionViewId").toInt();
                RenleTorActivity.AOBView o = activity.overlays.get(labelActionId);
                if (o != null)
                    o.setText(a.get("kAOBStateMachineSerializationKeyFormatToSet").toString(), true);

            } else if (actionType.equals("kAOBStateMachineSerializationValueActionOpenURL")) {
                String url = a.get("kAOBStateMachineSerializationKeyActionURL").toString();
                // The URL is fired as a tracking URL, not opened on screen.
                AOBReportingManager.fireTrackingURL(url.toString());
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionStartGlobalTimer")) {
                startTimer(a.get("kAOBStateMachineSerializationKeyGlobalStateTimerId").toInt());
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionStopGlobalTimer")) {
                stopTimer(a.get("kAOBStateMachineSerializationKeyGlobalStateTimerId").toInt());
            } else if (actionType.equals("kAOBStateMachineSerializationValueActionStopAllGlobalTimers")) { // clear all the timers
                if (AOB.logTrace()) AOB.logTrace("Stop all global timers");
                this.timers.clear();
            } else {
                AOB.logError("Unhandled action: " + actionType);
            }
        }
    }

    // -------------------------------- INITIATE DEMO

    void start() {

        // A second start while in progress works as a resume: the current clip seeks back to its
        // beginning and plays again unless it was paused.
        if (this.stage == IN_PROGRESS) {
            if (AOB.logTrace()) AOB.logTrace("Resuming demo");
            activity.videoView.seekTo(this.curClipBegin + SEEK_OFFSET);
            if (!isCurClipPaused) activity.videoView.start();
            return;
        }
        // Only runs after load, which set LOADING; a start at any other stage does nothing.
        if (this.stage != LOADING) return;
        this.stage = IN_PROGRESS;

        JValue machine = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyStateMachine");
        // Launch actions run while curState is still null, so the following changeState records
        // NIL_STATE as the previous state and runs no exit actions.
        performActions(machine.get("kAOBStateMachineSerializationKeyActionsOnLaunch"));
        if (AOB.logTrace())
            AOB.logTrace("start() changing state");
        changeState(machine.get("kAOBStateMachineSerializationKeyInitialStateId").toInt(), 4);
    }

    // ------------------------------ TIMERS -------------------------------------
    void startTimer(int timerId) {
        if (AOB.logTrace()) AOB.logTrace("Start timer ", "" + timerId);

        // add a copy of the timer definition to the running timers
        JValue machine = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyStateMachine");
        JValue timerList = machine.get("kAOBGlobalStateKey").get("kAOBGlobalStateTimersListKey");
        for (int i = 0; i < timerList.count(); i++) {
            JValue timerObj = timerList.get(i);
            if (timerObj.get("kAOBGlobalStateTimerId").toInt() == timerId) {
                // The clone keeps its own "t" and repetition count, so running timers never change
                // the presentation definition.
                JValue timerObjCopy = timerObj.cloned();
                timers.add(timerObjCopy);
                return;
            }
        }
    }

    /**
     * Removes only the first running timer with this id; a second copy started earlier keeps
     * running.
     */
    void stopTimer(int timerId) {
        if (AOB.logTrace()) AOB.logTrace("Stop timer ", "" + timerId);
        // remove the timer from the running timers
        JValue machine = AOB.currentPresentation.definition.get("kAOBPresentationSerializationKeyStateMachine");
        int maxTimer = timers.count();
        for (int i = 0; i < maxTimer; i++) {
            if (timers.get(i).get("kAOBGlobalStateTimerId").toInt() == timerId) {
                timers.remove(i);
                if (AOB.logTrace()) AOB.logTrace("Found timer ", "" + timerId);
                return;
            }
        }
        if (AOB.logTrace()) AOB.logTrace("timer not found: ", "" + timerId);
    }


    // ---------------------------- UNLOAD THE PRESENTATION -------------------

    void unload() {
        // UNLOADING blocks both load and start, so this controller cannot run again.
        stage = UNLOADING;

        // stop all sounds
        AOBSoundManager.stopAllSounds();
    }

    /*-------------------------------- REPORTING ------------------------------------*/

    void reportImpression(int style) {
        // Once the finishing report has been sent, every later call returns here. Only
        // REPORT_FINISH sets the flag, so intermediate reports can repeat.
        if (reportedFinalImpression) return;
        reportedFinalImpression = (style == REPORT_FINISH);

        if (reportedFinalImpression) {
            // The closing record has NIL_STATE as its new state and style 3, and it captures the
            // time spent in the last state.
            recordStateChange(NIL_STATE, 3);
        }
        // timer end
        presentationTotalTime += stopwatch.elapsed();
        stopwatch.restart();

        JValue n = JValue.table();
        n.set("kAOBReportSerializationPresentationId", AOB.currentPresentation.id);
        n.set("kAOBReportSerializationVersionId", AOB.currentPresentation.version);
        // playcount is the impression score; it starts at 1.
        n.set("kAOBReportSerializationImpressionScore", playcount);
        n.set("kAOBReportSerializationZoneId", AOB.currentZone.id);

        // uppercase advertising id
        n.set("kAOBReportSerializationGoogleIdForAdvertising", AOB.aobSettings.get("gaid").toString().toUpperCase());


        n.set("kAOBReportSerializationAndroidInstallId", AOB.aobSettings.get("installationId"));
        n.set("kAOBReportSerializationOS", AOBDevice.osVersion());
        n.set("kAOBReportSerializationDevice", AOBDevice.model());
        n.set("kAOBReportSerializationCountry", AOBDevice.country());
        n.set("kAOBReportSerializationRenleTorVersion", "1.0.6");
        n.set("kAOBReportSerializationApplicationId", AOB.applicationId);
        n.set("kAOBReportSerializationAdGroupId", AOB.currentPlaylistItem.info.get("kAOBPresentationPlaylistAdGroupId").toInt());
        n.set("kAOBReportSerializationFinalizationStyle", style);
        // Cast to long, so any fraction of the total time is dropped.
        n.set("kAOBReportSerializationTotalTime", (long) presentationTotalTime);
        n.set("kAOBReportSerializationVisitedStore", this.visitedStore);            // did the user choose to go into app store
        n.set("kAOBReportSerializationUserAgent", AOBDevice.userAgent());


        n.set("kAOBReportSerializationCompleted", reachedEndState);


        if (AOB.customImpressionData != null) n.set("kAOBReportSerializationCustomImpressionData", AOB.customImpressionData);

        // Each report carries the full histories so far, so every intermediate report repeats
        // earlier entries and the final one includes the closing state record.
        n.set("kAOBReportSerializationStateList", stateHistory);
        n.set("kAOBReportSerializationEventList", eventHistory);

        if (AOB.logTrace()) {
            AOB.logTrace("STATE HISTORY");
            AOB.logTrace(this.stateHistory.toString());
            AOB.logTrace("EVENT HISTORY");
            AOB.logTrace(this.eventHistory.toString());
            AOB.logTrace("kAOBReportSerializationGestureList");
            for (int i = 0; i < this.gestureHistory.count(); i++)
                AOB.logTrace(this.gestureHistory.get(i).toString());
        }

        n.set("kAOBReportSerializationGestureList", this.gestureHistory);

        if (AOB.logTrace()) {
            if (style == REPORT_FINISH) {
                AOB.logTrace("Reporting final impression.");
            } else if (style == REPORT_START) {
                AOB.logTrace("Reporting initial impression.");
            } else {
                AOB.logTrace("Reporting intermediate impression.");
            }

            AOB.logTrace("Report UUID: " + reportUUID);
            AOB.logTrace("Report Finalization Style: " + style);
        }

        AOBReportingManager.report(AOB.REPORT_IMPRESSION_URL, "kAOBReportSerializationReportTypePresentation", n);
    }

    // ---------------- UPDATE STATES -------------------------------

    void update(int pos) {

        // Read before the restart, so frameDelta covers exactly the time since the previous
        // update, or since resume.
        frameDelta = deltaTimer.elapsed();
        deltaTimer.restart();

        // update all timers
        updateTimers();

        // check for timed actions
        double curStateTime = AOB.time() - this.curStateStartTime;
        // Because the list is sorted, only its head needs checking; several actions that fell due
        // since the last call all fire in one update.
        while (actionsAtTime.count() > 0 && curStateTime >= actionsAtTime.get(0).get("kAOBStateMachineSerializationKeyElapsedTime").toDouble()) {
            // perform actions on the state
            // this could contain another transition!
            JValue ata = actionsAtTime.remove(0);
            if (AOB.logTrace())
                AOB.logTrace("Performing actions at time ", ata.get("kAOBStateMachineSerializationKeyElapsedTime").toString());
            performActions(ata.get("kAOBStateMachineSerializationKeyActions"));
        }

        // Finished means within 33 ms of the segment end, or not playing at all. Example: end
        // 12000 and pos 11970 count as finished. A paused clip therefore counts as finished on
        // every call.
        boolean videoFinished = (pos >= this.curClipEnd - 33) || !activity.videoView.isPlaying();

        //
        // check for state transitions
        //

        final int MOVIE_END_ID = -1;

        // Returning after a transition skips the loop-or-pause step, so the new state's clip is
        // not sought back or paused.
        if (checkTransitions(
                this.curState.get("kAOBStateMachineSerializationKeyTransitionGroup"),
                curStateTime,
                (videoFinished) ? this.curMovieId : MOVIE_END_ID)) return;

        if (videoFinished) {
            // A looping clip seeks back without leaving the state. AfterMovieIdEnds transitions
            // are still tested each time it reaches the end.
            if (this.isCurClipLooping) { // looping, don't move anywhere
                activity.videoView.seekTo(this.curClipBegin + SEEK_OFFSET); // go back
            } else {
                this.isCurClipPaused = true;
                activity.videoView.pause();
            }
        }
    }

    /**
     * Walks the list backwards so removing the current entry does not skip the next one.
     */
    void updateTimers() {
        if(isPaused) return; // timers don't advance while paused
        int maxTimer = timers.count();
        for (int i = maxTimer - 1; i >= 0; i--) {
            // advance the timer by frameDelta; when it expires perform its actions, then either repeat or remove it
            JValue timerObj = timers.get(i);
            double t = timerObj.get("t").toDouble();
            t += frameDelta;
            timerObj.set("t", t);
            // The overshoot past the duration is discarded when a repeating timer resets t to 0.
            if (t >= timerObj.get("kAOBGlobalStateTimerDurationKey").toDouble()) {
                // perform the timer's action
                performActions(timerObj.get("kAOBGlobalStateTimerActionKey"));

                if (this.timers.count() == 0) break; // all timers have been terminated in the performAction state.
                boolean thisTimerRepeats = timerObj.get("kAOBGlobalStateTimerRepeatsKey").toLogical();
                boolean removeThisTimer = true;
                // The repetition count is the total number of firings. With 3, the timer fires and
                // keeps 2, fires and keeps 1, then fires a third time and is removed. A
                // non-repeating timer fires once and is removed.
                if (thisTimerRepeats) {
                    int repeatUntil = timerObj.get("kAOBGlobalStateTimerRepetitionsKey").toInt();
                    repeatUntil--;
                    if (repeatUntil > 0) { // repeat it
                        removeThisTimer = false;
                        timerObj.set("kAOBGlobalStateTimerRepetitionsKey", repeatUntil);
                        timerObj.set("t", 0.0);
                    }
                }
                // Removed by identity: the actions may have stopped other timers and shifted the
                // list, or stopped this one already.
                if (removeThisTimer) timers.remove(timerObj);
            }
        }
    }
}
