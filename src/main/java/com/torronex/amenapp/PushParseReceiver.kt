/*
 * Turns Parse push broadcasts into user-facing alerts. onReceive hands the JSON payload to
 * WebHelper.parsePush and branches on its action string. Most actions build an Intent for
 * ActividadBaseTabsAmen with an "accion" key and usually an id extra, which notify wraps in a
 * PendingIntent and posts on channel channelId. The general and alert actions show a long toast
 * instead. Unknown actions, a null result and any exception show nothing.
 */
package com.torronex.amenapp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.torronex.amenapp.utils.Utils
import com.torronex.amenapp.utils.isNotNullOrEmpty
import com.torronex.amenapp.web.WebHelper
import com.parse.ParsePushBroadcastReceiver

/**
 * Channel for every notification posted here; on Android 8.0 and later nothing is shown unless a
 * channel with this id exists.
 */
const val channelId = "amen_push"

class PushParseReceiver : ParsePushBroadcastReceiver() {

    /**
     * Matched by exact string equality in onReceive; two pairs share a branch: conversation
     * message with chat reply, and general message with alert.
     */
    private val actionGeneralMessage = "general_message"
    private val actionConversationNewMessage = "new_message_to_conversation"
    private val actionNewChurch = "new_church"
    private val actionNewPrayer = "new_prayer"
    private val actionNewDailyMessage = "new_daily_message"
    private val actionBecomeDigitalApostle = "become_digital_apostle"
    private val actionChatReply = "conversations_messages"
    private val actionAlertMessage = "alert_msg"

    override fun onReceive(context: Context, intent: Intent?) {
        try {
            // A null intent, or any broadcast other than the Parse receive action, is ignored.
            if(intent == null || intent.action != "com.parse.push.intent.RECEIVE")
                return

            val json = intent.getStringExtra("com.parse.Data");
            val pushAction = WebHelper.parsePush(json)

            // A null parse result or an empty action produces no output.
            if(pushAction != null && pushAction.action.isNotNullOrEmpty()){

                // Example: action "conversations_messages" with model_id "42" opens the tabs
                // activity with accion "conv_list" and conv_id "42", and posts the notification
                // with id 42, so a later push for the same conversation replaces it.
                if(pushAction.action == actionConversationNewMessage || pushAction.action == actionChatReply){
                    //id conversacion
                    val activityIntent = Intent(context, ActividadBaseTabsAmen::class.java)
                    activityIntent.putExtra("conv_id", pushAction.model_id)
                    activityIntent.putExtra("accion", "conv_list")
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)


                    notify(context, activityIntent, pushAction.alert, pushAction.model_id)
                }
                else if(pushAction.action == actionNewDailyMessage){
                    //id daily message
                    val activityIntent = Intent(context, ActividadBaseTabsAmen::class.java)
                    activityIntent.putExtra("accion", "dailymsg_details")
                    activityIntent.putExtra("dm_id", pushAction.model_id)
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    notify(context, activityIntent, pushAction.alert, pushAction.model_id)
                }
                else if(pushAction.action == actionNewPrayer) {
                    //id prayer
                    val activityIntent = Intent(context, ActividadBaseTabsAmen::class.java)
                    activityIntent.putExtra("accion", "prayers_view")
                    activityIntent.putExtra("pr_id", pushAction.model_id)
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    notify(context, activityIntent, pushAction.alert, pushAction.model_id)
                }
                else if(pushAction.action == actionNewChurch){
                    //id church
                    val activityIntent = Intent(context, ActividadBaseTabsAmen::class.java)
                    activityIntent.putExtra("accion", "church_details")
                    activityIntent.putExtra("p_id", pushAction.model_id)
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    notify(context, activityIntent, pushAction.alert, pushAction.model_id)
                }
                else if(pushAction.action == actionGeneralMessage || pushAction.action == actionAlertMessage){
                    // No notification here: the message field, not alert, is shown as a long
                    // toast.
                    Utils.showToastLong(context, pushAction.message)
                }
                else if(pushAction.action == actionBecomeDigitalApostle){
                    val activityIntent = Intent(context, ActividadBaseTabsAmen::class.java)
                    activityIntent.putExtra("accion", "user_donate")
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    // This action has no model id, so the fixed id "0" is used; each such push
                    // reuses notification id 0 and request code 0, replacing the previous one.
                    notify(context, activityIntent, pushAction.alert, "0")
                }
            }

        }catch (ex: Exception){

        }
    }

    /**
     * Posts an auto-cancelling notification whose tap launches intent. modelId must parse as an
     * Int because it is both the request code and the notification id. A null or non-numeric value
     * throws, and onReceive's catch swallows it. FLAG_UPDATE_CURRENT puts this intent's extras
     * into an existing PendingIntent with the same request code.
     */
    private fun notify(context: Context, intent: Intent, description: String?, modelId: String?){
        // Each push gets its own request code, the notification's id, so older notifications
        // still on screen keep their own target.
        val pendingIntent = PendingIntent.getActivity(context, modelId!!.toInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.icon)
                .setContentText(description)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setExtras(intent.extras)
                .setAutoCancel(true)


        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(modelId!!.toInt(), notificationBuilder.build())
    }

}
