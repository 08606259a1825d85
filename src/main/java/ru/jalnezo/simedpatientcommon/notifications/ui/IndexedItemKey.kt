/*
 * Turns a list index into a key by passing items[index] to key.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

    class IndexedItemKey(
        private val key: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : ((Int) -> Any?) {
        override fun invoke(index: Int): Any? = key(items[index])
    }
