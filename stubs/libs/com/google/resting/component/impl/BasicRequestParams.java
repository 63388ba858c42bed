// Stand-in for the Resting REST client library: an empty parameter set (the app adds no
// parameters).
package com.google.resting.component.impl;

import com.google.resting.component.RequestParams;

public class BasicRequestParams implements RequestParams {
}
