package com.cyletor.transport.mesh

/** Where a [MeshtasticLink] is, from not started to talking with the radio. */
enum class LinkStatus {
    OFF,
    CONNECTING,
    /** Connected, waiting for the radio to send its node and its node list. */
    CONFIGURING,
    UP,
    FAILED,
}
