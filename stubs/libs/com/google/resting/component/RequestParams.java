// Stand-in for the Resting REST client library: the request parameters type. The app passes
// empty parameter sets only, so it has no members.
package com.google.resting.component;

public interface RequestParams {
}
