// Stand-in for Google Mobile Ads: the result of initialization (carries nothing here).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
