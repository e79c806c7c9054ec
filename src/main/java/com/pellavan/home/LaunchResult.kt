package com.pellavan.home

/** What happened when opening a target. */
enum class LaunchResult { OPENED, NOT_INSTALLED, FAILED }
