/*
 * Supplies a ViewModelProvider with an already built StatusViewModel.
 */
package app.status

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Hands the screen the one StatusViewModel it is given. */
class StatusViewModelFactory(private val viewModel: StatusViewModel) : ViewModelProvider.Factory {
    /**
     * Any modelClass gets this same instance, never a new one.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = viewModel as T
}
