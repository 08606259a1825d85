/*
 * Checks a 12-digit INN: weighted sums of the first ten digits and of the first eleven, each taken
 * mod 11 and then mod 10, must equal the eleventh and twelfth digits; a non-digit gives false.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

fun validateINN(inn: String): Boolean {
    if (inn.length != 12) return false
    val w1 = listOf(7, 2, 4, 10, 3, 5, 9, 4, 6, 8, 0)
    val w2 = listOf(3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8, 0)
    return try {
        val n1 = w1.foldIndexed(0) { idx, acc, w -> acc + inn[idx].digitToInt() * w } % 11 % 10
        if (n1 != inn[10].digitToInt()) return false
        val n2 = w2.foldIndexed(0) { idx, acc, w -> acc + inn[idx].digitToInt() * w } % 11 % 10
        return n2 == inn[11].digitToInt()
    } catch (_: Exception) { false }
}
