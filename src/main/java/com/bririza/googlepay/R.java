package com.bririza.googlepay;

public final class R {
    private R() {}
}
