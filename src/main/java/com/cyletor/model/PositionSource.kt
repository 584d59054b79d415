package com.cyletor.model

/** Where a position came from. */
enum class PositionSource { USB_GPS, MESHTASTIC, STARLINK, SYSTEM }
