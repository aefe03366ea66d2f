/*
 * Bridges native code to Google Play Games achievements: each operation method starts an
 * asynchronous Play Games task and, when it completes, reports back through a native callback
 * carrying the caller's ptrHolder plus either a result or an error message. initialize runs a
 * silent sign-in. The other operations first call validateSignInState; when it fails they call
 * onUserSignOutError and then the matching callback with the not-signed-in message. The
 * achievements client is rebuilt on every call from the current activity and the last signed-in
 * account obtained through ApplicationLifecycle, so no sign-in state is kept in fields.
 * updateMultipleAchievements checks each request locally, runs the accepted updates in parallel
 * and merges both sets of results into one native callback.
 */
package com.ea.eadp.achievements;

import android.content.Intent;
import android.util.Log;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the C++ bridge to
 * Google Play query achievement API
 */
public class GooglePlayAchievementsServices extends ApplicationLifecycle.ActivityEventHandler{
    /**
     * Request code handed to startActivityForResult when displayAchievementSystemUI launches the
     * achievements screen.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * Error text sent to the operation's own callback whenever validateSignInState fails, right
     * after onUserSignOutError has been called.
     */
    private static final String notSignedInErrorMessage = "User is not signed in. Please call initialize() or sign-in the user again to Google Play.";
    
