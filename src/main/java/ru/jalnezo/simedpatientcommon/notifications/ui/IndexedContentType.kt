/*
 * Turns a list index into a content type by passing items[index] to contentType.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

    class IndexedContentType(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : ((Int) -> Any?) {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
