/*
 * Closed set of four destinations; only Detail carries data, an id.
 */
package com.garronex.dispatch

sealed interface Screen {
    data object Home : Screen
    data object Map : Screen
    data class Detail(val id: String) : Screen
    data object Settings : Screen
}
