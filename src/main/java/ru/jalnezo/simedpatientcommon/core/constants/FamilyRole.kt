/*
 * Pairs integer family-role codes with Russian display labels and provides ordered pick lists plus
 * a lookup by code that returns null for codes with no entry, such as 16.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class FamilyRole(val type: Int, val text: String) {
    Daughter(type = 1, text = "Дочь"),
    Son(type = 2, text = "Сын"),
    Mother(type = 3, text = "Мать"),
    Father(type = 4, text = "Отец"),
    Grandmother(type = 5, text = "Бабушка"),
    Grandfather(type = 6, text = "Дедушка"),
    Granddaughter(type = 7, text = "Внучка"),
    Grandson(type = 8, text = "Внук"),
    Sister(type = 9, text = "Сестра"),
    Brother(type = 10, text = "Брат"),
    Aunt(type = 11, text = "Тетя"),
    Uncle(type = 12, text = "Дядя"),
    Niece(type = 13, text = "Племянница"),
    Nephew(type = 14, text = "Племянник"),
    /**
     * Codes 16 to 19 are unused, so Wife and Husband take 20 and 21 while Other keeps 15.
     */
    Wife(type = 20, text = "Жена"),
    Husband(type = 21, text = "Муж"),
    Other(type = 15, text = "Член семьи")
    ;

    companion object {
        /**
         * Display order for the full list, with spouses first and Other last.
         */
        val sortedOptions = listOf(
            Wife, Husband,
            Daughter, Son, Mother, Father,
            Grandmother, Grandfather, Granddaughter, Grandson,
            Sister, Brother, Aunt, Uncle, Niece,
            Nephew,
            Other
        )

        /**
         * Subset offered in underage mode, limited to child, grandchild, sibling and niece or
         * nephew roles plus Other.
         */
        val sortedUnderageOptions = listOf(
            Daughter, Son,
            Granddaughter, Grandson,
            Sister, Brother,
            Niece, Nephew,
            Other
        )

        private val map = FamilyRole.entries.associateBy(FamilyRole::type)

        @JvmStatic
        fun fromInt(type: Int) = map[type]
    }
}
