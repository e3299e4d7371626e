/*
 * Internal enum with exactly two constants, Disable and Change.
 */
package com.garlafen.tv.ui

internal enum class AfterVerify { Disable, Change }
