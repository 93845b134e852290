/*
 * Declares the app's HTTP contract as a Retrofit service interface covering sign-in, ledger sync,
 * shop settings, voice, staff, catalog, customers, cards, disputes, photos and reports. Retrofit
 * turns each suspend method into one request against its base URL and decodes the body into the
 * named type. Query parameters typed as nullable are dropped from the URL when null, so optional
 * filters cost nothing unless set. Multipart methods expect callers to build named parts, and the
 * statement PDF comes back as a raw stream rather than a decoded object.
 */
package tech.jaldaza.smartkhata.net

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit builds the implementation at runtime; because every method here returns a body type
 * directly, a non-2xx reply surfaces as a thrown HttpException rather than a value, so callers
 * must catch around each call.
 */
interface Api {
    // ---- auth ----
    @POST("auth/shop/otp") suspend fun otp(@Body b: OtpIn): OtpOut
    @POST("auth/shop/verify") suspend fun verify(@Body b: VerifyIn): AuthOut
    @POST("auth/shop/register") suspend fun register(@Body b: RegisterIn): AuthOut
    @POST("auth/shop/select") suspend fun select(@Body b: SelectIn): AuthOut
    @POST("auth/logout") suspend fun logout(): Ok

    // ---- sync ----
    @GET("sync/pull") suspend fun pull(
        @Query("since") since: Long,
        @Query("limit") limit: Int = 1000,
        @Query("from_ms") fromMs: Long? = null,
    ): PullOut
    @POST("sync/push") suspend fun push(@Body b: PushIn): PushOut

    // ---- shop ----
    @GET("shop/profile") suspend fun profile(): ShopOne
    @PATCH("shop/profile") suspend fun patchProfile(@Body b: ShopProfilePatch): ShopOne
    /**
     * The part passed in supplies its own form name and filename, so the caller fixes what field
     * the server reads.
     */
    @Multipart @POST("shop/profile/photo") suspend fun uploadShopPhoto(@Part file: MultipartBody.Part): ShopOne

    @GET("shop/devices") suspend fun devices(): DeviceList
    @POST("shop/devices/{id}/logout") suspend fun logoutDevice(@Path("id") id: String): Ok

    @GET("shop/notifications") suspend fun inbox(): InboxList
    @POST("shop/notifications/{id}/read") suspend fun markRead(@Path("id") id: String): Ok

    @GET("shop/features") suspend fun features(): FeaturesOut
    /** Cheap authenticated call, used to tell whether the session is still alive. */
    @GET("shop/features") suspend fun aliveCheck(): FeaturesOut

    /**
     * The integer version is sent as is, so passing 0 asks for everything the server holds past
     * version zero.
     */
    @GET("shop/voice/training") suspend fun voiceTraining(@Query("since_version") sinceVersion: Int): VoiceTrainingOut

    @POST("shop/customers/clear") suspend fun clearCustomers(): Ok

    // ---- voice ----
    @POST("shop/voice/conversation") suspend fun voiceConversation(
        @retrofit2.http.Body b: ConversationIn): Ok
    @POST("shop/voice/understand") suspend fun voiceUnderstand(
        @retrofit2.http.Body b: UnderstandIn): UnderstandOut

    /**
     * Unlike pull, the cursor here is a string and is required.
     */
    @GET("shop/voice/phrases") suspend fun voicePhrases(@Query("since") since: String): TaughtPhrasesOut
    @POST("shop/voice/learn") suspend fun voiceLearn(@retrofit2.http.Body b: VoiceLearnIn): Ok
    // audio clip plus a JSON "meta" part in one multipart request
    @Multipart
    @POST("shop/voice/turn")
    suspend fun voiceTurn(
        @Part audio: MultipartBody.Part,
        @Part("meta") meta: RequestBody,
    ): VoiceTurnOut

    // ---- staff ----
    @GET("shop/staff") suspend fun staff(): StaffList
    @POST("shop/staff") suspend fun addStaff(@Body b: StaffIn): Ok
    @PATCH("shop/staff/{id}") suspend fun patchStaff(@Path("id") id: String, @Body b: StaffPatch): Ok
    @DELETE("shop/staff/{id}") suspend fun deleteStaff(@Path("id") id: String): Ok

    // ---- catalog ----
    @GET("shop/catalog") suspend fun catalog(@Query("since_ms") sinceMs: Long? = null): CatalogList
    @PUT("shop/catalog") suspend fun putCatalog(@Body b: CatalogIn): CatalogOne
    @DELETE("shop/catalog/{id}") suspend fun deleteCatalog(@Path("id") id: String): Ok

    // ---- customers ----
    @GET("shop/customers/{id}/upi") suspend fun upi(@Path("id") id: String): UpiOut

