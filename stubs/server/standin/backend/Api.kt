// Stand-in for the app's REST backend, which can't be had here: the 27 calls of RetrofitApiInterface.
package standin.backend

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * The routes, matched in order against the request path without its leading slash. Response field
 * names are the @SerializedName values of the app's models; request keys are its key_* strings.
 * Handlers run inside synchronized(store) and fail by throwing [ApiError].
 */
class Api(private val store: Store) {
    private val id = "([^/]+)"

    val routes = listOf(
        Route("POST", "participants/auth/login", false, ::login),
        Route("POST", "participants/verify", false, ::verify),
        Route("POST", "participants/complete-signup", false, ::completeSignUp),
        Route("POST", "participants/request-reset-password", false, ::requestResetPassword),
        Route("POST", "participants/verify-pin", false, ::verifyPin),
        Route("POST", "participants/reset-password", false, ::resetPassword),
        Route("POST", "participants/resend-invite", false, ::resendInvite),
        Route("GET", "participants/states", true) { mapOf("message" to "States fetched", "states" to store.seed.states.map { mapOf("stateCode" to it) }) },
        Route("GET", "stages", true) { mapOf("message" to "Stages fetched", "stages" to store.seed.stages.map { stageJson(it._id) }) },
        Route("GET", "participants/me", true) { mapOf("message" to "Profile fetched", "participant" to profile(it.me)) },
        Route("PATCH", "participants/me", true, ::updateProfile),
        Route("POST", "participants/add-support-person", true, ::addSupportPerson),
        Route("DELETE", "participants/support-person/$id", true, ::deleteSupportPerson),
        Route("GET", "participants/tasks", true, ::tasks),
        Route("POST", "participants/tasks/$id/read", true) { markTask(it, true) },
        Route("POST", "participants/tasks/$id/unread", true) { markTask(it, false) },
        Route("GET", "participants/resources/library", true, ::library),
        Route("GET", "participants/resources/search", true, ::search),
        Route("GET", "resources/$id", true) { c ->
            val r = store.resource(c.path[0]) ?: throw ApiError(400, "Resource not found")
            mapOf("message" to "Resource fetched", "resource" to resourceJson(r, c))
        },
        Route("GET", "questionnaires/$id", true, ::questionnaire),
        Route("POST", "questionnaires/$id/questions/$id/answer", true, ::answer),
        Route("GET", "participants/my/provider", true, ::provider),
        Route("GET", "participants/my/partners/contact", true, ::contacts),
        Route("POST", "devices", true, ::registerDevice),
        Route("POST", "sessions/logout", true) { c ->
            store.tokens.remove(c.bearer)
            mapOf("message" to "Signed out")
        },
    )

    // ---- JSON shapes ----
    private fun stageJson(stageId: String) = store.stage(stageId)?.let { mapOf("_id" to it._id, "name" to it.name) }

    private fun loginJson(p: Participant) = mapOf(
        "_id" to p._id, "email" to p.email, "name" to p.name, "type" to p.type,
        "group" to store.group(p.group)?.let { mapOf("_id" to it._id, "name" to it.name) }, "stage" to stageJson(p.stage),
    )

    private fun profile(p: Participant) = mapOf(
        "_id" to p._id, "email" to p.email, "name" to p.name, "type" to p.type, "phone" to p.phone,
        "dateOfSurgery" to p.dateOfSurgery, "address" to p.address, "stage" to stageJson(p.stage),
        "supportPersons" to p.supportPersons, "preferences" to p.preferences,
    )

    private fun resourceJson(r: Resource, c: Call): Map<String, Any?> {
        val task = store.tasks.first { it.participant == c.me._id && it.resource == r._id }
        return mapOf(
            "_id" to r._id, "type" to r.type, "headline" to r.headline, "description" to r.description,
            "media" to if (r.type == "video") r.media else c.image(r.media), "thumbnail" to c.image(r.thumbnail),
            "viewTime" to r.viewTime, "status" to "published", "stage" to r.stage,
            "category" to store.category(r.category)?.let { mapOf("_id" to it._id, "name" to it.name) },
            "isRead" to task.isRead, "touchPoint" to task._id,
            "resourceContent" to r.resourceContent.map {
                mapOf("type" to it.type, "value" to if (it.type == "paragraph") it.value else c.image(it.value))
            },
        )
    }

