/*
 * A plain value holding a TV input's id, label and integer state.
 */
package com.pellavan.home

data class TvInputEntry(
    val id: String,
    val label: String,
    val state: Int,
)
