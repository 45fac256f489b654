/*
 * Exposes repository LiveData for all mods and for favorite mods, emits a mod-click event, and
 * persists edits to a mod.
 */
package non.domik.taman.madam.controllers

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import non.domik.taman.madam.gamedata.model.Mod
import non.domik.taman.madam.gamedata.repository.ModsRepository
import non.domik.taman.madam.utils.LiveDataEvent

class ModsViewModel : ViewModel() {

    val modsObservable: LiveData<List<Mod>> = ModsRepository.allData
    val favoriteModsObservable: LiveData<List<Mod>> = ModsRepository.favoritesData
    val modClickEvent = LiveDataEvent<Mod>()

    fun onItemClick(item: Mod) {
        modClickEvent.value = item
    }

    fun updateModInDb(item: Mod) {
        // The coroutine belongs to viewModelScope, so it is cancelled when the view model is
        // cleared.
        viewModelScope.launch(Dispatchers.Main) {
            ModsRepository.updateMod(item)
        }
    }
}
