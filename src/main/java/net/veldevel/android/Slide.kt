package net.veldevel.android

/** One onboarding slide: title and tagline string resources, its features and an optional note. */
private class Slide(
    val title: Int,
    val tagline: Int,
    val features: List<Feature>,
    val note: Int? = null,
)
