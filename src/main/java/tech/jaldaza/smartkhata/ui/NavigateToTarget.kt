/*
 * Passes the route string unchanged to navigate with default options.
 */
package tech.jaldaza.smartkhata.ui

import androidx.navigation.NavHostController

/** Navigates the nav host to the given route. */
fun navigateToTarget(nav: NavHostController, target: String) {
    nav.navigate(target)
}
