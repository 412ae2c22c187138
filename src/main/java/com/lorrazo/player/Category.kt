package com.lorrazo.player

data class Category(val id: String, val name: String)
