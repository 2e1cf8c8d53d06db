/*
 * Holds the app's shared constants in a companion object, so code reads them as AppConst.NAME
 * without creating an instance: string keys used to tag values that must be written and read under
 * the same key, and integer HTTP status codes.
 */
package com.evnorio.axiaparticipant.utils

class AppConst {

    companion object {

       /**
        * Each key string must stay identical wherever it is written and read; changing a value
        * breaks lookups of data stored under the old one.
        */
       const val ImageURl= "imgurl"

        //Notification Handling Strings
        const val NOTIFICATION_FLOW_NAVIGATION_FLOW= "navigationNotificationFlow"
        const val NOTIFICATION_FLOW_title= "navigationNotificationtitle"
        const val NOTIFICATION_FLOW_body= "navigationNotificationbody"
        const val NOTIFICATION_FLOW_TIME= "navigationNotificationTime"
        const val NOTIFICATION_FLOW_timetoComplete= "navigationNotificationtimetocomplete"


        const val NOTIFICATION_FLOW = "notificationFlow"
        const val NOTIFICATION_FLOW_GROUP_ID= "groupIdNotificationFlow"
        const val NOTIFICATION_FLOW_USER_ID= "userIdNotificationFlow"

        const val NOTIFICATION_FLOW_TARGET_ID= "targetIdNotificationFlow"


        //Pre-Sign Up
        const val PRE_SIGN_UP_TOKEN = "preSignUpToken"
        const val PRE_SIGN_UP_BIO = "preSignUpBio"




        //HTTP status codes
        const val CALL_SUCCESSFUL = 200
        /**
         * Values are the standard HTTP numbers under app-specific names, e.g. 404 Not Found is
         * DOES_NOT_EXIST and 412 Precondition Failed is NOT_ACTIVE.
         */
        const val BAD_REQUEST = 400
        const val UNAUTHORIZED = 401
        const val FORBIDDEN = 403
        const val DOES_NOT_EXIST = 404
        const val NOT_ALLOWED = 405
        const val NOT_ACCEPTABLE = 406
        const val CONFLICT = 409
        const val NOT_ACTIVE = 412
        const val SERVER_DOWN = 500
        const val SERVER_UNAVAILABLE = 503
        const val GATEWAY_TIMEOUT = 504


        const val QUESTIONNAIRE_ID = "questionnaireId"
        const val ANDROID = "android"
        const val TASKID = "taskID"

        const val NAME = "name"
        const val EMAIL = "email"
        const val PASSWORD = "password"
        const val IS_UPDATED = "isUpdated"
        const val RESOURCETARGETID = "restargetId"
        const val RESOURCEOBJECTID = "resObjId"
        const val FROMERAS = "eras"
        /**
         * Differs from RESOURCEOBJECTID only by its suffix, so the two keys never collide.
         */
        const val RESOURCEOBJECTIDSEARCH = "resObjIdSearch"


        const val TARGETOBJECT = "targetObj"
        const val RESOURCEOBJECT = "resObj"
        const val QUESTION_OBJECT = "questionObj"
        const val ANSWER_OBJECT = "ansObj"

    }
}
