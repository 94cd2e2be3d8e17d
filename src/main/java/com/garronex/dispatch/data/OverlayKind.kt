package com.garronex.dispatch.data

/** Kinds of live map overlays. */
enum class OverlayKind { TRAFFIC, WEATHER, FIRE, AIRCRAFT, AIRCRAFT_TRACK }
