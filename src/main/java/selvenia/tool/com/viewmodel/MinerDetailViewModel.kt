/*
 * Loads one miner's full detail on the IO dispatcher and publishes its progress as a UiState: Idle
 * until the first load, Loading while it runs, then Success or Error.
 */
package selvenia.tool.com.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import selvenia.tool.com.data.MinerRepository
import selvenia.tool.com.model.MinerDetail

class MinerDetailViewModel : ViewModel() {
    sealed class UiState {
        data object Idle : UiState()
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Success(val detail: MinerDetail) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Holds the latest load so that the next load can cancel it.
     */
    private var job: Job? = null

    // A newer load cancels the one still running, so its result never shows.
    fun load(ip: String, port: Int, apiVersion: Int) {
        job?.cancel()
        job = viewModelScope.launch {
            _state.value = UiState.Loading
            // A new MinerRepository is made for each load. runCatching turns any thrown exception
            // into the Error state instead of failing the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { MinerRepository().fetchAll(ip, port, apiVersion) } }
            // An exception without a message falls back to its toString, so Error always carries
            // some text.
            _state.value = result.fold({ UiState.Success(it) }, { UiState.Error(it.message ?: it.toString()) })
        }
    }

    /**
     * Behaves exactly like load, so it also shows Loading first and cancels a load in progress.
     */
    fun refresh(ip: String, port: Int, apiVersion: Int) = load(ip, port, apiVersion)
}
