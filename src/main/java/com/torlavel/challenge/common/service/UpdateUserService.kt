/*
 * Sends a partial user update to the server on the IntentService worker thread. startAction()
 * serializes the field JsonObject into a string extra, and onHandleIntent parses it back and
 * passes it to handleActionUpdateUser(). That method uses the request's response directly: on
 * success it persists the returned user and posts a UserUpdatedEvent to the bus on the main
 * thread.
 */
package com.torlavel.challenge.common.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.UserUpdatedEvent
import com.torlavel.challenge.common.utils.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject

class UpdateUserService : IntentService("UpdateUserService") {

    /**
     * Bound to the main looper, so bus events are delivered on the main thread rather than on the
     * worker thread.
     */
    val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * A null intent or any action other than ACTION_UPDATE_USER is ignored.
     */
    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            val action = intent.action
            if (ACTION_UPDATE_USER == action) {
                val gson = Gson()
                handleActionUpdateUser(gson.fromJson(intent.getStringExtra(EXTRA_USER_FIELDS), JsonObject::class.java))
            }
        }
    }


    private fun handleActionUpdateUser(userFields: JsonObject) {
        val response = TorlaVel.updateUser(applicationContext, userFields)
        Log.e(UpdateUserService::class.java.simpleName, "handleActionUpdateUser: ${userFields.toString()}")
        // A null or unsuccessful response persists nothing and posts no event.
        if (response != null && response.isSuccessful) {

            Utils.persistUser(applicationContext, response.body())

            sendOtto(UserUpdatedEvent(response.body()))

            Log.e(UpdateUserService::class.java.simpleName, "User Updated: ${response.body()}")
        }

    }

    fun sendOtto(obj: Any) {
        mHandler.post { BusProvider.getInstance().post(obj) }
    }


    companion object {
        private val ACTION_UPDATE_USER = "com.torlavel.challenge.common.service.action.UPDATE_USER"
        private val EXTRA_USER_FIELDS = "com.torlavel.challenge.common.service.extra.fields"


        /**
         * Callers use this rather than building the intent themselves, because the action and
         * extra key are private.
         */
        fun startAction(context: Context, json: JsonObject) {
            val intent = Intent(context, UpdateUserService::class.java)
            intent.action = ACTION_UPDATE_USER
            intent.putExtra(EXTRA_USER_FIELDS, json.toString())
            context.startService(intent)
        }
    }
}
