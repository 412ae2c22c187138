package com.lorrazo.player

import java.io.InputStream

import kotlin.jvm.internal.Ref
import kotlin.text.Regex

/** Lambda com estado usado na leitura do stream. */
internal class RepoStreamLambda(
    private val regex: Regex,
    private val first: Ref.ObjectRef<Any?>,
    private val second: Ref.ObjectRef<Any?>,
    private val third: Ref.ObjectRef<Any?>,
    private val counter: Ref.IntRef,
    private val map: Map<Kind, MutableList<Item>>,
    private val map1: MutableMap<Kind, MutableList<Category>>,
) : Function1<InputStream, Any?> {
    /**
     * Forwards each stream to streamLambda with the shared Ref holders, so values set there stay
     * visible to whoever holds the same refs.
     */
    override fun invoke(p1: InputStream): Any =
        streamLambda(regex, first, second, third, counter, map, map1, p1)
}
