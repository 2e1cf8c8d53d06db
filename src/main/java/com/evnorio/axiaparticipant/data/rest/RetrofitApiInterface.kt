/*
 * Declares the participant app's REST endpoints for Retrofit, which generates the implementation
 * at runtime. Each method returns a Call that does nothing until executed or enqueued; Gson turns
 * the JSON into the response type named in the Call. Request bodies are JsonObject instances built
 * by callers. Relative paths resolve against the Retrofit base URL, while paths starting with "/"
 * resolve against the host root.
 */
package com.evnorio.axiaparticipant.data.rest

import com.evnorio.axiaparticipant.data.pojo.answer.AnswerResponse
import com.evnorio.axiaparticipant.data.pojo.baseResource.ResourceBase
import com.evnorio.axiaparticipant.data.pojo.completeSignUp.CompleteSignUpResponse
import com.evnorio.axiaparticipant.data.pojo.device.DeviceResponse
import com.evnorio.axiaparticipant.data.pojo.help.HelpResponse
import com.evnorio.axiaparticipant.data.pojo.partnerProfile.PartnerProfileResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.PatientProfileResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.StagesResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.addSupportPerson.AddSupportPersonResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.deleteSupportPerson.DeleteSupportPersonResponse
import com.evnorio.axiaparticipant.data.pojo.questionnaire.QuestionnaireResponse
import com.evnorio.axiaparticipant.data.pojo.resource.ResourceResponse
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.data.pojo.search.SearchResponse
import com.evnorio.axiaparticipant.data.pojo.signIn.SignInResponse
import com.evnorio.axiaparticipant.data.pojo.signUp.SignUpResponse
import com.evnorio.axiaparticipant.data.pojo.states.StatesResponse
import com.evnorio.axiaparticipant.data.pojo.surgeon.ProviderResponse
import com.evnorio.axiaparticipant.data.pojo.tasks.TaskResponse
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RetrofitApiInterface {

    @POST("participants/auth/login")
    fun signIn(@Body requestBody: JsonObject): Call<SignInResponse>

    @POST("participants/verify")
    fun signUp(@Body requestBody: JsonObject): Call<SignUpResponse>

    @POST("participants/request-reset-password")
    fun emailPassRecoveryApiCall(@Body requestBody: JsonObject): Call<ResponseOk>

    @POST("participants/verify-pin")
    fun verifyPinApiCall(@Body requestBody: JsonObject): Call<ResponseOk>

    @POST("participants/reset-password")
    fun resetPasswordApiCall(@Body requestBody: JsonObject): Call<ResponseOk>

    @POST("participants/resend-invite")
    fun resendInviteCode(@Body requestBody: JsonObject): Call<ResponseOk>

    @GET("participants/states")
    fun fetchStates(): Call<StatesResponse>

    /**
     * Same GET endpoint as fetchPartnerProfile; only the type Gson parses the body into differs,
     * so the caller picks the type that fits the signed-in participant.
     */
    @GET("participants/me")
    fun fetchProfile(): Call<PatientProfileResponse>

    @GET("participants/me")
    fun fetchPartnerProfile(): Call<PartnerProfileResponse>

    @GET("stages")
    fun fetchStages(): Call<StagesResponse>

    /**
     * updateProfile and updatePartnerProfile send the same PATCH and differ only in the parsed
     * response type.
     */
    @PATCH("participants/me")
    fun updateProfile(
        @Body requestBody: JsonObject
    ): Call<PatientProfileResponse>

    @PATCH("participants/me")
    fun updatePartnerProfile(
        @Body requestBody: JsonObject
    ): Call<PartnerProfileResponse>

    @GET("participants/tasks")
    fun fetchTasks(): Call<TaskResponse>

    /**
     * The authorization header is passed in explicitly here. No other method in this interface
     * declares a header.
     */
    @POST("participants/complete-signup")
    fun completeSignUp(
        @Header(value = "authorization") headerValue: String,
        @Body requestBody: JsonObject
    ): Call<CompleteSignUpResponse>

    @POST("participants/add-support-person")
    fun addSupportPerson(
        @Body requestBody: JsonObject
    ): Call<AddSupportPersonResponse>

    /**
     * Retrofit URL-encodes the id before substituting it into {supportuserid}.
     */
    @DELETE("participants/support-person/{supportuserid}")
    fun deleteSupportPerson(@Path("supportuserid") id: String): Call<DeleteSupportPersonResponse>

    @POST("participants/tasks/{taskid}/read")
    fun markTaskDone(@Path("taskid") taskId: String): Call<ResponseOk>

    @POST("participants/tasks/{taskid}/unread")
    fun markTaskUnRead(@Path("taskid") taskId: String): Call<ResponseOk>

    @GET("questionnaires/{questionnaireId}")
    fun fetchQuestionnaires(@Path("questionnaireId") questionnaireId: String): Call<QuestionnaireResponse>


    /**
     * With the default null stageId, Retrofit leaves the parameter out of the query string. The
     * leading "/" drops any path segment of the base URL.
     */
    @GET("/participants/resources/library")
    fun fetchResources( @Query("stageId") stageId:String? = null): Call<ResourceResponse>

    /**
     * The search text is URL-encoded into the searchString query parameter. An empty string still
     * sends the parameter with no value.
     */
    @GET("participants/resources/search")
    fun searchResources( @Query("searchString") searchString:String): Call<SearchResponse>

    @GET("participants/my/provider")
    fun fetchSurgeon(): Call<ProviderResponse>

    /**
     * Both ids fill path segments in declaration order, and the body carries the answer itself.
     */
    @POST("questionnaires/{questionnaireid}/questions/{questionid}/answer")
    fun answerForQuestion(@Path("questionnaireid") questionnaireId: String,@Path("questionid") questionId: String, @Body requestBody: JsonObject): Call<AnswerResponse>

    @GET("participants/my/partners/contact")
    fun fetchContacts(): Call<HelpResponse>

    @POST("sessions/logout")
    fun logoutUser(@Body requestBody: JsonObject): Call<ResponseOk>

    @GET("resources/{resourceId}")
    fun getResouceDetails(@Path("resourceId") resourceId: String): Call<ResourceBase>

    /**
     * POSTs the given body to /devices at the host root, not under the base URL's path.
     */
    @POST("/devices")
    fun getDevices(@Body requestBody: JsonObject): Call<DeviceResponse>

}