    // ---- sign-up, sign-in, password ----
    private fun login(c: Call): Any {
        val p = store.participant(c.str("email"))
        if (p?.password == null || p.password != c.str("password")) throw ApiError(401, "Invalid email or password")
        return mapOf("message" to "Signed in", "token" to store.newToken(p, "session"), "participant" to loginJson(p))
    }

    private fun verify(c: Call): Any {
        val p = store.participant(c.str("email"))
        val code = c.str("inviteCode")?.trim()
        if (p?.inviteCode == null || code.isNullOrEmpty() || !p.inviteCode.equals(code, ignoreCase = true))
            throw ApiError(401, "The email or invite code is not valid")
        return mapOf(
            "message" to "Invitation verified", "token" to store.newToken(p, "signup"),
            "participant" to mapOf("_id" to p._id, "type" to p.type, "name" to p.name, "email" to p.email),
        )
    }

    /** Needs the pre-sign-up token from verify; it is used up, and so is the invite code. */
    private fun completeSignUp(c: Call): Any {
        val token = store.tokens[c.bearer]?.takeIf { it.kind == "signup" }
            ?: throw ApiError(401, "Your sign-up link has expired. Please verify your invite code again")
        val p = store.participantById(token.participant)!!
        val name = c.str("name")?.trim()
        val password = c.str("password")
        if (name.isNullOrEmpty()) throw ApiError(400, "Please enter your name")
        checkPassword(password)
        val spName = c.str("supportPersonName")?.trim()
        val spEmail = c.str("supportPersonEmail")?.trim()
        if (!spName.isNullOrEmpty() && !spEmail.isNullOrEmpty()) newSupportPerson(p, spName, spEmail)
        p.name = name
        p.password = password
        p.inviteCode = null
        store.tokens.remove(token.value)
        return mapOf("message" to "Sign-up complete. Please sign in", "participant" to loginJson(p))
    }

    private fun checkPassword(password: String?) {
        if (password == null || password.length < 6) throw ApiError(400, "Password must be at least 6 characters")
    }

    private fun requestResetPassword(c: Call): Any {
        val p = store.participant(c.str("email")) ?: throw ApiError(401, "No account found for this email")
        p.pin = store.newPin()
        return mapOf("message" to "A 4-digit PIN has been sent to ${p.email}")
    }

    private fun pinOwner(c: Call): Participant {
        val p = store.participant(c.str("email"))
        if (p?.pin == null || p.pin != c.str("pin")?.trim()) throw ApiError(401, "The PIN is not valid")
        return p
    }

    private fun verifyPin(c: Call): Any {
        pinOwner(c)
        return mapOf("message" to "PIN verified")
    }

    private fun resetPassword(c: Call): Any {
        val p = pinOwner(c)
        checkPassword(c.str("password"))
        p.password = c.str("password")
        p.pin = null
        return mapOf("message" to "Your password has been reset. Please sign in")
    }

    private fun resendInvite(c: Call): Any {
        val p = store.participant(c.str("email")) ?: throw ApiError(401, "No invitation found for this email")
        // an invitation is pending only until its participant has signed up
        if (p.password != null) throw ApiError(403, "This account is already set up. Please sign in")
        p.inviteCode = store.newInviteCode()
        return mapOf("message" to "A new invite code has been sent to ${p.email}")
    }

