/*
 * Lists the display styles a ResultRow can carry; NORMAL is its default.
 */
package com.galrivex.salarybook.tool

enum class RowStyle { NORMAL, HIGHLIGHT, POSITIVE, NEGATIVE, CAPTION }
