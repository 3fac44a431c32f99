/*
 * Base response type whose success flag starts false until set.
 */
package com.pelmelio.simplecurrencyconverter.data.response

open class Response {
    var success = false
}
