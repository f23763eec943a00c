package com.example.musicglass.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.musicglass.ui.MusicViewModel
import com.example.musicglass.ui.components.RemoteImage
import com.example.musicglass.ui.components.SourceSelector
import com.kyant.backdrop.Backdrop

/**
 * Profile tab: the user's card, playlists and logout when logged in, otherwise the login form for
 * the current source; an open playlist replaces both.
 */
@Composable
fun ProfileScreen(
    viewModel: MusicViewModel,
    backdrop: Backdrop,
    modifier: Modifier = Modifier
) {
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val profile by viewModel.userProfile.collectAsState()
    val userPlaylists by viewModel.userPlaylists.collectAsState()
    val isPlaylistDetailOpen by viewModel.isPlaylistDetailOpen.collectAsState()
    val currentSource by viewModel.currentSource.collectAsState()
    val visibleSources by viewModel.visibleSources.collectAsState()
    val loginQr by viewModel.loginQr.collectAsState()
    val loginMessage by viewModel.loginMessage.collectAsState()
    val isLoginLoading by viewModel.isLoginLoading.collectAsState()
    var method by remember { mutableStateOf(LoginMethod.Qr) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var cookie by remember { mutableStateOf("") }

    if (isPlaylistDetailOpen) {
        OpenPlaylistDetail(viewModel, backdrop, modifier)
        return
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text("我的", style = MaterialTheme.typography.headlineLarge) }
        if (isLoggedIn) {
            profile?.let { user ->
                item {
                    LiquidGlassCard(backdrop, Modifier.fillMaxWidth()) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            RemoteImage(user.avatar, Modifier.size(72.dp).clip(CircleShape))
                            Column(Modifier.weight(1f)) {
                                Text(user.nickname, style = MaterialTheme.typography.titleLarge)
                                if (!user.signature.isNullOrBlank()) {
                                    Text(user.signature, color = Color(0xFF666666), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        Text(
                            "等级 Lv.${user.level ?: 0} · 关注 ${user.follows ?: 0} · " +
                                "粉丝 ${user.followers ?: 0} · 歌单 ${user.playlistCount ?: 0}",
                            color = Color(0xFF666666),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            item { SectionHeader("我的歌单") }
            items(userPlaylists) { playlist ->
                PlaylistRow(playlist, backdrop, onClick = { viewModel.loadPlaylist(playlist.id, playlist.source) })
            }
            item { GlassTextButton("退出登录", backdrop, Modifier.fillMaxWidth(), onClick = viewModel::logout) }
        } else {
            item {
                SourceSelector(
                    selectedSource = currentSource,
                    sources = visibleSources,
                    onSourceSelected = viewModel::setSource,
                    backdrop = backdrop
                )
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LoginMethod.entries.forEach { entry ->
                        GlassTextButton(entry.label, backdrop, Modifier.weight(1f), selected = entry == method) {
                            method = entry
                        }
                    }
                }
            }
            when (method) {
                LoginMethod.Qr -> {
                    item { GlassTextButton("获取二维码", backdrop, Modifier.fillMaxWidth(), onClick = viewModel::refreshLoginQr) }
                    loginQr?.let { qr ->
                        item { RemoteImage(qr.qrImageUrl, Modifier.size(180.dp)) }
                        item { GlassTextButton("我已扫码", backdrop, Modifier.fillMaxWidth(), onClick = viewModel::checkLoginQrNow) }
                    }
                }
                LoginMethod.Sms -> {
                    loginField("手机号", phone) { phone = it }
                    item {
                        GlassTextButton("发送验证码", backdrop, Modifier.fillMaxWidth()) { viewModel.sendLoginCode(phone) }
                    }
                    loginField("短信验证码", code) { code = it }
                    item {
                        GlassTextButton("登录", backdrop, Modifier.fillMaxWidth()) { viewModel.loginWithCode(phone, code) }
                    }
                }
                LoginMethod.Password -> {
                    loginField("账号", account) { account = it }
                    loginField("登录密码", password, isPassword = true) { password = it }
                    item {
                        GlassTextButton("登录", backdrop, Modifier.fillMaxWidth()) {
                            viewModel.login(currentSource, "password:$account:$password")
                        }
                    }
                }
                LoginMethod.Cookie -> {
                    loginField("Cookie 内容", cookie) { cookie = it }
                    item {
                        GlassTextButton("登录", backdrop, Modifier.fillMaxWidth()) {
                            viewModel.login(currentSource, cookie.trim())
                        }
                    }
                }
            }
        }
        if (loginMessage.isNotBlank()) {
            item { Text(loginMessage, color = Color(0xFF666666), style = MaterialTheme.typography.bodyMedium) }
        }
        if (isLoginLoading) item { CircularProgressIndicator(Modifier.size(24.dp)) }
    }
}

/** Adds a full-width single-line text field labelled with label. */
private fun LazyListScope.loginField(
    label: String,
    value: String,
    isPassword: Boolean = false,
    onValueChange: (String) -> Unit
) {
    item {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None
        )
    }
}
