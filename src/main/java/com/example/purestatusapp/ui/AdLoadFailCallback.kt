package com.example.purestatusapp.ui

import G3.c_2
import G3.h_2

class AdLoadFailCallback: c_2() {
    override fun m(loadAdError: h_2) {
    }
}
