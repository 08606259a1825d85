package ru.jalnezo.simedpatientcommon.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * Draws a Code 128 barcode. Even-length digit strings use code set C (two digits per symbol),
 * everything else code set B (ASCII 32..127).
 */
class Code128(context: Context) {

    private var data: String = ""

    fun setData(data: String) {
        this.data = data
    }

    /**
     * Black bars on white, scaled to [width], with a 10-module quiet zone on each side.
     */
    fun getBitmap(width: Int, height: Int): Bitmap {
        val codes = encode(data)
        val totalModules = QUIET_ZONE * 2 + codes.sumOf { c -> PATTERNS[c].sumOf { it - '0' } }
        val moduleWidth = width.toFloat() / totalModules

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK }

        var x = QUIET_ZONE * moduleWidth
        for (code in codes) {
            // Elements alternate bar, space, bar, ... starting with a bar.
            PATTERNS[code].forEachIndexed { i, w ->
                val elementWidth = (w - '0') * moduleWidth
                if (i % 2 == 0) canvas.drawRect(x, 0f, x + elementWidth, height.toFloat(), paint)
                x += elementWidth
            }
        }
        return bitmap
    }

    /** Symbol values: start code, data, check symbol, stop. */
    private fun encode(text: String): List<Int> {
        val useSetC = text.length >= 2 && text.length % 2 == 0 && text.all { it in '0'..'9' }
        val values = mutableListOf(if (useSetC) START_C else START_B)
        if (useSetC) {
            text.chunked(2).forEach { values.add(it.toInt()) }
        } else {
            text.forEach { values.add(it.code - 32) }
        }
        // Check symbol: start value plus each data value times its position, modulo 103.
        var checksum = values[0]
        for (i in 1 until values.size) checksum += values[i] * i
        values.add(checksum % 103)
        values.add(STOP)
        return values
    }

    private companion object {
        const val QUIET_ZONE = 10
        const val START_B = 104
        const val START_C = 105
        const val STOP = 106

        /** Bar and space widths in modules for symbol values 0..106 (106 is the stop pattern). */
        val PATTERNS = arrayOf(
            "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
            "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
            "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
            "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
            "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
            "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
            "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
            "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
            "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
            "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
            "114131", "311141", "411131", "211412", "211214", "211232", "2331112"
        )
    }
}