    /**
     * ptrHolder is an opaque native value that is only echoed back in the callback, so native code
     * can match the reply to its request; the method returns before sign-in finishes.
     */
    public void initialize(final long ptrHolder){
        Log.d("GooglePlayAchievementsServices","initialize() called with ptrHolder "+ptrHolder);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        // silentSignIn with the default games options tries to sign in without showing any UI; the
        // result arrives later through the listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getClient(ApplicationLifecycle.getInstance().getCurrentActivity(), gso).silentSignIn();
        
        task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                // A null errorMessage is how native code learns that sign-in succeeded; on failure
                // the exception's message is forwarded instead.
                if (task.isSuccessful()) {

                    GooglePlayAchievementsServices.this.onInitializeCallback(ptrHolder, null);
                } else {
                    String errorMessage = task.getException().getMessage();
                    GooglePlayAchievementsServices.this.onInitializeCallback(ptrHolder, errorMessage);
                }
            }
        });
    }

    /**
     * Play Games has no single-achievement lookup here, so the whole list is loaded and scanned
     * for a matching id; the callback gets either a response or an error message, never both.
     */
    public void queryAchievementById(final long ptrHolder, final String achievementId){
        if (validateSignInState()) {
            QuerySingleAchievementResponse singleResponse = new QuerySingleAchievementResponse();
            // load(false) does not force a reload, so Play Games may answer from its cached data
            // instead of contacting the server.
            Task<AnnotatedData<AchievementBuffer>> task = getAchievementsClient().load(false);
            task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                @Override
                public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                    if (task.isSuccessful()) {
                        // The buffer must be released once read; each success path builds its
                        // response objects from the Achievement entries before calling release.
                        AchievementBuffer achievementBuffer = task.getResult().get();

                        // The first matching id wins, and the return after release keeps the
                        // not-found callback from also being sent.
                        for (Achievement achievement : achievementBuffer) {
                            if (achievement.getAchievementId().equals(achievementId)) {
                                QuerySingleAchievementResponse singleResponse = QuerySingleAchievementResponse.createFromAchievement(achievement);
                                GooglePlayAchievementsServices.this.onQueryAchievementByIdCallback(ptrHolder, singleResponse, null);
                                achievementBuffer.release();
                                return;
                            }
                        }

                        achievementBuffer.release();

                        // Reached when no id matched, including when the buffer is empty.
                        GooglePlayAchievementsServices.this.onQueryAchievementByIdCallback(ptrHolder, null, "achievementId not found");
                    } else {
                        String errorMessage = task.getException().getMessage();
                        GooglePlayAchievementsServices.this.onQueryAchievementByIdCallback(ptrHolder, null, errorMessage);
                    }
                }
            });
        }else{
            // Even when not signed in, native code is first told of the sign-out and then still
            // receives a callback for this request.
            onUserSignOutError(ptrHolder);
            onQueryAchievementByIdCallback(ptrHolder, null, notSignedInErrorMessage);
        }
    }

    /**
     * Converts every loaded achievement into a response, in buffer order; an empty buffer yields a
     * zero-length array, so a null array only comes with an error message.
     */
    public void queryAllAchievements(final long ptrHolder) {

        if (validateSignInState()) {
            Task<AnnotatedData<AchievementBuffer>> task = getAchievementsClient().load(false);
            task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                @Override
                public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                    if (task.isSuccessful()) {
                        AchievementBuffer achievementBuffer = task.getResult().get();

                        ArrayList<QuerySingleAchievementResponse> singleResponseList = new ArrayList<>();

                        for (Achievement achievement : achievementBuffer) {
                            QuerySingleAchievementResponse singleResponse = QuerySingleAchievementResponse.createFromAchievement(achievement);
                            singleResponseList.add(singleResponse);
                        }
                        QuerySingleAchievementResponse[] response = singleResponseList.toArray(new QuerySingleAchievementResponse[singleResponseList.size()]);

                        // Safe to release here because every response object was already built
                        // from the buffer entries in the loop above.
                        achievementBuffer.release();

                        GooglePlayAchievementsServices.this.onQueryAllCallback(ptrHolder, response, null);
                    } else {
                        String errorMessage = task.getException().getMessage();
                        GooglePlayAchievementsServices.this.onQueryAllCallback(ptrHolder, null, errorMessage);
                    }
                }
            });
        } else {
            onUserSignOutError(ptrHolder);
            onQueryAllCallback(ptrHolder, null, notSignedInErrorMessage);
        }
    }

    /**
     * Update a single achievement progress to unlock/complete.
     * @param ptrHolder
     * @param achievementId
     * @param steps
     * @param updateType (1 = update the progress to 'unlock/complete'. Otherwise set the progress to 'value' in param 'steps')
     */
    public void updateSingleAchievementProgress(final long ptrHolder, final String achievementId, final int steps, int updateType){
        // updateType 1 unlocks the achievement outright; any other value sets its step count to
        // steps, so for example updateType 0 with steps 5 calls setStepsImmediate(achievementId,
        // 5).
        if (validateSignInState()) {
            if(updateType == 1) {
                Task<Void> task = getAchievementsClient().unlockImmediate(achievementId);
                task.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            GooglePlayAchievementsServices.this.onUpdateSingleCallback(ptrHolder, achievementId, true, null);
                        } else {
                            String errorMessage = task.getException().getMessage();
                            GooglePlayAchievementsServices.this.onUpdateSingleCallback(ptrHolder, achievementId, false, errorMessage);
                        }
                    }
                });
            } else {
                // The Boolean the task yields is not inspected: success here means only that the
                // task finished without an exception.
                Task<Boolean> task = getAchievementsClient().setStepsImmediate(achievementId, steps);
                task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if(task.isSuccessful()) {
                            GooglePlayAchievementsServices.this.onUpdateSingleCallback(ptrHolder, achievementId, true, null);
                        }else{
                            String errorMessage = task.getException().getMessage();
                            GooglePlayAchievementsServices.this.onUpdateSingleCallback(ptrHolder, achievementId, false, errorMessage);
                        }
                    }
                });
            }
        }else{
            onUserSignOutError(ptrHolder);
            onUpdateSingleCallback(ptrHolder, achievementId, false, notSignedInErrorMessage);
        }
    }

    /**
     * This function returns an array of UpdateSingleAchievementResponse to native
     * @param ptrHolder
     * @param achievements
     */
    public void updateMultipleAchievements(final long ptrHolder, final UpdateSingleAchievementRequest[] achievements) {
        // Invalid requests never reach Play Games; the rest run as parallel tasks, and one
        // combined callback reports every request once the last task finishes.
        if (validateSignInState()) {
            Log.d("GooglePlayAchievementsServices","updateMultipleAchievements called");
            List<Task<UpdateTaskResponse>> achievementTasks = new ArrayList<>();
            final List<UpdateSingleAchievementResponse> errorResponseList = new ArrayList<>();
            for (int k = 0; k < achievements.length; ++k) {
                final UpdateSingleAchievementRequest request = achievements[k];

                // A non-null result means the request failed a local check; it is kept and later
                // placed ahead of the results from submitted tasks.
                UpdateSingleAchievementResponse errorResponse = validateUpdateSingleRequest(request);
                if(errorResponse != null)
                {
                    errorResponseList.add(errorResponse);
                    continue;
                }

                Task<UpdateTaskResponse> task = null;
                // Together with the validation rules, progressToUnlock 10, currentProgress 3,
                // targetProgress 5 passes and sets the steps to 5, while progressToUnlock 1 passes
                // only with targetProgress 1 and currentProgress 0 or below, and then unlocks.
                if (request.progressToUnlock == 1) {
                    // continueWith turns both outcomes into an UpdateTaskResponse value, so a
                    // failed update still yields a result for the combined listener; an empty
                    // message marks success.
                    task = getAchievementsClient().unlockImmediate(request.achievementId).continueWith(new Continuation<Void, UpdateTaskResponse>() {
                        @Override
                        public UpdateTaskResponse then(Task<Void> task) {
                            if (task.isSuccessful()) {
                                //update successful
                                return new UpdateTaskResponse(request.achievementId, true, "");
                            } else {
                                String errorMessage = task.getException().getMessage();
                                return new UpdateTaskResponse(request.achievementId, false, errorMessage);
                            }
                        }
                    });
                } else {
                    task = getAchievementsClient().setStepsImmediate(request.achievementId, request.targetProgress).continueWith(new Continuation<Boolean, UpdateTaskResponse>() {
                        @Override
                        public UpdateTaskResponse then(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                //update successful
                                return new UpdateTaskResponse(request.achievementId, true, "");
                            } else {
                                String errorMessage = task.getException().getMessage();
                                return new UpdateTaskResponse(request.achievementId, false, errorMessage);
                            }
                        }
                    });
                }
                achievementTasks.add(task);
            }
            // whenAllComplete waits for every task whether it succeeds or fails; with an empty
            // list, as when every request was rejected, it completes with no results, so the
            // callback carries only the rejected requests.
            Task<List<Task<?>>> allTasks = Tasks.whenAllComplete(achievementTasks);
            allTasks.addOnCompleteListener(new OnCompleteListener<List<Task<?>>>() {
                @SuppressWarnings("unchecked")
                @Override
                public void onComplete(Task<List<Task<?>>> task1) {
                    if (task1.isSuccessful()) {
                        ArrayList<UpdateSingleAchievementResponse> updateResponses = new ArrayList<>();

                        updateResponses.addAll(errorResponseList);

                        String errorMessage = null;
                        // Results come back in the same order the tasks were added, i.e. the order
                        // of the accepted requests.
                        for (Task<?> task : task1.getResult()) {
                            Log.d("updateMultipleAchievements", "result " + task.isSuccessful());
                            UpdateTaskResponse response = (UpdateTaskResponse) task.getResult();
                            // Only the first non-empty error message is kept, while every
                            // achievement still gets its own success flag in the array.
                            if (response.errorMessage != null && !response.errorMessage.isEmpty())
                            {
                                if(errorMessage == null)
                                {
                                    //just report back only 1 error message
                                    errorMessage = response.errorMessage;
                                }
                            }

                            // The two-argument response carries only the id and the outcome; any
                            // error text is reported through errorMessage instead.
                            UpdateSingleAchievementResponse singleResponse = new UpdateSingleAchievementResponse(response.achievementId, response.updateSucceeded);
                            updateResponses.add(singleResponse);

                        }
                        UpdateSingleAchievementResponse[] response = updateResponses.toArray(new UpdateSingleAchievementResponse[updateResponses.size()]);
                        // errorMessage stays null when every submitted update succeeded, even if
                        // some requests were rejected locally, because rejected responses carry no
                        // message text.
                        GooglePlayAchievementsServices.this.onUpdateMultipleCallback(ptrHolder, response, errorMessage);
                    } else {
                        // Reached only if the combined task itself fails; no per-achievement
                        // results are sent in that case.
                        GooglePlayAchievementsServices.this.onUpdateMultipleCallback(ptrHolder, null, "updateMultipleAchievements failed to complete.");
                    }
                }
            });
        }else{
            onUserSignOutError(ptrHolder);
            onUpdateMultipleCallback(ptrHolder, null, notSignedInErrorMessage);
        }
    }

    /**
     * Returns null for a valid request, otherwise a failed response where exactly one of three
     * flags is true: the first for an empty id, the second when progressToUnlock is below
     * targetProgress (5 vs 7), the third when targetProgress does not exceed currentProgress (5 vs
     * 5). Checks run in that order, so only the first failure is reported.
     */
    public UpdateSingleAchievementResponse validateUpdateSingleRequest(UpdateSingleAchievementRequest request)
    {
        //Do some validation on the params
        if(request.achievementId.isEmpty())
        {
            return new UpdateSingleAchievementResponse(request.achievementId, false,true, false, false);
        }
        if( request.progressToUnlock < request.targetProgress)
        {
            return new UpdateSingleAchievementResponse(request.achievementId, false,false, true, false);
        }
        if( request.targetProgress <= request.currentProgress)
        {
            return new UpdateSingleAchievementResponse(request.achievementId, false,false, false, true);
        }

        return null;
    }

    /**
     * The success callback is sent right after the achievements screen is launched, not when the
     * user closes it.
     */
    public void displayAchievementSystemUI(final long ptrHolder){

        if (validateSignInState()) {
            Task<Intent> task = getAchievementsClient().getAchievementsIntent();
            task.addOnCompleteListener(new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(Task<Intent> task) {
                    if(task.isSuccessful()) {
                        // Launched from whichever activity ApplicationLifecycle reports as current
                        // when the intent arrives.
                        ApplicationLifecycle.getInstance().getCurrentActivity().startActivityForResult(task.getResult(), RC_ACHIEVEMENT_UI);
                        GooglePlayAchievementsServices.this.onDisplayAchievementsUICallback(ptrHolder, null);
                    }else{
                        String errorMessage = task.getException().getMessage();
                        GooglePlayAchievementsServices.this.onDisplayAchievementsUICallback(ptrHolder, errorMessage);
                    }
                }
            });
        } else {
            onUserSignOutError(ptrHolder);
            onDisplayAchievementsUICallback(ptrHolder, notSignedInErrorMessage);
        }
    }

    /**
     * revealImmediate makes a hidden achievement visible; the callback sends null on success and
     * the exception message on failure.
     */
    public void revealAchievement(final long ptrHolder, final String achievementId){
        if (validateSignInState()) {
            Task<Void> task = getAchievementsClient().revealImmediate(achievementId);
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if(task.isSuccessful()) {
                        GooglePlayAchievementsServices.this.onRevealAchievementCallback(ptrHolder, null);
                    }else{
                        String errorMessage = task.getException().getMessage();
                        GooglePlayAchievementsServices.this.onRevealAchievementCallback(ptrHolder, errorMessage);
                    }
                }
            });
        }else{
            onUserSignOutError(ptrHolder);
            onRevealAchievementCallback(ptrHolder, notSignedInErrorMessage);
        }
    }

    /**
     * A new client is built on every call from the current activity and the last signed-in
     * account, so it always reflects the present sign-in state rather than a cached one.
     */
    public AchievementsClient getAchievementsClient() {
        return Games.getAchievementsClient(ApplicationLifecycle.getInstance().getCurrentActivity(),
                GoogleSignIn.getLastSignedInAccount(ApplicationLifecycle.getInstance().getCurrentActivity()));
    }

    /**
     * Treats the user as signed in whenever a client object comes back; the account itself is not
     * inspected here.
     */
    public boolean validateSignInState(){
        return (getAchievementsClient() != null);
    }

    /**
     * Native methods implemented outside Java; each takes the ptrHolder from the original call so
     * the native side can route the reply to its request.
     */
    private native void onUserSignOutError(long ptrHolder);

    private native void onInitializeCallback(long ptrHolder, String errorMessage);

    private native void onQueryAchievementByIdCallback(long ptrHolder, QuerySingleAchievementResponse response, String errorMessage);

    private native void onQueryAllCallback(long ptrHolder, QuerySingleAchievementResponse[] response, String errorMessage);

    /**
     * The achievementId is echoed back so native code can tell which achievement the outcome
     * belongs to.
     */
    private native void onUpdateSingleCallback(long ptrHolder, String achievementId, boolean updateSucceeded, String errorMessage);

    private native void onUpdateMultipleCallback(long ptrHolder, UpdateSingleAchievementResponse[] response, String errorMessage);

    private native void onDisplayAchievementsUICallback(long ptrHolder, String errorMessage);

    private native void onRevealAchievementCallback(long ptrHolder, String errorMessage);

}
