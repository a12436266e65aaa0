/*
 * Builds each tile's download address from a URL template. getTileUrl fills the {z}, {x} and {y}
 * placeholders, the host is the only host name, tiles are 256 pixels, and the Int zoom bounds are
 * reported as Bytes.
 */
package com.example.mapnavigation

import java.net.URL
import org.mapsforge.core.model.Tile
import org.mapsforge.map.layer.download.tilesource.AbstractTileSource
import org.mapsforge.map.layer.download.tilesource.TileSource

class OnlineMapSource(
    private val host: String,
    private val urlFormat: String,
    private val minZoom: Int,
    private val maxZoom: Int
) : AbstractTileSource(arrayOf(host), 256), TileSource {
    override fun getHostName(): String = host
    override fun hasAlpha() = false
    override fun getParallelRequestsLimit() = 8

    override fun getTileUrl(tile: Tile): URL {
        // For zoom 15, x 27940 and y 12700, ".../service/{z}/{x}/{y}.png" becomes
        // ".../service/15/27940/12700.png".
        val url = urlFormat
            .replace("{z}", tile.zoomLevel.toString())
            .replace("{x}", tile.tileX.toString())
            .replace("{y}", tile.tileY.toString())
        return URL(url)
    }

    override fun getZoomLevelMin(): Byte = minZoom.toByte()
    override fun getZoomLevelMax(): Byte = maxZoom.toByte()
}
