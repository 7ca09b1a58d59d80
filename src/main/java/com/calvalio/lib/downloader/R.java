package com.calvalio.lib.downloader;

public final class R {

    private R(){}
}
