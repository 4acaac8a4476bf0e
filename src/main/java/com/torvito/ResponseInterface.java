/*
 * Package-private, so only com.torvito classes can implement or take it.
 */
package com.torvito;

/*
 * An interface use when an ad request completes.
 */

interface ResponseInterface {
    void onResponse(AdResult result);
}
