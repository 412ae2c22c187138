/*
 * Three content categories; Item.key uses each name as its key prefix.
 */
package com.lorrazo.player

enum class Kind { LIVE, VOD, SERIES }
