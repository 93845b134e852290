package tech.jaldaza.smartkhata.data

/** Thirty days, in milliseconds. */
const val WINDOW_MS = 30L * 24 * 3600 * 1000

/** Time allowed for a restore, in milliseconds. */
const val RESTORE_TIMEOUT_MS = 120_000L