    // ---- profile ----
    private fun updateProfile(c: Call): Any {
        val p = c.me
        val name = c.str("name")?.trim()
        if (name != null && name.isEmpty()) throw ApiError(400, "Name cannot be empty")
        val stage = c.str("stage")?.let { store.stage(it) ?: throw ApiError(400, "Unknown stage") }
        val date = c.str("dateOfSurgery")?.also {
            try { isoFormat().parse(it) } catch (e: ParseException) { throw ApiError(400, "dateOfSurgery must look like 2027-01-12T00:00:00.000Z") }
        }
        val address = c.obj("address")
        val prefs = c.obj("preferences")
        fun flag(key: String) = prefs?.get(key)?.takeIf { !it.isJsonNull }?.let {
            if (it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) it.asBoolean else throw ApiError(400, "$key must be true or false")
        }
        val push = flag("pushNotifications")
        val email = flag("emailNotifications")
        name?.let { p.name = it }
        stage?.let { p.stage = it._id }
        date?.let { p.dateOfSurgery = it }
        if (address != null) {
            fun part(key: String) = address.get(key)?.takeIf { it.isJsonPrimitive }?.asString
            part("streetAddress")?.let { p.address.streetAddress = it }
            part("city")?.let { p.address.city = it }
            part("state")?.let { p.address.state = it }
            part("zip")?.let { p.address.zip = it }
        }
        push?.let { p.preferences.pushNotifications = it }
        email?.let { p.preferences.emailNotifications = it }
        return mapOf("message" to "Profile updated", "participant" to profile(p))
    }

