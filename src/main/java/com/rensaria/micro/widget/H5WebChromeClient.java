/*
 * WebChromeClient subclass that overrides nothing, so all default behavior stays.
 */
package com.rensaria.micro.widget;

import android.webkit.WebChromeClient;

public class H5WebChromeClient extends WebChromeClient {
}
