package com.example.purestatusapp.ui

import android.os.Bundle
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import res.LayoutIds

/** The home screen. */
class MainActivity : LocaleAwareCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_main)
    }
}
