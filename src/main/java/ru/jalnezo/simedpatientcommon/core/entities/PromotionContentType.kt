/*
 * The values of Promotion.contentType; that field is nullable, so it may hold neither.
 */
package ru.jalnezo.simedpatientcommon.core.entities

enum class PromotionContentType {
    SimpleMessage,
    MultipageMessage
}
