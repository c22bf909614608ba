package com.dalvovel.trek.admob.mediation;

public final class R {

  private R() {}
}
