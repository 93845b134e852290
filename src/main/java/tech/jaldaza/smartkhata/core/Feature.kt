/*
 * Holds the string keys that name features, as const vals that the compiler inlines at each place
 * they are used.
 */
package tech.jaldaza.smartkhata.core

/**
 * Feature keys.
 */
object Feature {
    /**
     * Each value is the key itself, so two constants with the same string would look identical to
     * any code that compares keys.
     */
    const val MANUAL_ENTRY_OTP = "manual_entry_otp"
    const val ENTRY_NOTE_PHOTO = "entry_note_photo"
    const val CREDIT_LIMIT = "credit_limit"
    const val DUE_REMINDER = "due_reminder"
    const val DISPUTE = "dispute"
    const val NO_DELETE_LEDGER = "no_delete_ledger"
    const val UPI_PAYMENT = "upi_payment"

    const val VOICE_ASSISTANT = "voice_assistant"
    const val VOICE_LEARNING = "voice_learning"
    const val BG_CARD_SCAN = "bg_card_scan"
    const val STAFF_AUDIT = "staff_audit"
    const val AI_VOICE = "ai_voice"
    const val MONTHLY_STATEMENT = "monthly_statement"
    const val DAILY_SUMMARY = "daily_summary"
    const val TOP_DUES = "top_dues"
    const val TXN_RECEIPT = "txn_receipt"
    const val CUSTOMER_VOICE_RECEIPT = "customer_voice_receipt"
}
