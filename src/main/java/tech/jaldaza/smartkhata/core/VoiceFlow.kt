/*
 * The voice conversation behind an entry: asks the entry type, gathers items, prices and the amount
 * paid now, confirms and hands back a save; answers balance and history questions; registers an
 * unknown card's customer by name and mobile. Every reply is a list of steps: phrase ids to say,
 * hearing windows, and actions (save, lookup, switch, create) that the screen carries out and
 * reports back through onSaved, onLookup and onCreateFailed. Heard text is read through the
 * app's own parsers (PhraseMatcher, Bolchal, ShopTalk, FinishWords, BasicIntent, EditWords,
 * VoiceCommands, CustomerMatch, ItemParser and the product catalog).
 */
package tech.jaldaza.smartkhata.core

import tech.jaldaza.smartkhata.net.LearnItem
import tech.jaldaza.smartkhata.net.LearnPhrase
import tech.jaldaza.smartkhata.net.VoiceLearnIn
import tech.jaldaza.smartkhata.core.PhraseMatcher.Action as P

/**
 * needEmail sends a new card customer to the form after the mobile, lang picks catalog display
 * names, customerName fills the prompts, and customers is replaced by any non-empty list that a
 * lookup brings back.
 */
class VoiceFlow(
    private val needEmail: Boolean = false,
    val lang: String = "hi",
    private val catalog: ProductCatalog = ProductCatalog(),
    private val customerName: String = "",
    private var customers: List<Pair<String, String>> = emptyList(),
) {
    /** One recognised alternative; conf is -1 when the recogniser gave no score. */
    data class Heard(val text: String, val conf: Float)

    /**
     * Each turn returns these steps in the order the screen must run them, usually a Say followed
     * by a Listen, or a single action whose result comes back through onSaved, onLookup or
     * onCreateFailed.
     */
    sealed interface Step {
        /** Say the voice pack's phrase [key] filled with [args]. */
        data class Say(val key: String, val args: Map<String, Any> = emptyMap()) : Step
        data class Listen(val silenceMs: Long = LISTEN_MS) : Step
        /** Save an entry of [amount] rupees; [paidNow] is paid at once and saved as a JAMA. */
        data class Save(val type: String, val amount: Long, val note: String, val paidNow: Long,
                        val items: List<ItemParser.Item>) : Step
        /** Kind "balance", "last", "today_udhar", "today_jama", "due_plus" or "history" (arg = spec). */
        data class Lookup(val kind: String, val arg: String = "") : Step
        data class SwitchCustomer(val key: String, val name: String) : Step
        data class CreateCustomer(val name: String, val mobile: String?) : Step
        data class OpenForm(val name: String, val mobile: String?) : Step
        data object End : Step
    }

    /**
     * Recorded after each turn as lastAction and kept in said, so learningSample can send it as
     * the intent of what was heard.
     */
    enum class Action { AMOUNT, CANCEL, COMMAND, COMPLAINT, DONE_ADDING, EDIT, HELP, INFO, ITEMS, JAMA, NO, NONE,
        PARTIAL, PAUSE, SAVE_REQUESTED, SILENCE, SWITCH, UDHAR, UNCLEAR, YES }

    enum class Stage { ASK_CUSTOMER, ASK_INTENT, ASK_ITEM_NAME, ASK_MORE, ASK_PAID, ASK_PRICE, CONFIRM_JAMA,
        CONFIRM_PARTIAL, CONFIRM_SAVE, DONE, ITEMS, JAMA_AMOUNT, OTHER }

    /** One turn understood by the AI listener (amounts in paise). */
    data class AiTurn(
        val transcript: String?,
        val intent: String,
        val items: List<ItemParser.Item> = emptyList(),
        val amountPaise: Long = 0,
        val targetItem: String = "",
        val customerName: String = "",
        val totalPaise: Long = 0,
    )

    /** The customer's most recent entry, [daysAgo] counted in calendar days. */
    data class LastEntry(val type: String, val amount: Long, val note: String, val daysAgo: Int)

    /** What a lookup found: last entry, balance, today's totals, all customers (key to name), the
     *  customer's key and a history line to speak. */
    data class Info(
        val last: LastEntry?,
        val balance: Long,
        val todayUdhar: Long,
        val todayJama: Long,
        val customers: List<Pair<String, String>>,
        val key: String,
        val line: String = "",
    )

    /**
     * Decides how the next heard text is read. Only DONE and OTHER make ask() return End without a
     * question.
     */
    var stage = Stage.ASK_INTENT; private set
    var lastAction = Action.NONE; private set
    var lastHeard = ""; private set
    /** The PhraseMatcher action behind the last answer, "" when none decided it. */
    var lastPhraseActionName = ""; private set
    /**
     * Filled only in the unknown-card flow, once per answer, and passed to CreateCustomer or
     * OpenForm.
     */
    var newName: String? = null; private set
    var newMobile: String? = null; private set
    /**
     * Null until a type is chosen or implied; toPaid and save treat null as UDHAR.
     */
    var type: String? = null; private set
    /**
     * Rupees paid at once on a sale, capped at total(). A zero means the paid question has not
     * been answered with an amount.
     */
    var paidNow = 0L; private set

    private val lines = ArrayList<ItemParser.Item>()
    /** The running bill shown on the entry screen (item, qty, unit, price). */
    val bill: List<ItemParser.Item> get() = lines
    private var amount: Long? = null            // a stated amount in rupees, over the lines' sum
    /**
     * Lines taken off the bill, most recent last; Undo puts back only the last one.
     */
    private val removed = ArrayList<ItemParser.Item>()
    private var choices: List<ProductCatalog.Entry> = emptyList()
    /**
     * Index of the bill line waiting for an ambiguous-product choice, or -1 when none is waiting.
     */
    private var choiceAt = -1
    private var before = Stage.ASK_INTENT       // where a customer question came from
    private var card = false
    /**
     * Consecutive empty turns. Any heard text or AI turn resets it to zero.
     */
    private var silent = 0
    /**
     * Failed mobile answers in the card flow; the third sends the user to the form.
     */
    private var mobileTries = 0
    private val said = ArrayList<Triple<String, String, String>>()   // heard, action, phrase action
    private val spoken = LinkedHashMap<String, String>()              // bill name -> as spoken

    fun stageName(): String = stage.name

    /** The bill total in rupees: a stated amount, else the sum of the priced lines. */
    fun total(): Long = amount ?: Money.paiseToRupees(lines.sumOf { it.totalPaise ?: 0L })

    /**
     * Indices out of range are ignored. Any change drops a stated amount, so total() goes back to
     * the sum of the priced lines.
     */
    fun removeLine(i: Int) { if (i in lines.indices) { removed.add(lines.removeAt(i)); amount = null } }
    fun setLine(i: Int, item: ItemParser.Item) { if (i in lines.indices) { lines[i] = item; amount = null } }

    // ── entry points ─────────────────────────────────────────────────
    fun start(): List<Step> { stage = Stage.ASK_INTENT; return ask() }

    /**
     * In card mode ask() asks for the name first, whatever the stage, and ASK_CUSTOMER only marks
     * that the flow has started.
     */
    fun startUnknownCard(): List<Step> { card = true; stage = Stage.ASK_CUSTOMER; return ask() }

    fun onHeard(heard: List<Heard>): List<Step> {
        // Blank alternatives are dropped. Card mode takes the first one left; otherwise the first
        // that a local parser understands wins, falling back to the recogniser's top guess.
        val alts = heard.map { it.text.trim() }.filter { it.isNotEmpty() }
        if (alts.isEmpty()) return onNothingHeard()
        silent = 0
        val text = alts.firstOrNull { card || understood(it) } ?: alts.first()
        lastHeard = text; lastPhraseActionName = ""
        val out = if (card) cardTurn(text) else entryTurn(text)
        said.add(Triple(text, lastAction.name, lastPhraseActionName))
        return out
    }

    fun onSilence(): List<Step> = onNothingHeard()

    /** Nothing heard: ask again once, then give up (the card form stays for the hands). */
    fun onNothingHeard(): List<Step> {
        lastAction = Action.SILENCE
        // The first empty turn repeats the question. The second ends the flow, with the customer
        // form in card mode or a goodbye otherwise.
        if (++silent < 2) return listOf(Say("va_repeat")) + ask()
        stage = Stage.DONE
        return if (card) listOf(Say("va_fill_form"), Step.OpenForm(newName ?: "", newMobile))
        else listOf(Say("va_no_answer"), Step.End)
    }

    /** True when a local parser places one of the alternatives; false leaves them to the AI. */
    fun handlesLocally(heard: List<Heard>): Boolean = card || heard.any { understood(it.text) }

    /**
     * The same stages as entryTurn, but driven by the intent the AI listener chose. Amounts arrive
     * in paise and are turned to rupees here.
     */
    fun onAiTurn(t: AiTurn): List<Step> {
        val text = t.transcript?.trim().orEmpty()
        lastHeard = text; lastPhraseActionName = ""; silent = 0
        if (card) return if (text.isEmpty()) onNothingHeard() else cardTurn(text)
        // Items are added before the intent is read, so a save or done can act on them. add()
        // clears amount, which is why the stated total is applied after it.
        if (t.items.isNotEmpty()) { if (type == null) type = "UDHAR"; add(t.items); act(Action.ITEMS) }
        if (t.totalPaise > 0) amount = Money.paiseToRupees(t.totalPaise)
        val rupees = Money.paiseToRupees(t.amountPaise)
        return when (t.intent.lowercase()) {
            "cancel" -> cancel()
            "yes", "confirm", "save" -> if (confirming()) save() else { act(Action.SAVE_REQUESTED); toPaid() }
            "done", "no" -> if (confirming()) { act(Action.NO); back() } else { act(Action.DONE_ADDING); toPaid() }
            "balance", "due" -> { act(Action.INFO); listOf(Step.Lookup("balance")) }
            "last" -> { act(Action.INFO); listOf(Step.Lookup("last")) }
            "switch" -> { act(Action.SWITCH); pickCustomer(t.customerName.ifBlank { text }) }
            "jama", "payment" -> { type = "JAMA"; act(Action.JAMA)
                // A payment with an amount goes straight to confirmation; without one it asks the
                // amount.
                if (rupees > 0) { amount = rupees; stage = Stage.CONFIRM_JAMA; confirm() } else { stage = Stage.JAMA_AMOUNT; ask() } }
            "udhar", "items", "add_items", "sale" -> {
                type = "UDHAR"; if (t.items.isEmpty()) act(Action.UDHAR)
                // A bare amount on an empty bill becomes the whole sale and goes to the paid
                // question; otherwise the bill's open questions come first.
                if (rupees > 0 && lines.isEmpty()) { amount = rupees; toPaid() } else afterItems() }
            else -> when {
                t.items.isNotEmpty() -> afterItems()
                text.isNotEmpty() -> entryTurn(text)
                else -> onNothingHeard()
            }
        }.also { said.add(Triple(text, lastAction.name, "")) }
    }

    fun onLookup(kind: String, arg: String, info: Info?): List<Step> {
        // A null Info means the lookup failed; the flow stays in its stage and asks its question
        // again.
        if (info == null) return listOf(Say("va_lookup_failed")) + ask()
        if (info.customers.isNotEmpty()) customers = info.customers
        val say = when (kind) {
            "last" -> info.last?.let {
                Say(if (it.type == "JAMA") "va_last_jama" else "va_last_udhar", mapOf("amount" to it.amount, "days" to it.daysAgo))
            } ?: Say("va_no_entries")
            "today_udhar" -> Say("va_today_udhar", mapOf("amount" to info.todayUdhar))
            "today_jama" -> Say("va_today_jama", mapOf("amount" to info.todayJama))
            "due_plus" -> Say("va_due_plus", mapOf("due" to info.balance, "bill" to total(), "sum" to info.balance + total()))
            "history" -> if (info.line.isBlank()) Say("va_no_entries") else Say("va_history", mapOf("line" to info.line))
            else -> when {
                // A positive balance is owed by the customer; a negative one is an advance and is
                // spoken as a positive number.
                info.balance > 0 -> Say("balance_due", mapOf("name" to customerName, "amount" to info.balance))
                info.balance < 0 -> Say("balance_advance", mapOf("name" to customerName, "amount" to -info.balance))
                else -> Say("balance_clear", mapOf("name" to customerName))
            }
        }
        return listOf(say) + ask()
    }

    fun onSaved(type: String, amount: Long, newBalance: Long, paidNow: Long = 0): List<Step> {
        stage = Stage.DONE
        val line = when {
            // A zero balance is reported as settled whatever the type. For a JAMA, a negative
            // balance is spoken as an advance.
            newBalance == 0L -> Say("saved_clear", mapOf("amount" to amount))
            type == "UDHAR" -> Say("saved_udhar", mapOf("amount" to amount, "balance" to newBalance))
            newBalance < 0 -> Say("saved_jama_advance", mapOf("amount" to amount, "balance" to -newBalance))
            else -> Say("saved_jama", mapOf("amount" to amount, "balance" to newBalance))
        }
        // listOfNotNull drops the paid-now line when nothing was paid at once.
        return listOfNotNull(line, if (paidNow > 0) Say("va_paid_now", mapOf("amount" to paidNow)) else null, Step.End)
    }

    fun onCreateFailed(): List<Step> {
        stage = Stage.DONE
        return listOf(Say("va_create_failed"), Step.OpenForm(newName ?: "", newMobile))
    }

    /** What this conversation teaches the shop's voice model: what was said and what it meant. */
    fun learningSample(): VoiceLearnIn = VoiceLearnIn(
        rawText = said.joinToString(" | ") { it.first },
        language = lang,
        type = type ?: "UDHAR",
        items = lines.map { LearnItem(spoken[it.name] ?: it.name, it.name) },
        intents = said.map { it.second },
        phrases = said.filter { it.third.isNotEmpty() }.map { LearnPhrase(it.first, it.third) },
    )

    // ── the entry conversation ───────────────────────────────────────
    private fun understood(text: String): Boolean {
        // Deciding this means running every local reader on the text. A list of customer names
        // counts only while a customer is being asked for.
        val r = BasicIntent.read(text)
        return PhraseMatcher.shared?.decide(text) != null || Bolchal.read(text) != null || ShopTalk.hit(text) != null ||
            FinishWords.kind(text) != null || EditWords.read(text) != null ||
            r.yes || r.no || r.cancel || r.type != null || r.done || r.hasNumber ||
            ItemParser.parse(text).items.any { it.qtyMilli != null || it.totalPaise != null || catalog.match(it.name) != null } ||
            (stage == Stage.ASK_CUSTOMER && CustomerMatch.find(customers, text).isNotEmpty())
    }

    private fun act(a: Action) { lastAction = a }
    private fun confirming() = stage == Stage.CONFIRM_SAVE || stage == Stage.CONFIRM_JAMA || stage == Stage.CONFIRM_PARTIAL

    /**
     * Checks run in a fixed order. Cancel beats everything, then a pending customer question,
     * account questions, goodbye, switch, help, complaint, pause and bill edits, and only then the
     * current stage. Moving a check changes which meaning wins for text that fits several readers.
     */
    private fun entryTurn(raw: String): List<Step> {
        val (text, corrected) = stripCorrection(raw)
        val r = BasicIntent.read(text)
        val pm = PhraseMatcher.shared?.decide(text)
        lastPhraseActionName = pm?.name ?: ""
        val b = Bolchal.read(text)
        val shop = ShopTalk.hit(text)
        val fin = FinishWords.kind(text)
        val parsed = ItemParser.parse(text)
        // The stated total or lone amount, in rupees. "500 rupaye" has no item, so ItemParser
        // gives 50000 paise and this is 500.
        val number = parsed.total?.let { Money.paiseToRupees(it) }

        if (r.isCancel || pm == P.CANCEL) return cancel()
        if (stage == Stage.ASK_CUSTOMER) return pickCustomer(text)
        // Questions about the customer's account.
        val look = when {
            b is Bolchal.Act.History -> Step.Lookup("history", b.spec)
            b is Bolchal.Act.DuePlusToday -> Step.Lookup("due_plus")
            shop == ShopTalk.Kind.DUE || pm == P.CUSTOMER_DUE -> Step.Lookup("balance")
            shop == ShopTalk.Kind.LAST || pm == P.LAST_ENTRY -> Step.Lookup("last")
            pm == P.TODAY_UDHAR -> Step.Lookup("today_udhar")
            pm == P.TODAY_JAMA -> Step.Lookup("today_jama")
            else -> null
        }
        if (look != null) { act(Action.INFO); return listOf(look) }
        if (shop == ShopTalk.Kind.NOTHING) { act(Action.NONE); stage = Stage.DONE; return listOf(Say("va_bye"), Step.End) }
        // before remembers the stage, so a failed pick can go back to it.
        if (pm == P.SWITCH_CUSTOMER) { act(Action.SWITCH); before = stage; return pickCustomer(text) }
        if (pm == P.HELP) { act(Action.HELP); return listOf(Say("va_help")) + ask() }
        if (pm == P.COMPLAINT_REASK) { act(Action.COMPLAINT); return listOf(Say("va_sorry")) + ask() }
        if (b == Bolchal.Act.Pause || b == Bolchal.Act.Hold || pm == P.PAUSE) {
            act(Action.PAUSE); return listOf(Say("va_paused"), Step.Listen(PAUSE_MS))
        }
        // Bill edits work in every entry stage and return null when the text is none of them.
        edit(text, b, pm, shop)?.let { return it }

        when (stage) {
            Stage.ASK_INTENT -> {
                if (parsed.items.isNotEmpty()) {
                    // Items named at the first question start a sale unless JAMA was said; an
                    // amount said with them becomes the stated total.
                    type = r.type ?: "UDHAR"; add(parsed.items); if (number != null) amount = number
                    act(Action.ITEMS); return afterItems()
                }
                if (r.type == "JAMA" || pm == P.CHOOSE_JAMA) {
                    type = "JAMA"; act(Action.JAMA)
                    // number ?: amount keeps an amount from an earlier turn. "500" and then "jama"
                    // confirms a 500 payment.
                    if (number != null || amount != null) { amount = number ?: amount; stage = Stage.CONFIRM_JAMA; return confirm() }
                    stage = Stage.JAMA_AMOUNT; return ask()
                }
                if (r.type == "UDHAR" || pm == P.CHOOSE_UDHAR) {
                    type = "UDHAR"; act(Action.UDHAR)
                    if (number != null || amount != null) { amount = number ?: amount; return toPaid() }
                    stage = Stage.ITEMS; return ask()
                }
                // An amount with no type is kept while the type is asked.
                if (number != null) { amount = number; act(Action.AMOUNT); return listOf(Say("va_ask_type", mapOf("amount" to number)), listen()) }
                if (r.isNo) { act(Action.NO); stage = Stage.DONE; return listOf(Say("va_bye"), Step.End) }
            }
            Stage.ITEMS, Stage.ASK_MORE, Stage.ASK_ITEM_NAME, Stage.ASK_PRICE -> {
                if (stage == Stage.ASK_ITEM_NAME) pick(text)?.let { return it }
                // A bare number while a price is asked prices the first unpriced line in paise, so
                // "80" becomes 8000. With every line priced it becomes the stated amount.
                if (stage == Stage.ASK_PRICE && parsed.items.isEmpty() && number != null) {
                    val at = lines.indexOfFirst { it.totalPaise == null }
                    if (at >= 0) lines[at] = lines[at].copy(totalPaise = number * 100) else amount = number
                    act(Action.AMOUNT); return if (at >= 0) afterItems() else toPaid()
                }
                // A finishing word wins unless a real item (with an amount or known to the catalog) came with it.
                val firm = parsed.items.any { it.qtyMilli != null || it.totalPaise != null || catalog.match(it.name) != null }
                if (!firm && (fin == FinishWords.Kind.SAVE || pm == P.FINISH_SAVE)) { act(Action.SAVE_REQUESTED); return toPaid() }
                if (!firm && (fin == FinishWords.Kind.DONE || r.done || r.isNo || pm == P.DONE_ADDING || pm == P.SAY_NO)) {
                    act(Action.DONE_ADDING); return toPaid()
                }
                if (!firm && (r.isYes || pm == P.CONFIRM_YES)) { act(Action.YES); stage = Stage.ITEMS; return ask() }
                if (parsed.items.isNotEmpty()) {
                    // With a leading correction, the new items replace the last line, and the old
                    // one can be undone.
                    if (corrected && lines.isNotEmpty()) removed.add(lines.removeAt(lines.lastIndex))
                    add(parsed.items); act(Action.ITEMS); return afterItems()
                }
                // A correction without items may still carry a new quantity and unit for the last
                // line.
                if (corrected && lines.isNotEmpty()) fixQty(text)?.let { return it }
                if (number != null) { amount = number; act(Action.AMOUNT); return toPaid() }
                command(VoiceCommands.detect(text))?.let { return it }
            }
            Stage.ASK_PAID -> {
                // The paid amount is capped at the bill: with a total of 300, "500" records 300
                // paid now.
                if (number != null) { paidNow = minOf(number, total()); act(Action.PARTIAL); return confirm() }
                if (r.isNo || fin != null) { paidNow = 0; act(Action.NO); return confirm() }
                if (r.isYes || pm == P.CONFIRM_YES) { paidNow = total(); act(Action.YES); return confirm() }
            }
            Stage.JAMA_AMOUNT -> if (number != null) { amount = number; act(Action.AMOUNT); stage = Stage.CONFIRM_JAMA; return confirm() }
            Stage.CONFIRM_SAVE, Stage.CONFIRM_JAMA, Stage.CONFIRM_PARTIAL -> {
                // Any yes or save word confirms. A number here changes the amount and asks again,
                // and a no goes back one step.
                if (r.isYes || fin == FinishWords.Kind.SAVE || pm == P.CONFIRM_YES || pm == P.FINISH_SAVE || shop == ShopTalk.Kind.YES) return save()
                if (number != null) { amount = number; act(Action.AMOUNT); return confirm() }
                if (r.isNo || pm == P.SAY_NO) { act(Action.NO); return back() }
            }
            else -> {}
        }
        // Text that no stage could use.
        act(Action.UNCLEAR)
        return listOf(Say("va_repeat")) + ask()
    }

    /** Bill edits and commands, in any entry stage; null when the text is none of them. */
    private fun edit(text: String, b: Bolchal.Act?, pm: P?, shop: ShopTalk.Kind?): List<Step>? {
        // Each edit ends by saying the new total and asking the current stage's question again.
        fun done(a: Action = Action.EDIT): List<Step> { act(a); return listOf(Say("va_ok", mapOf("total" to total()))) + ask() }
        // The spoken 1-based row number becomes an index. LastN counts from the end, so with 5
        // lines "last 2" is index 3. Indices out of range are ignored by removeLine and setLine.
        fun row(w: Bolchal.Which): Int = when (w) {
            is Bolchal.Which.N -> w.n - 1
            Bolchal.Which.Last -> lines.lastIndex
            is Bolchal.Which.LastN -> lines.size - w.n
        }
        when (b) {
            is Bolchal.Act.Drop -> { removeLine(row(b.which)); return done() }
            is Bolchal.Act.PriceAt -> { row(b.which).let { if (it in lines.indices) setLine(it, lines[it].copy(totalPaise = b.paise)) }; return done() }
            is Bolchal.Act.QtyAt -> { row(b.which).let { if (it in lines.indices) setLine(it, lines[it].copy(qtyMilli = b.qtyMilli, unit = b.unit ?: lines[it].unit)) }; return done() }
            is Bolchal.Act.RenameAt -> { row(b.which).let { if (it in lines.indices) setLine(it, lines[it].copy(name = b.name)) }; return done() }
            is Bolchal.Act.Swap -> { findRow(b.from)?.let { setLine(it, lines[it].copy(name = b.to)) }; return done() }
            is Bolchal.Act.Keep -> {
                // Lines are kept when any word of their name sounds like a noun in the request.
                // When nothing matches, the bill stays as it is.
                val keep = lines.filter { l -> ItemParser.nounWords(b.name).any { w -> l.name.split(' ').any { ItemParser.sameItem(it, w) } } }
                if (keep.isNotEmpty()) { removed.addAll(lines - keep.toSet()); lines.retainAll(keep.toSet()); amount = null }
                return done()
            }
            // The undone line returns at the end of the bill, not at its old position.
            Bolchal.Act.Undo -> { removed.removeLastOrNull()?.let { lines.add(it) }; amount = null; return done() }
            // Rounds to the nearest ten rupees, halves up: 243 gives 240 and 245 gives 250.
            Bolchal.Act.Round -> { amount = (total() + 5) / 10 * 10; return done() }
            Bolchal.Act.SaveWithBill -> { act(Action.SAVE_REQUESTED); return listOf(billSay()) + toPaid() }
            Bolchal.Act.ReadBill -> { act(Action.COMMAND); return listOf(billSay()) + ask() }
            Bolchal.Act.TotalOnly -> return command(VoiceCommands.Hit(VoiceCommands.Cmd.TOTAL))
            is Bolchal.Act.Subtotal -> {
                // Adds the prices of the lines whose whole name sounds like one of the given
                // names; unpriced lines count as zero.
                val sum = lines.filter { l -> b.names.any { n -> ItemParser.sameItem(l.name, n) } }.sumOf { it.totalPaise ?: 0L }
                act(Action.COMMAND)
                return listOf(Say("va_subtotal", mapOf("item" to b.names.joinToString(" "), "amount" to Money.paiseToRupees(sum)))) + ask()
            }
            else -> {}
        }
        when {
            pm == P.CLEAR_ALL_AND_RESTART || shop == ShopTalk.Kind.CLEAR -> return command(VoiceCommands.Hit(VoiceCommands.Cmd.CLEAR))
            pm == P.REMOVE_LAST -> return command(VoiceCommands.Hit(VoiceCommands.Cmd.REMOVE_LAST))
            pm == P.ASK_TOTAL -> return command(VoiceCommands.Hit(VoiceCommands.Cmd.TOTAL))
            pm == P.REPEAT_LIST -> return command(VoiceCommands.Hit(VoiceCommands.Cmd.REPEAT))
            // removeTarget is null only on an empty bill, and then the text goes on to the stage
            // handling.
            pm == P.REMOVE_ITEM -> { removeLine(removeTarget(text) ?: return null); return done() }
        }
        // A price or quantity edit that names no line on the bill is not treated as an edit.
        when (val e = EditWords.read(text)) {
            is EditWords.Price -> { findRow(e.item)?.let { setLine(it, lines[it].copy(totalPaise = e.paise)) } ?: return null; return done() }
            is EditWords.Qty -> { findRow(e.item)?.let { setLine(it, lines[it].copy(qtyMilli = e.qtyMilli, unit = e.unit ?: lines[it].unit)) } ?: return null; return done() }
            is EditWords.Partial -> {
                act(Action.PARTIAL)
                // Partial payment without an amount asks it; with one, the amount is capped at the
                // total and confirmation follows.
                if (e.paidPaise == null) { stage = Stage.ASK_PAID; return ask() }
                paidNow = minOf(Money.paiseToRupees(e.paidPaise), total()); return confirm()
            }
            null -> {}
        }
        return null
    }

    private fun command(hit: VoiceCommands.Hit?): List<Step>? {
        hit ?: return null
        act(Action.COMMAND)
        return when (hit.cmd) {
            VoiceCommands.Cmd.TOTAL -> listOf(Say("va_total", mapOf("amount" to total()))) + ask()
            VoiceCommands.Cmd.REPEAT -> listOf(billSay()) + ask()
            // All cleared lines go onto the undo stack. The stage returns to ITEMS, unless the
            // type has not been asked yet.
            VoiceCommands.Cmd.CLEAR -> { removed.addAll(lines); lines.clear(); amount = null; paidNow = 0
                if (stage != Stage.ASK_INTENT) stage = Stage.ITEMS; listOf(Say("va_cleared")) + ask() }
            VoiceCommands.Cmd.REMOVE_LAST -> { removeLine(lines.lastIndex); listOf(Say("va_ok", mapOf("total" to total()))) + ask() }
            VoiceCommands.Cmd.SET_PRICE -> { findRow(hit.item)?.let { setLine(it, lines[it].copy(totalPaise = hit.pricePaise)) }
                listOf(Say("va_ok", mapOf("total" to total()))) + ask() }
        }
    }

    /** Adds lines, naming each by the catalog and pricing it from the catalog when no price was said. */
    private fun add(items: List<ItemParser.Item>) {
        // Any added line drops a stated amount, so the total becomes the sum of the lines again.
        amount = null
        for (item in items) {
            val e = catalog.match(item.name)
            if (e == null) {
                val amb = catalog.ambiguous(item.name)
                // The line is added under its heard name. choiceAt is the index it is about to
                // take, and a later ambiguous item replaces these choices.
                if (amb.size >= 2) { choices = amb; choiceAt = lines.size }
                lines.add(item); continue
            }
            val name = e.display(lang)
            // Keeps the heard words for the catalog name, so learningSample can pair them.
            spoken[name] = item.name
            val unit = item.unit ?: e.unit.ifBlank { null }
            // per is how many quantity thousandths make one catalog unit. It is 1000 when the
            // units match, and 1000000 when grams or millilitres are priced per kg or L. For
            // example, 500 g is qtyMilli 500000, which is half of 1000000. Other unit pairs and
            // unpriced entries leave the line without a price.
            val per = when {
                e.price_paise <= 0 -> null
                item.unit == null || item.unit.equals(e.unit, true) -> 1000L
                (item.unit == "g" && e.unit.equals("kg", true)) || (item.unit == "ml" && e.unit.equals("L", true)) -> 1_000_000L
                else -> null
            }
            // A price that was said wins. Without a quantity, one catalog unit (1000) is assumed.
            val price = item.totalPaise ?: per?.let { Money.mulDivRound(e.price_paise, item.qtyMilli ?: 1000L, it) }
            lines.add(ItemParser.Item(name, item.qtyMilli, unit, price))
        }
    }

    /** The next open question about the bill: which product, which price, or anything more. */
    private fun afterItems(): List<Step> {
        // A pending product choice is asked before any price or more items.
        if (choices.isNotEmpty() && choiceAt in lines.indices) {
            stage = Stage.ASK_ITEM_NAME
            return listOf(Say("va_which_item", mapOf("options" to choices.joinToString(", ") { it.display(lang) })), listen())
        }
        // Any unpriced line means the price is asked next; otherwise the user is asked for more
        // items.
        stage = if (lines.any { it.totalPaise == null }) Stage.ASK_PRICE else Stage.ASK_MORE
        return ask()
    }

    /** The choice of an ambiguous product, by name or by its number in the list read out. */
    private fun pick(text: String): List<Step>? {
        // A number answer picks by position: "do" or "2" reads as 2000 thousandths, which is 2 and
        // the second choice. A name match is tried first.
        val words = ItemParser.normalize(text).split(' ')
        val n = ItemParser.readNumber(words, 0)?.first?.div(1000)?.toInt()
        val c = choices.firstOrNull { c ->
            ItemParser.nounWords(text).any { w -> (listOf(c.name, c.name_hi) + c.aliases).any { ItemParser.sameItem(it, w) } }
        } ?: n?.let { choices.getOrNull(it - 1) } ?: return null
        val l = lines[choiceAt]
        spoken[c.display(lang)] = l.name
        // Unit and price are filled only where the line has none. Here the catalog price applies
        // only when the units match, with no g/kg conversion.
        lines[choiceAt] = l.copy(name = c.display(lang), unit = l.unit ?: c.unit.ifBlank { null },
            totalPaise = l.totalPaise ?: if (c.price_paise > 0 && (l.unit == null || l.unit.equals(c.unit, true)))
                Money.mulDivRound(c.price_paise, l.qtyMilli ?: 1000L, 1000L) else null)
        // The choice is used up, so afterItems moves on to prices or more items.
        choices = emptyList(); choiceAt = -1
        act(Action.ITEMS)
        return afterItems()
    }

    /** After the items: ask what is paid now (a sale with lines), else go to the confirmation. */
    private fun toPaid(): List<Step> {
        // A payment skips the paid question. A sale asks it once, only when it has lines, a
        // positive total and no paid amount yet.
        if (type == null) type = "UDHAR"
        if (type == "JAMA") { stage = Stage.CONFIRM_JAMA; return confirm() }
        if (lines.isNotEmpty() && paidNow == 0L && total() > 0) { stage = Stage.ASK_PAID; return ask() }
        return confirm()
    }

    /** The confirmation question; with nothing to save yet, the amount is asked first. */
    private fun confirm(): List<Step> {
        // With a zero total, a sale goes to ASK_PRICE. When no line lacks a price, ask() there
        // asks for the whole amount.
        if (total() <= 0) {
            stage = if (type == "JAMA") Stage.JAMA_AMOUNT else Stage.ASK_PRICE
            return listOf(Say("va_ask_amount"), listen())
        }
        // CONFIRM_JAMA is kept; a sale confirms as partial when something was paid now.
        if (stage != Stage.CONFIRM_JAMA) stage = if (paidNow > 0) Stage.CONFIRM_PARTIAL else Stage.CONFIRM_SAVE
        return ask()
    }

    private fun save(): List<Step> {
        act(Action.YES)
        stage = Stage.DONE
        val t = type ?: "UDHAR"
        // The note lists each line with its quantity and unit, such as "Cheeni 2 kg, Namak".
        val note = lines.joinToString(", ") { l -> l.name + (l.qtyMilli?.let { " " + qty(it) + (l.unit?.let { u -> " $u" } ?: "") } ?: "") }
        // A payment never carries a paid-now part.
        return listOf(Step.Save(t, total(), note, if (t == "JAMA") 0 else paidNow, lines.toList()))
    }

    /** A "no" to the confirmation: a payment asks its amount again, a sale goes back to its items. */
    private fun back(): List<Step> {
        paidNow = 0
        // The paid amount is forgotten, so toPaid will ask it again.
        stage = if (type == "JAMA") Stage.JAMA_AMOUNT else Stage.ASK_MORE
        return listOf(Say("va_what_change")) + ask()
    }

    private fun cancel(): List<Step> {
        act(Action.CANCEL); stage = Stage.DONE
        // The type and the undo stack are kept; the flow still ends.
        lines.clear(); amount = null; paidNow = 0
        return listOf(Say("va_cancelled"), Step.End)
    }

    private fun pickCustomer(text: String): List<Step> {
        // One match switches customer and ends this flow. No match while already asking returns to
        // the stage saved in before. Several matches, or none from another stage, ask with up to
        // three names.
        val found = CustomerMatch.find(customers, text)
        if (found.size == 1) {
            act(Action.SWITCH); stage = Stage.DONE
            val (key, name) = found.first()
            return listOf(Say("va_switching", mapOf("name" to name)), Step.SwitchCustomer(key, name))
        }
        if (found.isEmpty() && stage == Stage.ASK_CUSTOMER) {
            act(Action.UNCLEAR); stage = before
            return listOf(Say("va_customer_not_found")) + ask()
        }
        // Only the first move into ASK_CUSTOMER saves the stage, so asking again keeps the stage
        // the question came from.
        if (stage != Stage.ASK_CUSTOMER) before = stage
        stage = Stage.ASK_CUSTOMER
        return listOf(Say("va_which_customer", mapOf("names" to found.take(3).joinToString(", ") { it.second })), listen())
    }

    /** The bill line a spoken name points at: nearest sound first, then most shared words. */
    private fun findRow(name: String): Int? {
        // Scores each line by how many name words sound alike, and by sound distance capped at 3.
        // Lines with no shared word and a distance over 1 are dropped; pickOrder ranks the rest.
        val k = ProductCatalog.phonetic(name)
        return lines.mapIndexed { i, l ->
            Triple(l.name.split(' ').count { w -> name.split(' ').any { ItemParser.sameItem(w, it) } }, i,
                ProductCatalog.soundDist(ProductCatalog.phonetic(l.name), k, 3))
        }.filter { it.first > 0 || it.third <= 1 }.sortedWith(pickOrder()).firstOrNull()?.second
    }

    /** The bill line named in a removal, longer names tried first so "sarson tel" beats "tel". */
    private fun removeTarget(text: String): Int? {
        // When no line's name has all of its words heard, the last line is the target. The result
        // is null only on an empty bill.
        val heard = ItemParser.nounWords(text)
        val name = lines.map { it.name }.sortedWith(RemoveTargetComparator()).firstOrNull { n ->
            n.split(' ').all { w -> heard.any { ItemParser.sameItem(it, w) } }
        } ?: return lines.indices.lastOrNull()
        return lines.indexOfFirst { it.name == name }
    }

    /** Drops a leading correction ("nahi nahi", "galat", "matlab"), longest first; true when one was dropped. */
    private fun stripCorrection(text: String): Pair<String, Boolean> {
        // Matching uses the normalized text, and the rest is returned normalized. A correction
        // word said alone is not stripped.
        val t = ItemParser.normalize(text)
        val c = CORRECTIONS.sortedWith(StripCorrectionComparator()).firstOrNull { t.startsWith("$it ") || t.startsWith("$it , ") }
            ?: return text to false
        val rest = t.removePrefix(c).trim().removePrefix(",").trim()
        return if (rest.isEmpty()) text to false else rest to true
    }

    /** "nahi nahi, teen kilo": a new quantity for the last line. */
    private fun fixQty(text: String): List<Step>? {
        // The first number that a unit word follows gives the new quantity; text without one
        // changes nothing.
        val w = ItemParser.normalize(text).split(' ')
        for (i in w.indices) {
            val n = ItemParser.readNumber(w, i) ?: continue
            val unit = w.getOrNull(i + n.second)?.let { ItemParser.unitOf(it) } ?: continue
            setLine(lines.lastIndex, lines.last().copy(qtyMilli = n.first, unit = unit))
            act(Action.EDIT); return afterItems()
        }
        return null
    }

    /**
     * Each line is read with its quantity, unit and price in rupees, followed by the bill total.
     */
    private fun billSay(): Step = Say("va_bill", mapOf("items" to lines.joinToString(", ") { l ->
        l.name + (l.qtyMilli?.let { " " + qty(it) + (l.unit?.let { u -> " $u" } ?: "") } ?: "") +
            (l.totalPaise?.let { " ₹" + Money.paiseToRupees(it) } ?: "")
    }, "total" to total()))

    /**
     * Whole quantities print without decimals, and others print without trailing zeros: 2000 gives
     * "2", 1500 gives "1.5" and 250 gives "0.25".
     */
    private fun qty(milli: Long): String =
        if (milli % 1000 == 0L) (milli / 1000).toString() else (milli / 1000.0).toString().trimEnd('0').trimEnd('.')

    // ── the unknown-card registration ────────────────────────────────
    private fun cardTurn(text: String): List<Step> {
        // Checked in order: cancel, then the confirmation answer, then the name, then the mobile.
        val r = BasicIntent.read(text)
        if (r.isCancel) { act(Action.CANCEL); stage = Stage.DONE; return listOf(Say("va_cancelled"), Step.End) }
        if (stage == Stage.CONFIRM_SAVE) {
            if (r.isYes) { act(Action.YES); stage = Stage.DONE; return listOf(Step.CreateCustomer(newName ?: "", newMobile)) }
            // At the confirmation, a spoken mobile replaces the one held, and the confirmation is
            // asked again.
            mobileOf(text)?.let { newMobile = it; act(Action.EDIT); return ask() }
            // A no drops both answers and starts again from the name.
            if (r.isNo) { act(Action.NO); newName = null; newMobile = null; stage = Stage.ASK_CUSTOMER; return ask() }
            act(Action.UNCLEAR); return listOf(Say("va_repeat")) + ask()
        }
        if (newName == null) {
            // Filler words are dropped and every word is title-cased, so "mera naam ramesh kumar"
            // gives "Ramesh Kumar".
            val name = ItemParser.normalize(text).split(' ').filter { it.isNotEmpty() && it != "," && it !in NAME_FILLER }
                .joinToString(" ") { w -> w.replaceFirstChar { it.titlecase() } }
            if (name.isEmpty()) { act(Action.UNCLEAR); return listOf(Say("va_repeat")) + ask() }
            newName = name; act(Action.NONE); return ask()
        }
        val m = mobileOf(text)
        // A no means no mobile. Any other answer without ten digits counts as a failed try.
        if (m == null && !r.isNo) {
            act(Action.UNCLEAR)
            if (++mobileTries >= 3) { stage = Stage.DONE; return listOf(Say("va_fill_form"), Step.OpenForm(newName!!, null)) }
            return listOf(Say("va_mobile_again")) + ask()
        }
        newMobile = m; act(if (m == null) Action.NO else Action.AMOUNT)
        // When an email is needed, voice cannot take it, so the form opens with the name and
        // mobile.
        if (needEmail) { stage = Stage.DONE; return listOf(Say("va_fill_email"), Step.OpenForm(newName!!, newMobile)) }
        stage = Stage.CONFIRM_SAVE
        return ask()
    }

    /** A ten-digit mobile from spoken digits or digit words ("nau aath ..."), without +91 or 0. */
    private fun mobileOf(text: String): String? {
        val sb = StringBuilder()
        // Digit strings are joined as they are. A number word adds a digit only when it reads as a
        // whole number from 0 to 9, so "nau aath" gives "98".
        for (w in ItemParser.normalize(text).split(' ')) {
            if (w.all { it.isDigit() } && w.isNotEmpty()) sb.append(w)
            else ItemParser.numberOnly(w)?.takeIf { it % 1000 == 0L && it < 10_000 }?.let { sb.append(it / 1000) }
        }
        // A 12-digit string starting with 91 or an 11-digit one starting with 0 loses that prefix.
        // Any length other than ten gives null.
        val d = sb.toString().let { if (it.length == 12 && it.startsWith("91")) it.drop(2) else if (it.length == 11 && it.startsWith("0")) it.drop(1) else it }
        return d.takeIf { it.length == 10 }
    }

    // ── prompts ──────────────────────────────────────────────────────
    private fun listen() = Step.Listen(LISTEN_MS)

    /** The question of the current stage, then a hearing window. */
    private fun ask(): List<Step> {
        // Card mode asks for the name, then the mobile, then the confirmation; entry stages each
        // have their own question.
        val say = when {
            card && stage == Stage.CONFIRM_SAVE ->
                Say("va_confirm_customer", mapOf("name" to (newName ?: ""), "mobile" to (newMobile ?: "-")))
            card -> if (newName == null) Say("va_ask_name") else Say("va_ask_mobile", mapOf("name" to newName!!))
            else -> when (stage) {
                Stage.ASK_INTENT -> Say("va_ask_intent", mapOf("name" to customerName))
                Stage.ITEMS -> Say("va_ask_items")
                Stage.ASK_MORE -> Say("va_ask_more", mapOf("total" to total()))
                // The price is asked item by item, for the first unpriced line; with none, the
                // whole amount is asked.
                Stage.ASK_PRICE -> lines.firstOrNull { it.totalPaise == null }?.let { Say("va_ask_price", mapOf("item" to it.name)) }
                    ?: Say("va_ask_amount")
                Stage.ASK_ITEM_NAME -> Say("va_which_item", mapOf("options" to choices.joinToString(", ") { it.display(lang) }))
                Stage.ASK_PAID -> Say("va_ask_paid", mapOf("amount" to total()))
                Stage.JAMA_AMOUNT -> Say("va_ask_jama_amount")
                Stage.CONFIRM_JAMA -> Say("va_confirm_jama", mapOf("amount" to total()))
                Stage.CONFIRM_PARTIAL -> Say("va_confirm_partial", mapOf("amount" to total(), "paid" to paidNow, "rest" to total() - paidNow))
                Stage.CONFIRM_SAVE -> Say("va_confirm_udhar", mapOf("amount" to total()))
                Stage.ASK_CUSTOMER -> Say("va_which_customer", mapOf("names" to ""))
                // A finished flow asks nothing and opens no hearing window.
                Stage.DONE, Stage.OTHER -> return listOf(Step.End)
            }
        }
        return listOf(say, listen())
    }

    /**
     * Lets the steps above be written as Say(...) without the Step prefix.
     */
    private fun Say(key: String, args: Map<String, Any> = emptyMap()) = Step.Say(key, args)

    companion object {
        // Hearing window after a question, and the longer one after a pause request.
        const val LISTEN_MS = 7_000L
        const val PAUSE_MS = 20_000L
        // Normalized like the heard text, so startsWith compares the same forms.
        private val CORRECTIONS = listOf("nahi nahi", "nahin nahin", "galat", "matlab", "sorry", "i mean", "no no",
            "नहीं नहीं", "गलत", "मतलब").map(ItemParser::normalize)
        // Words around a spoken name that are removed from the new customer's name.
        private val NAME_FILLER = listOf("mera", "meri", "naam", "name", "hai", "ji", "my", "is", "its", "grahak", "ka", "ki",
            "customer", "मेरा", "नाम", "है", "जी", "का", "की", "ग्राहक").map(ItemParser::normalize).toSet()
    }
}
