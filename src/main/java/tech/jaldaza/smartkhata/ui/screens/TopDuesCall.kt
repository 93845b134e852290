/*
 * Builds an Api call for top dues that reads the sort value only when the call runs.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.DueList

fun topDuesCall(sort: MutableState<String>): suspend Api.() -> DueList = { topDues(sort.value) }
