/*
 * Enumerates four music sources, each paired with a Chinese display label.
 */
package com.example.musicglass.data.model

enum class MusicSource(val label: String) {
    Netease("网易云"),
    QQ("QQ音乐"),
    Kugou("酷狗"),
    Free("自由听")
}
