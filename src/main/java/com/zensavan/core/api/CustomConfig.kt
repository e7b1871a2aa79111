/*
 * Declares CustomConfig as an empty class with no fields or methods.
 */
package com.zensavan.core.api

class CustomConfig
