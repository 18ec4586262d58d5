package com.elvinex.d2r;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

/** RFC 8032 Ed25519 from a 32-byte seed, handed on to BouncyCastle. */
final class Ed25519Lite {
    private Ed25519Lite() {
    }

    private static byte[] checked(byte[] seed32) {
        if (seed32 == null || seed32.length != Ed25519.SECRET_KEY_SIZE)
            throw new IllegalArgumentException("seed must be 32 bytes");
        return seed32;
    }

    /** The 64-byte signature of message under the key derived from seed32. */
    static byte[] sign(byte[] seed32, byte[] message) {
        byte[] sig = new byte[Ed25519.SIGNATURE_SIZE];
        Ed25519.sign(checked(seed32), 0, message, 0, message.length, sig, 0);
        return sig;
    }

    /** The 32-byte public key that verifies sign(seed32, ...). */
    static byte[] publicKey(byte[] seed32) {
        byte[] pk = new byte[Ed25519.PUBLIC_KEY_SIZE];
        Ed25519.generatePublicKey(checked(seed32), 0, pk, 0);
        return pk;
    }
}
