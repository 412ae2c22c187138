/*
 * Catalog entry whose key, for example VOD:42, keeps equal ids of different kinds apart.
 */
package com.lorrazo.player

data class Item(
    val id: String, val name: String, val logo: String?, val catId: String,
    val kind: Kind, val url: String?, val num: Int = 0, val added: Long = 0, val rating: Float = 0f,
) { val key get() = "${kind.name}:$id" }
