package com.example.musicglass.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.musicglass.ui.MusicViewModel
import com.kyant.backdrop.Backdrop

/**
 * Search tab: the query field searches on the keyboard's search action or the button, and a
 * tapped result plays with the whole result list as its queue.
 */
@Composable
fun SearchScreen(
    viewModel: MusicViewModel,
    backdrop: Backdrop,
    modifier: Modifier = Modifier
) {
    val query by viewModel.searchQuery.collectAsState()
    val results by viewModel.searchResults.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { Text("搜索", style = MaterialTheme.typography.headlineLarge) }
        item {
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::onSearchQueryChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("歌曲、歌手") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.search() })
            )
        }
        item { GlassTextButton("搜索", backdrop, Modifier.fillMaxWidth(), onClick = viewModel::search) }
        if (isLoading) item(content = HomeScreenComposableSingletons.listLoading)
        error?.let { message -> item { ErrorLine(message) } }
        itemsIndexed(results) { index, song ->
            SongRow(index, song, backdrop, showIndex = true, onClick = { viewModel.play(song, results) })
        }
    }
}
