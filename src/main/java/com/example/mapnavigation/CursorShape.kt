/*
 * Lists cursor shapes, each with a display label and a rotation flag.
 */
package com.example.mapnavigation

enum class CursorShape(val label: String, val rotates: Boolean) {
    DOT("점", false), TRIANGLE("삼각형", true), ARROW("화살표", true), CROSS("십자", false);
    /**
     * Null or unknown names fall back to DOT, e.g. from("STAR") gives DOT.
     */
    companion object { fun from(name: String?): CursorShape = values().firstOrNull { it.name == name } ?: DOT }
}
