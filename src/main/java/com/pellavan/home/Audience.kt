package com.pellavan.home

/** Who the home screen is set up for, from the style chosen at onboarding. */
enum class Audience { NONE, FAMILY, FOUNDER }