    /**
     * With defaults, a call with only an id sends offset=0 and limit=500 and leaves the date range
     * open; paging further means raising offset by the size of the previous page.
     */
    @GET("shop/customers/{id}/transactions")
    suspend fun customerTx(
        @Path("id") id: String,
        @Query("from_ms") fromMs: Long? = null, @Query("to_ms") toMs: Long? = null,
        @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 500): TxPage
    /**
     * Hits the same path as customerTx but sends no range or paging parameters, so the server's
     * own defaults decide what comes back.
     */
    @GET("shop/customers/{id}/transactions")
    suspend fun customerTxs(@Path("id") id: String): TxPage

    @POST("shop/transactions") suspend fun addTx(@Body b: TxIn): TxResult

    // ---- card linking ----
    @GET("shop/cards/lookup") suspend fun lookup(@Query("uid") uid: String? = null, @Query("qr") qr: String? = null): LookupOut
    @POST("shop/customers/{id}/cards") suspend fun linkCard(@Path("id") id: String, @Body b: CardIn): CardOne
    @POST("shop/cards/{id}/block") suspend fun blockCard(@Path("id") id: String, @Body b: ReasonIn): CardOne
    @POST("shop/cards/{id}/unblock") suspend fun unblockCard(@Path("id") id: String): CardOne
    @POST("shop/cards/{id}/replace") suspend fun replaceCard(@Path("id") id: String, @Body b: ReplaceIn): ReplaceOut

    // ---- disputes + photos ----
    @GET("shop/disputes") suspend fun disputes(@Query("status") status: String? = null): DisputeList
    @POST("shop/disputes/{id}/resolve") suspend fun resolveDispute(@Path("id") id: String, @Body b: ResolveIn): Ok
    @Multipart @POST("shop/media/photo") suspend fun uploadPhoto(@Part file: MultipartBody.Part): UrlOut
    @Multipart @POST("shop/transactions/{id}/photo") suspend fun attachEntryPhoto(@Path("id") id: String, @Part file: MultipartBody.Part): UrlOut

    @Multipart @POST("shop/customers/{id}/photo") suspend fun uploadCustomerPhoto(@Path("id") id: String, @Part file: MultipartBody.Part): CustomerOne
    @Multipart @POST("shop/media/entry-photo") suspend fun uploadEntryPhoto(@Part file: MultipartBody.Part): UrlOut
    @POST("shop/customers/{id}/manual-otp") suspend fun manualOtp(@Path("id") id: String): OtpOut
    @POST("shop/customers/{id}/manual-otp/verify") suspend fun manualOtpVerify(@Path("id") id: String, @Body b: CodeIn): OtpTokenOut
    @POST("shop/customers/{id}/email-otp") suspend fun emailOtp(@Path("id") id: String, @Body b: EmailIn): OtpOut
    @POST("shop/customers/{id}/email-otp/verify") suspend fun emailOtpVerify(@Path("id") id: String, @Body b: CodeIn): CustomerOne
    @POST("shop/transactions/{id}/void") suspend fun voidTx(@Path("id") id: String, @Body b: ReasonIn): TxResult
    @POST("shop/transactions/{id}/undo") suspend fun undo(@Path("id") id: String): TxResult
    /**
     * Sends both sort and limit, so a plain call asks for 50 rows sorted by balance.
     */
    @GET("shop/reports/top-dues") suspend fun topDues(@Query("sort") sort: String = "balance", @Query("limit") limit: Int = 50): DueList
    @GET("shop/reports/reminders") suspend fun reminders(@Query("days") days: Int): DueList
    @GET("shop/reports/daily-summary") suspend fun dailySummary(): DaySummaryOut
    @GET("shop/reports/summary") suspend fun summary(): SummaryOut
    /**
     * Shares the path with the method above but sends only limit, leaving the sort order to the
     * server; a caller picks this overload by passing limit alone.
     */
    @GET("shop/reports/top-dues") suspend fun topDues(@Query("limit") limit: Int = 20): DueList

    /**
     * since_ms defaults to 0 and is always sent, unlike catalog where a null cursor drops the
     * parameter.
     */
    @GET("shop/faces") suspend fun faces(@Query("since_ms") sinceMs: Long = 0): FaceList
    @PUT("shop/faces") suspend fun putFaces(@Body b: FacePushIn): FaceList
    /**
     * The Streaming marker makes Retrofit hand back the body without reading it into memory first,
     * so the caller must read and close the ResponseBody or the connection stays held.
     */
    @GET("shop/customers/{id}/statement.pdf")
    @retrofit2.http.Streaming
    suspend fun statement(@Path("id") id: String, @Query("month") month: String): ResponseBody
    @PATCH("shop/customers/{id}") suspend fun patchCustomer(@Path("id") id: String, @Body b: CustomerPatch): CustomerOne
    @POST("shop/customers") suspend fun createCustomer(@Body b: CustomerCreateIn): CustomerOne
    @DELETE("shop/customers/{id}") suspend fun deleteCustomer(@Path("id") id: String): Ok
}
