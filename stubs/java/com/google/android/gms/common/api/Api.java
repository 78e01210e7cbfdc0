// Stand-in for Google Play services (play-services-base): com.google.android.gms.common.api.Api.
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient is built with; O is the type of its options.
 */
public final class Api<O> {
}
