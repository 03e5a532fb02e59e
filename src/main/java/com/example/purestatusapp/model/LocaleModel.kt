package com.example.purestatusapp.model

import java.util.Locale

/** A language the user can pick: its label and its locale. */
data class LocaleModel(val language: String, val locale: Locale)
