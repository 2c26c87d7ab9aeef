package viewmodel

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the main screen's MainViewModel over the app's status DataStore, for MainActivity and the
 * Health Connect export screen.
 */
class HcExportViewModelFactory(
    private val application: Application,
    private val dataStore: DataStore<Preferences>
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application, dataStore) as T
}
