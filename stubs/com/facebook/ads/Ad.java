// Stand-in for Facebook Audience Network's com.facebook.ads.Ad: an ad the callbacks hand back.
package com.facebook.ads;

public interface Ad {
}
