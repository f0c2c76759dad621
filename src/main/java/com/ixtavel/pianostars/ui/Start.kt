/*
 * Holds a function that returns its Long argument unchanged.
 */
package com.ixtavel.pianostars.ui

private val start: (Long) -> Long = { it }
