/*
 * One achievement whose earned predicate checks a Progress snapshot.
 */
package com.ixtavel.pianostars.data

data class Badge(val id: String, val emoji: String, val title: String, val desc: String,
                 val earned: (Progress) -> Boolean)
