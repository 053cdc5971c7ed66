/*
 * Forwards named events with string parameters to TorlaVel.sendEvent on the IntentService worker
 * thread. The static HandleEvent adds the visit id to the extras map. It then writes extras and
 * options into the Intent as JSON strings and starts the service. onHandleIntent parses both
 * strings back into maps and builds a TorlaVelEvent whose name is the Intent action. When the
 * device is offline, the event is not sent and only a SYNC_NO_NETWORK broadcast goes out.
 */
package com.torlavel.challenge.common.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.model.TorlaVelEvent
import com.torlavel.challenge.common.utils.Constants
import com.torlavel.challenge.common.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class DBEventsService : IntentService(TAG) {

    enum class Field constructor(val field: String){
        VISIT_ID("visit_id");
    }

    override fun onHandleIntent(intent: Intent?) {
        //Probably we should retry sending this events in case there is no connectivity
        if (!Utils.isOnline(this)) {
            sendBroadcast(Intent(Constants.getInstance().SYNC_NO_NETWORK))
            return
        }

        if (intent != null) {
            val action = intent.action
            val params: String = intent.extras.getString(EXTRA_PARAMS)
            val options: String = intent.extras.getString(OPTIONS)
            // Gson writes a null map as the text "null" and reads that text back as null, so
            // params_json is null when HandleEvent got null extras.
            val params_json = Gson().fromJson<HashMap<String, String>>(params, object : TypeToken<HashMap<String, String>>() {

            }.type)
            TorlaVel.sendEvent(this,
                    TorlaVelEvent(action, params_json),
                    Gson().fromJson<Map<String,String>>(options, object : TypeToken<HashMap<String, String>>() {

                    }.type)
            );
        }
    }

    companion object {
        private val TAG = "DBEventsService"

        private val EXTRA_PARAMS = "extra_params"

        private val OPTIONS = "options"

        fun HandleEvent(context: Context, event: String, extras: HashMap<String, String>?, options:HashMap<String, String>?) {
            val intent = Intent(context, DBEventsService::class.java)
            var visitId = Utils.getVisitId(context)
            // A missing or empty visit id is generated and stored first, then read again so this
            // event can carry it.
            if (TextUtils.isEmpty(visitId)) {
                Utils.setVisitId(context)
                visitId = Utils.getVisitId(context)
            }

            // The id is added only when extras is non-null, and it overwrites any visit_id key the
            // caller already put into that same map object.
            if (visitId != null && extras != null) {
                extras.put(Field.VISIT_ID.field, visitId)
            }
            intent.action = event
            intent.putExtra(EXTRA_PARAMS, Gson().toJson(extras))
            intent.putExtra(OPTIONS, Gson().toJson(options))
            context.startService(intent)
        }
    }
}
