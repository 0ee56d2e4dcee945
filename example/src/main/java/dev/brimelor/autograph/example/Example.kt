/*
 * Builds a small scope tree, prints the merged context from the top and from feed, then sends two
 * screen views to a tracker that prints them. The whole file opts in to AutographInternalApi.
 */
@file:OptIn(AutographInternalApi::class)

package dev.brimelor.autograph.example

import dev.brimelor.autograph.AutographInternalApi
import dev.brimelor.autograph.Tracker
import dev.brimelor.autograph.context.ScopeStack
import dev.brimelor.autograph.context.emitScreenView
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun main() {
    val stack = ScopeStack()
    val home = stack.push(scope = mapOf("app" to JsonPrimitive("demo")), screen = "home")
    val feed = stack.push(scope = mapOf("list" to JsonPrimitive("feed")), section = "feed", parent = home)
    val dialog = stack.push(scope = mapOf("surface" to JsonPrimitive("dialog")), parent = home, boundary = true)
    stack.push(scope = mapOf("button" to JsonPrimitive("ok")), parent = dialog)
    // hidden stays on the stack while it is inactive.
    val hidden = stack.push(screen = "hidden")
    stack.setActive(hidden, false)

    println("current():     ${stack.current()}")
    println("current(feed): ${stack.current(feed)}")

    val tracker = object : Tracker {
        override fun screen(name: String, properties: JsonObject) = println("screen $name $properties")
    }
    stack.emitScreenView(tracker, "home")
    // As ScreenEmitTest checks, this second view carries previous_screen set to home.
    stack.emitScreenView(tracker, "settings")
}
