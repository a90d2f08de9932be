/*
 * Gathers a lifecycle, a saved-state registry and a ViewModel store in one owner object. Saved
 * state is attached and restored empty at construction. Callers then move the lifecycle to RESUMED
 * with avviafnz and end it with distruggifnz.
 */
package it.dortalin.calcolatrice

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Fornisce lifecycle, SavedState e ViewModelStore.
 */
class ProprietarioCiclo : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {

    private val registro     = LifecycleRegistry(this)
    private val controllore  = SavedStateRegistryController.create(this)
    private val archivio     = ViewModelStore()

    override val lifecycle: Lifecycle
        get() = registro

    override val savedStateRegistry: SavedStateRegistry
        get() = controllore.savedStateRegistry

    override val viewModelStore: ViewModelStore
        get() = archivio

    init {
        // This runs while the lifecycle is still INITIALIZED, as the controller expects, and
        // restoring with null starts from no saved state.
        controllore.performAttach()
        controllore.performRestore(null)
    }

    /** Porta il lifecycle a RESUMED. */
    fun avviafnz() {
        // Setting the state jumps from INITIALIZED straight to RESUMED, and the registry passes
        // observers each intermediate event in order.
        registro.currentState = Lifecycle.State.RESUMED
    }

    /** Porta il lifecycle a DESTROYED e svuota il ViewModelStore. */
    fun distruggifnz() {
        registro.currentState = Lifecycle.State.DESTROYED
        archivio.clear()
    }
}
