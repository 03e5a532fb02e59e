/*
 * Stores the most recently tapped locale in a shared reference, so that whoever holds the
 * reference can read the choice later. Each tap overwrites the previous value.
 */
package com.example.purestatusapp.ui

import ui.adapters.LocaleAdapter
import com.example.purestatusapp.model.LocaleModel
import kotlin.jvm.internal.Ref

class LocaleSelectionListener(private val selected: Ref.ObjectRef<LocaleModel?>) : LocaleAdapter.LocaleClickListener {
    override fun onItemClick(localeModel: LocaleModel) {
        selected.element = localeModel
    }
}
