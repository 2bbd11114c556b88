package cache

import android.graphics.Bitmap
import java.util.Collections

/** Thumbnails by URL, in memory, shared by the loaders. */
object BitmapCache {
    private val bitmaps = Collections.synchronizedMap(HashMap<String?, Bitmap>())

    @JvmStatic
    fun get(url: String?): Bitmap? = bitmaps[url]

    @JvmStatic
    fun put(url: String?, bitmap: Bitmap) {
        bitmaps[url] = bitmap
    }
}
