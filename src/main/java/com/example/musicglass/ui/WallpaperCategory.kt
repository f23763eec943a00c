/*
 * Pairs each wallpaper category with a display label and a private image endpoint. url() builds
 * the request address by appending a seed query parameter to that endpoint.
 */
package com.example.musicglass.ui

enum class WallpaperCategory(
    val label: String,
    private val endpoint: String
) {
    AcgPc(
        "二次元",
        "https://uapis.cn/api/v1/random/image?category=acg&type=pc"
    ),
    AiDrawing(
        "AI 绘图",
        "https://uapis.cn/api/v1/random/image?category=ai_drawing"
    ),
    Bing(
        "Bing",
        "https://api.dujin.org/bing/1920.php"
    );

    fun url(seed: Long): String {
        // The joiner depends on whether a query is already present. With seed 7, AcgPc gets
        // "&seed=7" and Bing gets "?seed=7".
        val separator = if ('?' in endpoint) '&' else '?'
        return "$endpoint${separator}seed=$seed"
    }
}
