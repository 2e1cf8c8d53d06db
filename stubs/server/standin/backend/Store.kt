// Stand-in for the app's REST backend, which can't be had here: the in-memory store and its seed.
package standin.backend

import com.google.gson.Gson
import java.io.File
import java.security.SecureRandom

// Seed and state types. Every constructor parameter has a default, so Gson can build them from
// seed.json through the no-arg constructor Kotlin then generates.
class Address(var streetAddress: String = "", var city: String = "", var state: String = "", var zip: String = "")
class Preferences(var pushNotifications: Boolean = true, var emailNotifications: Boolean = true)
class SupportPerson(var _id: String = "", var name: String = "", var email: String = "", var status: String = "pending")
data class Device(var deviceType: String = "", var deviceToken: String = "")
class Contact(var name: String = "", var phone: String = "")
class Group(var _id: String = "", var name: String = "", var contacts: List<Contact> = emptyList())
class Stage(var _id: String = "", var name: String = "")
class Category(var _id: String = "", var name: String = "")
class ContentItem(var type: String = "paragraph", var value: String = "")
class Option(var _id: String = "", var text: String = "")
class Provider(var name: String = "", var title: String = "", var bio: String = "", var picture: String = "")

class Participant(
    var _id: String = "", var email: String = "", var name: String = "", var type: String = "primary",
    var inviteCode: String? = null, var password: String? = null, var group: String = "", var stage: String = "",
    var phone: String = "", var dateOfSurgery: String? = null, var address: Address = Address(),
    var preferences: Preferences = Preferences(),
    var supportPersons: MutableList<SupportPerson> = mutableListOf(),
    var devices: MutableList<Device> = mutableListOf(),
    var questionnaires: List<String> = emptyList(),
    var readResources: List<String> = emptyList(), // seed only: resources already read
    var pin: String? = null,
)

class Resource(
    var _id: String = "", var type: String = "article", var stage: String = "", var category: String = "",
    var headline: String = "", var description: String = "", var media: String = "", var thumbnail: String = "",
    var viewTime: Int = 0, var resourceContent: List<ContentItem> = emptyList(),
)

class Question(
    var _id: String = "", var type: String = "open", var text: String = "", var options: List<Option>? = null,
    var rangeStart: Int? = null, var rangeEnd: Int? = null,
)

class Questionnaire(var _id: String = "", var title: String = "", var timeToComplete: Int = 0, var questions: List<Question> = emptyList())

/** A saved answer: exactly one field is set. In the seed, participant and question say whose and to what. */
class Answer(
    var option: String? = null, var pain: Int? = null, var rating: Int? = null, var text: String? = null,
    var participant: String? = null, var question: String? = null,
)

class Task(val _id: String, val participant: String, val resource: String, var isRead: Boolean)
data class Token(val value: String, val participant: String, val kind: String) // kind: "signup" or "session"

class Seed(
    var states: List<String> = emptyList(), var stages: List<Stage> = emptyList(),
    var categories: List<Category> = emptyList(), var groups: List<Group> = emptyList(),
    var participants: List<Participant> = emptyList(), var resources: List<Resource> = emptyList(),
    var questionnaires: List<Questionnaire> = emptyList(), var provider: Provider = Provider(),
    var answers: List<Answer> = emptyList(),
)

/**
 * All backend state. Every public method is synchronized on the store, and the server runs each
 * request's handler inside synchronized(store), so tests can read state while requests run.
 */
class Store(private val seedFile: File) {
    private val random = SecureRandom()
    private var idCounter = 0
    lateinit var seed: Seed
        private set
    val participants = mutableListOf<Participant>()
    val tasks = mutableListOf<Task>()
    /** Keyed by participant _id, then question _id. */
    val answers = mutableMapOf<String, MutableMap<String, Answer>>()
    val tokens = mutableMapOf<String, Token>()

    init { load() }

    /** (Re)reads seed.json and drops all tokens, answers and other changes. */
    @Synchronized fun load() {
        seed = Gson().fromJson(seedFile.readText(), Seed::class.java)
        participants.clear(); tasks.clear(); answers.clear(); tokens.clear()
        participants += seed.participants
        for (p in participants) for (r in seed.resources)
            tasks += Task(taskId(p, r), p._id, r._id, r._id in p.readResources)
        for (a in seed.answers) answers.getOrPut(a.participant!!) { mutableMapOf() }[a.question!!] =
            Answer(a.option, a.pain, a.rating, a.text)
    }

    private fun taskId(p: Participant, r: Resource) = "t-${p._id.removePrefix("p-")}-${r._id.removePrefix("r-")}"

    // ---- read access (also for tests) ----
    @Synchronized fun participant(email: String?): Participant? =
        participants.firstOrNull { it.email.equals(email?.trim(), ignoreCase = true) }
    @Synchronized fun participantById(id: String): Participant? = participants.firstOrNull { it._id == id }
    @Synchronized fun stage(id: String?): Stage? = seed.stages.firstOrNull { it._id == id }
    @Synchronized fun group(id: String?): Group? = seed.groups.firstOrNull { it._id == id }
    @Synchronized fun category(id: String?): Category? = seed.categories.firstOrNull { it._id == id }
    @Synchronized fun resource(id: String?): Resource? = seed.resources.firstOrNull { it._id == id }
    @Synchronized fun questionnaire(id: String?): Questionnaire? = seed.questionnaires.firstOrNull { it._id == id }
    @Synchronized fun tasksOf(email: String): List<Task> = participant(email)?.let { p -> tasks.filter { it.participant == p._id } }.orEmpty()
    @Synchronized fun task(email: String, resourceId: String): Task? = tasksOf(email).firstOrNull { it.resource == resourceId }
    @Synchronized fun answersOf(email: String): Map<String, Answer> = participant(email)?.let { answers[it._id]?.toMap() }.orEmpty()
    @Synchronized fun answer(email: String, questionId: String): Answer? = answersOf(email)[questionId]
    /** Live tokens of a participant; kind "session" (signed in) or "signup" (between verify and complete-signup). */
    @Synchronized fun tokensOf(email: String, kind: String = "session"): List<String> =
        participant(email)?.let { p -> tokens.values.filter { it.participant == p._id && it.kind == kind }.map { it.value } }.orEmpty()
    @Synchronized fun sessionParticipant(token: String?): Participant? =
        tokens[token]?.takeIf { it.kind == "session" }?.let { participantById(it.participant) }

    // ---- changes ----
    @Synchronized fun newToken(p: Participant, kind: String): String {
        val value = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[value] = Token(value, p._id, kind)
        return value
    }
    @Synchronized fun newId(prefix: String) = "$prefix-new${++idCounter}"
    @Synchronized fun newPin(): String = "%04d".format(random.nextInt(10000))
    @Synchronized fun newInviteCode(): String = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
    @Synchronized fun saveAnswer(p: Participant, questionId: String, a: Answer) {
        answers.getOrPut(p._id) { mutableMapOf() }[questionId] = a
    }
}
