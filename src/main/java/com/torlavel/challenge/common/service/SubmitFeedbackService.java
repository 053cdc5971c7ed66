/*
 * Sends a user feedback message to the API on the IntentService worker thread. Callers use
 * startSubmitFeedback, which stores the text under MESSAGE_KEY, the only extra onHandleIntent
 * reads; a null intent is skipped.
 */
package com.torlavel.challenge.common.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.torlavel.challenge.common.api.TorlaVel;

public class SubmitFeedbackService extends IntentService {

  private static final String MESSAGE_KEY = "message_key";

  public SubmitFeedbackService() {
    super("SubmitFeedbackService");
  }

  public static void startSubmitFeedback(Context context, String message) {
    Intent i = new Intent(context, SubmitFeedbackService.class);
    i.putExtra(MESSAGE_KEY, message);
    context.startService(i);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String message = intent.getStringExtra(MESSAGE_KEY);
      TorlaVel.sendUserFeedback(getBaseContext(), message);
    }
  }
}
