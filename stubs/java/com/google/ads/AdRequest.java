/* Stand-in for the old AdMob SDK's AdRequest (no ad service is reached here): an empty request. */
package com.google.ads;

public class AdRequest {
}
