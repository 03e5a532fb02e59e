package com.example.purestatusapp.model

/**
 * The video of a VideoRequest; nothing reads or sets any of its fields yet.
 */
class Video
