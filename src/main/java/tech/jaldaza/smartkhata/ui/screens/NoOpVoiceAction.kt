/*
 * Supplies a suspending action that does nothing and returns immediately.
 */
package tech.jaldaza.smartkhata.ui.screens

private suspend fun noOpVoiceAction() {}
