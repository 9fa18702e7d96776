/*
 * Draws a pannable, pinch-zoomable map from 256-pixel Web Mercator raster tiles and puts a
 * labelled marker on each node. Every position is held in world pixels at the current zoom:
 * centerX and centerY give the view centre, and onDraw turns world positions into screen positions
 * by subtracting the view's left and top edges. onSizeChanged sets the zoom and centre once. After
 * that, onDraw draws tiles from memory and passes missing ones to loadTile. loadTile fetches or
 * reads each tile on a background pool, then posts the bitmap back to the UI thread, which stores
 * it and redraws. Touch input pans, zooms in whole steps, or picks the nearest node on a tap.
 */
package fi.lordenia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.LruCache
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class MeshCoreMapView(
    context: Context,
    private val nodes: List<Node>,
    private val onNodeClick: (Node) -> Unit,
) : View(context) {
    data class Node(val name: String, val latitude: Double, val longitude: Double, val lastSeen: String)

    private val tileSize = 256.0
    private val cacheDir = File(context.filesDir, "meshcore_map_tiles").apply { mkdirs() }
    /**
     * An LruCache that does not override sizeOf counts entries, so this holds at most 32 bitmaps,
     * whatever their byte size.
     */
    private val tileCache = LruCache<String, Bitmap>(32)
    /**
     * Holds the keys of requests still in flight. It is only touched on the UI thread: keys are
     * added from onDraw and removed in the posted block.
     */
    private val loading = mutableSetOf<String>()
    private val loader = Executors.newFixedThreadPool(2)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val density = resources.displayMetrics.density

    private var zoom = 6
    /**
     * World-pixel coordinates of the view centre at the current zoom. They are not wrapped, so a
     * long pan can take centerX past the world width.
     */
    private var centerX = 0.0
    private var centerY = 0.0
    private var initialized = false
    private var lastX = 0f
    private var lastY = 0f
    private var moved = false
    /**
     * Product of the scale factors since the last zoom step. For example, factors of 1.1, 1.1 and
     * 1.2 give 1.452, which passes 1.35 and zooms in one level.
     */
    private var scaleAccumulator = 1f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scaleAccumulator *= detector.scaleFactor
            if (scaleAccumulator in 0.75f..1.35f) return true
            val next = (zoom + if (scaleAccumulator > 1f) 1 else -1).coerceIn(2, 15)
            if (next != zoom) {
                // Each zoom level doubles the world size, so scaling the centre keeps the same
                // place in the middle. For example, centerX 1000 at zoom 6 becomes 2000 at zoom 7.
                val ratio = 2.0.pow((next - zoom).toDouble())
                centerX *= ratio
                centerY *= ratio
                zoom = next
                invalidate()
            }
            scaleAccumulator = 1f
            // Marks the gesture as moved so that lifting the fingers after a pinch does not select
            // a node.
            moved = true
            return true
        }
    })

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Runs only once. With no nodes the view never initializes, so onDraw paints only the
        // background.
        if (initialized || nodes.isEmpty() || w == 0 || h == 0) return
        // Pick the highest zoom at which all nodes fit within 75% of the view.
        for (probe in 13 downTo 2) {
            val xs = nodes.map { worldX(it.longitude, probe) }
            val ys = nodes.map { worldY(it.latitude, probe) }
            // If no probe fits, zoom keeps its earlier value, which starts at 6. At probe 2 the
            // world is 1024 pixels wide, which is more than 75% of a 500-pixel view, so that zoom
            // fails there.
            if (xs.maxOrNull()!! - xs.minOrNull()!! <= w * 0.75 && ys.maxOrNull()!! - ys.minOrNull()!! <= h * 0.75) {
                zoom = probe
                break
            }
        }
        centerX = nodes.map { worldX(it.longitude, zoom) }.average()
        centerY = nodes.map { worldY(it.latitude, zoom) }.average()
        initialized = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.rgb(225, 232, 233))
        if (!initialized) return
        val left = centerX - width / 2.0
        val top = centerY - height / 2.0
        // These are the ranges of tile indices that cover the view. floor keeps negative edges on
        // the correct tile.
        val firstX = floor(left / tileSize).toInt()
        val lastX = floor((left + width) / tileSize).toInt()
        val firstY = floor(top / tileSize).toInt()
        val lastY = floor((top + height) / tileSize).toInt()
        val tileCount = 1 shl zoom
        var requested = 0
        for (ty in firstY..lastY) {
            // Latitude does not wrap, so rows outside 0 until 2^zoom are skipped, while columns
            // are wrapped.
            if (ty !in 0 until tileCount) continue
            for (tx in firstX..lastX) {
                // With 64 tiles across, column -1 becomes ((-1 % 64) + 64) % 64 = 63.
                val wrappedX = ((tx % tileCount) + tileCount) % tileCount
                val key = "${zoom}_${wrappedX}_$ty"
                // The unwrapped tx is used here, so a wrapped tile still lands at its own screen
                // position.
                val dx = (tx * tileSize - left).toFloat()
                val dy = (ty * tileSize - top).toFloat()
                val tile = tileCache[key]
                if (tile != null) canvas.drawBitmap(tile, dx, dy, paint)
                else if (requested++ < 24) loadTile(key, zoom, wrappedX, ty)
            }
        }
        nodes.forEach { node ->
            val x = (worldX(node.longitude, zoom) - left).toFloat()
            val y = (worldY(node.latitude, zoom) - top).toFloat()
            // The margins are wider sideways because each label reaches out to the right of its
            // dot.
            if (x < -80 || x > width + 80 || y < -30 || y > height + 30) return@forEach
            paint.color = Color.WHITE
            canvas.drawCircle(x, y, 9f * density, paint)
            paint.color = Color.rgb(15, 153, 137)
            canvas.drawCircle(x, y, 6f * density, paint)
            paint.color = Color.rgb(22, 43, 52)
            paint.textSize = 12f * density
            paint.isFakeBoldText = true
            canvas.drawText(node.name.take(18), x + 10f * density, y + 4f * density, paint)
            paint.isFakeBoldText = false
        }
        paint.color = Color.WHITE
        canvas.drawRect(0f, height - 24f * density, 180f * density, height.toFloat(), paint)
        paint.color = Color.DKGRAY
        paint.textSize = 11f * density
        canvas.drawText("© OpenStreetMap contributors", 6f * density, height - 7f * density, paint)
        // Resets the colour so the next frame starts its white marker rings as expected.
        paint.color = Color.WHITE
    }

    private fun loadTile(key: String, z: Int, x: Int, y: Int) {
        // Set.add returns false for a key already in flight, so duplicate requests are dropped.
        if (!loading.add(key)) return
        loader.execute {
            val cached = File(cacheDir, "$key.png")
            val bitmap = runCatching {
                // Downloads again when the file is missing or older than TILE_CACHE_MS. If the
                // download fails, the old file is still decoded.
                if (!cached.exists() || System.currentTimeMillis() - cached.lastModified() > TILE_CACHE_MS) {
                    // The base URL comes from the map_tile_url preference, and /z/x/y.png is
                    // appended to it.
                    val connection = URL("${context.getSharedPreferences("main", Context.MODE_PRIVATE).getString("map_tile_url", "https://tile.openstreetmap.org")}/$z/$x/$y.png").openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = 8000
                        connection.readTimeout = 8000
                        connection.setRequestProperty("User-Agent", "ExampleMaps-Android/1.0 (+https://www.maps-app.example/)")
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            // Writing to a temporary file and then renaming it means a partial
                            // download never replaces the cached file. Empty bodies are thrown
                            // away.
                            val tmp = File(cacheDir, "$key.tmp")
                            connection.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
                            if (tmp.length() > 0) {
                                if (cached.exists()) cached.delete()
                                tmp.renameTo(cached)
                            } else tmp.delete()
                        }
                    } finally {
                        connection.disconnect()
                    }
                }
                BitmapFactory.decodeFile(cached.absolutePath)
            }.getOrNull()
            post {
                loading.remove(key)
                if (bitmap != null) tileCache.put(key, bitmap)
                invalidate()
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event goes to the detector first so it can follow a pinch from start to end.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = event.x
                lastY = event.y
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount > 1) moved = true
                if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
                    val dx = event.x - lastX
                    val dy = event.y - lastY
                    // The threshold is checked on each event, not over the whole gesture. Any
                    // single step where |dx| + |dy| is more than 2 pixels turns a tap into a drag.
                    if (abs(dx) + abs(dy) > 2f) moved = true
                    // Subtracting moves the content with the finger: dragging right moves the
                    // centre left.
                    centerX -= dx
                    centerY -= dy
                    invalidate()
                }
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // A remaining finger pans on from its own spot, not the lifted finger's.
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (!moved) selectNode(event.x, event.y)
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun selectNode(x: Float, y: Float) {
        val left = centerX - width / 2.0
        val top = centerY - height / 2.0
        // Finds the nearest node by squared screen distance, then tests only that node against the
        // radius.
        val nearest = nodes.minByOrNull { node ->
            val dx = worldX(node.longitude, zoom) - left - x
            val dy = worldY(node.latitude, zoom) - top - y
            dx * dx + dy * dy
        } ?: return
        val dx = worldX(nearest.longitude, zoom) - left - x
        val dy = worldY(nearest.latitude, zoom) - top - y
        // The tap radius is 28 dp. At density 2 that is 56 pixels, so a node counts when the
        // squared distance is at most 3136.
        if (dx * dx + dy * dy <= (28f * density).toDouble().pow(2)) onNodeClick(nearest)
    }

    override fun onDetachedFromWindow() {
        // Interrupts any tile fetches still running.
        loader.shutdownNow()
        super.onDetachedFromWindow()
    }

    /**
     * Longitude maps linearly onto the world width. For example, longitude 0 at zoom 0 gives 128.
     */
    private fun worldX(lon: Double, z: Int): Double = (lon + 180.0) / 360.0 * tileSize * (1 shl z)
    private fun worldY(lat: Double, z: Int): Double {
        // Clamping to ±85 degrees keeps tan and 1/cos finite near the poles. Latitude 0 gives
        // ln(1) = 0, which is half the world height.
        val rad = Math.toRadians(lat.coerceIn(-85.0, 85.0))
        return (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / Math.PI) / 2.0 * tileSize * (1 shl z)
    }

    private companion object {
        /**
         * This is seven days in milliseconds: 604,800,000.
         */
        const val TILE_CACHE_MS = 7L * 24L * 60L * 60L * 1000L
    }
}
