/*
 * Declares ConfigResponse as an empty class with no fields or methods.
 */
package com.zensavan.core.api

class ConfigResponse
