// Stand-in for AdMob's com.google.ads.AdRequest: asks for nothing.
package com.google.ads;

public class AdRequest {
}
