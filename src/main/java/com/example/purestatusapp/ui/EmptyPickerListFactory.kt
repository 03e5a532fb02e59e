/*
 * Zero-argument function object that returns a new, empty, mutable list of picker media models on
 * every call.
 */
package com.example.purestatusapp.ui

import com.example.purestatusapp.model.UwMediaPickerMediaModel

internal object EmptyPickerListFactory : Function0<ArrayList<UwMediaPickerMediaModel>> {
    override fun invoke(): ArrayList<UwMediaPickerMediaModel> = arrayListOf()
}
