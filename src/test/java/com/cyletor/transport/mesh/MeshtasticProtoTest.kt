package com.cyletor.transport.mesh

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MeshtasticProtoTest {
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** The expected bytes are what @meshtastic/protobufs 2.7.18 writes for the same messages. */
    @Test
    fun `writes what the Meshtastic protobufs library writes`() {
        assertEquals("18959aef3a", hex(MeshtasticProto.wantConfig(123456789)))
        val key = ByteArray(32) { it.toByte() }
        assertEquals(
            "0a42154d3c2b1a2236080612328a022f122b1220" + hex(key) + "1a07546f706f4b696e18013507000000",
            hex(MeshtasticProto.admin(0x1a2b3c4d, 7, MeshtasticProto.setChannel("TopoKin", key))),
        )
        assertEquals(
            "0a25154d3c2b1a221908061215820212120a547261696c20437265771a04547261693507000000",
            hex(MeshtasticProto.admin(0x1a2b3c4d, 7, MeshtasticProto.setOwner("Trail Crew", "Trai"))),
        )
        assertEquals("0a13154d3c2b1a2207080612038004013507000000", hex(MeshtasticProto.admin(0x1a2b3c4d, 7, MeshtasticProto.beginEdit())))
    }
}
