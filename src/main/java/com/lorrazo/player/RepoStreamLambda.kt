/*
 * Wraps streamLambda as a function of an InputStream. It holds the regex, shared Ref cells for
 * name, logo, group and a counter, and the item and category maps, and passes them on each call.
 */
package com.lorrazo.player

import java.io.InputStream

import kotlin.jvm.internal.Ref

/** Lambda com estado usado na leitura do stream. */
internal class RepoStreamLambda(
    private val regex: Regex,
    private val name: Ref.ObjectRef<String?>,
    private val logo: Ref.ObjectRef<String?>,
    private val group: Ref.ObjectRef<String>,
    private val counter: Ref.IntRef,
    private val items: Map<Kind, MutableList<Item>>,
    private val catSet: MutableMap<Kind, MutableList<Category>>,
) : Function1<InputStream, Any?> {
    override fun invoke(ins: InputStream): Any =
        streamLambda(regex, name, logo, group, counter, items, catSet, ins)
}