    private fun newSupportPerson(p: Participant, name: String, email: String): SupportPerson {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, "Please enter a valid email")
        if (p.supportPersons.any { it.email.equals(email, ignoreCase = true) }) throw ApiError(400, "$email is already a support person")
        return SupportPerson(store.newId("sp"), name, email, "pending").also { p.supportPersons += it }
    }

    private fun addSupportPerson(c: Call): Any {
        val name = c.str("supportPersonName")?.trim()
        val email = c.str("supportPersonEmail")?.trim()
        if (name.isNullOrEmpty() || email.isNullOrEmpty()) throw ApiError(400, "Support person name and email are required")
        return mapOf("message" to "Support person added", "supportPerson" to newSupportPerson(c.me, name, email))
    }

    private fun deleteSupportPerson(c: Call): Any {
        if (!c.me.supportPersons.removeIf { it._id == c.path[0] }) throw ApiError(400, "Support person not found")
        return mapOf("message" to "Support person removed")
    }

    // ---- tasks and resources ----
    private fun tasks(c: Call): Any {
        val p = c.me
        val surgery = p.dateOfSurgery?.let { try { isoFormat().parse(it) } catch (e: ParseException) { null } }
        val toDo = store.seed.resources.filter { it.stage == p.stage }.map { r ->
            val t = store.tasks.first { it.participant == p._id && it.resource == r._id }
            mapOf("_id" to t._id, "isRead" to t.isRead, "target" to mapOf("_id" to r._id, "type" to r.type, "headline" to r.headline))
        }
        val mine = store.answers[p._id].orEmpty()
        val questionnaires = p.questionnaires.mapNotNull { store.questionnaire(it) }.map { q ->
            mapOf(
                "target" to mapOf("_id" to q._id, "title" to q.title),
                "progress" to mapOf("attempted" to q.questions.count { it._id in mine }, "total" to q.questions.size),
            )
        }
        return mapOf(
            "message" to "Tasks fetched", "stage" to stageJson(p.stage), "toDoList" to toDo, "questionnaires" to questionnaires,
            // days since surgery (negative before it)
            "period" to (surgery?.let { TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - it.time).toInt() } ?: 0),
        )
    }

    private fun markTask(c: Call, read: Boolean): Any {
        val t = store.tasks.firstOrNull { it._id == c.path[0] && it.participant == c.me._id } ?: throw ApiError(400, "Task not found")
        t.isRead = read
        return mapOf("message" to if (read) "Marked as read" else "Marked as unread")
    }

    private fun library(c: Call): Any {
        val stageId = c.query["stageId"]?.takeIf { it.isNotBlank() } ?: c.me.stage
        if (store.stage(stageId) == null) throw ApiError(400, "Unknown stage")
        return mapOf("message" to "Resources fetched", "resources" to store.seed.resources.filter { it.stage == stageId }.map { resourceJson(it, c) })
    }

    private fun search(c: Call): Any {
        val s = c.query["searchString"]?.trim().orEmpty()
        val found = if (s.isEmpty()) emptyList() else store.seed.resources.filter { it.headline.contains(s, ignoreCase = true) }
        return mapOf("message" to "Search results", "resources" to found.map { resourceJson(it, c) })
    }

    // ---- questionnaires ----
    private fun myQuestionnaire(c: Call): Questionnaire =
        store.questionnaire(c.path[0])?.takeIf { it._id in c.me.questionnaires }
            ?: throw ApiError(405, "This questionnaire is not assigned to you")

    private fun questionnaire(c: Call): Any {
        val q = myQuestionnaire(c)
        val mine = store.answers[c.me._id].orEmpty()
        return mapOf(
            "message" to "Questionnaire fetched",
            "questionnaire" to mapOf(
                "_id" to q._id, "title" to q.title, "timeToComplete" to q.timeToComplete,
                "questions" to q.questions.map { mapOf(
                    "_id" to it._id, "type" to it.type, "text" to it.text, "options" to it.options,
                    "rangeStart" to it.rangeStart, "rangeEnd" to it.rangeEnd, "answer" to mine[it._id]?.let(::answerJson),
                ) },
            ),
        )
    }

    private fun answerJson(a: Answer) = mapOf("option" to a.option, "pain" to a.pain, "rating" to a.rating, "text" to a.text)

    private fun answer(c: Call): Any {
        val question = myQuestionnaire(c).questions.firstOrNull { it._id == c.path[1] } ?: throw ApiError(400, "Question not found")
        val field = when (question.type) { "mcq" -> "option"; "rating" -> "rating"; "pain" -> "pain"; else -> "text" }
        val given = listOf("option", "pain", "rating", "text").filter { c.body.get(it)?.isJsonNull == false }
        if (given != listOf(field)) throw ApiError(400, "This ${question.type} question takes exactly one \"$field\" answer")
        val answer = when (field) {
            "option" -> c.str("option").let { o ->
                if (question.options.orEmpty().none { it._id == o }) throw ApiError(400, "Not an option of this question")
                Answer(option = o)
            }
            "text" -> c.str("text")?.trim().let { t -> if (t.isNullOrEmpty()) throw ApiError(400, "Please enter an answer"); Answer(text = t) }
            "rating" -> c.int("rating")!!.let { r ->
                val range = (question.rangeStart ?: 0)..(question.rangeEnd ?: 10)
                if (r !in range) throw ApiError(400, "Rating must be between ${range.first} and ${range.last}")
                Answer(rating = r)
            }
            else -> c.int("pain")!!.let { p -> if (p !in 0..5) throw ApiError(400, "Pain must be between 0 and 5"); Answer(pain = p) }
        }
        store.saveAnswer(c.me, question._id, answer)
        return mapOf("message" to "Answer saved", "answer" to answerJson(answer))
    }

    // ---- provider, contacts, devices ----
    private fun provider(c: Call): Any = store.seed.provider.let {
        mapOf("message" to "Provider fetched", "provider" to mapOf("name" to it.name, "title" to it.title, "bio" to it.bio, "picture" to c.image(it.picture)))
    }

    /** The caller's partners (a patient's support persons, or the patient a partner supports), then the group's contacts. */
    private fun contacts(c: Call): Any {
        fun supports(patient: Participant, partner: Participant) = patient.supportPersons.any { it.email.equals(partner.email, ignoreCase = true) }
        val partners = store.participants.filter { it._id != c.me._id && (supports(c.me, it) || supports(it, c.me)) }.map { Contact(it.name, it.phone) }
        return mapOf("message" to "Contacts fetched", "partnerList" to partners + store.group(c.me.group)?.contacts.orEmpty())
    }

    private fun registerDevice(c: Call): Any {
        val type = c.str("deviceType")?.trim()
        val token = c.str("deviceToken")?.trim()
        if (type.isNullOrEmpty() || token.isNullOrEmpty()) throw ApiError(400, "deviceType and deviceToken are required")
        val device = Device(type, token)
        if (device !in c.me.devices) c.me.devices += device
        return mapOf("message" to "Device registered")
    }

    private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
    }
}
